/*
 * Sends page changes to an OnScrollToScreenListener instead of the activity, and exposes setters
 * for the start page and for the bounds that clamp reads.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 引导页的翻页容器: 可设默认屏与左右边界, 停在某屏时回调 doAction.
 */
public class ScrollLayout01 extends ScrollLayout {

	public interface OnScrollToScreenListener {
		void doAction(int whichScreen);
	}

	private OnScrollToScreenListener listener;

	public ScrollLayout01(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollToScreen(OnScrollToScreenListener listener) {
		this.listener = listener;
	}

	public void setDefaultScreen(int whichScreen) {
		// Written without clamping or scrolling; onLayout scrolls to it when the scroller is idle.
		mCurScreen = whichScreen;
	}

	public void setLeftScreen(int whichScreen) {
		mLeftScreen = whichScreen;
	}

	public void setRightScreen(int whichScreen) {
		mRightScreen = whichScreen;
	}

	@Override
	protected void onScreenChanged(int whichScreen) {
		if (listener != null)
			listener.doAction(whichScreen);
	}
}
