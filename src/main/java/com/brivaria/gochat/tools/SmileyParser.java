/*
 * Holds smiley bitmaps with their text codes and turns codes found in text into image spans. The
 * public key list and bitmap maps must be filled and buildPattern run before addSmileySpans uses
 * the pattern. The pattern accepts a code only as a whole token bounded by whitespace or the
 * text's ends. Index getters read mShortSmileysMap, and the resize helpers scale bitmaps to the
 * small-smiley dimension.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.brivaria.gochat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SmileyParser{

    private final Context mContext;
    protected SmileyParser(Context context) {
        mContext = context;
    }

    public String[] mShortSmileysMap;
    public HashMap<String, Bitmap> mMapSmileys;
    public HashMap<String, Bitmap> mMapSmallSmileys;
    public ArrayList<String> mKeys;


    private Pattern mPattern;

    /**
     * mKeys must hold at least one key; with none, the replaced character is an opening
     * parenthesis and compiling throws.
     */
    protected void buildPattern() {
        // Set the StringBuilder's size.
        StringBuilder patternString = new StringBuilder(mKeys.size() * 3);
        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        patternString.append("(\\G|^|\\s+)(");
        patternString.append('(');
        for (String s : mKeys) {
            patternString.append(Pattern.quote(s)).append('|');
        }
        // Replaces the last '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        // Group 2 wraps the alternation, so it captures exactly the matched code; \G lets a code
        // follow the previous match, whose trailing whitespace was already consumed.
        patternString.append(")($|\\s+)");
        // Compile the regex
        mPattern = Pattern.compile(patternString.toString());
    }

    /**
     * Each span covers only group 2, leaving surrounding whitespace unspanned; an exception on one
     * match is printed and skipped so later matches still get spans.
     */
    public CharSequence addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
        	try{
        		Bitmap res = mMapSmallSmileys.get(matcher.group(2));
        		builder.setSpan(new ImageSpan(mContext, res),matcher.start(2), matcher.end(2),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}catch(Exception e){e.printStackTrace();}
        }
    	return builder;
    }

    // Mapa
    public String getSmileysText(int ntexto){
    	return mShortSmileysMap[ntexto];
    }

    /**
     * Returns null when the index or map lookup throws, as well as when the code has no bitmap.
     */
    public Bitmap getSmileysDrawable(int ntexto){
        Bitmap res = null;
        try{
            res = mMapSmileys.get(getSmileysText(ntexto));
        }catch(Exception e){
        }
        return res;
    }

    public String[] getShortSmileysMap(){
        return mShortSmileysMap;
    }

    public ArrayList<String> getKeys(){
        return mKeys;
    }

    public int getSmileyCount(){
        return mShortSmileysMap.length;
    }
    
    /**
     * The decoded original is recycled unless scaling returned it, so only the scaled bitmap stays
     * usable.
     */
    protected Bitmap resizeToSmallSmiley(Resources resources, int smileyResId){
    	Bitmap b =BitmapFactory.decodeResource(resources, smileyResId);
    	
    	int result = resources.getDimensionPixelOffset(R.dimen.smileys_small_size);
    	
    	Bitmap scaled = Bitmap.createScaledBitmap(b, result, result, true);
    	// createScaledBitmap may return the source itself when no scaling is needed
    	if(scaled != b)
    		b.recycle();
    	b = scaled;
    	System.gc();
    	return b;
    }															

    
    /**
     * Unlike the other overloads, leaves the passed bitmap unrecycled, so the caller still owns
     * it.
     */
    protected Bitmap resizeToSmallSmiley(Resources resources, Bitmap b){
    	int result = resources.getDimensionPixelOffset(R.dimen.smileys_small_size);
    	
    	return Bitmap.createScaledBitmap(b, result, result, true);
    }
    
    /**
     * Recycles the drawable's own bitmap when a new one is made, so the icon must not be drawn
     * afterwards.
     */
    protected Bitmap resizeToSmallSmiley(Resources resources, BitmapDrawable icon){
    	Bitmap b = icon.getBitmap();
    	int result = resources.getDimensionPixelOffset(R.dimen.smileys_small_size);
    	
    	Bitmap scaled = Bitmap.createScaledBitmap(b, result, result, true);
    	// createScaledBitmap may return the source itself when no scaling is needed
    	if(scaled != b)
    		b.recycle();
    	b = scaled;
    	System.gc();
    	return b;
    }
}
