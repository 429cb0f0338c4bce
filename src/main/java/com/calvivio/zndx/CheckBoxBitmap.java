/*
 * Draws a check box, checked or not, as an inline image inside text. The constructor inflates a
 * small layout and sets the check state. getDrawable lays the view out at its natural size and
 * wraps its drawing cache in a bitmap drawable. getSize reshapes the line metrics so the image
 * sits two thirds above the baseline.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxBitmap extends DynamicDrawableSpan {
	
	private Resources resources;
	private static final int UNSPECIFIED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	private View view;
	
	public CheckBoxBitmap(Context context,boolean check) {
		resources = context.getResources();
		view = LayoutInflater.from(context).inflate(R.layout.checkbox_bitmap, null);
		CheckBox checkBox=(CheckBox)  view.findViewById(R.id.checkBoxBitmap);
		checkBox.setChecked(check);
		// The drawing cache must be on so getDrawable can read the rendered bitmap from the view.
		view.setDrawingCacheEnabled(true);
		
	}


	@Override
	public Drawable getDrawable() {


		// An UNSPECIFIED spec lets the view take its preferred size; measure and layout must both
		// run before the cache has any content.
		view.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources,view.getDrawingCache());
		int intrinsicWidth = bitmapDrawable.getIntrinsicWidth();
		int intrinsicHeight = bitmapDrawable.getIntrinsicHeight();
		bitmapDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		return bitmapDrawable;
		
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {		
	
		int size = super.getSize(paint, text, start, end, fm);
		if (fm != null) {
			int height  =  fm.bottom - fm.ascent;
			// Example: ascent -28 and bottom 8 give a height of 36, so ascent becomes -24 and
			// descent becomes 12; top and bottom are then set to match.
			fm.ascent  =  - (int) (height / 3.0 * 2);
			fm.descent  = (int) (height / 3.0 * 1);
			fm.top  = fm.ascent;
			fm.bottom  = fm.descent;
		}
		return size;
	}
	
}
