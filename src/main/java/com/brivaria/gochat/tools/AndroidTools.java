package com.brivaria.gochat.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * Helpers for opening and sharing local files through other apps via implicit intents.
 */
public class AndroidTools {
    public static String getMimeType(String filename) {
        String mimeType = null;
        String extension = JavaTools.getExtension(filename);
        // With no extension the wildcard type is used; an unknown extension can still give a null
        // type.
        if (extension != null) {
            MimeTypeMap mimemap = MimeTypeMap.getSingleton();
            mimeType = mimemap.getMimeTypeFromExtension(extension);
        } else {
            mimeType = "*/*";
        }

        return mimeType;

    }

    public static void viewFile(String path, Activity context) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        File file = new File(path);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(path));
        // Opening is best effort: with no matching app the user sees a toast instead of a crash.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Couldn't find any application to open this item.", Toast.LENGTH_SHORT).show();
        }

    }

    public static void shareFile(String path, Activity context) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File file = new File(path);
        // The file travels as the intent data rather than as an extra.
        intent.setDataAndType(Uri.fromFile(file), getMimeType(path));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Couldn't find any application to share this item.", Toast.LENGTH_SHORT).show();
        }

    }


}
