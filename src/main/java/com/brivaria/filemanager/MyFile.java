/*
 * A File subclass with a public icon bitmap field and a getter. The Context argument is not
 * stored.
 */
package com.brivaria.filemanager;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class MyFile extends File {

	private static final long serialVersionUID = 1L;
	public Bitmap icon;
	
	public MyFile (Context context,String path) {
		super(path);
	}
	
	public Bitmap getIcon() {
		return this.icon;
	}

}
