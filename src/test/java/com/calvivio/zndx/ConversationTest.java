/*
 * Robolectric tests for the conversation screen ZndxMessages and its drawn MessageView. They cover
 * thread loading order, sending through ZndxMessageService, deleting by long press and by
 * multi-select, tapping numbers, incoming messages, invites, friend-request cards and attachment
 * bubbles. Threads are opened with the extras the main screen passes. The view is laid out at 480
 * × 600 and drawn once, so bubble positions exist before any touch. Services the app starts are
 * not run automatically: runStartedServices creates one instance per queued intent, in order,
 * before provider rows are checked.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.transaction.ZndxMessageService;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the download-icon test
 * reads back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
	private static final String PHONE = "13800138000";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the first thread of the list as the main screen does. */
	private ZndxMessages openThread() {
		// Reloads the thread list from the providers, so messages added by the test are included
		// before entry 0 is taken.
		MessageUtility.refreshThread(app);
		ThreadClass tc = MessageUtility.getThreadsList(app).list.get(0);
		Intent intent = new Intent(app, ZndxMessages.class);
		intent.putExtra("contactIds", tc.contactIds);
		intent.putIntegerArrayListExtra("threadIds", tc.threadId);
		intent.putExtra("name", tc.contactName);
		intent.putExtra("install", 0);
		intent.putExtra("photoFlag", 0);
		intent.putExtra("photo", R.drawable.portrait);
		ZndxMessages activity = Robolectric.buildActivity(ZndxMessages.class, intent).setup().get();
		MessageView mv = view(activity);
		// Touches in the tests hit bubbles only after this layout and first draw.
		mv.layout(0, 0, 480, 600);
		mv.draw(new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888)));
		return activity;
	}

	private static MessageView view(ZndxMessages activity) {
		return (MessageView) activity.findViewById(R.id.messageView);
	}

	/** Runs the service on every intent the app started, in order. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each queued intent gets a new service instance, created and given one start command
			// with flags 0 and startId 1. The main looper is idled afterwards so posted updates
			// reach the view.
			Robolectric.buildService(ZndxMessageService.class, intent).create().startCommand(0, 1);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void touch(MessageView mv, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** y in the view of the first text line of the first bubble (it starts at the top, unscrolled). */
	private static float firstLineY(MessageView mv) {
		// Assumes the first bubble starts at the top of an unscrolled view. The sum lands a y
		// inside its first text line.
		return 6 + ZndxTextView.fontHeight / 2 + 2 + ZndxTextView.fontBottom;
	}

	@Test
	public void threadOpensWithItsMessagesOldestFirst() {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "明天几点?", 1000L);
		TestCrashApplication.addSms(Telephony.Sms.Sent.CONTENT_URI, PHONE, "九点", 2000L);
		MessageView mv = view(openThread());
		assertEquals(2, mv.textViews.size());
		assertEquals("明天几点?", mv.textViews.get(0).getText());
		// The received message comes first with direction 1. The sent one's background starts
		// right of x 0.
		assertEquals(1, mv.textViews.get(0).smimm.direction);
		assertEquals("九点", mv.textViews.get(1).getText());
		assertTrue(mv.textViews.get(1).backgroundPosition[0] > 0);
	}

	@Test
	public void sentTextIsStoredSentAndShownWithItsStatus() {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "在吗", 1000L);
		ZndxMessages activity = openThread();
		EditText input = (EditText) activity.findViewById(R.id.etxMessage);
		input.setText("在的");
		activity.findViewById(R.id.ibnSendMessage).performClick();
		// The input is cleared as soon as the message is queued. The bubble appears before any
		// service has run.
		assertEquals("", input.getText().toString());
		MessageView mv = view(activity);
		assertEquals(2, mv.textViews.size());
		ZndxTextView sent = mv.textViews.get(1);
		assertEquals("在的", sent.getText());

		runStartedServices();
		ShadowSmsManager.TextSmsParams params = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
		assertEquals(PHONE, params.getDestinationAddress());
		assertEquals("在的", params.getText());
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + sent.smimm.messageId), new String[] { "type", "body" }, null, null, null);
		assertTrue(c.moveToFirst());
		// Type 2 is the SMS provider's sent type, set once the service has sent the text.
		assertEquals(2, c.getInt(0));
		c.close();
		assertEquals(3, mv.textViews.get(1).smimm.messageStatus);
	}

	@Test
	public void longPressDeleteRemovesTheBubbleAndTheMessage() {
		int id = TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "删掉我", 1000L);
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "留下", 2000L);
		MessageView mv = view(openThread());
		touch(mv, MotionEvent.ACTION_DOWN, 30, firstLineY(mv));
		// Idles just past the long-press timeout so the menu opens while the finger is still down.
		// Item 3 must be the delete entry.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		assertEquals(app.getString(R.string.delete), shadowOf(menu).getItems()[3]);
		shadowOf(menu).clickOnItem(3);
		touch(mv, MotionEvent.ACTION_UP, 30, firstLineY(mv));
		assertEquals(1, mv.textViews.size());
		assertEquals("留下", mv.textViews.get(0).getText());

		runStartedServices();
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + id), null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
		// Reopening the thread proves the message row itself is gone, not just the bubble.
		assertEquals(1, view(openThread()).textViews.size());
	}

	@Test
	public void tappedNumberOffersMessageCallAndSave() {
		// The message starts with a number, so a tap on the first line lands on it. The menu is
		// titled with that number and offers three actions.
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "13912345678 回电", 1000L);
		MessageView mv = view(openThread());
		float y = firstLineY(mv);
		touch(mv, MotionEvent.ACTION_DOWN, 30, y);
		touch(mv, MotionEvent.ACTION_UP, 30, y);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13912345678", shadowOf(menu).getTitle().toString());
		CharSequence[] items = shadowOf(menu).getItems();
		assertEquals(3, items.length);
		assertEquals("存入通讯录", items[2]);
		shadowOf(menu).clickOnItem(1);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());
	}

	@Test
	public void firstMessageToAContactWithoutThreadShowsInTheScreen() {
		int id = TestCrashApplication.addContact("张三", PHONE);
		Intent intent = new Intent(app, ZndxMessages.class);
		intent.putExtra("contactIds", String.valueOf(id));
		intent.putExtra("name", "张三");
		intent.putExtra("install", 0);
		intent.putExtra("photoFlag", 0);
		intent.putExtra("photo", 0);
		// With no thread yet, the contact's number comes in the default extra, and the screen
		// starts with no bubbles.
		intent.putExtra("default", PHONE);
		ZndxMessages activity = Robolectric.buildActivity(ZndxMessages.class, intent).setup().get();
		assertEquals(0, view(activity).textViews.size());
		((EditText) activity.findViewById(R.id.etxMessage)).setText("你好");
		activity.findViewById(R.id.ibnSendMessage).performClick();
		assertEquals(1, view(activity).textViews.size());
		assertEquals("你好", view(activity).textViews.get(0).getText());
	}

	@Test
	public void incomingMessageAndInviteShowInTheOpenThread() {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "在吗", 1000L);
		ZndxMessages activity = openThread();
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "回个话", 2000L);
		// An incoming message is announced by this ordered broadcast. The open screen must append
		// the new bubble at the end.
		app.sendOrderedBroadcast(new Intent("com.calvivio.zndx.msgReceive"), null);
		ShadowLooper.idleMainLooper();
		MessageView mv = view(activity);
		assertEquals(2, mv.textViews.size());
		assertEquals("回个话", mv.textViews.get(1).getText());

		activity.findViewById(R.id.ibnInviteTarget).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the invite adds the notice text as the third bubble.
		assertEquals(3, mv.textViews.size());
		assertEquals(app.getString(R.string.notice), mv.textViews.get(2).getText());
	}

	@Test
	public void multiSelectDeletesTheCheckedBubbles() {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "一", 1000L);
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, PHONE, "二", 2000L);
		ZndxMessages activity = openThread();
		// Menu item 0 enters multi-select. Tapping the first bubble checks it, and choose-delete
		// removes it and hides the chooser bar.
		shadowOf(activity).clickMenuItem(0);
		MessageView mv = view(activity);
		touch(mv, MotionEvent.ACTION_DOWN, 60, firstLineY(mv));
		touch(mv, MotionEvent.ACTION_UP, 60, firstLineY(mv));
		activity.findViewById(R.id.btnChooseDelete).performClick();
		assertEquals(1, mv.textViews.size());
		assertEquals("二", mv.textViews.get(0).getText());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.messageChoose).getVisibility());
	}

	@Test
	public void acceptingAFriendRequestAnswersTheServerAndRemovesTheCard() {
		Robolectric.buildService(ZndxMessageService.class).create();
		String card = "IMEI7[tymx.zndx]小明[tymx.zndx]男[tymx.zndx][tymx.zndx]13900000000[tymx.zndx]Friend:1";
		// Stores the card text directly in the app's database under the helper thread "#91@".
		MyDbFactory.getDBAdapter(app).InsertTextMessage(app, "#91@", card, 0, 0);
		Intent intent = new Intent(app, ZndxMessages.class).putExtra("contactIds", "#91@").putExtra("name", "好友推荐小助手");
		MessageView mv = view(Robolectric.buildActivity(ZndxMessages.class, intent).setup().get());
		assertEquals(1, mv.textViews.size());
		ArrayList<int[]> buttons = new ArrayList<int[]>();
		buttons.add(new int[4]);
		buttons.add(new int[4]);
		// Fills the two rectangles, as left, top, right and bottom, with the card's button
		// positions. The test takes the centre of the first one.
		MessageView.getBitmapFromMessage(card, buttons, new int[2]);
		int[] yes = buttons.get(0);
		// The 6 shifts the centre down to where the bubble begins in the view.
		touch(mv, MotionEvent.ACTION_DOWN, (yes[0] + yes[2]) / 2, 6 + (yes[1] + yes[3]) / 2);
		touch(mv, MotionEvent.ACTION_UP, (yes[0] + yes[2]) / 2, 6 + (yes[1] + yes[3]) / 2);
		ShadowLooper.idleMainLooper();
		Intent answer;
		// Skips services until one carries zndx.from 2321. The reply must pass on the card's first
		// field and type "1", and the card must leave the view.
		while ((answer = shadowOf(app).getNextStartedService()).getIntExtra("zndx.from", 0) != 2321) {
		}
		assertEquals("IMEI7", answer.getStringExtra("IMEI"));
		assertEquals("1", answer.getStringExtra("Type"));
		assertEquals(0, mv.textViews.size());
	}

	@Test
	public void cutMessageOpensInFullOnTap() {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 30; i++) {
			text.append("第").append(i).append("行\n");
		}
		MessageView mv = showPart(text.toString());
		touch(mv, MotionEvent.ACTION_DOWN, 30, firstLineY(mv));
		touch(mv, MotionEvent.ACTION_UP, 30, firstLineY(mv));
		MessageView full = (MessageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, full.textViews.size());
		// The 30-line part is shown cut in the thread. The full dialog's bubble has a larger
		// backgroundPosition[2].
		assertTrue(full.textViews.get(0).backgroundPosition[2] > mv.textViews.get(0).backgroundPosition[2]);
	}

	/** A bubble with one part, as the secretary thread shows an IM message with an attachment. */
	private MessageView showPart(String part) {
		Intent intent = new Intent(app, ZndxMessages.class).putExtra("contactIds", "#90@").putExtra("name", "智信小秘书");
		MessageView mv = view(Robolectric.buildActivity(ZndxMessages.class, intent).setup().get());
		SmsMmsIMMessage im = new SmsMmsIMMessage();
		im.messageId = 100000001;
		im.direction = 1;
		im.hasAttachment = true;
		im.datetamp = "12-12";
		// A single part followed by the separator token, with one content type entry left at 0.
		im.content = new String[] { part + "[tymx.zndx]" };
		im.contentType = new int[1];
		mv.addMessage(im);
		mv.layout(0, 0, 480, 600);
		mv.draw(new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888)));
		return mv;
	}

	/** A voice sent with no text is the message's last part: it has no caption after it. */
	@Test
	public void voiceSentAloneShowsItsBubble() {
		assertEquals(1, showPart("audio:local:///sdcard/zndx/a.amr").textViews.size());
	}

	/** A GIF face whose file is gone is left out of its bubble. */
	@Test
	public void gifFaceWithoutItsFileShowsItsBubble() {
		assertEquals(1, showPart("gif:local:///sdcard/zndx/gif/gone.gif").textViews.size());
	}

	/** The download icons are shared by every bubble: a bubble leaving the screen must not recycle them. */
	@Test
	public void bubbleBackOnScreenStillShowsTheDownloadIcon() {
		Intent intent = new Intent(app, ZndxMessages.class).putExtra("contactIds", "#90@").putExtra("name", "智信小秘书");
		MessageView mv = view(Robolectric.buildActivity(ZndxMessages.class, intent).setup().get());
		SmsMmsIMMessage im = new SmsMmsIMMessage();
		im.messageId = 100000001;
		im.direction = 1;
		im.hasAttachment = true;
		im.datetamp = "12-12";
		im.content = new String[] { "img:http://files.example/a.jpg[tymx.zndx]" };
		im.contentType = new int[1];
		ZndxTextView tv = mv.addMessage(im);
		mv.layout(0, 0, 480, 600);
		Bitmap screen = Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(screen));
		// Takes the bubble off screen and draws again. The shared icon must still be drawn at that
		// pixel with its expected colour.
		tv.noShow();
		mv.draw(new Canvas(screen));
		// the icon (download_0) sits at the bubble's inner left edge, under the first baseline
		assertEquals(0xFFA0C0F0, screen.getPixel(44, 6 + ZndxTextView.fontHeight + 2 + ZndxTextView.fontBottom + 10));
	}
}
