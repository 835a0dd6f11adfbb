package com.brivaria.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Plain Java helpers for hashes and files.
 */
public class JavaTools {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of text. The same text always gives the same hash, on
	 * any device, so hashes can be compared with those worked out elsewhere.
	 */
	public static String getHash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
				sb.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes the oldest entries of dir (by last-modified time) until at most maxEntries are left.
	 * Hidden entries such as ".nomedia" are neither counted nor deleted. A missing dir is left
	 * alone.
	 */
	public static void deleteFirst(String dir, int maxEntries) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		ArrayList<File> entries = new ArrayList<File>(files.length);
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().startsWith(".")) {
				entries.add(files[i]);
			}
		}
		if (entries.size() <= maxEntries) {
			return;
		}
		Collections.sort(entries, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				long t1 = f1.lastModified();
				long t2 = f2.lastModified();
				return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
		});
		for (int i = 0; i < entries.size() - maxEntries; i++) {
			removeFile(entries.get(i));
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			int read;
			while (offset < bytes.length
					&& (read = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += read;
			}
			if (offset < bytes.length) {
				throw new IOException("Could not read all of " + file.getName());
			}
			return bytes;
		} finally {
			is.close();
		}
	}

	/**
	 * Moves the file at from to to. When a rename is not possible (another file system) it is
	 * copied and the original deleted. Failures are only logged.
	 */
	public static void moveFile(String from, String to) {
		File src = new File(from);
		File dst = new File(to);
		if (src.renameTo(dst)) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			out = null;
			src.delete();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				/* Ignore */
			}
		}
	}

	/**
	 * Deletes file, and everything inside it when it is a directory.
	 */
	public static void removeFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				removeFile(children[i]);
			}
		}
		file.delete();
	}

	/**
	 * Returns the text after the last dot of the file name, or null when the name has none.
	 */
	public static String getExtension(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot + 1);
	}
}
