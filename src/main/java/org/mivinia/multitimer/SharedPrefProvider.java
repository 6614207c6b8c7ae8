/*
 * Serves read-only copies of the app's shared preferences files through openFile, the only
 * operation this provider implements. query, getType, insert, update and delete return null or 0.
 * The first path segment names a preferences file without its .xml suffix. That file is copied
 * from the shared_prefs directory into a documents folder under the cache directory, and the copy
 * is opened for reading.
 */
package org.mivinia.multitimer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.dialog.FileSharing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SharedPrefProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {

        List<String> segs = uri.getPathSegments();
        // A URI with no path segments yields null instead of a descriptor.
        if ((segs == null) || (segs.size() == 0)) return null;

        String path2 = segs.get(0);
        // The name must resolve inside both the shared_prefs directory and the cache documents
        // directory. A segment that escapes either one, such as "../x", fails with
        // FileNotFoundException.
        if (!isInside(new File(getContext().getFilesDir(), "../shared_prefs"), path2 + ".xml")
                || !isInside(new File(getContext().getCacheDir(), "documents"), path2 + ".xml")) {
            throw new FileNotFoundException(path2);
        }
        File file = null;

        // Copy the shared preferences file into the cache directory and open the copy.
        try {
            String path3 = getContext().getCacheDir() + "/documents";
            File dir = new File(path3);
            // Only this one level is created, because the cache directory itself already exists.
            if (!dir.exists()) dir.mkdir();

            path3 += "/" + path2 + ".xml";
            String tmpPath = getContext().getFilesDir() + "/../shared_prefs/" + path2 + ".xml";
            FileSharing.copyFile(tmpPath, path3);

            File copied = new File(path3);
            // The copy is made readable by everyone, since ownerOnly is false, before it is
            // opened.
            copied.setReadable(true, false);
            getContext().grantUriPermission("org.mivinia.multitimer", Uri.parse(path3), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            file = copied;
        } catch(Exception e) {
            e.printStackTrace();
            throw new FileNotFoundException(path2);
        }

        ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return parcel;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The child must then
     * start with the base path plus a separator, so a sibling such as "shared_prefs2" does not
     * count as inside. An IOException during resolution counts as outside.
     */
    private static boolean isInside(File base, String name) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
