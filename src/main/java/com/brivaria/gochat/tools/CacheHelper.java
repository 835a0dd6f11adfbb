/*
 * Frees space in each of the app's cache directories by passing that directory and a per-cache
 * count to JavaTools.deleteFirst. The counts are 10 for video, audio and images, 20 for
 * thumbnails, 120 for avatars and 15 for pending uploads. When no external storage is available,
 * the NoExternalStorageException is only printed and the call returns normally, so callers cannot
 * tell whether anything was deleted.
 */
package com.brivaria.gochat.tools;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.tools.JavaTools;

public class CacheHelper {
	
	public static void deleteFirstVideo(){
		try {
			JavaTools.deleteFirst(GtokApplication.getVideoCacheDir(), 10);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFirstAudio(){
		try {
			JavaTools.deleteFirst(GtokApplication.getAudioCacheDir(), 10);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFirstThumbnail(){
		try {
			JavaTools.deleteFirst(GtokApplication.getThumbnailsCacheDir(), 20);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFirstAvatar(){
		try {
			JavaTools.deleteFirst(GtokApplication.getAvatarsCacheDir(), 120);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFirstImage(){
		try {
			JavaTools.deleteFirst(GtokApplication.getImagesCacheDir(), 10);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the pending-uploads directory with a count of 15.
	 */
	public static void deleteFirstPendingUpdload(){
		try {
			JavaTools.deleteFirst(GtokApplication.getPendingUploadsCacheDir(), 15);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
}
