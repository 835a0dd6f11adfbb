/*
 * Resolves a content Uri to the file path held in a MediaStore data column by querying only that
 * column and reading its first row. The image and video helpers differ only in the column name
 * they pass.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ContentResolverTools {
    public static String getImageRealPathFromUri(Uri contentUri,Context context) {
        return getRealPathFromUri(contentUri, MediaStore.Images.Media.DATA,context);
    }

    public static String getVideoRealPathFromUri(Uri contentUri, Context context) {
        return getRealPathFromUri(contentUri, MediaStore.Video.Media.DATA, context);
    }

    public static String getRealPathFromUri(Uri contentUri, String typeName, Context context) {
        String[] proj = { typeName };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        try {
            // getColumnIndexOrThrow throws when the column is absent, and the finally block still
            // closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(typeName);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }
}
