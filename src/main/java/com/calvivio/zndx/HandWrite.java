/*
 * Turns finger strokes into shrunken handwritten "words" laid out like text on ruled rows, with a
 * blinking cursor. Touch events build the live stroke in mPath. On lift, HandHandler asks its
 * worker thread to wait about 600 ms. Unless a new touch cancels that wait, the stroke is scaled,
 * placed at the cursor (rLeft, rTop) and stored by addWords in paths, with its color and style at
 * the same index in configs. delWords and reAddWords move words between those lists and the
 * bufferPaths/bufferConfigs undo stacks, shifting rows while the view is scrolled (offsetRows),
 * and onSizeChanged reflows everything; handPaint must be set before words are added or removed.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Stack;

public class HandWrite extends View {
    /**
     * Committed words in writing order; configs holds a {colorId, styleId} pair at the same index,
     * so both lists must always change together.
     */
    private ArrayList<Path> paths = new ArrayList<Path>();
    private ArrayList<int[]> configs = new ArrayList<int[]>();

    /**
     * Undo stacks: delWords pushes the last word here and reAddWords pops it back; any newly
     * written word clears them.
     */
    private Stack<Path> bufferPaths = new Stack<Path>();
    private Stack<int[]> bufferConfigs = new Stack<int[]>();

    /**
     * Stroke being drawn; it can hold several touches joined before the worker delay ends, and
     * resetDraw empties it after each word is committed.
     */
    private Path mPath = new Path();
    private ZndxHandPaint handPaint;

    private Paint mPaint;
    private Paint lPaint = new Paint();
    private Paint wPaint;

    /**
     * Last accepted touch point, used as the control point of the next quadratic segment.
     */
    private float mX, mY;

    private int colorId;
    private int styleId;

    /**
     * 缩放参数
     */
    private float mScaleX;
    private float mScaleY;

    /**
     * Cursor position: the left edge for the next word and the top of its row, in view pixels.
     */
    private int rLeft;
    private int rTop;

    /**
     * 偏移行数
     */
    private int offsetRows;

    private int defaultWidth;
    private int defaultHeight;

    /**
     * writeTimeCount toggles between 0 and 1 for the cursor blink; linesCount is the number of
     * ruled rows that fit.
     */
    private int writeTimeCount;
    private int linesCount;

    /**
     * cursorHeight plus 10 px is the row pitch used throughout for layout, scrolling and ruling.
     */
    private int cursorHeight;
    private float fontHeight;

    /**
     * Palette indexed by colorId; ids outside 0..11 make setColor throw.
     */
    private final static int[] colors = { R.color.hand_color_0,
            R.color.hand_color_1, R.color.hand_color_2, R.color.hand_color_3,
            R.color.hand_color_4, R.color.hand_color_5, R.color.hand_color_6,
            R.color.hand_color_7, R.color.hand_color_8, R.color.hand_color_9,
            R.color.hand_color_10, R.color.hand_color_11 };

    private HandHandler handHandler;

    /**
     * Blink loop: flips writeTimeCount each second and reposts itself on handHandler until
     * releaseFocus removes it.
     */
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        writeTimeCount++;
        writeTimeCount = writeTimeCount % 2;

        postInvalidate();

        handHandler.postDelayed(runnable, 1000);
      }
    };

    /**
     * The context must be an Activity, because it is cast to read the display size; onSizeChanged
     * later replaces these sizes with the real view size.
     */
    public HandWrite(Context context, AttributeSet attrs) {
        super(context, attrs);

        lPaint.setColor(0x3f000000);
        lPaint.setStrokeWidth(getResources().getDimension(R.dimen.dip_1));

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setPathEffect(new CornerPathEffect(10));
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.hand_dimen_4));

        wPaint = new Paint();
        wPaint.setAntiAlias(true);
        wPaint.setDither(true);
        wPaint.setStyle(Paint.Style.STROKE);
        wPaint.setStrokeJoin(Paint.Join.ROUND);
        wPaint.setStrokeCap(Paint.Cap.ROUND);
        wPaint.setPathEffect(new CornerPathEffect(10));
        wPaint.setStrokeWidth(getResources().getDimension(R.dimen.dip_3));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        cursorHeight = (int)getResources().getDimension(R.dimen.dip_50);
        // Fixed factors for small strokes: a stroke as wide as the screen shrinks to dip_80, and
        // one half the screen high shrinks to dip_50.
        mScaleX = getResources().getDimension(R.dimen.dip_80) / w;
        mScaleY = 2 * getResources().getDimension(R.dimen.dip_50) / h;

        fontHeight = getResources().getDimension(R.dimen.dip_50);

        rLeft = 10;
        rTop = 10;

        offsetRows = 0;

        defaultWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        defaultHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

        // Example: a display height of 1920 and cursorHeight 150 give a pitch of 160, so 12 rows
        // fit.
        linesCount = defaultHeight / (cursorHeight + 10);

        // Created here so its Handler binds to the constructing thread's looper; it also starts
        // the worker thread.
        handHandler = new HandHandler();
    }

    private void touch_move(float x, float y) {
        // Moves under 4 px on both axes are ignored. Otherwise a quadratic curve runs through the
        // previous point to the midpoint, which smooths the line: from (100,100) to (110,104) the
        // segment ends at (105,102), and (110,104) becomes the next control point.
        if ((Math.abs(x - mX) < 4) && (Math.abs(y - mY) < 4)) { return; }

        mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);

        mX = x;
        mY = y;
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Renders all committed words on a white bitmap cropped to their combined bounds plus a 10 px
     * margin and returns it as PNG bytes; returns null when there are no words.
     */
    public byte[] exportBitMap() {
        if (paths.size() == 0) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        float left   = Float.MAX_VALUE;
        float right  = Float.MIN_VALUE;
        float top    = Float.MAX_VALUE;
        float bottom = Float.MIN_VALUE;

        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            RectF rectF = new RectF();

            path.computeBounds(rectF, false);
            if (rectF.left < left) {
                left = rectF.left;
            }

            if (rectF.right > right) {
                right = rectF.right;
            }

            if (rectF.top < top) {
                top = rectF.top;
            }

            if (rectF.bottom > bottom) {
                bottom = rectF.bottom;
            }
        }

        // Example: bounds from x 30 to 230 and y 15 to 95 give a 220 by 100 bitmap, and each path
        // is shifted by (-20, -5) so it sits 10 px from the edges.
        int width  = (int)(right - left) + 20;
        int height = (int)(bottom - top) + 20;

        Bitmap  bt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bt);
        cas.drawColor(Color.WHITE);

        for (int i = 0; i < paths.size(); i++) {
            Path path = new Path(paths.get(i));
            int[] config = configs.get(i);
            // Each word is drawn in the color and style it was written in.
            setStyle(config[1]);
            setColor(config[0], config[1]);
            float drawX = -left + 10;
            float drawY = -top + 10;
            // Offsets a copy, so the stored words stay where they are on screen.
            path.offset(drawX, drawY);

            cas.drawPath(path, wPaint);
        }

        // After the loop the paints hold the last word's color and style; onDraw reapplies the
        // current ones before drawing the live stroke.
        bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bt.recycle();

        return baos.toByteArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each ruled line sits 5 px below the bottom of a row; i starts at 1, so no line is drawn
        // at the top edge.
        for (int i = 1; i <= linesCount; i++) {
            int hy = i * (cursorHeight + 10) + 5;
            canvas.drawLine(10, hy, defaultWidth - 10, hy, lPaint);
        }

        // The cursor is drawn only in the "on" half of the blink.
        if (writeTimeCount == 1) {
            canvas.drawLine(rLeft, rTop, rLeft, rTop + cursorHeight + 10, wPaint);
        }

        // Each word is drawn with its own stored config, so the shared wPaint is reset before
        // every path.
        for (int i = 0; i < paths.size(); i++) {
            int[]config = configs.get(i);
            setColor(config[0], config[1]);
            setStyle(config[1]);
            canvas.drawPath(paths.get(i), wPaint);
        }

        // The live stroke is drawn last, with mPaint in the current color and style.
        setColor(colorId, styleId);
        setStyle(styleId);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reflows all words for the new size. It first restores any scroll, then packs words left
        // to right with 10 px gaps, wrapping rows at the width, and scrolls up again if the last
        // row falls off the bottom. Finally it lays out the undo stack after them, so redo brings
        // words back in order.
        super.onSizeChanged(w, h, oldw, oldh);

        defaultWidth = w;
        defaultHeight = h;

        // The 10 px top margin is removed before counting rows.
        linesCount = (defaultHeight - 10) / (cursorHeight + 10);

        rLeft = 10;
        int line = 0;
        RectF rf = new RectF();

        // Undoing the scroll first lets each word's row be read from its own top.
        if (offsetRows > 0) {
            for (int i = 0; i < paths.size(); i++) {
                paths.get(i).offset(0, offsetRows * (cursorHeight + 10));
            }
            offsetRows = 0;
        }

        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            path.computeBounds(rf, false);
            if (rf.width() + 10 + rLeft > defaultWidth) {
                rLeft = 10;
                line++;
            }

            // The row the word now sits in, read from its top; the offset moves it to row line.
            // Example: pitch 160 and a top of 330 give row 2, and if line is 1 the word moves up
            // 160.
            int myLine = (int)rf.top / (cursorHeight + 10);

            path.offset(rLeft - rf.left, (line - myLine) * (cursorHeight + 10));

            rLeft = (int)(rLeft + (rf.width() + 10));
            rTop = line * (cursorHeight + 10) + 10;
        }

        // Scrolls so the last used row becomes the bottom visible row; offsetRows records how far,
        // for later undo.
        if (line > linesCount - 1) {
          for (int i = 0; i < paths.size(); i++) {
              offsetRows = line - linesCount + 1;
              paths.get(i).offset(0, -offsetRows * (cursorHeight + 10));
          }

          rTop -= offsetRows * (cursorHeight + 10);
        }

        int left = rLeft;

        // Iterates from the top of the stack, which is the word reAddWords restores first; words
        // past the last visible row are pinned to that row.
        for (int i = bufferPaths.size() - 1; i >= 0; i--) {
            Path path = bufferPaths.get(i);
            path.computeBounds(rf, false);
            if (rf.width() + 10 + left > defaultWidth) {
                left = 10;
                line++;
            }

            int myLine = (int) rf.top / (cursorHeight + 10);

            if (line > linesCount - 1) {
                path.offset(left - rf.left, (linesCount - 1 - myLine) * (cursorHeight + 10));
            } else {
                path.offset(left - rf.left, (line - myLine) * (cursorHeight + 10));
            }

            left = (int) (left + (rf.width() + 10));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Returning true keeps the whole gesture. DOWN cancels a pending commit, so a stroke
        // started within the delay joins the same word; UP schedules the commit.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handHandler.doWork(false);
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_move(x, y);
                handHandler.doWork(true);
                postInvalidate();
                break;
            default:
                break;
        }
        return true;
    }

    public void resetDraw() {
        mPath.reset();
        postInvalidate();
    }

    /**
     * Undo: moves the last word onto the undo stack, then puts the cursor after the new last word
     * on its row, or back at the start when none remain.
     */
    public void delWords() {
        int size = paths.size();

        if (size <= 0) {
            return;
        }

        if (bufferPaths.size() == 0) {
          // The first undo makes redo available; handPaint must have been set through setHandPaint
          // first.
          handPaint.setRedoEnable(true);
        }

        if (size == 1) {
            handPaint.setBtnSendEnable(false);
        }

        bufferPaths.push(paths.remove(size - 1));
        bufferConfigs.push(configs.remove(size - 1));

        size = paths.size();

        if (size == 0) {
            rLeft = 10;
            rTop  = 10;
        } else {
            RectF rf = new RectF();
            paths.get(size - 1).computeBounds(rf, false);

            rLeft = (int) rf.right;
            // Example: pitch 160 and a top of 335 give row 2, so rTop becomes 330.
            int row = (int)rf.top / (cursorHeight + 10);
            rTop = row * (cursorHeight + 10) + 10;

            // While scrolled, the view scrolls back down one row if the cursor row and the row
            // below it still fit above the bottom.
            if (offsetRows > 0) {
              if (rTop + (cursorHeight + 10) * 2 < defaultHeight) {
                offsetRows--;
                rTop += cursorHeight + 10;
                for (int i = 0; i < size; i++) {
                  paths.get(i).offset(0, cursorHeight + 10);
                }
              }
            }
        }

        postInvalidate();
     }

    /**
     * Redo: restores the most recently undone word and its config. It re-enables send if this is
     * the first word and disables redo when the stack empties; the cursor then moves to 10 px past
     * the word's right edge.
     */
    public void reAddWords() {
      if (bufferPaths.size() > 0 ) {
        if (paths.size() == 0) {
            handPaint.setBtnSendEnable(true);
        }

        if (bufferPaths.size() == 1) {
            handPaint.setRedoEnable(false);
        }

        Path path = bufferPaths.pop();

        RectF rf = new RectF();
        path.computeBounds(rf, false);

        // When the restored word's top lies above the bottom of the cursor row and it starts left
        // of the cursor, the existing words scroll up one row; the restored path itself is not
        // shifted.
        if (rTop + (cursorHeight + 10) > rf.top) {
          if (rLeft > rf.left) {
            rTop -= cursorHeight + 10;
            offsetRows++;
            for (int i = 0; i < paths.size(); i++) {
              paths.get(i).offset(0, -cursorHeight - 10);
            }
          }
        }

        paths.add(path);
        configs.add(bufferConfigs.pop());

        rLeft = (int) rf.right + 10;

        int row = (int)rf.top / (cursorHeight + 10);
        rTop = row * (cursorHeight + 10) + 10;

        postInvalidate();
      }
    }

    /**
     * Stores a copy of the already placed path with the current color and style; writing a new
     * word discards the redo history.
     */
    public void addWords(Path path) {
        if (paths.size() == 0) {
            handPaint.setBtnSendEnable(true);
        }

        if (bufferPaths.size() > 0) {
            bufferPaths.clear();
            bufferConfigs.clear();
            handPaint.setRedoEnable(false);
        }

        paths.add(new Path(path));
        configs.add(new int[]{colorId, styleId});

        // If the cursor row would end below the view, all words, including the new one, scroll up
        // one row.
        if (rTop + (cursorHeight + 10) > defaultHeight) {
            rTop -= cursorHeight + 10;
            offsetRows++;
            for (int i = 0; i < paths.size(); i++) {
              paths.get(i).offset(0, -cursorHeight - 10);
            }
        }

        resetDraw();
    }

    /**
     * Applies only the color-dependent half of a style. Style 0 paints in the palette color; style
     * 1 adds a colored shadow as a glow, blurred 10 px on the live stroke and 5 px on stored
     * words. Other styles leave the paints unchanged.
     */
    private void setColor(int id, int style) {
        switch (style) {
            case 0:
                mPaint.setColor(getResources().getColor(colors[id]));
                wPaint.setColor(getResources().getColor(colors[id]));
                break;
            case 1:
                mPaint.setShadowLayer(10, 0, 0, getResources().getColor(colors[id]));
                wPaint.setShadowLayer(5, 0, 0, getResources().getColor(colors[id]));
                break;
        }
    }

    public void setDrawColor(int id) {
        if (colorId != id) {
            colorId = id;
        }

        setColor(colorId, styleId);
    }

    /**
     * Applies the other half: style 0 removes the shadow and style 1 makes the stroke white.
     * Paired with setColor, the order of the two calls does not matter.
     */
    private void setStyle(int id) {
        switch (id) {
            case 0:
                mPaint.setShadowLayer(0, 0, 0, 0);
                wPaint.setShadowLayer(0, 0, 0, 0);
                break;
            case 1:
                mPaint.setColor(Color.WHITE);
                wPaint.setColor(Color.WHITE);
                break;
        }
    }

    public void setDrawStyle(int id) {
        if (styleId != id) {
            styleId = id;
        }

        setStyle(styleId);
        setColor(colorId, styleId);
    }

    /**
     * Empties the words and the undo history and resets the cursor and scroll; the live stroke and
     * the handPaint button states are left as they are.
     */
    public void clear() {
        paths.clear();
        configs.clear();

        bufferPaths.clear();
        bufferConfigs.clear();

        rLeft = 10;
        rTop = 10;

        offsetRows = 0;

        postInvalidate();
    }

    /**
     * 释放资源
     */
    public void release() {
        this.releaseFocus();

        bufferPaths.clear();
        bufferConfigs.clear();

        mPath.reset();

        paths.clear();
        configs.clear();

        // Quitting the looper ends the worker thread; handHandler is null afterwards, so touch
        // events, focus and releaseFocus must not follow.
        handHandler.workerLooper.quit();
        handHandler = null;

        System.gc();
    }

    public void focus() {
      // Starts the cursor blink; releaseFocus removes every pending post of the loop.
      handHandler.post(runnable);
    }

    public void releaseFocus() {
      handHandler.removeCallbacks(runnable);
    }

    public boolean canRedo() {
        return bufferPaths.size() > 0;
    }

    public boolean canSendWrite() {
        return paths.size() > 0;
    }

    public void setHandPaint(ZndxHandPaint hp) {
        handPaint = hp;
    }

    /**
     * A handler on the view's thread paired with a worker thread that delays commits: doWork(true)
     * queues work, the worker relays it back after a pause, and handleMessage turns mPath into a
     * placed word.
     */
    public class HandHandler extends Handler {
      private Looper workerLooper = null;
      private WorkerHandler mWorkerHandler;

      private final static int EVENT_ARG_WORK  = 0x10;

      protected final class WorkerArgs {
         Handler handler;
      };

      /**
       * 消息处理类
       *
       */
      public class WorkerHandler extends Handler {
        protected WorkerHandler(Looper looper) {
          super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
          // Only the message carrying WorkerArgs is relayed; its arg1 marks it for handleMessage.
          if (msg.obj != null) {
            WorkerArgs args = (WorkerArgs) msg.obj;
            Message message = args.handler.obtainMessage();
            message.what = msg.what;
            message.arg1 = HandHandler.EVENT_ARG_WORK;
            message.sendToTarget();
          }

          // 停留600ms
          try {
            // The sleep blocks this thread's queue, so a message queued behind it waits at least
            // 600 ms and a new touch can still remove it.
            Thread.sleep(600);
          } catch (final InterruptedException e) {
          }
        }
      }

      public HandHandler() {
        // One worker thread per HandHandler instance, since workerLooper is an instance field and
        // starts null.
        synchronized (HandHandler.class) {
          if (workerLooper == null) {
            final HandlerThread thread = new HandlerThread("handdraw");
            thread.start();
            workerLooper = thread.getLooper();
          }
        }

        this.mWorkerHandler = new WorkerHandler(workerLooper);
      }

      public void doWork(boolean up) {
        if (up) {
          Message msg = mWorkerHandler.obtainMessage();
          WorkerArgs workArgs = new WorkerArgs();
          workArgs.handler = HandWrite.HandHandler.this;
          msg.what = 1;
          msg.obj = workArgs;

          // Two messages are sent: the empty one only sleeps, so the relay message behind it is
          // handled about 600 ms later. Both use what 1, so a DOWN removes whichever is still
          // queued.
          mWorkerHandler.sendEmptyMessage(1);
          mWorkerHandler.sendMessage(msg);
        } else {
          // 取消未处理的事件
          if (mWorkerHandler.hasMessages(1)) {
            mWorkerHandler.removeMessages(1);
          }
        }
      }

      @Override
      public void handleMessage(Message message) {
        // Runs on the thread that created the view; it scales mPath and places it at the cursor.
        switch (message.arg1) {
        case EVENT_ARG_WORK: {
          Path path = new Path();
          Matrix mt = new Matrix();
          RectF rf  = new RectF();

          mPath.computeBounds(rf, false);

          float height = rf.height();
          float width  = rf.width();

          // Example on a 1080 by 1920 view: a 200 by 300 stroke is under 270 by 480, so it takes
          // the fixed factors and is bottom-aligned on the row; bigger strokes are scaled to
          // fontHeight instead.
          if (height < defaultHeight >> 2 && width < defaultWidth >> 2) { // 小于屏幕的1/4
            mt.setScale(mScaleX, mScaleY);

            path.addPath(mPath, mt);
            path.computeBounds(rf, false);

            if (rLeft + rf.width() > defaultWidth) {
              rLeft = 10;
              rTop += cursorHeight + 10;
            }

            // Aligns the bottom of the word with the bottom of the cursor row.
            path.offset(rLeft - rf.left, rTop + cursorHeight - rf.bottom);
          } else {
            // A uniform scale fits the larger dimension into fontHeight. Example: with fontHeight
            // 150, a 600 by 400 stroke scales by 0.25 to 150 by 100 and is then centered
            // vertically in the row.
            float scaleX = fontHeight / width;
            float scaleY = fontHeight / height;

            float scale = (scaleX <= scaleY) ? scaleX : scaleY;
            mt.setScale(scale, scale);

            path.addPath(mPath, mt);
            path.computeBounds(rf, false);

            if (rLeft + rf.width() + 10 > defaultWidth) {
              rLeft = 10;
              rTop += cursorHeight + 10;
            }

            path.offset(rLeft - rf.left, rTop + (cursorHeight - rf.height()) / 2 - rf.top);
          }

          // Advances the cursor past the word plus a 10 px gap, before addWords may scroll rTop.
          rLeft = (int) (rLeft + rf.width() + 10);

          addWords(path);

          }

          break;

        default:
          break;
        }
      }
    }
}
