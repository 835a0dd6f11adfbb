/*
 * Keeps one shared table that maps text emoticons, with several spellings per face, to bitmaps
 * taken from the current theme through ThemesHelper. The constructor fills fields inherited from
 * SmileyParser in order: a short list, the full spelling-to-bitmap map, the key list, then
 * buildPattern. Last, it starts a background thread that fills a second map with resized copies of
 * every bitmap. getInstance builds the table once, and destroyInstance discards it so the next
 * getInstance call rebuilds it from the theme.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brivaria.gochat.themes.ThemesHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BasicSmileyMap extends SmileyParser {
	
	/**
	 * Shared instance: null until the first getInstance call and again after destroyInstance.
	 */
	private static BasicSmileyMap sInstance = null;
	
	/**
	 * Builds the instance with the application context, so the long-lived object holds no
	 * Activity; later calls return the same object and ignore their argument.
	 */
	public static BasicSmileyMap getInstance(Context context){
		if(sInstance == null)
			sInstance = new BasicSmileyMap(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * Dropping the reference means the next getInstance call runs the constructor again and
	 * fetches every bitmap from ThemesHelper anew.
	 */
	public static void destroyInstance(){
		if(sInstance != null)
			sInstance = null;
	}
	
	private BasicSmileyMap(final Context context){
		super(context);
		// Holds 25 spellings, one per distinct image in the map below (for example ":)" for the
		// smile image shared by ":-)", ":]" and "=)"); each is also a key of mMapSmileys.
		mShortSmileysMap = new String[]{":)", ":D", ";)", "¬¬", ":O", ":(", ":'(", ":P", ":3", ":*", "<3", ">:(", "8-)", "8-|", ">:O", "O.o", "(^^^)", ":v", "O:)", "3:)", ":/", ":|]", "<(\")",
				":42:", ":putnam:"};
		
		// Several spellings share one image, so the map has more keys than images. Each
		// ThemesHelper result is cast to BitmapDrawable, and any other Drawable type throws
		// ClassCastException here.
		mMapSmileys = new HashMap<String, Bitmap>(){{
			put("O:)", ((BitmapDrawable)ThemesHelper.get_fb_sm_angel()).getBitmap());
			put("O:-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_angel()).getBitmap());
			put(">:(", ((BitmapDrawable)ThemesHelper.get_fb_sm_grumpy()).getBitmap());
			put(">:-(", ((BitmapDrawable)ThemesHelper.get_fb_sm_grumpy()).getBitmap());
			put(":-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_smile()).getBitmap());
			put(":)", ((BitmapDrawable)ThemesHelper.get_fb_sm_smile()).getBitmap());
			put(":]", ((BitmapDrawable)ThemesHelper.get_fb_sm_smile()).getBitmap());
			put("=)", ((BitmapDrawable)ThemesHelper.get_fb_sm_smile()).getBitmap());
			put(":-(", ((BitmapDrawable)ThemesHelper.get_fb_sm_frown()).getBitmap());
			put(":(", ((BitmapDrawable)ThemesHelper.get_fb_sm_frown()).getBitmap());
			put(":[", ((BitmapDrawable)ThemesHelper.get_fb_sm_frown()).getBitmap());
			put("=(", ((BitmapDrawable)ThemesHelper.get_fb_sm_frown()).getBitmap());
			put(":-O", ((BitmapDrawable)ThemesHelper.get_fb_sm_gasp()).getBitmap());
			put(":O", ((BitmapDrawable)ThemesHelper.get_fb_sm_gasp()).getBitmap());
			put(":-o", ((BitmapDrawable)ThemesHelper.get_fb_sm_gasp()).getBitmap());
			put(":o", ((BitmapDrawable)ThemesHelper.get_fb_sm_gasp()).getBitmap());
			put(":-D", ((BitmapDrawable)ThemesHelper.get_fb_sm_grin()).getBitmap());
			put(":D", ((BitmapDrawable)ThemesHelper.get_fb_sm_grin()).getBitmap());
			put("=D", ((BitmapDrawable)ThemesHelper.get_fb_sm_grin()).getBitmap());
			put(":-P", ((BitmapDrawable)ThemesHelper.get_fb_sm_tongue()).getBitmap());
			put(":P", ((BitmapDrawable)ThemesHelper.get_fb_sm_tongue()).getBitmap());
			put(":-p", ((BitmapDrawable)ThemesHelper.get_fb_sm_tongue()).getBitmap());
			put(":p", ((BitmapDrawable)ThemesHelper.get_fb_sm_tongue()).getBitmap());
			put("=P", ((BitmapDrawable)ThemesHelper.get_fb_sm_tongue()).getBitmap());
			put(";-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_wink()).getBitmap());
			put(";)", ((BitmapDrawable)ThemesHelper.get_fb_sm_wink()).getBitmap());
			put(":3", ((BitmapDrawable)ThemesHelper.get_fb_sm_curly_lips()).getBitmap());
			put(":-*", ((BitmapDrawable)ThemesHelper.get_fb_sm_kiss_love()).getBitmap());
			put(":*", ((BitmapDrawable)ThemesHelper.get_fb_sm_kiss_love()).getBitmap());
			put("8-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_glasses()).getBitmap());
			put("8)", ((BitmapDrawable)ThemesHelper.get_fb_sm_glasses()).getBitmap());
			put("B-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_glasses()).getBitmap());
			put("B)", ((BitmapDrawable)ThemesHelper.get_fb_sm_glasses()).getBitmap());
			put("8-|", ((BitmapDrawable)ThemesHelper.get_fb_sm_sunglasses()).getBitmap());
			put("8|", ((BitmapDrawable)ThemesHelper.get_fb_sm_sunglasses()).getBitmap());
			put("B-|", ((BitmapDrawable)ThemesHelper.get_fb_sm_sunglasses()).getBitmap());
			put("B|", ((BitmapDrawable)ThemesHelper.get_fb_sm_sunglasses()).getBitmap());
			put(">:O", ((BitmapDrawable)ThemesHelper.get_fb_sm_upset()).getBitmap());
			put(">:-O", ((BitmapDrawable)ThemesHelper.get_fb_sm_upset()).getBitmap());
			put("o.O", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());
			put("O.o", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());
			put(":S", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());
			put(":-S", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());
			put(":s", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());
			put(":-s", ((BitmapDrawable)ThemesHelper.get_fb_sm_confused()).getBitmap());			
			put("(^^^)", ((BitmapDrawable)ThemesHelper.get_fb_sm_shark()).getBitmap());			
			put(":v", ((BitmapDrawable)ThemesHelper.get_fb_sm_pacman()).getBitmap());
			put("3:)", ((BitmapDrawable)ThemesHelper.get_fb_sm_devil()).getBitmap());
			put("3:-)", ((BitmapDrawable)ThemesHelper.get_fb_sm_devil()).getBitmap());
			put(":/", ((BitmapDrawable)ThemesHelper.get_fb_sm_unsure()).getBitmap());
			put(":-/", ((BitmapDrawable)ThemesHelper.get_fb_sm_unsure()).getBitmap());
			// The Java escape makes this key a colon followed by one backslash; the next line adds
			// the hyphen form.
			put(":\\", ((BitmapDrawable)ThemesHelper.get_fb_sm_unsure()).getBitmap());
			put(":-\\", ((BitmapDrawable)ThemesHelper.get_fb_sm_unsure()).getBitmap());
			put(":'(", ((BitmapDrawable)ThemesHelper.get_fb_sm_cry()).getBitmap());
			put(":|]", ((BitmapDrawable)ThemesHelper.get_fb_sm_robot()).getBitmap());
			put("<3", ((BitmapDrawable)ThemesHelper.get_fb_sm_heart()).getBitmap());
			put(":putnam:", ((BitmapDrawable)ThemesHelper.get_fb_sm_putnam()).getBitmap());
			put(":42:", ((BitmapDrawable)ThemesHelper.get_fb_sm_fortyfour()).getBitmap());
			// The escaped quote makes this key the five characters <(").
			put("<(\")", ((BitmapDrawable)ThemesHelper.get_fb_sm_penguin()).getBitmap());
			put("¬¬", ((BitmapDrawable)ThemesHelper.get_fb_sm_alt6()).getBitmap());
		}};
		// The key list is copied only after the map is complete, and buildPattern is called only
		// once both are set.
		mKeys = new ArrayList<String>(mMapSmileys.keySet());
		buildPattern();
		
		// The small map exists before the thread starts, so it is never null. It fills gradually,
		// so a key may be absent until the thread reaches it.
		mMapSmallSmileys = new HashMap<String, Bitmap>();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// context is the application context passed by getInstance.
				Resources res = context.getResources();
				for(String key : mMapSmileys.keySet()){
					// Keys already present are skipped, so each image is resized at most once per
					// entry.
					if(!mMapSmallSmileys.containsKey(key)){
						Bitmap smallSmiley = resizeToSmallSmiley(res, mMapSmileys.get(key));
						// A null result leaves that key out, so lookups in the small map must
						// handle a missing entry.
						if(smallSmiley != null)
							mMapSmallSmileys.put(key, smallSmiley);
					}
				}
			}
		}).start();
	}
}
