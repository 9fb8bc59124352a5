// Stand-in for aFileChooser's FileUtils: the file path behind a file: or content: Uri.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FileUtils {
    private static final String DATA_COLUMN = "_data";

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Reads only the _data column; aFileChooser also resolves document-provider Uris such as
        // downloads and external storage.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { DATA_COLUMN }, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(DATA_COLUMN);
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
