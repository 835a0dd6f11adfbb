/*
 * Binds each File to a row showing an icon, its name and, for plain files, a readable size. The
 * icon is chosen from the MIME type for the file's extension. Small images get a thumbnail from
 * CatFileActivity.cachedImage, and when none is cached a CacheImageThread is started, which later
 * calls notifyDataSetChanged here so the row is bound again. Rows are reused through a ViewHolder
 * kept in the view's tag.
 */
package com.brivaria.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaria.gochat.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<File> {

	int resource;
	int MAX_FILE_NAME_LENGTH = 25;
	/**
	 * Only image files smaller than 1,500,000 bytes get a thumbnail; larger ones show the generic
	 * image icon.
	 */
	long MAX_SIZE_TO_CACHE = 1500000;
	int scale = -1;

	// Holder for adapter (cache inside).
	public class ViewHolder {
		public ImageView avatar;
		public TextView fileName;
		public TextView size;
	}

	public FileArrayAdapter(Context context, int textViewResourceId, List<File> objects) {
		super(context, textViewResourceId, objects);
		resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		File item = getItem(position);
		String fileName = item.getName();
		ViewHolder holder;

		LinearLayout fileView;

		// A new row is the inflated layout wrapped in a LinearLayout with its holder in the tag.
		// Reused views are cast back to LinearLayout, so they must come from this adapter.
		if (convertView == null) {
			fileView = new LinearLayout(getContext());
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, fileView, true);

			holder = new ViewHolder();
			holder.avatar = (ImageView) fileView.findViewById(R.id.rowImage);
			holder.fileName = (TextView) fileView.findViewById(R.id.rowName);
			holder.size = (TextView) fileView.findViewById(R.id.rowSize);
			fileView.setTag(holder);
		} else {
			fileView = (LinearLayout) convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		if (item.isDirectory()) {
			holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_FOLDER);
		} else {
			String extension = null;
			if (item.getName().contains(".")) {
				// The extension is the text after the last dot, e.g. "a.b.jpg" gives "jpg". A name
				// without a dot gets the generic file icon.
				extension = item.getName().substring(item.getName().lastIndexOf(".") + 1);
			}
			String mimeType = null;
			if (extension != null) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			if (extension != null && mimeType != null) {
				if (mimeType.contains("image/")) {
					if (item.length() < MAX_SIZE_TO_CACHE) {
						// Three cases: a cached thumbnail is shown; an unscheduled path is marked
						// pending and a thread is started; a pending path keeps the generic icon
						// until the refresh.
						if (CatFileActivity.cachedImage.containsKey(item.getPath())) {
							Bitmap icon = CatFileActivity.cachedImage.get(item.getPath());
							holder.avatar.setImageBitmap(icon);
						} else if (!CatFileActivity.pendingCache.contains(item.getPath())) {
							CatFileActivity.pendingCache.add(item.getPath());
							holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_IMAGE);
							new CacheImageThread(item, this).start();
						} else {
							holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_IMAGE);
						}
					} else {
						holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_IMAGE);
					}
				} else if (mimeType.contains("text/")) {
					holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_TEXT);
				} else if (mimeType.contains("audio/")) {
					holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_AUDIO);
				} else if (mimeType.contains("video/")) {
					holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_VIDEO);
				} else {
					holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_FILE);
				}
			} else {
				holder.avatar.setImageResource(CatFileActivity.RES_IC_FILEMANAGER_FILE);
			}
		}
		long size = item.length();

		holder.fileName.setText(fileName);
		String displaySize = "";
		if (item.isFile()) {
			DecimalFormat twoDForm = new DecimalFormat("#.##");
			DecimalFormat oneDForm = new DecimalFormat("#.#");
			DecimalFormat naturalDForm = new DecimalFormat("#");
			// Examples: 1,500,000 bytes is over 1,048,576, so it gives "1.4MB". 2048 gives "2KB".
			// Exactly 1024 is not over 1024, so it gives "1024B". Over 805,306,368 bytes, e.g.
			// 900,000,000, it gives "0.84GB".
			if (size >= (1024 * 1024 * 1024)) {
				displaySize = twoDForm.format(size / 1073741824d) + "GB";
			} else if (size > 1024 * 1024 * 512 * 1.5) {
				displaySize = twoDForm.format(size / 1073741824d) + "GB";
			} else if (size > 1024 * 1024) {
				displaySize = oneDForm.format(size / 1048576d) + "MB";
			} else if (size > 1024) {
				displaySize = naturalDForm.format(size / 1024d) + "KB";
			} else {
				displaySize = String.valueOf(size) + "B";
			}
		}
	
		holder.size.setText(displaySize);
		return fileView;

	}

}
