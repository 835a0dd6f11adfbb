/*
 * Shares media files through a share server. Upload requests are packed into Intents and started
 * on the app's GtokService class. Image, audio and video downloads run synchronously over HTTP
 * into on-disk cache dirs. Downloads rewrite share URLs to download forms, check that the file id
 * stays inside the target dir, use a cached copy when there is one, follow 301 redirects by
 * recursion, and record ids answered with any other non-200 status so that isValidId rejects them
 * later. Multipart uploads carry a time-based hash, and their target comes from static upload and
 * redirect URL fields that every caller shares.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.http.MultipartEntityProgressBar;
import com.brivaria.http.OnWriteListener;
import com.brivaria.tools.JavaTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoChatShareTools {
	
	/**
	 * Host without a scheme. It feeds VALID_LINK_PATTERN, the *_URL constants and the "g." host
	 * rewrite done before each download.
	 */
	public static final String SHARE_URL = "media.example";
	public static final String DEFAULT_APPSPOT_URL_SHORT = SHARE_URL;
	/**
	 * Fallback upload URL, used by setUploadURL(null), getUploadURL and getFileURL.
	 */
	public static final String DEFAULT_APPSPOT_URL = "http://"+DEFAULT_APPSPOT_URL_SHORT;
	
	/**
	 * Upload-side path tags. The id follows the tag directly, so extractID removes exactly two
	 * characters.
	 */
	public static final String IMAGE_TAG = "/p";
	public static final String VIDEO_TAG = "/v";
	public static final String VOICE_TAG = "/a";
	public static final String THUMBNAIL_TAG = "/t";
	
	/**
	 * Download-side tags that replace the upload tags in the convertTo* methods. Each has the same
	 * length as the tag it replaces, so extractID gives the same id for both forms.
	 */
	public static final String VOICE_TAG_DOWNLOAD = "/s";
	public static final String IMAGE_TAG_DOWNLOAD = "/o";
	public static final String VIDEO_TAG_DOWNLOAD = "/f";
	/**
	 * Scheme-less share URLs per media type. Their lengths are precomputed below.
	 */
	public static final String VOICE_URL = SHARE_URL + VOICE_TAG;
	public static final String VIDEO_URL = SHARE_URL + VIDEO_TAG;
	public static final String IMAGE_URL = SHARE_URL + IMAGE_TAG;
	
	/** Hash  constants*/
	public static final String p = "HASH_SALT_PLACEHOLDER";
	
	/**
	 * Shared upload base. It stays null until setUploadURL or getUploadURL sets it.
	 */
	private static String mUploadURL = null;
	/**
	 * Redirect learned from a 301 during upload. When non-null, getUploadURL returns it in place
	 * of mUploadURL.
	 */
	private static String mUploadRedirectURL = null;

	private static final String TAG = GtokApplication.getDebugTag(GoChatShareTools.class);
	
	/**
	 * isValidId accepts only ids of exactly this length.
	 */
	public static final int ID_LENGTH = 16;
	
	public static final int VIDEO_URL_LENGTH = VIDEO_URL.length();
	public static final int VOICE_URL_LENGTH = VOICE_URL.length();
	public static final int IMAGE_URL_LENGTH = IMAGE_URL.length();
	
	/**
	 * Multipart field names per file type. uploadFile also uses them as the part's file name.
	 */
	private static final String PARAM_VIDEO_UPLOAD = "v";
	private static final String PARAM_VOICE_UPLOAD = "a";
	private static final String PARAM_IMAGE_UPLOAD = "i";
	/**
	 * Used only in VALID_LINK_PATTERN, as an optional "?t=<digits>" query.
	 */
	private static final String PARAM_TIMEMILLIS = "t";
	
	/**
	 * Appended after the tag swap in the audio and video download URLs.
	 */
	private static final String AUDIO_EXTENSION = ".3gp";
	private static final String VIDEO_EXTENSION = ".3gp";
	
	/**
	 * Connection timeout in milliseconds for uploads.
	 */
	private static final int TIMEOUT_UPLOAD = 5000;
	/**
	 * Connection timeout in milliseconds for the image and file downloads.
	 */
	private static final int TIMEOUTCONNECTION = 1000;
	private static final int TIMEOUTSOCKET = 5000;
	
    /**
     * First character of image ids. It is written by getNewUploadId(boolean) and read by
     * isPortraitImageId.
     */
    public static final char IMAGE_PREFIX_PORTRAIT = '0';
    public static final char IMAGE_PREFIX_LANDSCAPE = '1';
	
	/**
	 * getLocationURL appends "lat+lng" to this prefix, and isLocationMessage tests for it.
	 */
	public static final String LOCATION_URL = "http://maps.google.com/?q=";
	
	/**
	 * Pattern of valid share links: 
	 * 
	 * yourString.matches(VALID_LINK_PATTERN)
	 */
	public static final String VALID_LINK_PATTERN = 
			"(http://)?([a-z]\\.)?" + SHARE_URL.replace(".", "\\.") + "/\\w+(\\?" + 
			PARAM_TIMEMILLIS + "=([0-9])+)?";
	
	public static final String ERROR_ID = "error";
	
	/**
	 * Decimal milliseconds since the epoch; for example, millis 1234 gives "1234". Two calls in
	 * the same millisecond return equal ids.
	 */
	public static String getNewUploadId() {
		return "" + System.currentTimeMillis();
	}
	
	/**
	 * Prepends the orientation char. For example, portrait with millis 1234 gives "01234", and
	 * landscape gives "11234".
	 */
	public static String getNewUploadId(boolean portraitImage) {
		String rv = getNewUploadId();
		if (portraitImage) {
			return IMAGE_PREFIX_PORTRAIT + rv;
		} else {
			return IMAGE_PREFIX_LANDSCAPE + rv;
		}
	}
	
	/**
	 * Calculates the hash of the time followed by the salt.
	 * @param time The time to calculate the hash with.
	 * @return The hash.
	 */
	public static String getHash(long time){
		// Concatenates the decimal time with p before hashing, so time 42 hashes the string "42" +
		// p. uploadFile sends this as part "z" and the same time as part "x".
		return JavaTools.getHash(time+ p);
	}
	
	/**
	 * Retry Intent: duration is -1 and EXTRA_RETRY is true. It carries no data URI, message or
	 * erase flag, so the service must already have what it needs for fileId.
	 */
	private static void retryUploadFile(String action, ArrayList<String> idArray, String fileId,
			Context context) {
		Intent intent = new Intent(action);
		intent.putExtra(GtokService.EXTRA_ID_ARRAY, idArray);
		if (fileId != null)
			intent.putExtra(GtokService.EXTRA_FILE_ID, fileId);
		intent.putExtra(GtokService.EXTRA_DURATION, -1);
		intent.putExtra(GtokService.EXTRA_RETRY, true);
		intent.setClass(context, GtokApplication.getInstance().getGtokServiceClass());
		context.startService(intent);
	}
	
	/**
	 * List-of-receivers variant. The data URI and the file id are attached only when non-null, and
	 * EXTRA_RETRY is set to false.
	 */
	private static void uploadFile(String action, ArrayList<String> idArray, Uri dataUri,
			String fileID, String message, boolean deleteFile, Context context, int duration) {
		Intent intent = new Intent(action);
		intent.putExtra(GtokService.EXTRA_ID_ARRAY, idArray);
		if (dataUri != null)
			intent.setData(dataUri);
		intent.putExtra(GtokService.EXTRA_MESSAGE, message);
		intent.putExtra(GtokService.EXTRA_ERASE_DATA, deleteFile);
		if (fileID != null)
			intent.putExtra(GtokService.EXTRA_FILE_ID, fileID);
		intent.putExtra(GtokService.EXTRA_DURATION, duration);
		intent.putExtra(GtokService.EXTRA_RETRY, false);
		intent.setClass(context, GtokApplication.getInstance().getGtokServiceClass());
		context.startService(intent);
	}
	
	/**
	 * Passes a null file id, so the Intent carries no EXTRA_FILE_ID.
	 */
	private static void uploadFile(String action, ArrayList<String> idArray, Uri dataUri,
			String message, boolean deleteFile, Context context, int duration) {
		uploadFile(action, idArray, dataUri, (String)null, message, deleteFile, context, duration);
	}
	
	/**
	 * Single long-id variant. The id goes under EXTRA_ID as a long, and no EXTRA_RETRY extra is
	 * set.
	 */
	private static void uploadFile(String action, long id, Uri dataUri, String fileID,
			String message, boolean deleteFile, Context context, int duration) {
		Intent intent = new Intent(action);
		intent.putExtra(GtokService.EXTRA_ID, id);
		if (dataUri != null)
			intent.setData(dataUri);
		intent.putExtra(GtokService.EXTRA_MESSAGE, message);
		intent.putExtra(GtokService.EXTRA_ERASE_DATA, deleteFile);
		if (fileID != null)
			intent.putExtra(GtokService.EXTRA_FILE_ID, fileID);
		intent.putExtra(GtokService.EXTRA_DURATION, duration);
		intent.setClass(context, GtokApplication.getInstance().getGtokServiceClass());
		context.startService(intent);
	}
	
	private static void uploadFile(String action, long id, Uri dataUri,
			String message, boolean deleteFile, Context context, int duration) {
		uploadFile(action, id, dataUri, (String) null, message, deleteFile, context, duration);
	}
	
	/**
	 * Audio uploads always pass deleteFile as false.
	 */
	public static void uploadAudio(ArrayList<String> idArray, Uri dataUri,
			String message, Context context, int duration) {
		uploadFile(GtokService.ACTION_UPLOAD_AUDIO, idArray, dataUri, message,
				false, context, duration);
	}
	
	/**
	 * Images always send duration 0.
	 */
	public static void uploadImage(ArrayList<String> idArray, Uri dataUri,
			String message, boolean deleteFile, Context context) {
		uploadFile(GtokService.ACTION_UPLOAD_IMAGE, idArray, dataUri, message,
				deleteFile, context, 0);
	}
	
	public static void uploadVideo(ArrayList<String> idArray, Uri dataUri,
			String message, boolean deleteFile, Context context, int duration) {
		uploadFile(GtokService.ACTION_UPLOAD_VIDEO, idArray, dataUri, message,
				deleteFile, context, duration);
	}
	
	/**
	 * The single-receiver overloads wrap the id in a one-element list and delegate to the list
	 * overloads.
	 */
	public static void uploadAudio(String idReceiver, Uri dataUri,
			String message, Context context, int duration) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		uploadAudio(idArray, dataUri, message, context, duration);
	}
	
	public static void uploadVideo(String idReceiver, Uri dataUri,
			String message, boolean deleteFile, Context context, int duration) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		uploadVideo(idArray, dataUri, message, deleteFile, context, duration);
	}
	
	public static void uploadImage(String idReceiver, Uri dataUri,
			String message, boolean deleteFile, Context context) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		uploadImage(idArray, dataUri, message, deleteFile, context);
	}
	
	/**
	 * Long-id overloads route to the single-id uploadFile, which omits EXTRA_RETRY.
	 */
	public static void uploadAudio(long id, Uri dataUri, String message, Context context, int duration) {
		uploadFile(GtokService.ACTION_UPLOAD_AUDIO, id, dataUri, message, false, context, duration);
	}
	
	public static void uploadImage(long id, Uri dataUri, String message, boolean deleteFile, Context context) {
		uploadFile(GtokService.ACTION_UPLOAD_IMAGE, id, dataUri, message, deleteFile, context, 0);
	}
	
	public static void uploadVideo(long id, Uri dataUri, String message, boolean deleteFile, Context context, int duration) {
		uploadFile(GtokService.ACTION_UPLOAD_VIDEO, id, dataUri, message, deleteFile, context, duration);
	}
	
	/**
	 * IMAGE_DATA maps to the image action and VOICE_DATA to audio. Any other type falls back to
	 * video, as in getFileTag and uploadFile.
	 */
	public static void retryUploadFile(String idReceiver, String fileId,
			Context context, byte fileType) {
		String action;
		if (fileType == MessageGroup.IMAGE_DATA)
			action = GtokService.ACTION_UPLOAD_IMAGE;
		else if (fileType == MessageGroup.VOICE_DATA)
			action = GtokService.ACTION_UPLOAD_AUDIO;
		else
			action = GtokService.ACTION_UPLOAD_VIDEO;
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		retryUploadFile(action, idArray, fileId, context);
	}
	
	public static void retryUploadImage(String idReceiver, String fileId, Context context) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		retryUploadFile(GtokService.ACTION_UPLOAD_IMAGE, idArray, fileId, context);
	}
	
	public static void retryUploadAudio(String idReceiver, String fileId, Context context) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		retryUploadFile(GtokService.ACTION_UPLOAD_AUDIO, idArray, fileId, context);
	}
	
	public static void retryUploadVideo(String idReceiver, String fileId, Context context) {
		ArrayList<String> idArray = new ArrayList<String>();
		idArray.add(idReceiver);
		retryUploadFile(GtokService.ACTION_UPLOAD_VIDEO, idArray, fileId, context);
	}
	
	public static void retryUploadImage(ArrayList<String> ids, String fileId, Context context) {
		retryUploadFile(GtokService.ACTION_UPLOAD_IMAGE, ids, fileId, context);
	}
	
	public static void retryUploadAudio(ArrayList<String> ids, String fileId, Context context) {
		retryUploadFile(GtokService.ACTION_UPLOAD_AUDIO, ids, fileId, context);
	}
	
	public static void retryUploadVideo(ArrayList<String> ids, String fileId, Context context) {
		retryUploadFile(GtokService.ACTION_UPLOAD_VIDEO, ids, fileId, context);
	}
	
	/**
	 * Here EXTRA_ID carries the URL string; the long-id upload overloads use the same key for a
	 * long.
	 */
	public static void downloadImageAsync(Context context, String url, boolean download,
			boolean thumbnail) {
		Intent intent = new Intent(GtokService.ACTION_DOWNLOAD_IMAGE);
		intent.putExtra(GtokService.EXTRA_ID, url);
		intent.putExtra(GtokService.EXTRA_SAVE, download);
		intent.putExtra(GtokService.EXTRA_IS_THUMBNAIL, thumbnail);
		intent.setClass(context, GtokApplication.getInstance().getGtokServiceClass());
		context.startService(intent);
	}
	
	/**
	 * isDownload picks the images data dir over the images cache dir. When storage is unavailable,
	 * the image is fetched with a null dir, so it is decoded straight from the response and
	 * nothing is written.
	 */
	public static Bitmap downloadImage(String url, boolean isDownload) throws FileNotFoundException {
		try {
			String cacheDir = (isDownload ? GtokApplication.getImagesDataDir() : GtokApplication.getImagesCacheDir());
			return getImage(url, cacheDir, false);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return getImage(url, null, false);
		}
	}
	
	/**
	 * For a pending upload, the argument is a local file id looked up in the thumbnails dir, and
	 * nothing is downloaded. Otherwise the URL is turned into its "/t" form. With no storage,
	 * pending uploads give null.
	 */
	public static Bitmap downloadThumbnail(String url, boolean isPendingUpload) throws FileNotFoundException {
		try {
			if (isPendingUpload)
				return getPendingUploadThumbnail(url);
			else
				return getImage(convertToThumbnailURL(url),
						GtokApplication.getThumbnailsCacheDir(), true);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return isPendingUpload ? null : getImage(convertToThumbnailURL(url), null, true);
		}
	}
	
	/**
	 * Canonicalizes both paths so that ".." segments and links are resolved. For example, dir
	 * "/c/t/" with id "../x" gives target "/c/x", which is rejected. An empty id resolves to
	 * "/c/t", which lacks the trailing separator, so it is rejected too. Callers build paths as
	 * dir + id, so dir is expected to end with a separator.
	 */
	private static boolean isInsideDir(String dir, String id) {
		try {
			String base = new File(dir).getCanonicalPath();
			// Without the trailing separator, base "/c/t" would also accept a target in "/c/t2".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(dir + id).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns null when dir is null, the id escapes dir, or the file is absent.
	 * BitmapFactory.decodeFile can also return null for an undecodable file.
	 */
	private static Bitmap getBitmapFromDir(String id, String dir) {
		String pathFile = null;
		File file = null;
		if (dir != null && isInsideDir(dir, id)) {
			pathFile = dir + id;
		}
		if (pathFile != null) {
			file = new File(pathFile);
		}
		if (file != null && file.exists()) {
			return BitmapFactory.decodeFile(pathFile);
		} else {
			return null;
		}
	}
	
	/**
	 * Looks in the cache dir first, then the data dir. If the first dir lookup throws, the second
	 * is not tried and the result is null.
	 */
	public static Bitmap getBitmapFromDisk(String url) {
		Bitmap bm = null;
		try {
			//First try the cache images..
			bm = getBitmapFromDir(extractID(url), GtokApplication.getImagesCacheDir());
			//Then the data images..
			if (bm == null)
				bm = getBitmapFromDir(extractID(url), GtokApplication.getImagesDataDir());
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Reads only from disk and never downloads. Returns null when storage is unavailable or the
	 * file is absent.
	 */
	public static Bitmap getThumbnailFromDisk(String url) {
		try {
			return getBitmapFromDir(extractID(url), GtokApplication.getThumbnailsCacheDir());
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * With a dir, the body is saved to dir + id and decoded from that file; with a null dir, it is
	 * decoded directly from the stream. Returns null on request errors, read errors, a missing
	 * entity, OutOfMemoryError or an id that escapes dir. Throws FileNotFoundException for
	 * statuses other than 200 or 301.
	 */
	public static Bitmap downloadImageFromServers(String url, String dir, boolean thumb) throws FileNotFoundException {
		HttpResponse response = null;
		DefaultHttpClient httpclient = null;
		File file = null;
		// The id comes from the URL as passed. getImage's "/p" to "/o" swap keeps it unchanged,
		// because both tags are two characters long.
		String id = extractID(url);
		String pathFile = null;
		if (dir != null) {
			if (!isInsideDir(dir, id)) {
				return null;
			}
			pathFile = dir + id;
			file = new File(pathFile);
		}
		//Before trying to download a picture we need to free one space.
		CacheHelper.deleteFirstThumbnail();
		//Download image.
		try {
			if (!url.equals("")) {
				url = convertToImageDownloadURL(url);
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				// Rewrites a "g." share link to the upload host before requesting. The same rewrite
				// is done in downloadFile.
				url = url.replace("g." + SHARE_URL, DEFAULT_APPSPOT_URL_SHORT);
				HttpGet httpget = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUTCONNECTION); 
		    	HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
				httpclient = new DefaultHttpClient(httpParameters);
				response = httpclient.execute(httpget);
			}
		} catch (IOException e) {
			// Both catch blocks shut the client down, delete anything at the target path and
			// return null.
			e.printStackTrace();
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			if (file != null) {
				file.delete();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			if (file != null) {
				file.delete();
			}
			return null;
		}
		DebugLog.addLog("Download response: " + response.getStatusLine());
		String responseCode = response.getStatusLine().toString();
		// Tests the whole status line text. For example, "HTTP/1.1 200 OK" matches.
		if (responseCode.matches(".*200.*")) {
			//Be free, all its good.
		} else {
			httpclient.getConnectionManager().shutdown();
			// Retries with the first Location header, using the same dir and flag. The id is
			// extracted again from the new URL, so the cache file name follows the redirect
			// target.
			if (responseCode.matches(".*301.*")) {
				String newUrl = response.getHeaders("Location")[0].getValue();
				return downloadImageFromServers(newUrl, dir, thumb);
			} else {
				if (file != null) {
					file.delete();
				}
				// Recorded so that isValidId rejects this id later. Only non-thumbnail failures
				// are reported before the throw.
				addNotFoundId(id);
				
				if (!thumb)
					FlurryHelper.openAttachmentReport("img",
							"not_found",
							GtokApplication.currentTheme);
				throw new FileNotFoundException();
			}
		}
		HttpEntity entity = response.getEntity();
		if (entity != null) {
		    FileOutputStream fos = null;
		    try {
	    	    InputStream instream = entity.getContent();
	    	    if (pathFile != null) {
		    	    fos = new FileOutputStream(pathFile);
		    	    // Copies in 5000-byte chunks until read returns 0 or -1.
		    	    byte[] temp = new byte[5000];
		    	    int leido;
		    	    while ((leido = instream.read(temp, 0, 5000)) > 0) {
		        	    if (leido > 0) {
		            	    fos.write(temp, 0, leido);
		        	    }
		    	    }
		    	    // Setting fos to null keeps the catch block from closing the stream a second
		    	    // time.
		    	    fos.close();
		    	    fos = null;
					if (!thumb)
						FlurryHelper.openAttachmentReport("img",
								"ok",
								GtokApplication.currentTheme);
	    	    	return BitmapFactory.decodeFile(pathFile);
	    	    } else {
					if (!thumb)
						FlurryHelper.openAttachmentReport("img",
								"ok",
								GtokApplication.currentTheme);
	    	    	return BitmapFactory.decodeStream(instream);
	    	    }
			} catch (IOException ex) {
				// On a read or write failure, the partial file is deleted and non-thumbnails
				// report "error". Control then falls through to return null.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						/* Ignore */
					}
				}
				if (file != null) {
					file.delete();
				}
				if (!thumb)
					FlurryHelper.openAttachmentReport("img",
							"error",
							GtokApplication.currentTheme);
			} catch (OutOfMemoryError e) {
				// A bitmap too large to decode is reported for non-thumbnails, and the method
				// returns null; the saved file is left in place.
				if (!thumb)
					FlurryHelper.openAttachmentReport("img",
							"error",
							GtokApplication.currentTheme);
			} finally {
				// Runs on every path out of the try, including the returns, so the client is
				// always shut down here.
				httpclient.getConnectionManager().shutdown();
			}
		} else {
			// A response with no entity reports "error" for non-thumbnails and returns null.
			httpclient.getConnectionManager().shutdown();
			if (file != null) {
				file.delete();
				if (!thumb)
					FlurryHelper.openAttachmentReport("img",
							"error",
							GtokApplication.currentTheme);
			} else {
				if (!thumb)
					FlurryHelper.openAttachmentReport("img",
							"error",
							GtokApplication.currentTheme);
			}
		}
		return null;
	}
	
	/**
	 * With no storage, the method returns without writing anything. Write failures are only
	 * printed, so the caller gets no signal. The file name is the decimal form of fileId, which
	 * loadTemporalFile and removeTemporalFile take as a String.
	 */
	public static void saveTemporalFile(long fileId, byte[] data) {
		CacheHelper.deleteFirstPendingUpdload();
		String path = null;
		try {
			path = GtokApplication.getPendingUploadsCacheDir();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return;
		}
		FileOutputStream fos = null;
		try {
			// The file name is the raw fileId, written into the pending-upload dir. The oldest
			// pending upload is evicted first. If writing fails the stream is still closed.
			fos = new FileOutputStream(path + fileId);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					/* Ignore */
				}
			}
		}
	}
	
	/**
	 * Returns null when storage is unavailable, the file is missing or the read fails.
	 */
	public static byte[] loadTemporalFile(String fileId) {
		String path = null;
		try {
			path = GtokApplication.getPendingUploadsCacheDir() + fileId;
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return null;
		}
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(path, "r");
			// Reads the whole file into memory. The length is cast to int, so files of 2 GB or
			// more are not handled. The file is closed when done.
			byte[] b = new byte[(int)f.length()];
			f.readFully(b);
			return b;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					/* Ignore */
				}
			}
		}
		return null;
	}
	
	/**
	 * The result of delete is ignored, so a missing file is a no-op.
	 */
	public static void removeTemporalFile(String fileId) {
		String path = null;
		try {
			path = GtokApplication.getPendingUploadsCacheDir();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return;
		}
		File f = new File(path+fileId);
		f.delete();
	}
	
	/**
	 * Never returns null. A malformed URL, including one without a scheme, or a path shorter than
	 * two characters gives "".
	 */
	public static String extractID(String url) {
		String id;
		try {
			URL u = new URL(url);
			id = u.getPath().substring(2);  // eliminate the /p
		} catch (MalformedURLException e) {
			e.printStackTrace();
			id = "";
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			id = "";
		}
		return id;
	}
	
	/**
	 * Looks only at the local thumbnails dir, using the raw file id.
	 */
	public static Bitmap getPendingUploadThumbnail(String fileId) throws FileNotFoundException {
		try {
			return getBitmapFromDir(fileId, GtokApplication.getThumbnailsCacheDir());
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the image from the given dir, downloading it when it is not there.
	 */
	public static Bitmap getImage(String url, String dir, boolean thumb) throws FileNotFoundException {
		// A cache hit is reported as "cached" for non-thumbnails. A miss downloads into the same
		// dir, using the "/o" form of the URL.
		Bitmap bm = getBitmapFromDir(extractID(url), dir);
		if (bm != null) {
			if (!thumb)
				FlurryHelper.openAttachmentReport("img",
						"cached",
						GtokApplication.currentTheme);
		} else {
			bm = downloadImageFromServers(convertToImageDownloadURL(url), dir, thumb);
		}
		return bm;
	}
	
	/**
	 * Skips the cache lookup and always downloads. With no storage, dir is null and the image is
	 * decoded from the stream. A not-found answer gives null.
	 */
	public static Bitmap downloadFullImageFromServers(String url) {
		String dir = null;
		try {
			dir = GtokApplication.getImagesCacheDir();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
		try {
			return downloadImageFromServers(url, dir, false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Set after a 301 in uploadFile. It stays in effect for every later upload until setUploadURL
	 * replaces or clears it.
	 */
	public static void setUploadRedirectURL(String url) {
		mUploadRedirectURL = url;
	}
	/**
	 * A null url resets to the default and also clears any redirect.
	 */
	public static void setUploadURL(String url, String redirectURL) {
		if (url == null) {
			mUploadURL = DEFAULT_APPSPOT_URL;
			mUploadRedirectURL = null;
		} else {
			mUploadURL = url;
			mUploadRedirectURL = redirectURL;
		}
	}
	/**
	 * The redirect wins whenever it is set. After a 301 to X, every call returns X.
	 */
	public static String getUploadURL() {
		if (mUploadURL == null) {
			mUploadURL = DEFAULT_APPSPOT_URL;
		}
		return mUploadRedirectURL != null ? mUploadRedirectURL : mUploadURL;
	}

	private static String getFileTag(byte fileType) {
		if (fileType == MessageGroup.IMAGE_DATA) //If it is an image.
			return IMAGE_TAG;
		else if (fileType == MessageGroup.VOICE_DATA) //If it is a voice.
			return VOICE_TAG;
		else //If it is a video
			return VIDEO_TAG;
	}
	
	public static String getFileURL(String fileId, byte fileType) {
		// Uses mUploadURL, not the redirect URL; before setUploadURL or getUploadURL has run it is
		// the default upload URL.
		return (mUploadURL != null ? mUploadURL : DEFAULT_APPSPOT_URL) + getFileTag(fileType) + fileId;
	}

	public static String getVoiceFileURL(String fileId) {
		return getFileURL(fileId, MessageGroup.VOICE_DATA);
	}
	public static String getVideoFileURL(String fileId) {
		return getFileURL(fileId, MessageGroup.VIDEO_DATA);
	}
	public static String getImageFileURL(String fileId) {
		return getFileURL(fileId, MessageGroup.IMAGE_DATA);
	}
	
	/**
	 * Java formats doubles in decimal, so 1.5 and -2.25 give LOCATION_URL + "1.5+-2.25".
	 */
	public static String getLocationURL(double lat, double lng) {
		return LOCATION_URL + lat + "+" + lng;
	}
	
	public static boolean isLocationMessage(String stringMessage) {
		return stringMessage.startsWith(LOCATION_URL);
	}

	/**
	 * Swaps every "/a" in the string, not only the one before the id. For example, "host/aXYZ"
	 * gives "host/sXYZ.3gp".
	 */
	public static String convertToAudioDownloadURL(String url) {
		return url.replace(VOICE_TAG, VOICE_TAG_DOWNLOAD)+AUDIO_EXTENSION;
	}

	public static String convertToVideoDownloadURL(String url) {
		return url.replace(VIDEO_TAG, VIDEO_TAG_DOWNLOAD)+VIDEO_EXTENSION;
	}
	public static String convertToImageDownloadURL(String url) {
		return url.replace(IMAGE_TAG, IMAGE_TAG_DOWNLOAD);
	}
	/**
	 * Accepts both the "/o" and "/p" forms. For example, ".../oabc" and ".../pabc" both give
	 * ".../tabc".
	 */
	private static String convertToThumbnailURL(String url) {
		return url.replace(IMAGE_TAG_DOWNLOAD, THUMBNAIL_TAG).replace(IMAGE_TAG, THUMBNAIL_TAG);
	}
	
	/**
	 * Posts three parts: the data under the per-type field, "z" with the hash and "x" with the
	 * time. A 200 answer returns the response body as the file id. A 301 stores the redirect and
	 * retries. Any other status returns null. IOException is rethrown.
	 */
	public static String uploadFile(byte[] data, byte fileType, 
			final GtokService.UploadFilesObservable uploadObs) throws IOException {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_UPLOAD);
		PostMethod post = new PostMethod(getUploadURL());
		long time = System.currentTimeMillis();
		String uploadParam;
		if (fileType == MessageGroup.IMAGE_DATA) {
			uploadParam = PARAM_IMAGE_UPLOAD;
		} else if (fileType == MessageGroup.VOICE_DATA) {
			uploadParam = PARAM_VOICE_UPLOAD;
		} else {
			uploadParam = PARAM_VIDEO_UPLOAD;
		}
		FilePart file = new FilePart(uploadParam, new ByteArrayPartSource(uploadParam, data));
		StringPart hash = new StringPart("z", GoChatShareTools.getHash(time));
		StringPart timeMessage = new StringPart("x", Long.toString(time));
		Part[] parts = {file, hash, timeMessage};
		MultipartEntityProgressBar mpEntity = new MultipartEntityProgressBar(parts, post.getParams());
		// Computed once before sending; the listener reports each written count against this
		// total.
		final long total = mpEntity.getContentLength();
		mpEntity.setOnWriteListener(new OnWriteListener() {
			@Override
			public void onWrite(long write) {
				uploadObs.notifyUploadChanged(write, total);
			}
		});
		post.setRequestEntity(mpEntity);
		try {
			int statusCode = client.executeMethod(post);
			Log.d(TAG, "Upload finished!");
			String fileId;
			if( statusCode == HttpStatus.SC_OK ) {
				fileId = post.getResponseBodyAsString();
				System.gc();
			} else {
				System.gc();
				// The recursion builds a new request with a fresh time and hash, posted to the
				// redirect URL now returned by getUploadURL.
				if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY){ //Permanent redirect
					String newUrl = post.getResponseHeader("Location").getValue();
					setUploadRedirectURL(newUrl);
					Log.d(TAG, "Got 301, uploading image to: " + newUrl);
					return uploadFile(data, fileType, uploadObs);
				} else {
					//Upload failed.
					fileId = null;
					Log.d(TAG, "Could not upload file: " + statusCode + " " + 
							post.getResponseBodyAsString() + "     " + 
							Arrays.toString(post.getResponseHeaders()));
				}
			}
			return fileId;
		} catch (IOException e) {
			System.gc();
			throw e;
		} finally {
			post.releaseConnection();
		}
	}
	
	/**
	 * Every call returns the same fixed "temp" path in the audio cache dir.
	 */
	public static String getAudioTempFilePath() throws NoExternalStorageException {
		return GtokApplication.getAudioCacheDir() + "temp";
	}
	
	/**
	 * Extracts the id from the "/a" URL; it matches the id in the "/s" URL, because both tags are
	 * two characters long. The value 10 is passed as the cache limit to JavaTools.deleteFirst.
	 */
	public static boolean downloadAudio(String url) throws FileNotFoundException {
		try {
			return downloadFile(convertToAudioDownloadURL(url), extractID(url),
					GtokApplication.getAudioCacheDir(), 10);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean downloadVideo(String url) throws FileNotFoundException {
		try {
			return downloadFile(convertToVideoDownloadURL(url), extractID(url),
					GtokApplication.getVideoCacheDir(), 10);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true at once if dir + id already exists. Otherwise it evicts through
	 * JavaTools.deleteFirst and downloads. Returns false when the id escapes dir, on request or
	 * read errors, or when there is no entity. Throws FileNotFoundException for statuses other
	 * than 200 or 301.
	 */
	public static boolean downloadFile(String url, String id, String dir,
			int maxCacheNumber) throws FileNotFoundException {
		if (!isInsideDir(dir, id)) {
			return false;
		}
		File f = new File(dir + id);
		if (f.exists()) {
			return true;
		} else {
			JavaTools.deleteFirst(dir, maxCacheNumber);
			//Download file.
			if (!url.contains("http://") && !url.contains("https://")) {
				url = "http://" + url;
			}
			url = url.replace("g." + SHARE_URL, DEFAULT_APPSPOT_URL_SHORT);
			Log.d(TAG, "url="+url);
			HttpGet httpget;
			HttpResponse response;
			DefaultHttpClient httpclient = null;
			try {
				httpget = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
		    	// Set the timeout in milliseconds until a connection is established.
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUTCONNECTION); 
		    	// Set the default socket timeout (SO_TIMEOUT) 
		    	// in milliseconds which is the timeout for waiting for data.
		    	HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
		    	
				httpclient = new DefaultHttpClient(httpParameters);
				response = httpclient.execute(httpget);
			} catch (IOException e) {
				e.printStackTrace();
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				f.delete();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				f.delete();
				return false;
			}
			DebugLog.addLog("Download response: " + response.getStatusLine());
			String responseCode = response.getStatusLine().toString();
			// Status lines are matched as text, as in downloadImageFromServers.
			if (!responseCode.matches(".*200.*")) {
				f.delete();
				httpclient.getConnectionManager().shutdown();
				if (responseCode.matches(".*301.*")) {
					// Unlike the image path, the recursion keeps the original id, so the cached
					// file name does not follow the redirect.
					String newUrl = response.getHeaders("Location")[0].getValue();
					return downloadFile(newUrl, id, dir, maxCacheNumber);
				} else {
					addNotFoundId(id);
					throw new FileNotFoundException();
				}
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
				    FileOutputStream fos = null;
				    try {
			    	    InputStream instream = entity.getContent();
			    	    // Writes to the same path as f, so failures below can delete the partial
			    	    // file.
			    	    fos = new FileOutputStream(dir + id);
			    	    byte[] temp = new byte[5000];
			    	    int leido;
			    	    while ((leido = instream.read(temp, 0, 5000)) > 0) {
			        	    if (leido > 0) {
			            	    fos.write(temp, 0, leido);
			        	    }
			    	    }
			    	    fos.close();
			    	    fos = null;
			    	    return true;
					} catch (IOException ex) {
						ex.printStackTrace();
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								/* Ignore */
							}
						}
						f.delete();
						return false;
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
				} else {
					httpclient.getConnectionManager().shutdown();
					f.delete();
					return false;
				}
			}
		}
	}
	
	/** Ids the server reported as not found. */
	private static ArrayList<String> sNotFoundIds = new ArrayList<String>();
	private static final int NUM_MAX_NOT_FOUND_IDS = 20;
	/**
	 * Removes the oldest entry only when the size is above 20, so the list settles at 21 entries:
	 * at 21, one is removed and one is added. Duplicates are kept.
	 */
	private static void addNotFoundId(String id) {
		if (sNotFoundIds.size() > NUM_MAX_NOT_FOUND_IDS)
			sNotFoundIds.remove(0);
		sNotFoundIds.add(id);
	}
	
	/**
	 * Both checks must pass; an id that was once reported not found stays rejected while it
	 * remains in the list.
	 */
	public static boolean isValidId(String id) {
		return id.length() == ID_LENGTH && !sNotFoundIds.contains(id);
	}
	
	public static boolean isValidUrl(String url) {
		String id = GoChatShareTools.extractID(url);
		if (id != null) {
			return isValidId(id) && url.matches(VALID_LINK_PATTERN);
		} else {
			return false;
		}
	}
	
	public static boolean isPortraitImageURL(String url) {
		return isPortraitImageId(GoChatShareTools.extractID(url));
	}
	/**
	 * True only when the first character is '0'. An empty id, such as one from a malformed URL,
	 * throws StringIndexOutOfBoundsException.
	 */
	public static boolean isPortraitImageId(String id) {
		return id.charAt(0) == IMAGE_PREFIX_PORTRAIT;
	}
}
