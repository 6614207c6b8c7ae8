/*
 * Appends timestamped lines to per-name log files in one folder set by init, keeping one open
 * append stream per name in openStreams. Until init runs, and again after closeAll, every write
 * does nothing. When a stream is opened for a file above 5000 KB, rotateLog first moves the file's
 * content to a single backup file. An empty file starts with a device-info header. Methods that
 * touch the streams or the folder are static synchronized and share the class lock.
 */
package app.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Logger {
	/**
	 * An entry for a name exists from the first write until closeStream, rotateLog, deleteLog or
	 * closeAll.
	 */
	public static HashMap<String, FileOutputStream> openStreams = new HashMap<>();
	public static String logDir = null;
	public static SimpleDateFormat timeFormat = null;
	public static SimpleDateFormat dateFormat = null;
	
	public synchronized static void closeStream(String file_name) {
		if (logDir == null)
			return;
		// Removing the entry before closing it means the next write opens a fresh stream.
		FileOutputStream stream = openStreams.remove(file_name);
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * True if either the main log or its backup is non-empty. File.length gives 0 for a missing
	 * file, so a missing file counts as empty.
	 */
	public synchronized static boolean hasLog(String file_name) {
		if (logDir == null)
			return false;
		File log_file = new File(logPath(file_name, false));
		if (log_file.length() > 0)
			return true;
		else {
			log_file = new File(logPath(file_name, true));
			if (log_file.length() > 0)
				return true;
		}
		return false;
	}
	
	public static synchronized void closeAll() {
		try {
			for (Map.Entry<String, FileOutputStream> entry : openStreams.entrySet()) {
				entry.getValue().close();
			}
		} catch (IOException e) {}
		openStreams.clear();
		// Clearing logDir turns every write into a no-op until init is called again.
		logDir = null;
	}
	
	public static String deviceInfo() {
		StringBuilder out = new StringBuilder("Device-info - \r\n    OS API Level: ").append(Build.VERSION.SDK_INT).append("\r\n    Device: ").append(Build.DEVICE);
		out.append("\r\n    Model (and Product): ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
		out.append("\r\n    RELEASE: ").append(Build.VERSION.RELEASE);
		out.append("\r\n    HARDWARE: ").append(Build.HARDWARE);
		out.append("\r\n    Build ID: ").append(Build.ID);
		out.append("\r\n    MANUFACTURER: ").append(Build.MANUFACTURER);
		out.append("\r\n");
		return out.toString();
	}
	
	/**
	 * With logDir "/x/logs" and name "timer", this gives "/x/logs/timer_log.txt", or
	 * "/x/logs/timer_log.back" for the backup.
	 */
	public static String logPath(String log_name, boolean for_backup) {
		return for_backup ? logDir + "/" + log_name + "_log.back" : logDir + "/" + log_name + "_log.txt";
	}
	
	/**
	 * Reads only the main log, not the backup, into one TextView wrapped in a ScrollView. It
	 * returns null when not initialised or when the read fails.
	 */
	public synchronized static ScrollView readLogView(Context context, String log_name) {
		ScrollView ret = null;
		if (logDir != null) {
			try {
				TextView text_view = new TextView(context);
				FileReader log_reader = new FileReader(logPath(log_name, false));
				char[] buffer = new char[2048];
				StringBuffer out = new StringBuffer();
				while (true) {
					int read = log_reader.read(buffer);
					if (read != -1)
						out.append(buffer, 0, read);
					else
						break;
				}
				text_view.setText(out.toString());
				ret = new ScrollView(context);
				ret.addView(text_view);
				log_reader.close();
			} catch (Exception e) {e.printStackTrace(); return null;}
		}
		return ret;
	}
	
	public synchronized static FileOutputStream getStream(String file_name) throws IOException {
		FileOutputStream stream = openStreams.get(file_name);
		if (stream == null) {
			String file_path = logPath(file_name, false);
			File log_file = new File(file_path);
			// The limit is 5000 × 1024 = 5,120,000 bytes. It is checked only when a stream is
			// opened, so a stream that is already open keeps growing.
			if(log_file.length() > 5000 * 1024)
				rotateLog(file_name);
			stream = new FileOutputStream(file_path, true);
			openStreams.put(file_name, stream);
			// After rotation, the newly opened file has length 0, so it gets the header as well.
			if (log_file.length() == 0) {
				stream.write(deviceInfo().getBytes());
				stream.flush();
			}
		}
		return stream;
	}
	
	/**
	 * Only the first call takes effect until closeAll. mkdir creates only the last folder level.
	 */
	public synchronized static void init(String log_dir) {
		if (logDir != null)
			return;
		logDir = log_dir;
		File logDirFile = new File(logDir);
		if (logDirFile.exists() == false)
			logDirFile.mkdir();
		if (timeFormat == null)
			timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
	}
	
	public synchronized static void write(String file_name, String msg) {
		writeLine(file_name, msg, false);
	}
	
	/**
	 * Each line is "MM/dd HH:mm:ss.SSS - " plus msg plus CRLF. A null or empty msg is skipped. The
	 * stream is flushed on every write, whatever the flush flag says.
	 */
	public synchronized static void writeLine(String file_name, String msg, boolean flush) {
		if (logDir == null)
			return;
		if (msg == null || msg.length() == 0)
			return;
		if (timeFormat == null)
			timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS - ", Locale.ENGLISH);
		try {
			FileOutputStream stream = getStream(file_name);
			String output = timeFormat.format(Calendar.getInstance().getTime());
			output += msg;
			output += "\r\n";
			stream.write(output.getBytes());
			stream.flush();
			if (flush)
				stream.flush();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public synchronized static void logMemoryAndBattery(Context mainActivity, String log_file_name) {
		if (mainActivity == null)
			return;
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			final int MEGABYTE = 1048576;
			// The integer division happens before the float cast, so the values are whole
			// megabytes. An availMem of 1,610,612,736 gives 1536.
			float avail = (float) (mi.availMem / MEGABYTE);
			float total = (float) (mi.totalMem / MEGABYTE);
			float avail_perc = (avail/total) * 100;
			String out = "\nMemory Usage: Available Percent="+String.format("%.2f", avail_perc)+"% (Total="+total+" Free="+avail+" IsLow="+mi.lowMemory+")";
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver only returns the last sticky battery intent; nothing
			// stays registered.
			Intent battery_status = mainActivity.registerReceiver(null, ifilter);
			// The level is divided by the scale and multiplied by 100, so a level of 45 on a scale
			// of 100 gives 45.00%.
			float batLevel = ((float)battery_status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)battery_status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100.0f;
			out += "\nBattery Level: "+String.format("%.2f", batLevel)+"%";
			write(log_file_name, out);
		} catch (Exception e) {e.printStackTrace();}
	}
	public static boolean isInitialized() {return logDir != null;}
	/**
	 * Same pattern as timeFormat, but without the trailing " - ".
	 */
	public static String formatTime(long stamp_in_millis) {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
		return dateFormat.format(new Date(stamp_in_millis));
	}

	/**
	 * The stream is closed first so the file is not still held open when deleted. Each call
	 * removes only one file, either the main log or the backup.
	 */
	public synchronized static void deleteLog(String log_name, boolean is_back_up) {
		if (logDir == null)
			return;
		closeStream(log_name);
		if (is_back_up == false) {
			File file = new File(logPath(log_name, false));
			if (file.exists())
				file.delete();
		} else {
			File file = new File(logPath(log_name, true));
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Overwrites any earlier backup. The open stream is closed before the copy so the copy reads a
	 * closed file; the later closeStream inside deleteLog then finds nothing to close.
	 */
	public synchronized static void rotateLog(String log_name) throws IOException {
		if (logDir == null)
			return;
		FileOutputStream stream = openStreams.remove(log_name);
		if (stream != null)
			stream.close();
		FileSharing.copyFile(logPath(log_name, false), logPath(log_name, true));
		deleteLog(log_name, false);
	}

	public synchronized static void flushToDisk(String log_name) {
		if (logDir == null) {
			return;
		}
		FileOutputStream stream = openStreams.get(log_name);
		if (stream != null) {
			try {
				// sync asks the OS to push the file's data to storage. It acts only on a stream
				// that is currently open.
				stream.getFD().sync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
