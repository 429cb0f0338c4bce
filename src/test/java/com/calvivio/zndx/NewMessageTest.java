/*
 * Robolectric tests that drive the compose screen ZndxNewMessage through its views, then check
 * what it started and what it stored. Each test builds the screen with start(intent()) and clicks
 * or types into its fields. It then drains the started-service queue with sends, or with runSends,
 * which also runs each send through ZndxMessageService. Results are read from the SMS and MMS
 * providers with column, or from the app's own database with onlyMessage. Draining consumes the
 * queue, so each batch of sends can be read only once. Group picture sends start on
 * ServiceTransaction threads, so those tests join them before draining.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.ZndxMessageService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMessageTest {

	/**
	 * setup() takes the activity through create, start and resume so its views exist and are
	 * shown. The controller is returned rather than the activity so a test can drive later
	 * lifecycle steps itself, as the draft test does with pause, stop and destroy.
	 */
	private ActivityController<ZndxNewMessage> start(Intent intent) {
		return Robolectric.buildActivity(ZndxNewMessage.class, intent).setup();
	}

	/**
	 * Carries no extras; tests chain putExtra onto it for share_ids, txtMessage, flag or
	 * num2NewMsg.
	 */
	private static Intent intent() {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ZndxNewMessage.class);
	}

	/**
	 * Appends instead of replacing, so text already in the field stays in front. For example, the
	 * " 小王," chip from num2NewMsg stays ahead of the typed numbers in the recipients test.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).getText().append(text);
	}

	/** The send intents (system MMS 1, IM 16, SMS 17) the app started, in order. */
	private static ArrayList<Intent> sends(Application app) {
		ArrayList<Intent> list = new ArrayList<Intent>();
		Intent intent;
		// Pops each started service until the queue is empty. Intents with other codes are
		// consumed too but left out of the list, and an intent without the extra reads as 0, which
		// is also dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			int from = intent.getIntExtra("zndx.from", 0);
			if (from == 1 || from == 16 || from == 17) {
				list.add(intent);
			}
		}
		return list;
	}

	/** Runs the service on each send intent; returns their zndx.from codes. */
	private static String runSends(Application app) {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		for (Intent intent : sends(app)) {
			// The code is recorded before the service runs, so the string keeps the order in which
			// the screen started the sends.
			codes.add(intent.getIntExtra("zndx.from", 0));
			// create() then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, so
			// the service writes to the providers synchronously before the caller reads them.
			Robolectric.buildService(ZndxMessageService.class, intent).create().startCommand(0, 1);
		}
		// List.toString form; for example, two SMS sends give "[17, 17]" and one system MMS gives
		// "[1]".
		return codes.toString();
	}

	private static ArrayList<String> column(ContentResolver cr, Uri uri, String col) {
		ArrayList<String> list = new ArrayList<String>();
		// Ordering by _id returns rows in insert order, so positions match send order.
		// getString(0) reads the one projected column as text, which makes numeric _id values
		// usable in the part URI.
		Cursor c = cr.query(uri, new String[] { col }, null, null, "_id");
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/** The only message of the only thread, each checked to be the only one; the caller closes it. */
	private static Cursor onlyMessage(Activity a) {
		Cursor c = MyDbFactory.getDBAdapter(a).queryThreads();
		// Fails the test unless exactly one thread exists. The thread cursor is closed before
		// returning; the message cursor is left on its first row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		Cursor m = MyDbFactory.getDBAdapter(a).queryMessagesByThread(c.getString(c.getColumnIndex("_id")));
		c.close();
		assertEquals(1, m.getCount());
		m.moveToFirst();
		return m;
	}

	@Test
	public void sendingToTwoPickedContactsStoresOneGroupRecordAndSendsTwoSms() {
		int a = TestCrashApplication.addContact("张三", "13800000001");
		int b = TestCrashApplication.addContact("李四", "13800000002");
		ZndxNewMessage nm = start(intent()).get();
		nm.findViewById(R.id.nmgAddNumber).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(nm).getNextStartedActivityForResult();
		assertEquals(ZndxContactDialog.class.getName(), pick.intent.getComponent().getClassName());
		// The first pick passes an empty checked array, because no contact is chosen yet.
		assertEquals(0, pick.intent.getIntArrayExtra("checked").length);
		// Hands the picker's answer back as if the contact dialog had returned both ids; the
		// screen shows each name with a leading space and a trailing comma.
		shadowOf(nm).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result_ids", new int[] { a, b }));
		assertEquals(" 张三, 李四,", ((TextView) nm.findViewById(R.id.nmgNumbers)).getText().toString());

		// 再选时已选的两人带 checked 过去
		nm.findViewById(R.id.nmgAddNumber).performClick();
		assertArrayEquals(new int[] { a, b }, shadowOf(nm).getNextStartedActivityForResult().intent.getIntArrayExtra("checked"));
		type(nm, R.id.nmgMessage, "周末聚餐");
		nm.findViewById(R.id.nmgSendMessage).performClick();

		// A group send to picked contacts finishes the screen.
		assertTrue(nm.isFinishing());
		// Any started activities left are only the two picker launches, so sending opened no
		// conversation screen.
		for (Intent i; (i = shadowOf(nm).getNextStartedActivity()) != null;) {
			assertEquals(ZndxContactDialog.class.getName(), i.getComponent().getClassName());
		}
		// Each picked contact gets its own SMS send, code 17.
		assertEquals("[17, 17]", runSends(nm.getApplication()));
		ContentResolver cr = nm.getContentResolver();
		assertEquals("[13800000001, 13800000002]", column(cr, Telephony.Sms.Sent.CONTENT_URI, "address").toString());
		assertEquals("[周末聚餐, 周末聚餐]", column(cr, Telephony.Sms.Sent.CONTENT_URI, "body").toString());
		Cursor m = onlyMessage(nm);
		// The app database keeps one record for the whole group, marked group-text, instead of one
		// per recipient.
		assertEquals("group-text", m.getString(m.getColumnIndex("protocol")));
		assertEquals("周末聚餐", m.getString(m.getColumnIndex("body")));
		m.close();
		// 发出后离开不存草稿
		assertEquals(0, column(cr, Telephony.Sms.Draft.CONTENT_URI, "body").size());
	}

	@Test
	public void shareIdsFillTheTextWithTheContactsNameAndNumbers() {
		int id = TestCrashApplication.addContact("王五", "13900000001", "13900000002");
		// share_ids turns the contact into message text: the name, then one line per number. The
		// recipients field stays empty.
		ZndxNewMessage nm = start(intent().putExtra("share_ids", new int[] { id })).get();
		assertEquals("姓名:王五\n电话:13900000001\n电话:13900000002", ((TextView) nm.findViewById(R.id.nmgMessage)).getText().toString());
		assertEquals("", ((TextView) nm.findViewById(R.id.nmgNumbers)).getText().toString());
	}

	@Test
	public void forwardingACopyWithAPicturePartSendsItAsMmsAndOpensTheConversation() throws Exception {
		File jpg = File.createTempFile("img", ".jpg");
		// A few bytes are enough, because the test compares file contents only.
		Files.write(jpg.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		// The [zndx.copy] prefix marks forwarded text, and the [tymx.zndx] pair wraps the picture
		// part that follows the visible text.
		ZndxNewMessage nm = start(intent().putExtra("txtMessage",
				"[zndx.copy]看这张[tymx.zndx]img:local://" + jpg.getPath() + "[tymx.zndx]")).get();
		// Only the text before the marker reaches the message field; the picture becomes an
		// attachment.
		assertEquals("看这张", ((TextView) nm.findViewById(R.id.nmgMessage)).getText().toString());
		// The counter combines the three-character text with the attachment label.
		assertEquals("3/1 附件1", ((TextView) nm.findViewById(R.id.nmgCharCount)).getText().toString());
		type(nm, R.id.nmgNumbers, "13700000001");
		nm.findViewById(R.id.nmgSendMessage).performClick();

		// A send to a single typed number opens ZndxMessages, with that number passed in the
		// default extra.
		Intent open = shadowOf(nm).getNextStartedActivity();
		assertEquals(ZndxMessages.class.getName(), open.getComponent().getClassName());
		assertEquals("13700000001", open.getStringExtra("default"));
		assertEquals("[1]", runSends(nm.getApplication()));
		ContentResolver cr = nm.getContentResolver();
		ArrayList<String> ids = column(cr, Uri.parse("content://mms/sent"), "_id");
		assertEquals(1, ids.size());
		Uri parts = Uri.parse("content://mms/" + ids.get(0) + "/part");
		// Part order is smil, image, text, so index 1 holds the image's stored file and index 2
		// holds the text.
		assertEquals("[application/smil, image/jpeg, text/plain]", column(cr, parts, "ct").toString());
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(column(cr, parts, "_data").get(1)).toPath()));
		assertEquals("看这张", column(cr, parts, "text").get(2));
	}

	@Test
	public void paintingAddedOnTheComposeScreenGoesOutAsTheMmsPart() throws Exception {
		ZndxNewMessage nm = start(intent()).get();
		// The adjunct button reveals the nmgMiddle panel that holds the paint button.
		nm.findViewById(R.id.nmgMessageAdjunct).performClick();
		assertEquals(View.VISIBLE, nm.findViewById(R.id.nmgMiddle).getVisibility());
		nm.findViewById(R.id.nmgMessagePaint).performClick();
		ShadowActivity.IntentForResult paintIntent = shadowOf(nm).getNextStartedActivityForResult();
		// The paint screen is built from the same intent the compose screen started. Its result
		// code and intent are then handed back by hand, just as the system would return them.
		ZndxHandPaint paint = Robolectric.buildActivity(ZndxHandPaint.class, paintIntent.intent).setup().get();
		View draw = paint.findViewById(R.id.hand_draw);
		long t = SystemClock.uptimeMillis();
		// A down at (10,10) and an up at (60,80) draw one stroke, so the picture has content to
		// save.
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 80, 0));
		paint.findViewById(R.id.ibnPaintSend).performClick();
		Intent result = shadowOf(paint).getResultIntent();
		shadowOf(nm).receiveResult(paintIntent.intent, shadowOf(paint).getResultCode(), result);
		// With no text, the counter shows only the attachment label.
		assertEquals(" 附件1", ((TextView) nm.findViewById(R.id.nmgCharCount)).getText().toString());
		type(nm, R.id.nmgNumbers, "13700000002");
		nm.findViewById(R.id.nmgSendMessage).performClick();

		assertEquals("[1]", runSends(nm.getApplication()));
		ContentResolver cr = nm.getContentResolver();
		ArrayList<String> ids = column(cr, Uri.parse("content://mms/sent"), "_id");
		assertEquals(1, ids.size());
		Uri parts = Uri.parse("content://mms/" + ids.get(0) + "/part");
		// With no text there is no text/plain part; only smil and the image remain.
		assertEquals("[application/smil, image/jpeg]", column(cr, parts, "ct").toString());
		// The paint screen's result names the saved drawing in its path extra; the MMS image part
		// must hold the same bytes.
		assertArrayEquals(Files.readAllBytes(new File(result.getStringExtra("path")).toPath()),
				Files.readAllBytes(new File(column(cr, parts, "_data").get(1)).toPath()));
	}

	@Test
	public void gifFaceAddedOnTheComposeScreenGoesOutAsAGifPicturePart() throws Exception {
		ZndxNewMessage nm = start(intent()).get();
		nm.findViewById(R.id.nmgMessageFace).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		// faceaction switches the face panel to its GIF grid. Clicking item 0 attaches gif1.gif
		// from the app's file directory.
		panel.findViewById(R.id.faceaction).performClick();
		((GridView) panel.findViewById(R.id.GifGrid)).performItemClick(null, 0, 0);
		// Two comma-separated numbers make this a group send, which starts its work on a
		// ServiceTransaction thread.
		type(nm, R.id.nmgNumbers, "13700000002,13700000003");
		nm.findViewById(R.id.nmgSendMessage).performClick();
		// 群发 stores and starts the sends on its own thread
		StartRun.join(ServiceTransaction.class);

		// Each of the two recipients gets a system MMS; the first sent row is enough to check the
		// GIF part.
		assertEquals("[1, 1]", runSends(nm.getApplication()));
		ContentResolver cr = nm.getContentResolver();
		Uri parts = Uri.parse("content://mms/" + column(cr, Uri.parse("content://mms/sent"), "_id").get(0) + "/part");
		assertEquals("[application/smil, image/gif]", column(cr, parts, "ct").toString());
		assertArrayEquals(Files.readAllBytes(new File(MessageUtility.getFileDirectory(), "gif/gif1.gif").toPath()),
				Files.readAllBytes(new File(column(cr, parts, "_data").get(1)).toPath()));
	}

	@Test
	public void groupSendSplitsAppUsersFromOthers() {
		// Both static service flags are set to 1 so the screen treats this device as registered
		// and online, which lets it choose IM for contacts marked as installed.
		ZndxMessageService.myOnlineFlag = 1;
		ZndxMessageService.registerFlag = 1;
		TestCrashApplication.addContact("赵六", "13600000001");
		ZndxNewMessage nm = start(intent()).get();
		MessageUtility.getContactsList(nm);
		// The contact list is loaded first, then the first number is marked as having the app.
		MyDbFactory.getDBAdapter(nm).UpdateContactInstallFlag("13600000001");
		type(nm, R.id.nmgNumbers, "13600000001,13600000002");
		type(nm, R.id.nmgMessage, "hi");
		nm.findViewById(R.id.nmgSendMessage).performClick();
		ArrayList<Intent> sends = sends(nm.getApplication());
		assertEquals(2, sends.size());
		// The app user goes first over IM, code 16, flagged as part of a group send. The other
		// number goes by SMS, code 17.
		assertEquals(16, sends.get(0).getIntExtra("zndx.from", 0));
		assertEquals("13600000001", sends.get(0).getStringExtra("phoneNumber"));
		assertEquals(1, sends.get(0).getIntExtra("groupSend", 0));
		assertEquals(17, sends.get(1).getIntExtra("zndx.from", 0));
		assertEquals("13600000002", sends.get(1).getStringExtra("phoneNumber"));
	}

	@Test
	public void groupMmsWhoseUploadFailsGoesToEveryoneAsSystemMms() throws Exception {
		ZndxMessageService.myOnlineFlag = 1;
		ZndxMessageService.registerFlag = 1;
		TestCrashApplication.addContact("赵六", "13600000001");
		ZndxNewMessage nm = start(intent().putExtra("txtMessage",
				"[zndx.copy]看这张[tymx.zndx]img:local://" + MessageUtility.getFileDirectory() + "/gone.jpg[tymx.zndx]")).get();
		MessageUtility.getContactsList(nm);
		MyDbFactory.getDBAdapter(nm).UpdateContactInstallFlag("13600000001");
		type(nm, R.id.nmgNumbers, "13600000001,13600000002");
		nm.findViewById(R.id.nmgSendMessage).performClick();
		// the failed upload hands the group to a second 群发 thread
		StartRun.join(ServiceTransaction.class);
		StartRun.join(ServiceTransaction.class);

		ArrayList<Intent> sends = sends(nm.getApplication());
		// After the upload fails, both recipients, including the app user, get system MMS in typed
		// order: 13600000001, then 13600000002.
		assertEquals(2, sends.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(1, sends.get(i).getIntExtra("zndx.from", 0));
			assertEquals("1360000000" + (i + 1), sends.get(i).getStringExtra("phoneNumber"));
		}
		// The group is still stored as one thread with one message.
		onlyMessage(nm).close();
	}

	@Test
	public void recipientsFieldTypedNumbersChipsDeletionAndUncheck() {
		// num2NewMsg holds fields joined by &; with flag 1 it arrives as one chip, " 小王,".
		ZndxNewMessage nm = start(intent().putExtra("flag", 1).putExtra("num2NewMsg", "小王&13500000001&0")).get();
		EditText numbers = (EditText) nm.findViewById(R.id.nmgNumbers);
		assertEquals(" 小王,", numbers.getText().toString());
		// 打了分隔符的号码成块, 没打的留着
		type(nm, R.id.nmgNumbers, "13500000002 1350");
		assertEquals(" 小王, 13500000002,1350", numbers.getText().toString());
		// 删到块上: 整块去掉
		numbers.getText().delete(9, 10);
		assertEquals(" 小王,1350", numbers.getText().toString());
		// 点块: 取消勾选, 不发给他; 号码框里剩下的号码照发
		numbers.layout(0, 0, 480, 100);
		long t = SystemClock.uptimeMillis();
		// x is midway between offsets 1 and 4, which covers the 小王 chip. y sits one pixel above
		// the first line's baseline, so the tap lands on the chip's glyphs.
		float x = numbers.getTotalPaddingLeft() + (numbers.getLayout().getPrimaryHorizontal(1) + numbers.getLayout().getPrimaryHorizontal(4)) / 2;
		float y = numbers.getTotalPaddingTop() + numbers.getLayout().getLineBaseline(0) - 1;
		numbers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		numbers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		type(nm, R.id.nmgMessage, "在吗");
		nm.findViewById(R.id.nmgSendMessage).performClick();
		ArrayList<Intent> sends = sends(nm.getApplication());
		assertEquals(1, sends.size());
		// The tap unchecked 小王, so only the leftover typed 1350 is sent.
		assertEquals("1350", sends.get(0).getStringExtra("phoneNumber"));
	}

	@Test
	public void leavingWithUnsentTextSavesADraftForEachRecipient() {
		ActivityController<ZndxNewMessage> c = start(intent().putExtra("txtMessage", "草稿内容"));
		type(c.get(), R.id.nmgNumbers, "13400000001");
		// finish() comes before the lifecycle calls, so the screen is leaving rather than being
		// recreated when it stops.
		c.get().finish();
		c.pause().stop().destroy();
		ContentResolver cr = c.get().getContentResolver();
		// The unsent text is saved as a draft addressed to the typed number.
		assertEquals("[13400000001]", column(cr, Telephony.Sms.Draft.CONTENT_URI, "address").toString());
		assertEquals("[草稿内容]", column(cr, Telephony.Sms.Draft.CONTENT_URI, "body").toString());
	}
}
