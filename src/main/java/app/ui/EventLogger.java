/*
 * Keeps a history of timer events as lines in an app-private text file, each line holding eight
 * fields joined by the "#,;#" separator, and can mirror them in an in-memory list of EventRecord.
 * The log* methods turn a timer's state or adjustment into a type code and extra text, then pass
 * them to writeEvent. writeEvent appends through a lazily opened writer and, while inMemory is
 * set, also adds to the list. reloadEvents2 fills the list from the file and sets inMemory;
 * closeWriter, when it closes an open writer, clears both again. adjustFileSize2 and refreshFile2
 * cut the file down to its newest maxEntries lines, and all methods that touch the file or list
 * are synchronized on the logger.
 */
package app.ui;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import app.dialog.FileSharing;
import util.text.TextBuilder;
import org.mivinia.multitimerfree.R;

public class EventLogger {

	/**
	 * One logged event. The type codes are "0" start, "1" end, "2" pause, "3" reset, and "4" free
	 * text carried in extra; remaining and originalTime are displayed through formatDuration,
	 * which reads seconds.
	 */
	public static class EventRecord {
		public CharSequence timerId;
		public CharSequence title;
		public CharSequence group;
		public CharSequence type;
		public CharSequence extra;
		public long elapsed;
		public long remaining;
		public long originalTime;
		
		public EventRecord(CharSequence timerId, CharSequence title, CharSequence group, CharSequence type, 
				CharSequence extra, long elapsed, long remaining, long originalTime) {
			this.timerId = timerId;
			this.title = title;
			this.group = group;
			this.type = type;
			this.extra = extra;
			this.elapsed = elapsed;
			this.remaining = remaining;
			this.originalTime = originalTime;
		}
		
		/**
		 * For start and end events, returns the localized label with extra in parentheses unless
		 * extra is null or "NONE"; type "4" returns extra alone, and any other code returns null.
		 * Example: type "1" with extra "2/5" gives the end label followed by "(2/5)".
		 */
		public CharSequence describe(Context context) {
			if (this.type.equals("0")) {
				if (this.extra != null && !this.extra.equals("NONE")) {
					return context.getString(R.string.start_event) + "(" + extra + ")";
				}
				else {
					return context.getString(R.string.start_event);
				}
			}
			else if (this.type.equals("1")) {
				if (this.extra != null && !this.extra.equals("NONE")) {
					return context.getString(R.string.end_event) + "(" + extra + ")";
				}
				else {
					return context.getString(R.string.end_event);
				}
			}
			else if (this.type.equals("2")) {
				return context.getString(R.string.pause_event);
			}
			else if (this.type.equals("3")) {
				return context.getString(R.string.reset_event);
			}
			else if (this.type.equals("4")) {
				return this.extra;
			}
			return null;
		}

		/**
		 * Uses the same line format as writeEvent, so reloadEvents2 can read back what
		 * refreshFile2 writes.
		 */
		public void write(PrintWriter writer) {
			writer.println(EventLogger.formatRecord(timerId, title, group, type, extra, elapsed, remaining, originalTime));
		}
	}

	
	/**
	 * Upper bound on retained lines; zero makes writeEvent drop every event.
	 */
	public int maxEntries = 4000;
	public Context context = null;
	public String fileName = null;
	public PrintWriter writer = null;
	/**
	 * Set by reloadEvents2 once the file is loaded into events; while it is set, writeEvent
	 * mirrors each new event in the list.
	 */
	public boolean inMemory = false;
	public ArrayList<EventRecord> events = null;
	/**
	 * With true the list is kept oldest first; with false each new record is inserted at index 0,
	 * so the newest comes first.
	 */
	public boolean appendAtEnd = false;
	
	public EventLogger(Context ctx, String fileName) {
		this.context = ctx;
		this.fileName = fileName;
	}
	
	
	/**
	 * Splits a count of seconds into days, hours, minutes and seconds, and prints the day part
	 * only when there is at least one full day. Example: 90061 gives 1 day with 3661 left, then 1
	 * hour, 1 minute and 1 second, which prints as "1D01:01:01"; 3725 prints as "01:02:05".
	 */
	public static String formatDuration(long durationInSeconds) {
		long s = durationInSeconds;
		long days = s / 60 / 60 / 24;
		s = s - (days*60*60*24);
		long hours = s / 60 / 60;
		s = s - hours*60*60;
		long minutes = s / 60;
		s = s - minutes*60;

		long seconds = s;
		
		if (days > 0) {
			return String.format("%dD%02d:%02d:%02d", days, hours, minutes, seconds);
		}
		else {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
	}
	
	/**
	 * CharSequence fields go through %s, so styled text such as the repeat fraction is stored as
	 * its plain toString text, and a null field is stored as "null".
	 */
	public static String formatRecord(CharSequence timerId, CharSequence title, CharSequence group, CharSequence type, CharSequence extra, 
			long elapsed, long remaining, long originalTime)
	{
		return String.format("%s%s%s%s%s%s%s%s%s%s%d%s%d%s%d",
				timerId, "#,;#", 
				title, "#,;#", 
				group, "#,;#",
				type, "#,;#",
				extra, "#,;#",
				elapsed, "#,;#", 
				remaining, "#,;#", 
				originalTime
		);
	}
	
	/**
	 * Flushes first so that buffered lines are counted. Returns 0 when the file does not exist,
	 * and the count reached so far if reading fails.
	 */
	public synchronized int countLines() {
		if (this.writer != null) {
			this.writer.flush();
		}
		
		int count = 0;
		if (FileSharing.fileExists(this.context, this.fileName)) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.openFileInput(this.fileName), "UTF-8"));
				while (reader.readLine() != null) {
					count++;
				}
				reader.close();
			}
			catch (IOException e) {
				Log.e("TimerEventHistory", "getNumberOfLines()", e);
			}
		}
		return count;
	}
	
	public synchronized boolean adjustFileSize2() {
		// Closing pushes buffered lines into the file before counting and copying. If the writer
		// was open while events were in memory, this also empties the list and clears inMemory.
		this.closeWriter();
		int n = this.countLines();
		if (n <= this.maxEntries * 2) {
			return false;
		}
		
		try {
			// The kept lines go to a temporary file first, which is then copied back over the
			// original opened with MODE_PRIVATE, replacing its contents.
			String tmp = this.fileName + ".tmp";
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.openFileInput(this.fileName), "UTF-8"));	
			PrintWriter dest = new PrintWriter(
				new OutputStreamWriter(this.context.openFileOutput(tmp, Context.MODE_PRIVATE), "UTF-8")
			);
			
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (lineNumber <= n - this.maxEntries) {
					continue;
				}
				dest.println(line);
			}
			
			reader.close();
			dest.close();
			
			InputStream in = this.context.openFileInput(tmp);
			OutputStream out = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
			FileSharing.copyStream(in, out);
			in.close();
			out.close();
		}
		catch (IOException e) {
			Log.e("TimerEventHistory", "adjustFileSize()", e);
		}
		
		return true;
	}
	
	/**
	 * Creates the list on first use; the insert position follows appendAtEnd.
	 */
	public synchronized void addToMemory(EventRecord logEvent) {
		if (this.events == null) {
			this.events = new ArrayList<EventRecord>();
		}
		if (this.appendAtEnd) {
			this.events.add(logEvent);
		}
		else {
			this.events.add(0, logEvent);
		}
	}
	
	public synchronized void clearEvents() {
		if (this.events != null) {
			this.events.clear();
		}
	}
	
	/**
	 * Closing the writer ends in-memory mode, so a later reloadEvents2 is needed before new events
	 * are mirrored in the list again.
	 */
	public synchronized void closeWriter() {
		if (this.writer == null) {
			return;
		}
		this.writer.close();
		this.writer = null;
		if (this.inMemory) {
			this.clearEvents();
			this.inMemory = false;
		}
	}
	
	public synchronized void flushWriter() {
		if (this.writer == null) {
			return;
		}
		this.writer.flush();
	}
	
	/**
	 * Logs a day adjustment as a type "4" event whose extra is the signed amount, so -3 gives
	 * "-3D" and 2 gives "+2D". The hour, minute and second variants below use the suffixes H, M
	 * and S.
	 */
	public void logDaysChange(Timer2 timer, long elapsed, int days) {
		String extra = (days < 0) ? "-" : "+";
		extra = TextBuilder.begin(extra).append(Math.abs(days)).append("D").toString();
		
		this.writeEvent(
			timer.timerId, 
			timer.getTimerTitle(), 
			timer.getGroup(),
			"4",
			extra,
			elapsed,
			timer.getRemainingTimeInSec(), 
			timer.getTime()
		);
	}
	
	public void logHoursChange(Timer2 timer, long elapsed, int hours) {
		
		String extra = (hours < 0) ? "-" : "+";
		extra = TextBuilder.begin(extra).append(Math.abs(hours)).append("H").toString();
		
		this.writeEvent(
			timer.timerId, 
			timer.getTimerTitle(), 
			timer.getGroup(),
			"4",
			extra,
			elapsed,
			timer.getRemainingTimeInSec(), 
			timer.getTime()
		);
	}
	
	public void logMinutesChange(Timer2 timer, long elapsed, int minutes) {
		
		String extra = (minutes < 0) ? "-" : "+";
		extra = TextBuilder.begin(extra).append(Math.abs(minutes)).append("M").toString();
		
		this.writeEvent(
				timer.timerId, 
				timer.getTimerTitle(), 
				timer.getGroup(),
				"4",
				extra,
				elapsed,
				timer.getRemainingTimeInSec(), 
				timer.getTime()
		);
	}
	
	public void logSecondsChange(Timer2 timer, long elapsed, int seconds) {
		
		String extra = (seconds < 0) ? "-" : "+";
		extra = TextBuilder.begin(extra).append(Math.abs(seconds)).append("S").toString();
		
		this.writeEvent(
				timer.timerId, 
				timer.getTimerTitle(), 
				timer.getGroup(),
				"4",
				extra,
				elapsed,
				timer.getRemainingTimeInSec(), 
				timer.getTime()
		);
	}
	
	/**
	 * Writes an end event only when state is FINISHED while pendingState is not. The extra is a
	 * superscript-over-subscript fraction of timer.repeatCount over params.repeatCount, with
	 * infinity as the bottom when params.repeatCount is 0. It is "NONE", which describe leaves
	 * out, when params.repeatCount is 1 or negative.
	 */
	public void logFinished(Timer2 timer, long elapsed) {
		if (timer.pendingState != Timer2.TimerState.FINISHED && timer.state == Timer2.TimerState.FINISHED) {
		
			CharSequence times;
			if (timer.params.repeatCount == 0) {
				times = Html.fromHtml(String.format("<sup>%d</sup>/<sub>&infin;</sub>", timer.repeatCount));
			}
			else if (timer.params.repeatCount > 1) {
				times = Html.fromHtml(String.format("<sup>%d</sup>/<sub>%d</sub>", timer.repeatCount, timer.params.repeatCount));
			}
			else {
				times = "NONE";
			}

			this.writeEvent(
				timer.timerId, 
				timer.getTimerTitle(), 
				timer.getGroup(),
				"1",
				times,
				elapsed,
				timer.getRemainingTimeInSec(), 
				timer.getTime()
			);
		}
	}
	
	/**
	 * Passes "NONE" as extra, so describe shows the bare label for start and end types.
	 */
	public void logWithoutExtra(CharSequence timerId, CharSequence timerName, CharSequence group, CharSequence type, long elapsed, long remainingTimeInSec, long time) {
		this.writeEvent(timerId, timerName, group, type, "NONE", elapsed, remainingTimeInSec, time);
	}
	
	/**
	 * Uses the same checks and extra text as logFinished, but for STARTED and type "0".
	 */
	public void logStarted(Timer2 timer, long elapsed) {
		if (timer.pendingState != Timer2.TimerState.STARTED && timer.state == Timer2.TimerState.STARTED) {
			
			CharSequence times;
			if (timer.params.repeatCount == 0) {
				times = Html.fromHtml(String.format("<sup>%d</sup>/<sub>&infin;</sub>", timer.repeatCount));
			}
			else if (timer.params.repeatCount > 1) {
				times = Html.fromHtml(String.format("<sup>%d</sup>/<sub>%d</sub>", timer.repeatCount, timer.params.repeatCount));
			}
			else {
				times = "NONE";
			}

			this.writeEvent(
				timer.timerId, 
				timer.getTimerTitle(), 
				timer.getGroup(),
				"0",
				times,
				elapsed,
				timer.getRemainingTimeInSec(), 
				timer.getTime()
			);
		}
	}
	
	/**
	 * Logs a pause event, type "2", only when state is STOPPED and pendingState is not.
	 */
	public void logStopped(Timer2 timer, long elapsed) {
		if (timer.pendingState != Timer2.TimerState.STOPPED && timer.state == Timer2.TimerState.STOPPED) {
			this.logWithoutExtra(
				timer.timerId, 
				timer.getTimerTitle(), 
				timer.getGroup(),
				"2",
				elapsed,
				timer.getRemainingTimeInSec(), 
				timer.getTime()
			);
		}
	}
	
	/**
	 * Opens the file in MODE_APPEND so existing history is kept. If opening fails, the error is
	 * logged and writer stays null.
	 */
	public synchronized void openWriter() {
		if (this.writer != null) return;
		this.context.getFileStreamPath("test");

		try {
			this.writer = new PrintWriter(
				new OutputStreamWriter(this.context.openFileOutput(this.fileName, Context.MODE_APPEND), "UTF-8")
			);
		}
		catch (IOException e) {
			Log.e("TimerEventHistory", "open()", e);
		}
	}
	
	/**
	 * Rewrites the file from the list, keeping its newest maxEntries entries, oldest first as
	 * writeEvent appends them.
	 */
	public synchronized void refreshFile2() {
		// There is nothing to write when the list was never created.
		if (this.events == null) {
			return;
		}

		int n = this.events.size();
		
		// Closed directly rather than through closeWriter, which would also empty the list about
		// to be written; writeEvent reopens a writer lazily later.
		if (this.writer != null) {
			this.writer.close();
			this.writer = null;
		}
		
		try {
			PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE), "UTF-8")
			);
			
			// The start index skips the oldest entries beyond maxEntries; for example, 4500
			// entries with maxEntries 4000 start at 500.
			for (int i = (n > this.maxEntries) ? (n - this.maxEntries) : 0; i < n; i++) {
				this.events.get(this.appendAtEnd ? i : n - 1 - i).write(writer);
			}
			writer.close();
			
		}
		catch (IOException e) {
			Log.e("TimerEventHistory", "refreshFile()", e);
		}
	}
	
	public synchronized void reloadEvents2() {
		this.clearEvents();
		// Closing the writer puts its buffered lines into the file before the file is read back.
		closeWriter();

		if (FileSharing.fileExists(this.context, this.fileName)) {
			int lines = this.countLines();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.openFileInput(this.fileName), "UTF-8"));
				String line;
				int lineNumber = 0;
				while ((line = reader.readLine()) != null) {
					// Lines that do not split into exactly eight parts, for example because a text
					// field contains the separator, are skipped, but they still count toward
					// lineNumber.
					String[] parts = line.split("#,;#");
					lineNumber++;
					if (parts.length != 8) continue;
					if (lines > this.maxEntries && lineNumber <= lines - this.maxEntries) continue;
					
					this.addToMemory(
						new EventRecord(
							parts[0], 
							parts[1], 
							parts[2],
							parts[3],
							parts[4],
							Long.parseLong(parts[5]), 
							Long.parseLong(parts[6]),
							Long.parseLong(parts[7])
						)
					);
				}
				reader.close();
				// Reached only when reading finishes without an IOException.
				this.inMemory = true;
			}
			catch (IOException e) {
				Log.e("TimerEventHistory", "reloadEvents()", e);
			}
		}
	}
	
	/**
	 * Lines stay in the writer's buffer until flushWriter, countLines or closeWriter pushes them
	 * into the file.
	 */
	public synchronized void writeEvent(CharSequence timerId, CharSequence timerName, CharSequence group, CharSequence type, CharSequence extra, long elapsed, long remainingTimeInSec, long time) {
		
		if (this.maxEntries == 0) return;
		
		if (this.inMemory) {
			this.addToMemory(
				new EventRecord(timerId, timerName, group, type, extra, elapsed, remainingTimeInSec, time)
			);
		}
		
		if (this.writer == null) {
			openWriter();
		}
		this.writer.println(formatRecord(
			timerId, 
			timerName, 
			group, 
			type,
			extra,
			elapsed, 
			remainingTimeInSec,
			time
		));
	}


	/**
	 * Applies the new limit to the file at once, and rebuilds the list from the file when it was
	 * trimmed.
	 */
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
		
		if (this.adjustFileSize2()) { // bigger than two times the max
			this.reloadEvents2();
		}
	}

	/**
	 * The list order depends on appendAtEnd, so a loaded list is reloaded when the flag changes;
	 * an unloaded list is left for the next reloadEvents2.
	 */
	public void setAppendAtEnd(boolean appendAtEnd) {
		boolean mustReload = this.appendAtEnd != appendAtEnd;
		this.appendAtEnd = appendAtEnd;
		
		if (this.inMemory && mustReload) {
			this.reloadEvents2();
		}
	}
	
}
