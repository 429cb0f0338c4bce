/*
 * Drives the settings and message-search screens under Robolectric and checks what they save and
 * what they open. The two settings tests click the orientation-lock and open-lock rows, pause the
 * screen, and then read the settings row back through MyDbFactory's adapter. The two search tests
 * seed the SMS inbox with TestCrashApplication.addSms, type a query and click the first result.
 * The first test pauses and resumes the main screen from ContactsTest.activated() by hand, so the
 * settings screen runs between the two calls.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.MySettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsSearchTest {

	@Test
	public void orientationLockFromSettingsLocksTheMainScreen() throws Exception {
		ZndxGroups main = ContactsTest.activated();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
		((ListView) main.findViewById(R.id.lstMore)).performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		// The main screen must be paused before settings is created. Its resume at the later step
		// is where the saved lock is expected to be read back and applied.
		new Instrumentation().callActivityOnPause(main);
		ActivityController<ZndxSettings> c = Robolectric.buildActivity(ZndxSettings.class, open).setup();
		c.get().findViewById(R.id.port).performClick();
		assertTrue(((CheckBox) c.get().findViewById(R.id.portCheck)).isChecked());
		// Pausing settings is the point where the ticked box is expected to be written. After
		// that, the resumed main screen turns from SCREEN_ORIENTATION_USER to PORTRAIT.
		c.pause();
		new Instrumentation().callActivityOnResume(main);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertTrue(MyDbFactory.getDBAdapter(main).queryNotifySetting().orientationLock);
	}

	@Test
	public void settingsTurnedBackAfterLeavingTheScreenAreSavedAgain() {
		ActivityController<ZndxSettings> c = Robolectric.buildActivity(ZndxSettings.class).setup();
		c.get().findViewById(R.id.port).performClick();
		c.get().findViewById(R.id.openLock).performClick();
		// After the first pass has saved both rows as toggled, the second pass toggles them back.
		// The asserts check that this second change is written too, and not dropped after an
		// earlier save.
		c.pause().resume();
		c.get().findViewById(R.id.port).performClick();
		c.get().findViewById(R.id.openLock).performClick();
		c.pause();
		MySettings saved = MyDbFactory.getDBAdapter(c.get()).queryNotifySetting();
		assertFalse(saved.orientationLock);
		// openLock is compared with the checkbox rather than a fixed value, because the test does
		// not set its starting state.
		assertEquals(((CheckBox) c.get().findViewById(R.id.openLockCheck)).isChecked(), saved.openLock);
	}

	@Test
	public void searchListsTheMatchingSmsAndOpensItsConversation() {
		// addSms returns the row id, which must come back as the message_id extra of the opened
		// conversation.
		int id = TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "明天一起吃饭", 1000L);
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13900139000", "明天见", 2000L);
		ZndxSearchMessages search = Robolectric.buildActivity(ZndxSearchMessages.class).setup().get();
		((EditText) search.findViewById(R.id.etxSearchMessage)).setText("吃饭");
		ListView list = (ListView) search.findViewById(R.id.lstSearchMessage);
		shadowOf(list).populateItems();
		// Only the first SMS contains the query, so the list holds exactly one row. The second SMS
		// shares "明天" but not "吃饭".
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("明天一起吃饭", ((TextView) list.getChildAt(0).findViewById(R.id.search_texts)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(ZndxMessages.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("message_id", 0));
		// The name extra carries the sender's number as stored in the SMS.
		assertEquals("13800138000", open.getStringExtra("name"));
	}

	@Test
	public void aDeletedMessageOnlyShowsItsToast() {
		int id = TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "明天一起吃饭", 1000L);
		ZndxSearchMessages search = Robolectric.buildActivity(ZndxSearchMessages.class).setup().get();
		// 搜索列表取自打开时, 之后信息被删
		search.getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
		// The row is deleted after the screen opened and the thread data is refreshed. The search
		// still lists it, so clicking it must show "此条信息已被删除" and start no activity.
		MessageUtility.refreshThread(search);
		((EditText) search.findViewById(R.id.etxSearchMessage)).setText("吃饭");
		ListView list = (ListView) search.findViewById(R.id.lstSearchMessage);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals("此条信息已被删除", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}
}
