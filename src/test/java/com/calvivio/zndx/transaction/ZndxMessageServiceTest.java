/*
 * Tests ZndxMessageService and the lists it fills against the phone providers that
 * TestCrashApplication registers. The behaviour covered includes loading contacts and threads,
 * merging a contact's threads, sending SMS with delivery reports, deleting threads, counting
 * traffic, marking MMS read, starting at boot, and the incoming-SMS popup. Device rows are added
 * with the TestCrashApplication helpers, and requests go through ServiceTransaction.
 * runStartedService runs the service on the intent a request started. Loading finishes on another
 * thread, so some tests poll ThreadList.IsReadFinsh; others call StartRun.settle between steps.
 */
package com.calvivio.zndx.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.telephony.SubscriptionManager;

import com.calvivio.zndx.R;
import com.calvivio.zndx.ScrollLayout;
import com.calvivio.zndx.ServiceTransaction;
import com.calvivio.zndx.StartExplain;
import com.calvivio.zndx.StartRun;
import com.calvivio.zndx.ZndxGroups;
import com.calvivio.zndx.ZndxPopUp;
import com.calvivio.zndx.TestCrashApplication;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.data.ThreadList;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ZndxMessageServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service on the next intent the app started. */
	private void runStartedService() {
		// Each call builds a new service for one intent; the assertion fails if the app started
		// anything other than ZndxMessageService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ZndxMessageService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ZndxMessageService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startLoadsContactsAndThreadsFromThePhone() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		// The SMS comes from the +86 form of the contact's number, yet the thread must still be
		// matched to that contact's id.
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "+8613800138000", "在吗", 1000L);
		ServiceTransaction.startInit(app);
		runStartedService();
		// Polls up to 100 times, 50 ms apart (about 5 s), for the background read to finish.
		for (int i = 0; i < 100 && !ThreadList.IsReadFinsh; i++) {
			Thread.sleep(50);
		}
		assertTrue(ThreadList.IsReadFinsh);
		assertEquals("张三", MessageUtility.contactsList.getContactByContactId(id).contactName);
		ThreadClass thread = MessageUtility.threadsList.list.get(0);
		assertEquals(String.valueOf(id), thread.contactIds);
		assertEquals("在吗", thread.content);
		// The inbox row was inserted with no read value and is expected to count as one unread.
		assertEquals(1, thread.unreadCount);
	}

	@Test
	public void aContactsSmsAndImThreadsAreOneEntryAndUnknownNumbersApart() {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "短信", 1000L);
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "10086", "话费", 2000L);
		// checkThread makes the app's own thread for the number. The message inserted into it is
		// the newest, so it becomes the merged entry's content.
		int local = MyDbFactory.getDBAdapter(app).checkThread("13800138000", app);
		MyDbFactory.getDBAdapter(app).InsertTextMessage(app, "13800138000", "免费", 3, 0);
		ThreadList threads = MessageUtility.getThreadsList(app);
		assertEquals(2, threads.list.size());
		ThreadClass contact = threads.list.get(0);
		assertEquals("免费", contact.content);
		// The contact's single entry carries both its phone thread and the local thread, and
		// counts both messages. It is reached through idx_list by contact id, and through
		// tId2Class and tId2Phone by the local thread id.
		assertEquals(2, contact.threadId.size());
		assertEquals(2, contact.overallCount);
		assertEquals(contact, threads.idx_list.get(String.valueOf(id)));
		assertEquals(contact, threads.tId2Class.get(local));
		assertEquals("13800138000", threads.tId2Phone.get(local));
		// The unknown number stays a separate entry, named by its number, with empty contactIds.
		assertEquals("10086", threads.list.get(1).contactName);
		assertEquals("", threads.list.get(1).contactIds);
	}

	private int sendSms(String text) {
		// Passes 0, 0 where the IM tests pass 1, 1; the tests below read the result from
		// SmsManager and the SMS store.
		int id = ServiceTransaction.sendTextMessage(app, "13800138000", new String[] { "13800138000" }, text, 0, 0);
		runStartedService();
		return id;
	}

	private int smsColumn(int id, String column) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + id), new String[] { column }, null, null, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	@Test
	public void aLongSmsGoesInPartsAndItsDeliveryReportCompletesIt() throws Exception {
		// Delivery reports are switched on, so the row is expected to start as pending and the
		// send to carry delivery intents.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ServiceTransaction.SMS_DELIVERY_REPORT_MODE, true).commit();
		StringBuilder text = new StringBuilder();
		// 100 characters of UCS-2 text: more than the 70 of a single part, and within two parts of
		// 67, hence the 2 parts expected.
		for (int i = 0; i < 10; i++) {
			text.append("一二三四五六七八九十");
		}
		int id = sendSms(text.toString());
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())).getLastSentMultipartTextMessageParams();
		assertEquals(2, sent.getParts().size());
		assertEquals(Telephony.Sms.STATUS_PENDING, smsColumn(id, "status"));
		// Firing only the first part's delivery intent and idling the main looper is enough for
		// the row to reach complete.
		sent.getDeliveryIntents().get(0).send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Telephony.Sms.STATUS_COMPLETE, smsColumn(id, "status"));
	}

	@Test
	public void deletingAThreadTakesItOffTheList() {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "10086", "话费", 2000L);
		// The first phone thread id of the only listed entry is the one deleted.
		int thread = MessageUtility.getThreadsList(app).list.get(0).threadId.get(0);
		ServiceTransaction.deleteThreadByIds(app, new int[] { thread });
		runStartedService();
		assertTrue(MessageUtility.getThreadsList(app).list.isEmpty());
		assertFalse(MessageUtility.getThreadsList(app).tId2Class.containsKey(thread));
		ArrayList<Intent> broadcasts = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		// The last broadcast the app sent must carry the threadRefresh action.
		assertEquals("com.calvivio.zndx.threadRefresh", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void trafficSentOnTheFifthCountsForThatDay() {
		Calendar fifth = Calendar.getInstance();
		fifth.set(2026, Calendar.MARCH, 5, 12, 0, 0);
		// The clock is set to noon on the fifth of the month queried below.
		SystemClock.setCurrentTimeMillis(fifth.getTimeInMillis());
		sendSms("你好");
		// Every MessageRecords row gets that same moment as its date, so the record falls on that
		// day whatever time the write stored.
		app.openOrCreateDatabase("SmartMessage.db", 0, null).execSQL("update MessageRecords set date=?",
				new Object[] { fifth.getTimeInMillis() });
		// The expected 6/1024 equals 6 bytes over 1024, and the two-character text is 6 bytes in
		// UTF-8; 1e-9 absorbs floating-point rounding.
		assertEquals(6 / 1024.0, MyDbFactory.getDBAdapter(app).queryFlows(true, false, true, false, false, "2026", "3"), 1e-9);
	}

	@Test
	public void readingAListedMmsMarksThatMmsNotTheSmsWithItsNumber() {
		int sms = TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "10086", "话费", 2000L);
		ContentValues values = new ContentValues();
		values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
		values.put(Telephony.Mms.MESSAGE_TYPE, 132);
		Uri mms = app.getContentResolver().insert(Telephony.Mms.CONTENT_URI, values);
		// The SMS and the MMS share one row id, so marking the wrong one would show in the
		// assertions below.
		assertEquals(sms, ContentUris.parseId(mms));
		Robolectric.buildService(ZndxMessageService.class).create();
		// Adding 10000000 to the shared id addresses the MMS. After idling, the MMS row is read
		// while the SMS with the same id stays unread.
		ServiceTransaction.readAMessage(app, sms + 10000000);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = app.getContentResolver().query(mms, new String[] { Telephony.Mms.READ }, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		assertEquals(0, smsColumn(sms, Telephony.Sms.READ));
	}

	@Test
	public void bootStartsTheServiceAsTheAppDoesAndItArmsItsAlarm() throws Exception {
		// The boot broadcast is delivered when the main looper idles, and its receiver must have
		// started ZndxMessageService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		for (int i = 0; i < 100 && !ThreadList.IsReadFinsh; i++) {
			Thread.sleep(50);
		}
		assertTrue(ThreadList.IsReadFinsh);
		// The next scheduled alarm's PendingIntent must name AlarmReceiver as its component.
		PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anSmsArrivingWithTheMainScreenClosedOpensThePopup() {
		TestCrashApplication.addContact("张三", "13800138000");
		ServiceTransaction.startInit(app);
		StartRun.settle();
		// as many networks deliver it: the +86 form of the contact's number
		int id = TestCrashApplication.receiveSms("+8613800138000", "晚上一起吃饭");
		StartRun.settle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20205);
		// The ticker shows the contact's name, a colon and the body, so the +86 sender must have
		// been resolved to the stored contact.
		assertEquals("张三: 晚上一起吃饭", n.tickerText.toString());
		Intent popup = shadowOf(app).getNextStartedActivity();
		// The popup is started for the inbox row id that receiveSms returned.
		assertEquals(id, popup.getIntExtra("messageId", 0));
		ZndxPopUp pop = Robolectric.buildActivity(ZndxPopUp.class, popup).setup().get();
		assertEquals("张三", ((TextView) pop.findViewById(R.id.name)).getText().toString());
		assertEquals("晚上一起吃饭", ((TextView) pop.findViewById(R.id.message)).getText().toString());
	}

	/** The popup deletes the message it showed when delete was tapped, though the user swipes on before it is done. */
	@Test
	public void popupDeleteTakesTheTappedMessageEvenIfTheUserSwipesOn() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		ServiceTransaction.startInit(app);
		StartRun.settle();
		int first = TestCrashApplication.receiveSms("13800138000", "一");
		StartRun.settle();
		// The popup opens on the first message; the second arrives while it shows and adds a page.
		ZndxPopUp pop = Robolectric.buildActivity(ZndxPopUp.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestCrashApplication.receiveSms("13800138000", "二");
		StartRun.settle();
		ScrollLayout scroll = (ScrollLayout) pop.findViewById(R.id.scroll);
		assertEquals(2, scroll.getChildCount());
		// Delete is tapped while the second page shows, then the view jumps back to page 0 before
		// the delete is done. StartRun.join then waits for the popup's work.
		pop.findViewById(R.id.delete).performClick();
		scroll.setToScreen(0);
		StartRun.join(ZndxPopUp.class);
		StartRun.settle();
		// One page remains, holding the first message, and the store keeps only the first id: the
		// message on screen at the tap was deleted, not the one swiped to.
		assertEquals(1, scroll.getChildCount());
		assertEquals("一", ((TextView) scroll.getChildAt(0).findViewById(R.id.message)).getText().toString());
		assertEquals("1", ((TextView) pop.findViewById(R.id.count)).getText().toString());
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(first, c.getInt(0));
		assertFalse(c.moveToNext());
		c.close();
	}

	@Test
	public void longPressOnAnUnknownNumbersThreadOffersTheStrangerMenu() throws Exception {
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "10086", "话费", System.currentTimeMillis());
		// Start goes through the explanation screen; skipping and activating lead on to
		// ZndxGroups, which StartRun.follow returns.
		StartExplain explain = (StartExplain) StartRun.launch();
		explain.findViewById(R.id.skip01).performClick();
		explain.findViewById(R.id.btnJiHuo).performClick();
		ZndxGroups main = (ZndxGroups) StartRun.follow(explain);
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		View row = threads.getAdapter().getView(0, null, threads);
		// The long-click listener is called directly with the first row, as built by the list's
		// adapter.
		threads.getOnItemLongClickListener().onItemLongClick(threads, row, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// For this thread with no contact, the menu's first item must be the first entry of
		// thread_long_3.
		assertEquals(app.getResources().getStringArray(R.array.thread_long_3)[0], menu.getListView().getAdapter().getItem(0));
	}
}
