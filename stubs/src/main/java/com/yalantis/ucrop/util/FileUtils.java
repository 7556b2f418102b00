// Replacement for uCrop's FileUtils.getPath: a file Uri's path, or MediaStore's data column for a content Uri.
package com.yalantis.ucrop.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            c.close();
        }
    }
}
