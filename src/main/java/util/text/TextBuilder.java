/*
 * Static string helpers: two of them start a StringBuilder for further appending, one joins three
 * strings, and logStackTrace writes a message followed by an exception's stack trace to a Logger
 * log.
 */
package util.text;

import android.util.Log;

import app.dialog.Logger;

/**
 * Builds short texts for log lines and labels.
 */
public class TextBuilder {

	public static StringBuilder begin(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder of(String first, String second) {
		return new StringBuilder(first).append(second);
	}

	public static String concat(String first, String second, String third) {
		return first + second + third;
	}

	/**
	 * Appends the stack trace of e to message and writes the result to the log logName.
	 */
	public static void logStackTrace(Throwable e, StringBuilder message, String logName) {
		// Appending changes the caller's builder, so message still holds the stack trace
		// afterwards.
		Logger.write(logName, message.append(Log.getStackTraceString(e)).toString());
	}
}
