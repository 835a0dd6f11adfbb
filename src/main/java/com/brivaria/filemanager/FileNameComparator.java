/*
 * Orders files with folders before non-folders, then entries of the same kind by case-insensitive
 * name.
 */
package com.brivaria.filemanager;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {
	public int compare(File filea, File fileb) {
		int result = 1;

		if (filea.isDirectory() && !fileb.isDirectory()) {
			result = -1;
		} else if (!filea.isDirectory() && fileb.isDirectory()) {
			result = 1;
		} else {
			result = filea.getName().compareToIgnoreCase(fileb.getName());

		}

		return result;
	}
}
