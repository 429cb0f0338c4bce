/*
 * Draws a square letter badge and makes rounded-corner copies of photos. createDefaultBitmap only
 * allocates an empty, mutable square sized from density-independent units. drawTextOnBitmap then
 * clears and repaints that same bitmap for each letter, so one bitmap can be reused across
 * letters. getRCB is independent: it returns a new bitmap and leaves its input as it was.
 */
package com.calvivio.zndx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片工具: the index letter bitmap and rounded contact photos.
 */
public class BitmapUtil {

	/**
	 * Side of the letter bitmap in density-independent pixels, scaled to real pixels in
	 * createDefaultBitmap.
	 */
	private static final int LETTER_SIZE = 80;

	/**
	 * 创建索引字母的位图
	 */
	public static Bitmap createDefaultBitmap(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// The cast truncates toward zero: density 1.5 gives 80 × 1.5 = 120, so the bitmap is 120 ×
		// 120 pixels.
		int size = (int) (LETTER_SIZE * density);
		// ARGB_8888 keeps an alpha channel, so the clear in drawTextOnBitmap can make the corners
		// outside the rounded background transparent.
		return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 在位图上重画索引字母
	 */
	public static void drawTextOnBitmap(Bitmap bitmap, char letter) {
		Canvas canvas = new Canvas(bitmap);
		// Wipes every pixel, alpha included, because the same bitmap is redrawn for each letter.
		// Without this the old glyph and any earlier background would show through the
		// semi-transparent fill. The Canvas constructor requires a mutable bitmap, which
		// createBitmap provides.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xC0333333);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is an eighth of each side, so a 120-pixel bitmap gets 15-pixel
		// corners.
		canvas.drawRoundRect(rect, bitmap.getWidth() / 8f, bitmap.getHeight() / 8f, paint);
		paint.setColor(Color.WHITE);
		// The glyph height follows the bitmap: 0.6 × 120 gives a 72-pixel text size.
		paint.setTextSize(bitmap.getHeight() * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Lower-case letters are drawn as capitals, so 'g' shows as "G". Characters without a case
		// pass through unchanged.
		String text = String.valueOf(letter).toUpperCase();
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Align.CENTER puts x at the middle. The baseline at (H + h) / 2 centres the measured
		// glyph box vertically when the glyph has no descender: for H = 120 and h = 52 the
		// baseline is 86, so the glyph spans rows 34 to 86.
		canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() + bounds.height()) / 2f, paint);
	}

	/**
	 * 圆角图片: a mutable rounded-corner copy, null for null
	 */
	public static Bitmap getRCB(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Same size as the input with an alpha channel, so the pixels outside the rounded mask
		// stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius comes from the shorter side, so a 200 × 100 photo gets 12.5-pixel corners on
		// every edge.
		float round = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), round, round, paint);
		// SRC_IN keeps the photo's pixels only where the rounded rectangle was already painted.
		// The mask must therefore be drawn before the photo; in the other order the whole output
		// would stay empty.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
