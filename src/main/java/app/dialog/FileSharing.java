/*
 * Packs a file or folder into a zip, copies files and streams, and hands files to other apps
 * through send and pick intents. zipAndEmail builds the archive in the cache folder with zipPath,
 * which walks folders through zipDirectory, and then passes the archive path to sendEmail.
 * sendEmail turns the file into a content URI from this app's first declared provider and grants
 * read access to each app that answers a plain-text send. shareTargets and shareInProgress are
 * mutable static state shared with callers.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileSharing {
	/**
	 * One possible share destination. label starts null and checked starts false, and nothing here
	 * sets them.
	 */
	public static class ShareTarget {
		public String packageName;
		public String label;
		public boolean checked;
		public boolean prefixMatch;

		public ShareTarget(String package_name, boolean prefix_match) {
			this.packageName = package_name;
			this.prefixMatch = prefix_match;
			label = null;
			checked = false;
		}
	}
	/**
	 * Keyed by a display name and filled by double-brace initialisation, which makes an anonymous
	 * HashMap subclass. The map is static and mutable, so every caller sees changes made to it.
	 */
	public static HashMap<String, ShareTarget> shareTargets = new HashMap<String, ShareTarget>() {{
		put("GoogleDrive", new ShareTarget("com.google.android.apps.docs", false));
		put("Email", new ShareTarget("com.android.email", false));
		put("Gmail", new ShareTarget("com.google.android.gm", false));
		put("Dropbox", new ShareTarget("com.dropbox.", true));
		put("Skydrive", new ShareTarget("microsoft.skydrive", true));
	}};
	/**
	 * shareFile clears this flag before it starts the chooser; nothing here sets it true.
	 */
	public static boolean shareInProgress = false;

	/**
	 * The zip file at zip_path_str is created or overwritten. A single file becomes one entry
	 * named by its bare file name, with no folders.
	 */
	public static void zipPath(String source_path_str, String zip_path_str) throws IOException {
		File source_path = new File(source_path_str);
		ZipOutputStream zip_stream = new ZipOutputStream(new FileOutputStream(zip_path_str));
		if (source_path.isDirectory()) {
			// The parent's length is passed so that entry names keep the folder's own name at the
			// top. For example, with source /data/logs the parent is "/data" (length 5), so
			// /data/logs/a.txt becomes the entry "logs/a.txt".
			zipDirectory(zip_stream, source_path, source_path.getParent().length());
		} else {
			byte[] buffer = new byte[2048];
			FileInputStream in = new FileInputStream(source_path_str);
			File source_file = new File(source_path_str);
			zip_stream.putNextEntry(new ZipEntry(source_file.getName()));
			int length;
			while ((length = in.read(buffer, 0, buffer.length)) != -1) {
				zip_stream.write(buffer, 0, length);
			}
			in.close();
		}
		// Closing the zip stream writes the archive's central directory; without it the file
		// cannot be read as a zip.
		zip_stream.close();
	}

	/**
	 * Adds every file under folder, recursing into subfolders with the same base_path_length so
	 * all entry names stay relative to one root. Only files become entries, so empty folders leave
	 * nothing in the archive.
	 */
	public static void zipDirectory(ZipOutputStream zip_stream, File folder, int base_path_length) throws IOException {
		final int buffer_length = 2048;
		for (File file : folder.listFiles()) {
			if (file.isDirectory())
				zipDirectory(zip_stream, file, base_path_length);
			else {
				byte[] buffer = new byte[buffer_length];
				String full_file_path = file.getPath();
				// The +1 skips the separator after the base path. With a base length of 5,
				// "/data/logs/sub/b.txt" gives "logs/sub/b.txt".
				String entry_name = full_file_path.substring(base_path_length + 1);
				FileInputStream in = new FileInputStream(full_file_path);
				zip_stream.putNextEntry(new ZipEntry(entry_name));
				int length;
				while ((length = in.read(buffer, 0, buffer.length)) != -1)
					zip_stream.write(buffer, 0, length);
				in.close();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed, so the caller keeps
	 * ownership of both.
	 */
	public static void copyStream(InputStream source, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = source.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	/**
	 * The target is created or truncated, because the output stream does not append, and then the
	 * source's whole size is handed to the channel transfer. Logger.rotateLog uses this to make
	 * its backup copy.
	 */
	public static void copyFile(String source_path_str, String target_path_str) throws IOException {
		File source_file = new File(source_path_str);
		File target_file = new File(target_path_str);
		FileChannel destination = new FileOutputStream(target_file).getChannel();
		FileChannel source = new FileInputStream(source_file).getChannel();
		source.transferTo(0, source.size(), destination);
		source.close();
		destination.close();
	}

	public static void shareFile(Activity context, Uri uri, String mime_type, String subject, String chooser_title) {
		// A null title falls back to a fixed default.
		if (chooser_title == null)
			chooser_title = "Export File";
		shareInProgress = false;
		Intent send_intent = new Intent(Intent.ACTION_SEND);

		send_intent.putExtra(Intent.EXTRA_STREAM, uri);
		send_intent.setType(mime_type);
		// The flag lets the chosen receiver read uri, so the caller must pass a URI that other
		// apps can open, such as a content URI.
		send_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(send_intent, chooser_title);
		context.startActivity(chooser);
	}

	public static boolean fileExists(Context context, String file_name) {
		// getFileStreamPath resolves the name inside the app's private files folder.
		File temp_file = context.getFileStreamPath(file_name);
		return temp_file != null && temp_file.exists();
	}

	public static void openFilePicker(Activity context, String mime_type, String chooser_title, int requestCode) {
		openFilePickerWithTypes(context, mime_type, chooser_title, requestCode, null);
	}

	public static void openFilePickerWithTypes(Activity context, String mime_type, String chooser_title, int requestCode, String[] mime_types) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mime_type);
		// CATEGORY_OPENABLE limits the picker to content that can be opened as a stream. The
		// result arrives in the activity's onActivityResult with requestCode.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// mime_type still sets the main type. The array only adds EXTRA_MIME_TYPES, to accept
		// several types.
		if (mime_types != null) {
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mime_types);
		}
		context.startActivityForResult(Intent.createChooser(intent, chooser_title), requestCode);
	}

	///////////////////////////
	// Send mail methods
	public static synchronized void zipAndEmail(Context ctx, String toEmailAddress, String subject, String msgText, String filePath, String zipFileName) {
		try {
			// A missing source returns quietly, with no email and no error.
			if (new File(filePath).exists() == false)
				return;
			else {
				// The archive goes to <cache>/tmp/<zipFileName>.zip. For example, "report" becomes
				// <cache>/tmp/report.zip, which replaces any earlier archive of that name.
				String zipFilePath = ctx.getCacheDir() + "/tmp";
				File tmp = new File(zipFilePath);
				if (tmp.exists() == false)
					tmp.mkdir();
				zipFilePath += "/" + zipFileName + ".zip";
				zipPath(filePath, zipFilePath);
				sendEmail(ctx, toEmailAddress, subject, msgText, zipFilePath);
			}
		} catch (Exception e) {
			// Every failure, whether in zipping, a missing provider or a missing mail app, is only
			// printed.
			e.printStackTrace();
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with zipAndEmail. A null filePath sends
	 * only the text, with no attachment.
	 */
	public static synchronized void sendEmail(Context ctx, String toEmailAddress, String subject, String msgText, String filePath) {
		try {
			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmailAddress});
			msg.putExtra(Intent.EXTRA_SUBJECT, subject);
			msg.putExtra(Intent.EXTRA_TEXT, msgText);
			msg.setType("text/plain");
			if (filePath != null) {
				File fileLocation = new File(filePath);
				// The URI uses the authority of the first provider this app declares, so that
				// provider must be the FileProvider that covers filePath, or getUriForFile throws.
				PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
				String [] providers = new String [packageInfo.providers.length];
				for (int i = 0; i < packageInfo.providers.length; i++)
					providers[i] = packageInfo.providers[i].authority;
				String authority = providers[0];
				fileLocation.setReadable(true,false);
				Uri path = FileProvider.getUriForFile(ctx, authority, fileLocation);
				msg.putExtra(Intent.EXTRA_STREAM, path);
				msg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// A bare template with no attachment lists every activity that takes a plain-text
				// send to this address. Each one gets read permission on the URI, on top of the
				// intent flag, which covers only the app finally chosen.
				Intent msg_template = new Intent(Intent.ACTION_SEND);
				msg_template.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmailAddress});
				msg_template.setType("text/plain");
				List<ResolveInfo> resInfoList= ctx.getPackageManager().queryIntentActivities(msg_template, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					ctx.grantUriPermission(resolveInfo.activityInfo.packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			ctx.startActivity(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
