/*
 * Reads a file's name and byte size from a Uri and tells whether a Uri names a picked document
 * tree. file Uris are read through java.io.File and any other scheme through a content resolver
 * query. Both helpers are static and keep no state.
 */
package fr.evlevel.android.fbxosapi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.List;

public class DocumentUtils {

    public static class FileInfo {
        public String name;
        public long size;
    }

    /**
     * The name and size of a file or content Uri; null when they can't be read.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo fileInfo = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A missing path or a directory leaves fileInfo null.
            if (file.isFile()) {
                fileInfo = new FileInfo();
                fileInfo.name = file.getName();
                fileInfo.size = file.length();
            }
        } else {
            // The columns are asked in this order, so index 0 is the display name and index 1 the
            // size.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                // An empty cursor leaves fileInfo null.
                if (cursor.moveToFirst()) {
                    fileInfo = new FileInfo();
                    fileInfo.name = cursor.getString(0);
                    fileInfo.size = cursor.getLong(1);
                }
                cursor.close();
            }
        }
        return fileInfo;
    }

    /**
     * A Uri of a folder picked through the document tree picker.
     */
    public static boolean isTreeUri(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }
}
