package com.brivaria.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading app resources.
 */
public class ResourceUtils {

	/**
	 * Reads the raw resource rawId as UTF-8 text. Returns null if it cannot be read.
	 */
	public static String loadResToString(int rawId, Context context) {
		InputStream is = context.getResources().openRawResource(rawId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				/* Ignore */
			}
		}
	}
}
