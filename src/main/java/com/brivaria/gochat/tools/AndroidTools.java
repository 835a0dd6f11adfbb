package com.brivaria.gochat.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brivaria.tools.JavaTools;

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
        // The file travels as the stream extra, with its type set on the intent.
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Couldn't find any application to share this item.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Enlarges the touch target of v by the given pixels on each side, through a TouchDelegate on
     * its parent. The hit rect is read after the parent's layout pass, so v must have a parent.
     */
    public static void expandTouchArea(final View v, final int left, final int top, final int right,
            final int bottom) {
        final View parent = (View) v.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                v.getHitRect(r);
                r.left -= left;
                r.top -= top;
                r.right += right;
                r.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(r, v));
            }
        });
    }

}
