/*
 * Produces derived bitmaps: rounded-corner copies, greyscale copies, and composite avatars that
 * tile up to four bitmaps into one square. Rounded and tiled images use the same two-step
 * technique: an opaque mask shape is painted first, then the source is drawn with SRC_IN so its
 * pixels survive only where the mask is opaque. Composite avatars put the themed default avatar in
 * place of any null entry and draw thin translucent dividers between tiles. The corner flags
 * choose which corners paintCorners squares off after the rounded mask is drawn.
 */
package com.brivaria.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.brivaria.gochat.themes.ThemesHelper;

public class ImageHelper {

	/**
	 * Bit flags that can be combined with OR; for example TOP_LEFT | BOTTOM_RIGHT is 0x09 and
	 * squares off those two corners.
	 */
	public static final byte TOP_LEFT = 0x01;
	public static final byte TOP_RIGHT = 0x02;
	public static final byte BOTTOM_LEFT = 0x04;
	public static final byte BOTTOM_RIGHT = 0x08;

	/**
	 * Passes no filter and borders 0, so all four corners stay rounded.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		return getRoundedCornerBitmap(bitmap, pixels, null, (byte) 0);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, byte borders) {
		return getRoundedCornerBitmap(bitmap, pixels, null, borders);
	}

	public static Bitmap getGreyScaleBitmap(Bitmap b) {
		// RGB_565 has no alpha channel, so any transparency in b is lost in the grey copy.
		Bitmap grayscaleBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(grayscaleBitmap);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 turns each pixel into its grey luminance value.
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		p.setColorFilter(filter);
		c.drawBitmap(b, 0, 0, p);
		return grayscaleBitmap;
	}

	/**
	 * The output is a new ARGB_8888 bitmap the size of the source. The white rounded rectangle
	 * with radius pixels becomes the mask. When borders is nonzero, squares with sides of 2 *
	 * pixels refill the chosen corners so they come out square. The source is then drawn through
	 * SRC_IN and the optional filter.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, ColorMatrixColorFilter filter, byte borders) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so everything outside the mask stays transparent
		// in the result.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		if (borders != 0)
			paintCorners(bitmap, paint, canvas, pixels * 2, borders);

		// The transfer mode must be set only after the mask is painted; set any earlier, the mask
		// drawn onto the empty canvas would itself vanish.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// The filter affects only the source draw, not the mask.
		if (filter != null)
			paint.setColorFilter(filter);

		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * A single Rect is reused and changed from branch to branch. The TOP_RIGHT branch sets only
	 * left and right and depends on top 0 and the bottom set at creation. It must therefore run
	 * before the bottom branches, which overwrite top and bottom.
	 */
	private static void paintCorners(Bitmap bitmap, Paint paint, Canvas canvas, int pixels, byte borders) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Starts as the top-left square, reaching from the top down to pixels, or down to height
		// if the image is shorter. For example, with a 100-high image and pixels 20, it spans 0
		// to 20.
		Rect rect = new Rect(0, 0, Math.min(pixels, width), Math.min(pixels, height));

		if ((borders & ImageHelper.TOP_LEFT) != 0) {
			canvas.drawRect(rect, paint);
		}

		if ((borders & ImageHelper.TOP_RIGHT) != 0) {
			// With width 100 and pixels 20, left is max(80, 20) = 80. With width 30, left is
			// max(10, 20) = 20, so this square never starts left of the top-left square's right
			// edge.
			rect.left = Math.max(width - pixels, pixels);
			rect.right = width;
			canvas.drawRect(rect, paint);
		}

		if ((borders & ImageHelper.BOTTOM_LEFT) != 0) {
			rect.bottom = height;
			rect.left = 0;
			rect.right = Math.min(pixels, width);
			// The same clamp applies vertically: with height 100 and pixels 20, top is 80.
			rect.top = Math.max(height - pixels, pixels);
			canvas.drawRect(rect, paint);
		}

		if ((borders & ImageHelper.BOTTOM_RIGHT) != 0) {
			rect.bottom = height;
			rect.left = Math.max(width - pixels, pixels);
			rect.right = width;
			rect.top = Math.max(height - pixels, pixels);
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * The saturation filter is applied during the masked draw, so unlike getGreyScaleBitmap the
	 * result keeps transparent rounded corners.
	 */
	public static Bitmap getGreyScaleRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

		return getRoundedCornerBitmap(bitmap, pixels, filter, (byte) 0);
	}

	/**
	 * Takes its size from the first bitmap, so the array must be non-null and non-empty and its
	 * first entry non-null.
	 */
	public static Bitmap getComposedAvatar(Bitmap[] avatarArray) {
		return getComposedAvatar(avatarArray, avatarArray[0].getWidth(), avatarArray[0].getHeight());
	}

	/**
	 * Returns null for a null or empty array. A single entry is returned as the same object, which
	 * is null if that entry is null. Two entries split the image into halves; three give a left
	 * half and two right quarters; four or more give quarters.
	 */
	public static Bitmap getComposedAvatar(Bitmap[] avatarArray, int w, int h) {
		Bitmap output = null;

		if (avatarArray != null && avatarArray.length != 0) {

			if (avatarArray.length == 1) {	//No composed avatar

				output = avatarArray[0];

			} else {	//Composed avatar

				output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(output);

				if (avatarArray.length == 2) {	//2: left full and right full

					//LEFT
					Bitmap tmpBmap = avatarArray[0];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintLeft = new Paint();
					Rect rectLeft = new Rect(0, 0, w / 2, h);
					// Crops the middle half of the source width; a 100-wide source gives columns
					// 25 to 75, so a half-width tile shows the center of the image.
					Rect rectLeftSrc = new Rect(tmpBmap.getWidth() / 4, 0, tmpBmap.getWidth() * 3 / 4, tmpBmap.getHeight());

					paintLeft.setColor(0xffffffff);
					c.drawRect(rectLeft, paintLeft);

					paintLeft.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectLeftSrc, rectLeft, paintLeft);

					//RIGHT
					tmpBmap = avatarArray[1];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintRight = new Paint();
					Rect rectRight = new Rect(w / 2, 0, w, h);
					Rect rectRightSrc = new Rect(tmpBmap.getWidth() / 4, 0, tmpBmap.getWidth() * 3 / 4, tmpBmap.getHeight());

					// The paint still has its default opaque black color, which masks just as well
					// as white because SRC_IN uses only the mask's alpha.
					c.drawRect(rectRight, paintRight);

					paintRight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectRightSrc, rectRight, paintRight);

					Paint newTestPaint = new Paint();
					newTestPaint.setColor(Color.BLACK);
					newTestPaint.setAlpha(120);
					// Draws a 1-pixel vertical divider at w / 2 in black with alpha 120.
					c.drawRect(w / 2, 0, w / 2 + 1, h, newTestPaint);

				} else if (avatarArray.length == 3) {	//3: left full and right split

					//LEFT
					Bitmap tmpBmap = avatarArray[0];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintLeft = new Paint();
					Rect rectLeft = new Rect(0, 0, w / 2, h);
					Rect rectLeftSrc = new Rect(tmpBmap.getWidth() / 4, 0, tmpBmap.getWidth() * 3 / 4, tmpBmap.getHeight());

					paintLeft.setColor(Color.WHITE);
					c.drawRect(rectLeft, paintLeft);

					paintLeft.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectLeftSrc, rectLeft, paintLeft);

					//RIGHT TOP
					tmpBmap = avatarArray[1];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintRightTop = new Paint();
					Rect rectRightTop = new Rect(w / 2, 0, w, h / 2);
					// The whole source is scaled down into the quarter tile.
					Rect rectRightTopSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

					c.drawRect(rectRightTop, paintRightTop);

					paintRightTop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectRightTopSrc, rectRightTop, paintRightTop);

					//RIGHT BOTTOM
					tmpBmap = avatarArray[2];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintRightBottom = new Paint();
					Rect rectRightBottom = new Rect(w / 2, h / 2, w, h);
					Rect rectRightBottomSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

					c.drawRect(rectRightBottom, paintRightBottom);

					paintRightBottom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectRightBottomSrc, rectRightBottom, paintRightBottom);

					Paint newTestPaint = new Paint();
					newTestPaint.setColor(Color.BLACK);
					newTestPaint.setAlpha(120);
					c.drawRect(w / 2, 0, w / 2 + 1, h, newTestPaint);
					// This second divider spans only the right half, between the two quarter
					// tiles.
					c.drawRect(w / 2, h / 2, w, h / 2 + 1, newTestPaint);

				} else if (avatarArray.length >= 4) {	//4 or more: all split

					//LEFT TOP		
					Bitmap tmpBmap = avatarArray[0];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintLeftTop = new Paint();
					Rect rectLeftTop = new Rect(0, 0, w / 2, h / 2);
					Rect rectLeftTopSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

					paintLeftTop.setColor(0xffffffff);
					c.drawRect(rectLeftTop, paintLeftTop);

					paintLeftTop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectLeftTopSrc, rectLeftTop, paintLeftTop);

					//LEFT BOTTOM
					tmpBmap = avatarArray[1];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintLeftBottom = new Paint();
					Rect rectLeftBottom = new Rect(0, h / 2, w / 2, h);
					Rect rectLeftBottomSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

					paintLeftBottom.setColor(0xffffffff);
					c.drawRect(rectLeftBottom, paintLeftBottom);

					paintLeftBottom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					c.drawBitmap(tmpBmap, rectLeftBottomSrc, rectLeftBottom, paintLeftBottom);

					//RIGHT TOP
					tmpBmap = avatarArray[2];

					if (tmpBmap == null)
						tmpBmap = getDefaultAvatar();

					Paint paintRightTop = new Paint();
					Rect rectRightTop = new Rect(w / 2, 0, w, h / 2);
					Rect rectRightTopSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

					c.drawRect(rectRightTop, paintRightTop);
					paintRightTop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					c.drawBitmap(tmpBmap, rectRightTopSrc, rectRightTop, paintRightTop);

					// With exactly four entries the fourth avatar fills the bottom-right tile.
					// With more entries that tile shows a count instead.
					if (avatarArray.length == 4) {
						//RIGHT BOTTOM
						tmpBmap = avatarArray[3];

						if (tmpBmap == null)
							tmpBmap = getDefaultAvatar();

						Paint paintRightBottom = new Paint();
						Rect rectRightBottom = new Rect(w / 2, h / 2, w, h);
						Rect rectRightBottomSrc = new Rect(0, 0, tmpBmap.getWidth(), tmpBmap.getHeight());

						c.drawRect(rectRightBottom, paintRightBottom);

						paintRightBottom.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

						c.drawBitmap(tmpBmap, rectRightBottomSrc, rectRightBottom, paintRightBottom);

					} else { //draw the number of remaining contacts

						// For example, 7 entries draw 3 avatars and show "4+".
						int otherContactsNumber = avatarArray.length - 3;

						Paint bluePaint = new Paint();
						bluePaint.setColor(Color.parseColor("#555555"));
						Rect rectRightBottom = new Rect(w / 2, h / 2, w, h);
						c.drawRect(rectRightBottom, bluePaint);

						String text = otherContactsNumber + "+";

						Paint paintText = new Paint();
						paintText.setColor(Color.parseColor("#FFFFFF"));
						paintText.setTextSize(20);
						paintText.setAntiAlias(true);
						paintText.setFakeBoldText(true);
						paintText.setTextAlign(Paint.Align.CENTER);

						// The text is centered horizontally at w * 3 / 4, and its baseline sits 8
						// pixels below the tile center; for a 100 by 100 output that is (75, 83).
						c.drawText(text, w * 3 / 4, h * 3 / 4 + 8, paintText);
					}

					Paint newTestPaint = new Paint();
					newTestPaint.setColor(0xFF000000);
					newTestPaint.setAlpha(100);
					c.drawRect(w / 2, 0, w / 2 + 1, h, newTestPaint);
					// Draws a full cross: one line down the middle and one across it.
					c.drawRect(0, h / 2, w, h / 2 + 1, newTestPaint);

				}
			}
		}
		return output;
	}

	/**
	 * Throws ClassCastException if the theme's drawable is not a BitmapDrawable.
	 */
	private static Bitmap getDefaultAvatar() {
		BitmapDrawable bitmapDrawable = (BitmapDrawable) ThemesHelper.get_ic_default_avatar();
		return bitmapDrawable.getBitmap();
	}
}
