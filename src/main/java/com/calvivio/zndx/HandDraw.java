/*
 * A custom View that records finger strokes as smoothed paths and stores each stroke's color, size
 * and style indices beside it, then redraws them all on every onDraw. Touch events run
 * touch_start, touch_move and touch_up in order, and touch_up commits the finished stroke into
 * paths and configs. Undo moves the last stroke onto two stacks, and redo moves it back; starting
 * a new stroke empties those stacks. exportBitMap crops the strokes, plus any centered background
 * bitmap, into a PNG with a 10-pixel margin. A ZndxHandPaint must be set before the first stroke
 * is committed, because its send button is toggled from here.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Stack;

public class HandDraw extends View {

	/**
	 * Indexed by colorId through setColor, so valid color ids are 0 to 11.
	 */
	private static final int colors[] = {R.color.hand_color_0, R.color.hand_color_1, R.color.hand_color_2, R.color.hand_color_3,
		R.color.hand_color_4, R.color.hand_color_5, R.color.hand_color_6, R.color.hand_color_7, R.color.hand_color_8,
		R.color.hand_color_9, R.color.hand_color_10, R.color.hand_color_11};
	/**
	 * Indexed by sizeId through setSize, so valid size ids are 0 to 5.
	 */
	private static final int sizes[] = {R.dimen.hand_dimen_0, R.dimen.hand_dimen_1, R.dimen.hand_dimen_2, R.dimen.hand_dimen_3,
		R.dimen.hand_dimen_4, R.dimen.hand_dimen_5};
	
	private int colorId;
	private int sizeId;
	private int styleId;

	private ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Each entry is {colorId, sizeId, styleId} for the path at the same index in paths; every
	 * method adds to or removes from both lists together.
	 */
	private ArrayList<int[]> configs = new ArrayList<int[]>();
	/**
	 * Holds strokes taken off by undo until redo, and bufferConfigs mirrors it entry for entry.
	 */
	private Stack<Path> bufferPaths = new Stack<Path>();
	private Stack<int[]> bufferConfigs = new Stack<int[]>();

	/**
	 * Holds the stroke in progress, which onDraw draws live and touch_up copies into paths.
	 */
	private Path mPath;
	private Paint mPaint;
	private float mX, mY;
	/**
	 * Top-left corner of btBackground in view coordinates, which setBitmap sets so the bitmap is
	 * centered.
	 */
	private int btX;
	private int btY;
	private int defaultWidth;
	private int defaultHeight;
	
	private ZndxHandPaint handPaint;
	
	Bitmap btBackground;

	public HandDraw(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setPathEffect(new CornerPathEffect(10));
	}

	private void touch_move(float x, float y) {

		// Moves under 4 pixels on both axes are dropped, so jitter adds no segments and mX/mY stay
		// at the last accepted point.
		if (Math.abs(x - mX) < 4 && Math.abs(y - mY) < 4) {
			return;
		}

		// Uses the previous point as the control point and curves to the midpoint, which smooths
		// the line; from (0,0) to (10,20) the curve ends at (5,10).
		mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
		mX = x;
		mY = y;
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		
		// Any new stroke discards the redo history.
		bufferPaths.clear();
		bufferConfigs.clear();
	}

	private void touch_up() {
		RectF rf = new RectF();
		mPath.computeBounds(rf, false);
		// Strokes with zero width or zero height are not kept, so a tap or a perfectly straight
		// horizontal or vertical line is lost.
		if (rf.width() > 0 && rf.height() > 0) {
			// The send button is enabled only when the count goes from zero strokes to one.
			if (paths.size() == 0) {
				handPaint.setBtnSendEnable(true);
			}
			// Stores a copy, because mPath is reset and reused for the next stroke.
			paths.add(new Path(mPath));
			configs.add(new int[] { colorId, sizeId, styleId });
		}
		mPath.reset();
	}

	public void clear() {
		paths.clear();
		configs.clear();
		
		// The bitmap passed to setBitmap is recycled here, so callers must not draw it again.
		if (btBackground != null) {
        	btBackground.recycle();
        	btBackground = null;
        	btX = 0;
        	btY = 0;
        }
		
		postInvalidate();
	}

	public byte[] exportBitMap() {
		// Returns null when there are no strokes, even if a background is set.
		if (paths.size() == 0) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		float left = Float.MAX_VALUE;
		float right = Float.MIN_VALUE;
		float top = Float.MAX_VALUE;
		float bottom = Float.MIN_VALUE;
		
		// When there is a background, the bounds start as its rectangle, so the crop always
		// contains it.
		if (btBackground != null) {
			left = btX;
			right = btX + btBackground.getWidth();
			top = btY;
			bottom = btY + btBackground.getHeight();
		}
		
		for (int i = 0; i < paths.size(); ++i) {
			Path path = paths.get(i);
			RectF rf = new RectF();
			path.computeBounds(rf, false);
			
			if (rf.left < left) {
				left = rf.left;
			}
			
			if (rf.right > right) {
				right = rf.right;
			}
			
			if (rf.top < top) {
				top = rf.top;
			}
			
			if (rf.bottom > bottom) {
				bottom = rf.bottom;
			}
	    }
		
		// Adds 10 pixels of margin on each side; strokes spanning x from 50 to 250 give a width of
		// 220.
		int w = (int)(right - left) + 20;
		int h = (int)(bottom - top) + 20;

		Bitmap bt = Bitmap.createBitmap(w, h, Config.ARGB_8888);

		Canvas canvas = new Canvas(bt);

		if (btBackground == null) {
			canvas.drawColor(Color.WHITE);
		} else {
			// Applies the same shift as the strokes, so the background keeps its place relative to
			// them.
			canvas.drawBitmap(btBackground, btX - left + 10, btY - top + 10, mPaint);
		}

		for (int i = 0; i < paths.size(); ++i) {
			Path path = new Path(paths.get(i));
			int[] config =  configs.get(i);
			setStyle(config[2]);
			setColor(config[0], config[2]);
			setSize(config[1]);
			
			float dx = -left + 10;
			float dy = -top + 10;
			// This offsets a copy, so the stored strokes stay where they are on screen.
			path.offset(dx, dy);
			canvas.drawPath(path, mPaint);
		}

		bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
		bt.recycle();
		
		// After export the background is freed, so the view stops showing it.
		if (btBackground != null) {
        	btBackground.recycle();
        	btBackground = null;
        }

		return baos.toByteArray();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (btBackground != null) {
			canvas.drawBitmap(btBackground, btX, btY, mPaint);
		}

		// The shared mPaint is reconfigured for each stroke, since the previous stroke may have
		// left a shadow or another color on it.
		for (int i = 0; i < paths.size(); ++i) {
			int[] config =  configs.get(i);

			setStyle(config[2]);
			setColor(config[0], config[2]);
			setSize(config[1]);
			canvas.drawPath(paths.get(i), mPaint);
		}
		// Restores the current tool settings for the live stroke and for later setDraw calls.
		setStyle(styleId);
		setColor(colorId, styleId);
		setSize(sizeId);

		canvas.drawPath(mPath, mPaint);
	}

	public void setBitmap(Bitmap bt) {
        btBackground = bt;
        // If this runs before onSizeChanged, defaultWidth and defaultHeight are 0 and the bitmap
        // gets negative offsets.
        btX = (defaultWidth - btBackground.getWidth()) >> 1;
        btY = (defaultHeight - btBackground.getHeight()) >> 1;

	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		defaultWidth = w;
		defaultHeight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Adds the final point before committing; the case falls into default, which does
			// nothing more.
			touch_move(x, y);
			touch_up();
			postInvalidate();
		default:
			break;
		}

		// Always returns true, so MOVE and UP events keep arriving after DOWN.
		return true;
	}

	public void redo() {
		if (bufferPaths.size() > 0) {
			if (paths.size() == 0) {
				handPaint.setBtnSendEnable(true);
			}
			paths.add(bufferPaths.pop());
			configs.add(bufferConfigs.pop());
			postInvalidate();
		}
	}

	public void undo() {
		int size = paths.size();
		if (size > 0) {
			// Removing the only remaining stroke disables send.
			if (size == 1) {
				handPaint.setBtnSendEnable(false);
			}
			bufferPaths.push(paths.remove(size - 1));
			bufferConfigs.push(configs.remove(size - 1));
			postInvalidate();
		}
	}

	private void setSize(int id) {
		mPaint.setStrokeWidth(getResources().getDimension(sizes[id]));
	}

	public void setDrawWidth(int id) {
		if (sizeId != id) {
			sizeId = id;
		}
		
		setSize(id);
	}

	private void setColor(int id, int style) {
		switch (style) {
		case 0:
			mPaint.setColor(getResources().getColor(colors[id]));
			break;
		case 1:
			// Style 1 keeps the white color that setStyle set and applies the chosen color only as
			// a glow.
			mPaint.setShadowLayer(10, 0, 0, getResources().getColor(colors[id]));
			break;
		default:
			break;
		}
	}

	public void setDrawColor(int id) {
		if (colorId != id) {
			colorId = id;
		}
		
		setColor(id, styleId);
	}
	
	private void setStyle(int id) {
		switch (id) {
		case 0:
			// Clears any glow left on the shared paint by a style 1 stroke.
			mPaint.setShadowLayer(0, 0, 0, 0);
			break;
		case 1:
			mPaint.setColor(Color.WHITE);
			break;
		default:
			break;
		}
	}
	
	public void setDrawStyle(int id) {
		if (styleId != id) {
			styleId = id;
		}
		
		setStyle(id);
	}

	public void setHandPaint(ZndxHandPaint hp) {
		handPaint = hp;
	}
	
	/**
	 * Unlike clear, keeps the background, doesn't invalidate and doesn't touch the send button.
	 */
	public void release() {
		bufferPaths.clear();
		bufferConfigs.clear();
		mPath.reset();
		paths.clear();
		configs.clear();
	}
	
	public boolean canSendDraw() {
		return paths.size() > 0;
	}
}
