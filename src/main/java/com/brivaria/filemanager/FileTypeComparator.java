/*
 * Orders folders first. Within the same kind, names without a dot come first, ordered
 * case-insensitively, and the rest are ordered by the case-insensitive text from the last dot
 * onward.
 */
package com.brivaria.filemanager;

import java.io.File;
import java.util.Comparator;

public class FileTypeComparator implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		String name1,name2;
		int result=1;
		
		name1=file1.getName();
		name2=file2.getName();
		
		if (file1.isDirectory() && !file2.isDirectory()) {
			result = -1;
		} else if (!file1.isDirectory() && file2.isDirectory()) {
			result =  1;
		} else {
			
			// For "a.tar.gz" the extension is ".gz". Equal extensions compare as 0, so
			// Arrays.sort, which is stable, keeps their listFiles order.
			int pos = name1.lastIndexOf(".");
			String ext1=null;
			String ext2=null;
			
			if (pos >= 0){
				ext1 = name1.substring(pos);
			}
			
			pos = name2.lastIndexOf(".");
			if (pos >= 0){
				ext2 = name2.substring(pos);
			}
			
		    if(ext1 != null && ext2 == null){
		    	result =  1;
		    }
		    else if(ext1 == null && ext2 != null){
		    	result =-1;
		    }
		    else if(ext1 == null && ext2 == null){
		    	result =  file1.getName().compareToIgnoreCase(file2.getName());
		    }
		    else{
		    	result =  ext1.compareToIgnoreCase(ext2);
		    }
			
		}
		return result;
	}
}
