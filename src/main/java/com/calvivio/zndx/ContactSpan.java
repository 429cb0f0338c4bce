/*
 * Shows a contact's display name as one inline image inside text. The constructor inflates a
 * layout and puts the name into its TextView. getDrawable measures the view unconstrained, lays it
 * out, and wraps its drawing cache in a bounded bitmap drawable. getSize splits the line height so
 * two thirds sit above the baseline.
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
import android.widget.TextView;

public class ContactSpan extends DynamicDrawableSpan {
	
	private Resources resources;
	private static final int UNSPECIFIED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	private View view;
	
	public ContactSpan(Context context,String showName) {
		view = LayoutInflater.from(context).inflate(R.layout.contact_span, null);
		resources = context.getResources();
		TextView tv=(TextView)view.findViewById(R.id.showName);
		tv.setText(showName);
		// The cache must be enabled here, or getDrawingCache in getDrawable has nothing to return.
		view.setDrawingCacheEnabled(true);		
	}



	@Override
	public Drawable getDrawable() {


		// Layout runs on every getDrawable call, so the bitmap reflects the view's current
		// measured size.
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
			// Example: ascent -20 and bottom 10 give a height of 30, which splits into ascent -20
			// and descent 10; a zero height gives zero for both.
			fm.ascent  =  - (int) (height / 3.0 * 2);
			fm.descent  = (int) (height / 3.0 * 1);
			fm.top  = fm.ascent;
			fm.bottom  = fm.descent;
		}
	
		return size;
	}
}
