/*
 * A horizontal pager: every child is measured to this view's full size and laid out side by side,
 * and the visible page is the scroll offset mCurScreen times the width. A drag moves the scroll
 * directly within the pages allowed by clamp. On release a page is chosen by fling velocity or by
 * the nearest half and animated with Scroller, and computeScroll reports the new page through
 * onScreenChanged once the animation ends. setToScreen jumps without animation and reports at
 * once. While ZndxGroups.isMove is set, no touch reaches this view or its children.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页容器: 每个子视图占一屏, 手指滑动或 setToScreen 换屏,
 * 换屏后通知所在界面 changeMainView((byte) 屏号).
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling threshold in pixels per second, since the velocity is computed with units of 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mDragging;
	// 当前屏, 滑动结束后待通知的屏(-1 为无)
	protected int mCurScreen;
	/**
	 * Set only when a snap targets a different page, so snapping back to the same page reports
	 * nothing.
	 */
	private int mPendingScreen = -1;
	// 可到达的左右边界
	protected int mLeftScreen = 0;
	/**
	 * Integer.MAX_VALUE leaves the child count as the only right limit.
	 */
	protected int mRightScreen = Integer.MAX_VALUE;
	private ZndxActivity group;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setGroup(ZndxActivity group) {
		this.group = group;
	}

	// 换屏后的回调
	protected void onScreenChanged(int whichScreen) {
		if (group != null)
			group.changeMainView((byte) whichScreen);
	}

	/**
	 * Limits a page to the left bound (never below 0) and to the right bound (never past the last
	 * child). With 4 children, mLeftScreen 1 and mRightScreen at MAX_VALUE, right is 3, so
	 * clamp(5) is 3 and clamp(-2) is 1. With no children the result is 0.
	 */
	private int clamp(int whichScreen) {
		int right = Math.min(mRightScreen, getChildCount() - 1);
		return Math.max(Math.max(mLeftScreen, 0), Math.min(whichScreen, right));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is forced to exactly this view's size, so one child fills one page.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children still keep their slot, so a child's index always equals its page
			// number.
			if (child.getVisibility() != View.GONE)
				child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Realigns only when no animation runs, so a new size, such as after rotation, keeps the
		// same page without cutting a snap short.
		if (mScroller.isFinished())
			scrollTo(mCurScreen * width, 0);
	}

	// 直接跳到某屏(限定在边界与子视图数内)
	public void setToScreen(int whichScreen) {
		mCurScreen = clamp(whichScreen);
		mScroller.forceFinished(true);
		mPendingScreen = -1;
		// getWidth() is 0 before the first layout; onLayout then restores the offset from
		// mCurScreen.
		scrollTo(mCurScreen * getWidth(), 0);
		requestLayout();
		onScreenChanged(mCurScreen);
	}

	// 滑到某屏, 停稳后回调
	public void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		// mCurScreen changes at once, but the callback waits in mPendingScreen until the scroll
		// settles.
		if (whichScreen != mCurScreen)
			mPendingScreen = whichScreen;
		mCurScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, so a 480 px move takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps redrawing, and so calling computeScroll, until computeScrollOffset reports the
			// animation done.
			postInvalidate();
		} else if (mPendingScreen >= 0) {
			int screen = mPendingScreen;
			// Cleared before the callback so each snap reports only once.
			mPendingScreen = -1;
			onScreenChanged(screen);
		}
	}

	// 拖动联系人时(ZndxGroups.isMove)触摸不进列表也不翻页, 落到界面的 onTouchEvent
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false for the whole gesture keeps it from the children and from this view's
		// own handlers.
		return !ZndxGroups.isMove && super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A down while an animation is still running intercepts at once, so the user can catch
			// the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// The gesture is taken from the children only after it moves past the touch slop and
			// more sideways than vertically.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY))
				mDragging = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Created on the first event of a gesture and recycled on up or cancel, so each gesture
		// starts with a fresh tracker.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// 不拖出左右边界
			int min = clamp(0) * getWidth(), max = clamp(Integer.MAX_VALUE) * getWidth();
			// The bounds come from clamp(0) and clamp(MAX_VALUE) times the width, so the drag
			// stops at the allowed first and last pages.
			scrollTo(Math.max(min, Math.min(max, getScrollX() + deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, toward the previous page. Otherwise
			// the nearest page wins: width 480 and scrollX 700 give (700 + 240) / 480 = 1.
			// Math.max(width, 1) avoids a division by zero before layout.
			if (velocityX > SNAP_VELOCITY)
				snapToScreen(mCurScreen - 1);
			else if (velocityX < -SNAP_VELOCITY)
				snapToScreen(mCurScreen + 1);
			else
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			// Always consumed afterwards, which is why onTouchEvent returns true for every event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
