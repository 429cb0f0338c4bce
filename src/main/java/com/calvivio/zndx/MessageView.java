/*
 * Custom View that draws a whole conversation as ZndxTextView bubbles stacked with a fixed gap and
 * scrolled by one offset. textViews, tops and checks are parallel lists kept index-aligned by
 * addView, layoutViews, removeMessage and releaseViews; every change to the bubbles is followed by
 * layoutViews and a clamp of top. onTouchEvent turns touches into scrolling and flinging through
 * Scroller, into a press, click or long press on one bubble, or into check toggling in choose
 * mode. Bubble images come back on an AsyncHandler and are matched by message id. The static ctt
 * and zndxMessages must be set by the host before menus, friend cards or callbacks are used.
 */
package com.calvivio.zndx;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MMSOption;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.transaction.GifLoandThreadHelper;

import java.util.ArrayList;

/**
 * 会话视图: hosts one ZndxTextView per message bubble, stacked top to bottom, oldest first.
 */
public class MessageView extends View {
	//会话界面
	public static Context ctt;
	//可见区域底部
	public static int height;
	//视频播放标记
	public static Bitmap videoOverlay;
	//微博分享选择: [0] 新浪, [1] 腾讯
	public static boolean[] Selecttemp = new boolean[2];

	//屏幕宽度
	public int screenWidth;
	//滚动速度, 0 为静止
	public int speed;
	//触摸状态: 0 按下, 1 移动, 2 抬起, -1 无
	public int keyState = -1;
	//有气泡需要继续重画(gif)
	public boolean isDraw;
	public GifLoandThreadHelper mGifLoandThreadHelper;
	public ZndxMessages zndxMessages;

	//气泡及其在内容中的顶端
	public ArrayList<ZndxTextView> textViews = new ArrayList<ZndxTextView>();
	private ArrayList<Integer> tops = new ArrayList<Integer>();
	//多选删除时的勾选
	public ArrayList<Boolean> checks = new ArrayList<Boolean>();
	public boolean chooseMode;
	private boolean fullScreen;
	private int contentHeight;
	//内容滚动位置
	private int top;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int touchSlop;
	private float downY, lastY;
	private boolean moved, longPressed;
	private ZndxTextView touchView;
	private int touchTop;
	private ZndxTextView audioView;
	private MediaPlayer mediaPlayer;
	private Paint checkPaint;
	private AsyncHandler asyncHandler;
	private static final int GAP = 6;
	private static final int CHECK_WIDTH = 40;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		height = context.getResources().getDisplayMetrics().heightPixels;
		if (videoOverlay == null) {
			videoOverlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_overlay);
		}
		mScroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGifLoandThreadHelper = new GifLoandThreadHelper(context);
		checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		checkPaint.setStrokeWidth(3);
		// Loaded images are matched by message id in msg.what and slot in msg.arg1; a bitmap whose
		// bubble is gone is recycled, not kept.
		asyncHandler = new AsyncHandler(context) {
			@Override
			protected void onCompleteWork(Message msg) {
				Bitmap bt = (Bitmap) msg.obj;
				ZndxTextView tv = findById(msg.what);
				if (bt == null) {
					return;
				}
				if (tv == null) {
					bt.recycle();
					return;
				}
				tv.setBitmap(msg.arg1, bt);
				invalidate();
			}
		};
	}

	/**
	 * 显示一个会话的信息; list 为 MessageList 的顺序(新的在前)
	 */
	public void setMessages(ArrayList<SmsMmsIMMessage> list, boolean full) {
		releaseViews();
		fullScreen = full;
		// The list arrives newest first, so it is walked backwards to stack the oldest at the top.
		for (int i = list.size() - 1; i >= 0; i--) {
			addView(list.get(i));
		}
		layoutViews();
		// Opens scrolled to the bottom, so the newest message is visible; content shorter than the
		// view gives 0.
		top = Math.max(0, contentHeight - getViewHeight());
		invalidate();
	}

	/**
	 * 加一个气泡到底部
	 */
	public ZndxTextView addMessage(SmsMmsIMMessage smimm) {
		ZndxTextView tv = addView(smimm);
		layoutViews();
		top = Math.max(0, contentHeight - getViewHeight());
		invalidate();
		return tv;
	}

	private ZndxTextView addView(SmsMmsIMMessage smimm) {
		//彩信的内容在打开时才读取
		if (smimm.content == null && smimm.messageId > 10000000 && smimm.messageId < 100000000) {
			MMSOption.selectById(getContext(), smimm.messageId - 10000000, smimm);
		}
		// Missing or empty content becomes one empty text item, so ZndxTextView always has one
		// entry to lay out.
		if (smimm.content == null || smimm.content.length == 0) {
			smimm.content = new String[]{""};
			smimm.contentType = new int[1];
		}
		ZndxTextView tv = new ZndxTextView(smimm, this, fullScreen);
		textViews.add(tv);
		checks.add(false);
		return tv;
	}

	public ZndxTextView findById(int messageId) {
		for (ZndxTextView tv : textViews) {
			if (tv.smimm != null && tv.smimm.messageId == messageId) {
				return tv;
			}
		}
		return null;
	}

	public void removeMessage(ZndxTextView tv) {
		int i = textViews.indexOf(tv);
		if (i < 0) return;
		if (tv == audioView) audioRelease();
		textViews.remove(i);
		checks.remove(i);
		tv.releaseRam();
		layoutViews();
		// Keeps the current position but clamps it, because the content may now be shorter than
		// before.
		top = Math.max(0, Math.min(top, contentHeight - getViewHeight()));
		invalidate();
	}

	/**
	 * 多选模式: 接收的气泡右移给勾选框让位
	 */
	public void setChooseMode(boolean choose) {
		chooseMode = choose;
		for (int i = 0; i < textViews.size(); i++) {
			checks.set(i, false);
			// Entering or leaving choose mode always clears every check and shifts received
			// bubbles by CHECK_WIDTH or back to 0.
			textViews.get(i).setReceiveX(choose ? CHECK_WIDTH : 0);
		}
		invalidate();
	}

	public void scrollToMessage(int messageId) {
		ZndxTextView tv = findById(messageId);
		if (tv != null) {
			// Puts the bubble's top at the view's top edge, clamped so the view does not scroll
			// past the end of the content.
			top = Math.max(0, Math.min(tops.get(textViews.indexOf(tv)), contentHeight - getViewHeight()));
			invalidate();
		}
	}

	private void layoutViews() {
		tops.clear();
		// With GAP 6 and two bubbles of height 50 the tops are 6 and 62, and contentHeight is 118,
		// which includes the trailing gap.
		int y = GAP;
		for (ZndxTextView tv : textViews) {
			tops.add(y);
			y += bubbleHeight(tv) + GAP;
		}
		contentHeight = y;
	}

	//气泡加下面的时间行
	private int bubbleHeight(ZndxTextView tv) {
		// Outside full-screen mode, each bubble also reserves one font-height line for its time
		// row.
		return tv.backgroundPosition[2] + (fullScreen ? 0 : ZndxTextView.fontHeight);
	}

	private int getViewHeight() {
		// Before the first layout the height is 0, so the last known screen or view height is used
		// instead.
		return getHeight() > 0 ? getHeight() : height;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		//保持底部可见
		if (oldh > 0 && top >= contentHeight - oldh) {
			top = Math.max(0, contentHeight - h);
		} else {
			top = Math.max(0, Math.min(top, contentHeight - h));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Cleared here and set again by bubbles that still need frames, so redrawing stops once no
		// gif is on screen.
		isDraw = false;
		if (getHeight() > 0) height = getHeight();
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < textViews.size(); i++) {
			ZndxTextView tv = textViews.get(i);
			int y = tops.get(i) - top;
			tv.setY(y);
			// Only bubbles that overlap the view are painted; the others get noShow, which lets
			// them drop what they hold for display.
			if (y + bubbleHeight(tv) >= 0 && y <= height) {
				tv.willShow();
				if (chooseMode) {
					drawCheck(canvas, y + tv.backgroundPosition[2] / 2, checks.get(i));
				}
				tv.paint(canvas);
			} else {
				tv.noShow();
			}
		}
		//gif 动画继续
		if (isDraw) {
			// Gif frames advance by redrawing every 100 ms while any visible bubble asks for it.
			postInvalidateDelayed(100);
		}
	}

	private void drawCheck(Canvas canvas, int cy, boolean checked) {
		checkPaint.setStyle(Paint.Style.STROKE);
		checkPaint.setColor(Color.GRAY);
		canvas.drawRect(8, cy - 12, 32, cy + 12, checkPaint);
		if (checked) {
			checkPaint.setColor(Color.rgb(0, 150, 0));
			canvas.drawLine(11, cy, 18, cy + 8, checkPaint);
			canvas.drawLine(18, cy + 8, 30, cy - 9, checkPaint);
		}
	}

	@Override
	public void computeScroll() {
		// During a fling the scroller sets top; the final pass resets speed to 0 and redraws once
		// more in the resting state.
		if (mScroller.computeScrollOffset()) {
			top = mScroller.getCurrY();
			speed = (int) mScroller.getCurrVelocity();
			invalidate();
		} else if (speed != 0) {
			speed = 0;
			invalidate();
		}
	}

	private int viewIndexAt(float y) {
		for (int i = 0; i < textViews.size(); i++) {
			int t = tops.get(i) - top;
			// The hit test covers only the bubble's background height, so a tap on the time row
			// below a bubble selects nothing.
			if (y >= t && y <= t + textViews.get(i).backgroundPosition[2]) {
				return i;
			}
		}
		return -1;
	}

	private Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Ignored in choose mode, where presses only toggle checks; setting longPressed keeps
			// the following ACTION_UP from also counting as a click.
			if (touchView != null && !chooseMode) {
				longPressed = true;
				touchView.release();
				invalidate();
				showLongMenu(touchView);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running fling, so the finger takes over the content at once.
			mScroller.forceFinished(true);
			speed = 0;
			keyState = 0;
			downY = lastY = y;
			moved = false;
			longPressed = false;
			int i = viewIndexAt(y);
			if (i >= 0) {
				touchView = textViews.get(i);
				touchTop = tops.get(i) - top;
				// In choose mode the bubble is only remembered for ACTION_UP; press feedback and
				// the long-press timer run only in normal mode.
				if (!chooseMode) {
					touchView.getAudioClick(x, y - touchTop);
					touchView.press(x, y - touchTop);
					postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				}
			} else {
				touchView = null;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			keyState = 1;
			// Once the finger moves beyond touchSlop, the touch becomes a scroll and cancels both
			// the long press and the pressed bubble.
			if (!moved && Math.abs(y - downY) > touchSlop) {
				moved = true;
				removeCallbacks(longPress);
				if (touchView != null) {
					touchView.release();
					touchView = null;
				}
			}
			if (moved) {
				// Dragging up gives a positive dy, which moves the content down; scrollTo clamps
				// the result.
				scrollTo((int) (lastY - y));
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			keyState = 2;
			removeCallbacks(longPress);
			if (touchView != null && !longPressed) {
				if (chooseMode) {
					int k = textViews.indexOf(touchView);
					// Toggles the check for that bubble and lets the host update its count.
					checks.set(k, !checks.get(k));
					zndxMessages.chooseChanged();
				} else {
					ZndxTextView tv = touchView;
					// getClick reports whether the tap asks for the full message, which the host
					// then opens.
					boolean more = tv.getClick(x, y - touchTop);
					tv.release();
					if (more) {
						zndxMessages.showFullMessage(tv.smimm);
					}
				}
			} else if (moved) {
				// Velocity is measured in pixels per second; it is negated because an upward
				// finger movement scrolls toward larger top values.
				mVelocityTracker.computeCurrentVelocity(1000);
				int vy = (int) mVelocityTracker.getYVelocity();
				mScroller.fling(0, top, 0, -vy, 0, 0, 0, Math.max(0, contentHeight - getViewHeight()));
			}
			touchView = null;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			keyState = -1;
			removeCallbacks(longPress);
			if (touchView != null) touchView.release();
			touchView = null;
			invalidate();
			break;
		}
		return true;
	}

	private void scrollTo(int dy) {
		top = Math.max(0, Math.min(top + dy, contentHeight - getViewHeight()));
		invalidate();
	}

	/**
	 * 长按菜单: 本地信息(10/11) message_0, 系统信息(12/13) message_1
	 */
	public void showLongMenu(final ZndxTextView tv) {
		int code = tv.longClick();
		// Codes 10 and 11 use the message_0 items and every other code uses message_1; the handler
		// below acts on item positions 0 to 4 either way.
		int items = (code == 10 || code == 11) ? R.array.message_0 : R.array.message_1;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctt);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0://复制
					ClipboardManager cm = (ClipboardManager) ctt.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(tv.getText());
					Toast.makeText(ctt, "已复制", Toast.LENGTH_SHORT).show();
					break;
				case 1://转发
					Intent intent = new Intent(ctt, ZndxNewMessage.class);
					intent.putExtra("txtMessage", tv.getMessages());
					ctt.startActivity(intent);
					break;
				case 2://收藏
					MyMsgStation station = MyMsgStation.getInstence(ctt);
					station.insertIntoCollection(tv.getMessages(),
							station.SelectStationIdByNameAndCreate("全部收藏"), tv.getPhone());
					Toast.makeText(ctt, "已添加到收藏", Toast.LENGTH_SHORT).show();
					break;
				case 3://删除
					// The stored message is deleted before the bubble is removed from the view.
					ServiceTransaction.deleteMessageById(ctt, tv.smimm.messageId);
					removeMessage(tv);
					break;
				case 4://分享到微博
					zndxMessages.weiboShare.show(tv.getMessages());
					break;
				}
			}
		});
		builder.create().show();
	}

	public boolean isInContact(String phone) {
		return MessageUtility.getContactsList(ctt).getContactIdByPhone(phone) != -1;
	}

	public String getContactsName(String phone) {
		return MessageUtility.getContactsList(ctt).getNameByPhone(phone);
	}

	/**
	 * 表情 "[xx]"(十六进制) 对应 f0NN, NN 为 02-49
	 */
	public int getFaceR(String face) {
		return getFaceR(getContext(), face);
	}

	/** 表情 "[xx]"(十六进制 02-49) 的图 f0NN, 没有时 0 */
	public static int getFaceR(Context context, String face) {
		// "[31]" parses the hex 31 as 49 and looks up f049; values outside 2 to 49 give 0, and
		// getIdentifier also gives 0 when there is no such drawable.
		int n = Integer.parseInt(face.substring(1, 3), 16);
		if (n < 2 || n > 49) return 0;
		return context.getResources().getIdentifier(String.format("f0%02d", n), "drawable", context.getPackageName());
	}

	public Bitmap getFaceBitmap(int r) {
		if (r == 0) return null;
		Bitmap bt = BitmapFactory.decodeResource(getResources(), r);
		if (bt == null) return null;
		// Faces are scaled to the text's font height so they fit inline with the text.
		Bitmap face = Bitmap.createScaledBitmap(bt, ZndxTextView.fontHeight, ZndxTextView.fontHeight, true);
		// createScaledBitmap can return its input unchanged, so the source is recycled only when a
		// new bitmap was made.
		if (face != bt) bt.recycle();
		return face;
	}

	public void willShowRequest(int messageId, int slot, String src, boolean full) {
		asyncHandler.doWork(messageId, slot, src, full ? 1 : 0);
	}

	public void cancelShowRequest(int messageId) {
		asyncHandler.cancelWork(messageId);
	}

	public boolean audioPlay(String path) {
		// Any sound already playing is stopped first, so only one bubble plays at a time.
		audioRelease();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioRelease();
					invalidate();
				}
			});
			mediaPlayer.start();
			// The bubble under the current touch becomes the playing one, so audioRelease can
			// later reset its state.
			audioView = touchView;
			return true;
		} catch (Exception e) {
			audioRelease();
			return false;
		}
	}

	public void audioRelease() {
		if (mediaPlayer != null) {
			// stop can throw depending on the player's state; release still runs either way.
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioView != null) {
			audioView.audioStop();
			audioView = null;
		}
	}

	/**
	 * 好友卡片: 信息为 IMEI[tymx.zndx]昵称[tymx.zndx]性别[tymx.zndx]头像路径[tymx.zndx]电话[tymx.zndx]Friend:N
	 * (0 推荐, 1 验证请求, 2 已成为好友)
	 */
	private static String part(String content, int i) {
		String[] parts = content.split("\\[tymx.zndx]");
		// The last field, Friend:N, is never returned: "a[tymx.zndx]b[tymx.zndx]Friend:1" gives
		// "a" for 0, "b" for 1 and "" for 2 or higher.
		return (i < parts.length - 1) ? parts[i] : "";
	}

	private static int friendType(String content) {
		String[] parts = content.split("\\[tymx.zndx]");
		// The last field is read as "Friend:N", and index 7 is the digit, so "Friend:2" gives 2.
		return parts[parts.length - 1].charAt(7) - '0';
	}

	public static Bitmap getBitmapFromMessage(String content, ArrayList<int[]> buttons, int[] viewSize) {
		return drawFriendCard(content, -1, buttons, viewSize);
	}

	public Bitmap getFriendRecommendClickBitmap(String content, int pressed) {
		return drawFriendCard(content, pressed, null, null);
	}

	private static Bitmap drawFriendCard(String content, int pressed, ArrayList<int[]> buttons, int[] viewSize) {
		int type = friendType(content);
		// Type 1 uses the layout with accept and reject buttons, type 2 the already-friends
		// layout, and any other type the recommendation layout.
		int layout = type == 1 ? R.layout.friend_recommend_ac : (type == 2 ? R.layout.friend_recommend_yes : R.layout.friend_recommend);
		View card = LayoutInflater.from(ctt).inflate(layout, null);
		((TextView) card.findViewById(R.id.zx_name)).setText(part(content, 1));
		TextView phone = (TextView) card.findViewById(R.id.havephone);
		if (phone != null) phone.setText(part(content, 4));
		Bitmap head = BitmapFactory.decodeFile(part(content, 3));
		if (head != null) {
			((ImageView) card.findViewById(R.id.head_photo)).setImageBitmap(head);
		}
		Button[] bts = type == 1 ? new Button[]{(Button) card.findViewById(R.id.bu_yes), (Button) card.findViewById(R.id.bu_no)}
				: new Button[]{(Button) card.findViewById(R.id.talk_button)};
		// In the click image the touched button is drawn pressed; a pressed value of -1 draws
		// none.
		if (pressed >= 0 && pressed < bts.length) {
			bts[pressed].setPressed(true);
		}
		// The card is laid out at two thirds of the screen width with an unbounded height, then
		// drawn into a bitmap of its measured size.
		int w = ctt.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		card.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
		Bitmap bt = Bitmap.createBitmap(card.getMeasuredWidth(), card.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		card.draw(new Canvas(bt));
		//按钮在气泡中的位置: 卡片画在气泡左边 4 像素, 第一行基线上方 fontAscent 处
		Paint paint = new Paint();
		paint.setTextSize(ctt.getResources().getDimension(R.dimen.dip_16));
		int cardTop = ZndxTextView.fontHeight + 3 + ZndxTextView.fontBottom + (int) paint.getFontMetrics().ascent;
		if (buttons != null) {
			for (int i = 0; i < buttons.size() && i < bts.length; i++) {
				int l = 4, t = cardTop;
				// Adds up each parent's offset until the card root is reached, which gives the
				// button's position inside the card.
				for (View v = bts[i]; v != card; v = (View) v.getParent()) {
					l += v.getLeft();
					t += v.getTop();
				}
				int[] r = buttons.get(i);
				r[0] = l;
				r[1] = t;
				r[2] = l + bts[i].getWidth();
				r[3] = t + bts[i].getHeight();
			}
		}
		if (viewSize != null) {
			// The bubble size adds 4 pixels of margin on each side horizontally, plus the header
			// offset above the card and 4 pixels below it.
			viewSize[0] = bt.getWidth() + 8;
			viewSize[1] = cardTop + bt.getHeight() + 4;
		}
		return bt;
	}

	//加为好友 / 打个招呼
	public void dealClickFriendRecommendButton(String content) {
		if (friendType(content) == 0) {
			ServiceTransaction.SendFriendVerificationMessage(part(content, 0), "", "0", "");
			Toast.makeText(ctt, "好友请求已发送", Toast.LENGTH_SHORT).show();
		} else {
			zndxMessages.sayHello(part(content, 4), "[22]你好！");
		}
	}

	//好友资料
	public void dealClickFriendRecommendBack(String content) {
		int type = friendType(content);
		Intent intent = new Intent(ctt, UserInfoApp.class);
		intent.putExtra("nc", part(content, 1));
		intent.putExtra("sex", part(content, 2));
		intent.putExtra("uri", part(content, 3));
		// The host screen receives isfriend as 1 for a recommendation, 2 for an existing friend,
		// and 0 for a pending request.
		intent.putExtra("isfriend", type == 0 ? 1 : (type == 2 ? 2 : 0));
		intent.putExtra("msg", content);
		zndxMessages.friendPhone = part(content, 4);
		zndxMessages.startActivityForResult(intent, ZndxMessages.REQUEST_USER_INFO);
	}

	//同意好友申请
	public void dealClickFriendVButton_OK(String content) {
		dealFriendVerification(content, "1");
	}

	//拒绝好友申请
	public void dealClickFriendVButton_NO(String content) {
		dealFriendVerification(content, "2");
	}

	private void dealFriendVerification(String content, String type) {
		String imei = part(content, 0);
		ServiceTransaction.SendFriendVerificationMessage(imei, "", type, "");
		// Messages matching the IMEI are deleted after the answer is sent.
		MyDbFactory.getDBAdapter(ctt).deleteMessageLike(imei);
		//点击处理完后再重读, 气泡这时还在用
		post(new Runnable() {
			public void run() {
				zndxMessages.reload();
			}
		});
	}

	/**
	 * 退出时释放气泡、声音和 gif 线程
	 */
	public void release() {
		audioRelease();
		releaseViews();
		// isrun is cleared first, so the loader that stopLoading wakes ends
		mGifLoandThreadHelper.isrun = false;
		mGifLoandThreadHelper.stopLoading();
	}

	/**
	 * Frees every bubble's memory and resets all three lists and the scroll state together, so the
	 * lists stay aligned.
	 */
	private void releaseViews() {
		for (ZndxTextView tv : textViews) {
			tv.releaseRam();
		}
		textViews.clear();
		checks.clear();
		tops.clear();
		contentHeight = 0;
		top = 0;
	}
}
