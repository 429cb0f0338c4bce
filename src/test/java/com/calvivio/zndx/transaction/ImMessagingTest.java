/*
 * Runs IM messaging end to end inside Robolectric, with ImServer as the server. Before each test
 * the app's own card is registered under ME, and each test then sends or receives through
 * ServiceTransaction. Requests reach ZndxMessageService as started-service intents. runServices
 * feeds each of them to one service instance and idles the main looper, so posted work runs and
 * any intents it starts get fed too. Results are read back from the app's database through
 * message(), from the popup activity, from notifications and from the phone's SMS store.
 */
package com.calvivio.zndx.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.calvivio.zndx.R;
import com.calvivio.zndx.ServiceTransaction;
import com.calvivio.zndx.TestCrashApplication;
import com.calvivio.zndx.ZndxPopUp;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ImMessagingTest {
	/**
	 * ME is the card's own number and FRIEND the other party; FRIEND is registered with the server
	 * only in the tests that call ImServer.register for it.
	 */
	private static final String ME = "13800000000", FRIEND = "13900000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyDbAdapter db = MyDbFactory.getDBAdapter(app);

	/** The card's number is registered with the IM server, and the service has started. */
	@Before
	public void registeredAndOnline() {
		// The card gets ME as its phone with phoneFlag 1 and is saved before the server
		// registration and the service start.
		MyCard card = db.getMyCard("", "0", true);
		card.phone = ME;
		card.phoneFlag = 1;
		db.putMyCard(card);
		ImServer.register(ME, "我", "男");
		ServiceTransaction.startInit(app);
		runServices();
	}

	/**
	 * Null until the first intent arrives and reused for every later one. JUnit makes a new test
	 * instance per test, so each test starts with none.
	 */
	private ServiceController<ZndxMessageService> service;

	/** Runs the service (one, created on the first start) on each intent the app started, and what that posts, until none is left. */
	private void runServices() {
		Intent intent;
		// Idling first lets posted work start its services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(ZndxMessageService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
			// Two seconds of looper time let delayed posts run. Any service they start is taken on
			// the next pass, and the loop stops once a pass finds none.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
	}

	private SmsMmsIMMessage message(int id) {
		return db.getSmsMmsIMMessageByMessageId(app, id, null);
	}

	@Test
	public void imTextToAnAppUserIsStoredAcknowledgedAndMarkedSent() {
		ImServer.register(FRIEND, "李四", "女");
		// FRIEND is known to the server here, so the stored message is expected to reach
		// MESSAGE_STATUS_SENDED.
		int id = ServiceTransaction.sendTextMessage(app, FRIEND, new String[]{FRIEND}, "你好", 1, 1);
		runServices();
		assertEquals("你好", message(id).content[0]);
		assertEquals(SmsMmsIMMessage.MESSAGE_STATUS_SENDED, message(id).messageStatus);
	}

	@Test
	public void imTextToTheOwnNumberArrivesNotifiedInThePopupAndReadingItTellsTheSender() {
		// Sending to ME makes the server deliver the message back to this same app, so one call
		// yields both the sent record and an incoming one.
		int sent = ServiceTransaction.sendTextMessage(app, ME, new String[]{ME}, "自己", 1, 1);
		runServices();
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20205));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ZndxPopUp.class.getName(), popup.getComponent().getClassName());
		SmsMmsIMMessage in = message(popup.getIntExtra("messageId", 0));
		assertEquals("自己", in.content[0]);
		assertEquals(SmsMmsIMMessage.MESSAGE_STATUS_IN_UNREAD, in.messageStatus);
		// The incoming copy holds the sent record's id in otherMessageId, which links it to the
		// sent status checked at the end.
		assertEquals(sent, in.otherMessageId);

		ZndxPopUp pop = Robolectric.buildActivity(ZndxPopUp.class, popup).setup().get();
		assertEquals(ME, ((TextView) pop.findViewById(R.id.name)).getText().toString());
		assertEquals("自己", ((TextView) pop.findViewById(R.id.message)).getText().toString());
		// one more while it shows: a second page
		ServiceTransaction.sendTextMessage(app, ME, new String[]{ME}, "还在", 1, 1);
		runServices();
		// Count and index are both 2: the popup now has two pages and shows the newer one.
		assertEquals("2", ((TextView) pop.findViewById(R.id.count)).getText().toString());
		assertEquals("2", ((TextView) pop.findViewById(R.id.index)).getText().toString());
		// One read click per page. After both clicks the incoming record is IN_READ, the sent one
		// is READ and the popup is finishing.
		pop.findViewById(R.id.read).performClick();
		pop.findViewById(R.id.read).performClick();
		runServices();
		assertEquals(SmsMmsIMMessage.MESSAGE_STATUS_IN_READ, message(in.messageId).messageStatus);
		assertEquals(SmsMmsIMMessage.MESSAGE_STATUS_READ, message(sent).messageStatus);
		assertTrue(pop.isFinishing());
	}

	@Test
	public void imPictureIsUploadedAndArrivesWithTheStandInsUrl() throws Exception {
		// Seven arbitrary bytes; only their exact round trip matters.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		File pic = new File(MessageUtility.getFileDirectory(), "pic.jpg");
		pic.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(pic);
		out.write(jpeg);
		out.close();
		// The body names the picture by a local path, and the delivered message must carry a
		// server URL in its place.
		ServiceTransaction.sendMmsMessage(app, ME, new String[]{ME}, "img:local://" + pic.getPath() + "[tymx.zndx]看", 1, 1);
		Intent popup = null;
		// Upload runs off the main thread. This polls up to 200 times, 50 ms apart (about 10 s),
		// running services on each pass until the popup is started.
		for (int i = 0; i < 200 && popup == null; i++) {
			Thread.sleep(50);
			runServices();
			popup = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("[免费彩信]", popup.getStringExtra("txtMessage"));
		String body = message(popup.getIntExtra("messageId", 0)).content[0];
		// Where the local path was, the stored body must now hold an http URL on port 8009,
		// followed by the same tag and text.
		Matcher url = Pattern.compile("^img:(http://files\\.example:8009/\\S+?)\\[tymx\\.zndx]看").matcher(body);
		assertTrue(body, url.find());
		// Downloading that URL must return exactly the bytes written above.
		InputStream in = new URL(url.group(1)).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			got.write(b);
		}
		assertArrayEquals(jpeg, got.toByteArray());
	}

	@Test
	public void aContactSyncThatFailedWithoutNetworkGoesOutWhenTheNetworkComesBack() throws Exception {
		ImServer.register(FRIEND, "李四", "女");
		// With no network the service is expected to be offline, with myOnlineFlag at 0.
		network(false);
		assertEquals(0, ZndxMessageService.myOnlineFlag);
		TestCrashApplication.addContact("李四", FRIEND);
		MessageUtility.compareSys(app);
		// the mirror reloads on its own thread, then asks for the sync (48)
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			Thread.sleep(50);
		}
		runServices();
		// A positive syncFlag shows the sync is pending. Once the network comes up, the app must
		// be online and the contact marked installed, since FRIEND is registered.
		assertTrue(ZndxMessageService.syncFlag > 0);
		network(true);
		assertEquals(1, ZndxMessageService.myOnlineFlag);
		assertEquals(1, MessageUtility.contactsList.getContactClassByPhone(FRIEND).installedFlag);
	}

	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When up, this is a connected WIFI network info; when down, none. The broadcast lets the
		// app notice the change, and runServices processes what it starts.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runServices();
	}

	@Test
	public void withTheImServerDownTheTextGoesOutAsSms() {
		// With the server stopped, the text must still end up in the phone's SMS store.
		ImServer.stop();
		ServiceTransaction.sendTextMessage(app, FRIEND, new String[]{FRIEND}, "短信", 1, 1);
		runServices();
		assertSentSms(FRIEND, "短信");
	}

	@Test
	public void imTextToANumberTheServerDoesNotKnowFailsAndGoesAgainAsSms() {
		int id = ServiceTransaction.sendTextMessage(app, FRIEND, new String[]{FRIEND}, "再试", 1, 1);
		runServices();
		// FRIEND is not registered in this test, so the IM send ends in MESSAGE_STATUS_FAIL.
		assertEquals(SmsMmsIMMessage.MESSAGE_STATUS_FAIL, message(id).messageStatus);
		// the failed bubble (ZndxTextView.setStatus(7)) starts 25, again on each build
		for (int i = 0; i < 2; i++) {
			// This request is sent twice. assertSentSms checks for exactly one SMS row, so
			// repeating the request must not send the text twice, and the old id must then read
			// back with messageId 0.
			Intent failed = new Intent(app, ZndxMessageService.class);
			failed.putExtra("zndx.from", 25);
			failed.putExtra("messageId", id);
			app.startService(failed);
			runServices();
		}
		assertEquals(0, message(id).messageId);
		assertSentSms(FRIEND, "再试");
	}

	/** The text is in the phone's SMS store, handed to the service's SMS sending (17). */
	private void assertSentSms(String to, String body) {
		// Exactly one row may exist for the address, and it must hold the body.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, "address=?", new String[]{to}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(body, c.getString(0));
		c.close();
	}
}
