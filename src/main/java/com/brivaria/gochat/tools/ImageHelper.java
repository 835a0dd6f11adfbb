/*
 * Builds display bitmaps: copies clipped to a rounded rectangle, optionally greyed or with chosen
 * corners kept square, a greyscale copy, and a group avatar tiled from several pictures. Rounded
 * copies paint an opaque white mask on a transparent ARGB canvas, then draw the source with SRC_IN
 * so only masked pixels keep it. paintCorners widens that mask before the source is drawn. The
 * shorter overloads all pass through to the four-argument getRoundedCornerBitmap.
 */
package com.brivaria.gochat.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {
	
	/**
	 * Corner flags, one bit each, combined with | into the borders argument; a set bit keeps that
	 * corner square.
	 */
	public static final byte TOP_LEFT = 0b00000001;
	public static final byte TOP_RIGHT = 0b00000010;
	public static final byte BOTTOM_LEFT = 0b00000100;
	public static final byte BOTTOM_RIGHT = 0b00001000;
	
    /**
     * Rounds all four corners with radius pixels and applies no colour filter.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        return getRoundedCornerBitmap(bitmap, pixels, null,(byte) 0);
    }
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels,byte borders) {
        return getRoundedCornerBitmap(bitmap, pixels, null, borders);
    }
    /**
     * Draws b through a zero-saturation colour matrix into a new RGB_565 bitmap, so the copy has
     * no alpha channel.
     */
    public static Bitmap getGreyScaleBitmap(Bitmap b) {
    	Bitmap grayscaleBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
    	Canvas c = new Canvas(grayscaleBitmap); 
    	Paint p = new Paint();
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0);
    	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    	p.setColorFilter(filter);
    	c.drawBitmap(b, 0, 0, p);
    	return grayscaleBitmap;
	}
    
    /**
     * The filter is applied only while the source is drawn, so the rounded alpha mask stays
     * intact.
     */
    public static Bitmap getGreyScaleRoundedCornerBitmap(Bitmap bitmap, int pixels) {
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0);
    	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    	return getRoundedCornerBitmap(bitmap, pixels, filter,(byte) 0);
	}
    
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels,ColorMatrixColorFilter filter,byte borders) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Opaque white, since only the mask's alpha matters once SRC_IN swaps in the source
        // colours.
        final int color = 0xffffffff;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Starts fully transparent, so pixels outside the mask stay transparent after the SRC_IN
        // draw.
        canvas.drawARGB(0, 0, 0, 0);        
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // The squares use the same white paint before the transfer mode is set, so they join the
        // mask; with pixels 10 on a 100x100 bitmap and TOP_LEFT|TOP_RIGHT, squares cover x 0..20
        // and 80..100 along the top, leaving only the bottom corners round.
        if (borders != 0) {
        	paintCorners(bitmap,paint,canvas,2*pixels,borders);
        }
        // From here the paint keeps source pixels only where the canvas already has alpha, that
        // is, inside the mask.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        if (filter != null) {
        	paint.setColorFilter(filter);
        }
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Fills a square of side pixels, clipped to the bitmap, in each corner flagged in borders. One
     * Rect is reused: the top-right branch relies on top and bottom keeping their initial values,
     * so it must run before the bottom branches, which set all four edges.
     */
    private static void paintCorners(Bitmap bitmap, Paint paint, Canvas canvas,int pixels,byte borders) {
    	int w = bitmap.getWidth();
    	int h = bitmap.getHeight();
		Rect rect = new Rect(0, 0, JavaTools.min(pixels,w), JavaTools.min(pixels,h));
    	if ((borders & TOP_LEFT) != 0) {
    		// draw top left square
        	canvas.drawRect(rect,paint);    		
    	}
    	if ((borders & TOP_RIGHT) != 0) {
    		// draw top right square
    		rect.left = JavaTools.max(w-pixels, pixels);
    		rect.right = w;
        	canvas.drawRect(rect,paint);    		
    	}
    	if ((borders & BOTTOM_LEFT) != 0) {
    		// draw bottom left square
    		rect.bottom = h;
    		rect.left = 0;
    		rect.right = JavaTools.min(pixels, w);
    		// Same clamp vertically: h 100 and pixels 20 give a top of 80.
    		rect.top = JavaTools.max(h-pixels,pixels);
        	canvas.drawRect(rect,paint);    		
    	}
    	if ((borders & BOTTOM_RIGHT) != 0) {
    		// draw bottom right square
    		rect.bottom = h;
    		rect.left = JavaTools.max(w-pixels, pixels);
    		rect.right = w;
    		rect.top = JavaTools.max(h-pixels, pixels);
        	canvas.drawRect(rect,paint);    		
    	}
		
	}
    
    /**
     * Returns null for a null or empty array and the first bitmap for one. For 2, 3 or 4 or more
     * it builds a picture the size of the first bitmap, split into halves or quarters with thin
     * translucent black dividers. Each tile is painted opaque first, then its avatar is drawn with
     * SRC_IN so it stays inside the tile. Source rectangles use the first bitmap's width and
     * height for every avatar.
     */
    public static Bitmap getComposedAvatar(Bitmap[] avatarArray) {
		Bitmap result = null;
		if (avatarArray == null || avatarArray.length == 0) {
			result = null;
		} else {
			if (avatarArray.length == 1) {
				// The same object is returned, with no copy made.
				result = avatarArray[0];
			} else {
				result = Bitmap.createBitmap(avatarArray[0].getWidth(), avatarArray[0].getHeight(), Config.ARGB_8888);
				Canvas c = new Canvas(result);
				if (avatarArray.length == 2) {
					Paint p = new Paint();
					// Two avatars each fill a half-width, full-height tile from their middle half:
					// for width 100 the tile is x 0..50 and the source x 25..75, so the picture is
					// cropped, not squeezed.
					Rect source = new Rect(0, 0, result.getWidth()/2, result.getHeight());
					Rect source_src = new Rect(result.getWidth()/4, 0, 3*result.getWidth()/4, result.getHeight());
					p.setColor(0xFFFFFFFF);
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[0], source_src, source, p);
					// A fresh Paint has the default opaque colour, which is enough for the SRC_IN
					// mask.
					p = new Paint();
					source = new Rect(result.getWidth()/2, 0, result.getWidth(), result.getHeight());
					source_src = new Rect(result.getWidth()/4, 0, 3*result.getWidth()/4, result.getHeight());
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[1], source_src, source, p);
					p = new Paint();
					p.setColor(0xFF000000);
					p.setAlpha(120);
					// One-pixel vertical divider at the middle, black at alpha 120.
					c.drawRect(result.getWidth()/2, 0, result.getWidth()/2+1, result.getHeight(), p);
				} else if (avatarArray.length == 3) {
					Paint p = new Paint();
					// With three avatars, the first takes the left half, cropped to its middle as
					// with two, and the other two shrink whole into the top-right and bottom-right
					// quarters.
					Rect source = new Rect(0, 0, result.getWidth()/2, result.getHeight());
					Rect source_src = new Rect(result.getWidth()/4, 0, 3*result.getWidth()/4, result.getHeight());
					p.setColor(0xFFFFFFFF);
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[0], source_src, source, p);
					p = new Paint();
					source = new Rect(result.getWidth()/2, 0, result.getWidth(), result.getHeight()/2);
					source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[1], source_src, source, p);
					p = new Paint();
					source = new Rect(result.getWidth()/2, result.getHeight()/2, result.getWidth(), result.getHeight());
					source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[2], source_src, source, p);
					p = new Paint();
					p.setColor(0xFF000000);
					p.setAlpha(120);
					c.drawRect(result.getWidth()/2, 0, result.getWidth()/2+1, result.getHeight(), p);
					// The horizontal divider spans only the right half, between the two quarter
					// tiles.
					c.drawRect(result.getWidth()/2, result.getHeight()/2, result.getWidth(), result.getHeight()/2+1, p);
				} else if (avatarArray.length >= 4) {

					// Four or more form a 2x2 grid, with avatar 0 top-left, 1 bottom-left and 2
					// top-right, each scaled whole into its quarter.
					Paint p = new Paint();
					Rect source = new Rect(0, 0, result.getWidth()/2, result.getHeight()/2);
					Rect source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
					p.setColor(0xFFFFFFFF);
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[0], source_src, source, p);
					p = new Paint();
					source = new Rect(0, result.getHeight()/2, result.getWidth()/2, result.getHeight());
					source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
					p.setColor(0xFFFFFFFF);
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));				
					c.drawBitmap(avatarArray[1], source_src, source, p);
					p = new Paint();
					source = new Rect(result.getWidth()/2, 0, result.getWidth(), result.getHeight()/2);
					source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
					c.drawRect(source, p);
					p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
					c.drawBitmap(avatarArray[2], source_src, source, p);
					// Exactly four puts avatar 3 in the bottom-right quarter, while more than four
					// shows a count there instead.
					if (avatarArray.length == 4) {
						p = new Paint();
						source = new Rect(result.getWidth()/2, result.getHeight()/2, result.getWidth(), result.getHeight());
						source_src = new Rect(0, 0, result.getWidth(), result.getHeight());
						c.drawRect(source, p);
						p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
						c.drawBitmap(avatarArray[3], source_src, source, p);
					}
					else {
						// Counts the avatars not shown in the first three tiles, so 6 avatars give
						// "3+".
						int count = avatarArray.length-3;
						Paint LightBluePaint = new Paint();
						LightBluePaint.setColor(Color.parseColor("#FFFFFF"));
						source = new Rect(result.getWidth()/2, result.getHeight()/2, result.getWidth(), result.getHeight());
						c.drawRect(source, LightBluePaint);
						
						Paint blackPaint=new Paint();
						blackPaint.setColor(Color.parseColor("#888888"));
						blackPaint.setTextSize(20);
						blackPaint.setAntiAlias(true);
						blackPaint.setFakeBoldText(true);
						blackPaint.setTextAlign(Paint.Align.CENTER);
						// Centred horizontally in the bottom-right quarter, with the baseline 8
						// pixels below that quarter's centre.
						c.drawText(""+count+"+", result.getWidth()*3/4, result.getHeight()*3/4+8, blackPaint);
					}
					p = new Paint();
					p.setColor(0xFF000000);
					p.setAlpha(100);
					// Dividers at alpha 100 split the grid across its full width and height.
					c.drawRect(result.getWidth()/2, 0, result.getWidth()/2+1, result.getHeight(), p);
					c.drawRect(0, result.getHeight()/2, result.getWidth(), result.getHeight()/2+1, p);
				}
			}
		
		}
		return result;
	}


}
