/*
 * Tests the password-protected private area. One part covers setting, checking, changing and
 * recovering the numeric password across PrivacyActivity and its password, question and recovery
 * screens. Another part covers moving threads and incoming SMS between the system SMS provider and
 * the app's private store. Password screens are driven by clicking digit buttons: KEYS serves the
 * set and change screens, and KEYS_1 serves the entry screen. Tests wait on worker threads by
 * settling StartRun or idling the main looper, several of them in bounded polling loops. The last
 * adapter test checks that a recycled row ignores a photo loaded for its previous contact.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.PrivateMessageAdapter;
import com.calvivio.zndx.data.ThreadClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateAreaTest {
	/**
	 * Indexed by digit value, so KEYS[d] is the button for digit d.
	 */
	private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
			R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
	/**
	 * The entry screen RegisterView uses its own set of button ids.
	 */
	private static final int[] KEYS_1 = { R.id.zero_1, R.id.one_1, R.id.two_1, R.id.three_1,
			R.id.four_1, R.id.five_1, R.id.six_1, R.id.seven_1, R.id.eight_1, R.id.nine_1 };

	private static void type(Activity a, int[] keys, String digits, int ok) {
		// c - '0' maps '0' to '9' onto 0 to 9. An empty string clicks only the confirm button,
		// which the empty-password cases use.
		for (char c : digits.toCharArray()) {
			a.findViewById(keys[c - '0']).performClick();
		}
		a.findViewById(ok).performClick();
	}

	/** Sets the password through IntoPasswordActivity (typed twice), returns what it hands back. */
	private static Intent setPassword(String pw) {
		// The same confirm button takes both the entry and its confirmation. Finishing shows the
		// two matched, and the result carries the password under setkey.
		IntoPasswordActivity into = Robolectric.setupActivity(IntoPasswordActivity.class);
		type(into, KEYS, pw, R.id.makesure_1);
		type(into, KEYS, pw, R.id.makesure_1);
		assertTrue(into.isFinishing());
		return shadowOf(into).getResultIntent();
	}

	private static RegisterView enter(String pw) {
		RegisterView reg = Robolectric.setupActivity(RegisterView.class);
		// Returns without checking, so the caller decides whether the entry should be accepted
		// (finishing) or rejected (still open).
		type(reg, KEYS_1, pw, R.id.makesure_2);
		return reg;
	}

	@Test
	public void privacyScreenOpensPrivateContactsOnlyWithThePasswordSetThere() {
		PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
		privacy.findViewById(R.id.passwordset).performClick();
		// With no password stored, the button opens IntoPasswordActivity to set one.
		Intent toSet = shadowOf(privacy).getNextStartedActivity();
		assertEquals(IntoPasswordActivity.class.getName(), toSet.getComponent().getClassName());
		Intent set = setPassword("1234");
		assertEquals("1234", set.getStringExtra("setkey"));
		shadowOf(privacy).receiveResult(toSet, Activity.RESULT_OK, set);

		// Once a password exists, the same button opens RegisterView to enter it instead.
		privacy.findViewById(R.id.passwordset).performClick();
		Intent toEnter = shadowOf(privacy).getNextStartedActivity();
		assertEquals(RegisterView.class.getName(), toEnter.getComponent().getClassName());
		RegisterView wrong = enter("4321");
		assertFalse(wrong.isFinishing());
		assertEquals("密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
		// After a rejected entry, backing out returns a result that must not open the private
		// contacts.
		wrong.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(privacy).receiveResult(toEnter, Activity.RESULT_OK, shadowOf(wrong).getResultIntent());
		assertNull(shadowOf(privacy).getNextStartedActivity());

		privacy.findViewById(R.id.passwordset).performClick();
		toEnter = shadowOf(privacy).getNextStartedActivity();
		RegisterView right = enter("1234");
		assertTrue(right.isFinishing());
		shadowOf(privacy).receiveResult(toEnter, Activity.RESULT_OK, shadowOf(right).getResultIntent());
		// Only the correct entry leads to IschedanING, the private contacts list.
		assertEquals(IschedanING.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void markingPrivateMovesTheThreadToThePrivateStoreAndUnmarkingMovesItBack() {
		Application app = RuntimeEnvironment.getApplication();
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "在吗", 1000L);
		// The inbox SMS formed a thread tied to the new contact's id.
		assertEquals(String.valueOf(id), MessageUtility.getThreadsList(app).list.get(0).contactIds);

		IschedanING ing = Robolectric.setupActivity(IschedanING.class);
		ListView list = (ListView) ing.findViewById(R.id.mysmlv);
		assertEquals(0, list.getAdapter().getCount());
		ing.findViewById(R.id.addsmnumber).performClick();
		Intent pick = shadowOf(ing).getNextStartedActivity();
		assertEquals(ZndxContactDialog.class.getName(), pick.getComponent().getClassName());
		// Returns the contact from the picker, which marks its number as private.
		shadowOf(ing).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_ids", new int[] { id }));
		// Idling the main looper lets the list refresh after the move.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		List<ThreadClass> hidden = MyDbFactory.getDBAdapter(app).selectS_Messages();
		assertEquals(1, hidden.size());
		// The SMS text was copied into the private store.
		assertEquals("在吗", hidden.get(0).content);
		StartRun.settle(); // svc 160 删除原会话
		assertTrue(MessageUtility.getThreadsList(app).list.isEmpty());
		// Both the thread list and the system SMS provider no longer hold the message.
		assertEquals(0, smsCount(app));

		// 移出私密：短信回到系统短信
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.c_imgbtndelet).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(MyDbFactory.getDBAdapter(app).selectS_Messages().isEmpty());
		// Taking the number out of the private area empties the private store and puts the SMS
		// back into the system provider, where it forms a thread again.
		assertEquals(1, smsCount(app));
		assertEquals("在吗", MessageUtility.getThreadsList(app).list.get(0).content);
	}

	@Test
	public void movingAThreadToPrivateTakesItOffTheThreadsPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "在吗", 1000L);
		setPassword("1234");
		// activated() returns the main screen after activation.
		ZndxGroups main = ContactsTest.activated();
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		assertEquals(1, threads.getAdapter().getCount());
		// A long press on the only thread opens its options list; option 2 moves it to private.
		threads.getOnItemLongClickListener().onItemLongClick(threads, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		StartRun.settle();
		assertEquals(0, threads.getAdapter().getCount());
		// 复制和删除原会话(svc 160)在工作线程上
		for (int i = 0; i < 100 && smsCount(app) > 0; i++) {
			Thread.sleep(50);
			StartRun.settle();
		}
		assertEquals(0, smsCount(app));
		assertEquals("在吗", MyDbFactory.getDBAdapter(app).selectS_Messages().get(0).content);
		assertTrue(MessageUtility.getThreadsList(app).list.isEmpty());
	}

	@Test
	public void anSmsFromAPrivateNumberGoesToThePrivateStoreAndLightsItsIcon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestCrashApplication.addContact("张三", "13800138000");
		ZndxGroups main = ContactsTest.activated();
		// Marks the number as private with flag 1 before any SMS arrives.
		MyDbFactory.getDBAdapter(app).UpdatePhoneSm(new String[] { "13800138000" }, app, 1);
		// The sender carries a +86 prefix that the stored number lacks, yet it still matches the
		// private contact.
		TestCrashApplication.receiveSms("+8613800138000", "在吗");
		StartRun.settle();
		StartRun.settle(); // the main screen's refresh (113)
		assertEquals(0, smsCount(app));
		assertEquals("在吗", MyDbFactory.getDBAdapter(app).selectS_Messages().get(0).content);
		assertEquals(0, ((ListView) main.findViewById(R.id.lstThread)).getAdapter().getCount());
		// The message skips both the system provider and the thread list, but the private-message
		// icon is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.isNewMessage).getVisibility());
	}

	private static int smsCount(Application app) {
		// Counts every SMS row, in any box, whose body is the test text.
		Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "body=?", new String[] { "在吗" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void confirmationMismatchStoresNothing() {
		IntoPasswordActivity into = Robolectric.setupActivity(IntoPasswordActivity.class);
		type(into, KEYS, "12", R.id.makesure_1);
		// 12 then 13 do not match, so nothing is stored and the screen stays open.
		type(into, KEYS, "13", R.id.makesure_1);
		assertFalse(into.isFinishing());
		assertEquals("", MyDbFactory.getDBAdapter(into).getPrivatePassword());
		// 未设置密码时空输入也不能进入
		RegisterView reg = enter("5");
		// With no password set, even an entry of 5 is refused.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void changedPasswordIsReturnedAndOldOneNoLongerOpens() {
		setPassword("1234");
		IschedanChange change = Robolectric.setupActivity(IschedanChange.class);
		type(change, KEYS, "1111", R.id.makesure_1);
		// The change screen first checks the current password and rejects a wrong one.
		assertEquals("原始密码输入错误", ShadowToast.getTextOfLatestToast());
		type(change, KEYS, "1234", R.id.makesure_1);
		// After the current password, the new one is typed twice, just as when setting it.
		type(change, KEYS, "5678", R.id.makesure_1);
		type(change, KEYS, "5678", R.id.makesure_1);
		assertTrue(change.isFinishing());
		assertEquals("5678", shadowOf(change).getResultIntent().getStringExtra("setkey"));
		assertFalse(enter("1234").isFinishing());
		assertTrue(enter("5678").isFinishing());
	}

	@Test
	public void aPasswordOfMoreDigitsThanAnIntHoldsIsSetAndChangedButNotToAnEmptyOne() {
		// 123456789012 has 12 digits, above an int's limit of 2147483647, so it must be kept as
		// text.
		assertEquals("123456789012", setPassword("123456789012").getStringExtra("setkey"));
		IschedanChange change = Robolectric.setupActivity(IschedanChange.class);
		type(change, KEYS, "123456789012", R.id.makesure_1);
		type(change, KEYS, "", R.id.makesure_1);
		// An empty new password is refused. The screen then still waits for a new password, so the
		// current one is not asked again.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// 9876543210 is also above an int's limit.
		type(change, KEYS, "9876543210", R.id.makesure_1);
		type(change, KEYS, "9876543210", R.id.makesure_1);
		assertTrue(change.isFinishing());
		assertEquals("9876543210", shadowOf(change).getResultIntent().getStringExtra("setkey"));
		assertTrue(enter("9876543210").isFinishing());
	}

	@Test
	public void aRecycledPrivateRowShowsOnlyItsOwnPhoto() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int zhang = TestCrashApplication.addContact("张三", "13800138000");
		// Only the first contact has a real photo, reached by its contact photo URI.
		TestCrashApplication.addPhoto(zhang, TestCrashApplication.png());
		String photo = "content://com.android.contacts/contacts/" + zhang + "/photo";
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(privateRow("张三", photo));
		rows.add(privateRow("李四", R.drawable.portrait));
		rows.add(privateRow("#90@", R.drawable.head_around_ass));
		PrivateMessageAdapter adapter = new PrivateMessageAdapter(app, R.layout.thread_item, rows);
		// Getting row 0 starts loading the photo into the row's ImageView.
		View view = adapter.getView(0, null, null);
		ImageView image = (ImageView) view.findViewById(R.id.t_contactPhoto);
		// 张三的头像还在加载时, 这一行已复用给李四
		adapter.getView(1, view, null);
		// Waits up to 100 rounds of 20 ms, idling the looper each time, until the load has put the
		// photo in the shared cache.
		for (int i = 0; i < 100 && !ZndxAdapterHelp.map.containsKey(photo); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ZndxAdapterHelp.map.containsKey(photo));
		// Although the photo has arrived, the row now belongs to row 1, so its image stays on the
		// shared default bitmap.
		assertSame(ZndxAdapterHelp.defaultBitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		adapter.getView(2, view, null);
		// Row 2 leaves the image empty.
		assertNull(image.getDrawable());
	}

	private static Map<String, Object> privateRow(String name, Object photo) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("message", "在吗");
		map.put("time", "10:00");
		map.put("count", "(1)");
		// photo is either a content URI string or a drawable resource id; the other keys are the
		// fields the adapter shows.
		map.put("photo", photo);
		map.put("install", 0);
		map.put("unread_count", 0);
		return map;
	}

	@Test
	public void recoveryAnswerReturnsThePasswordAndAWrongOneDoesNot() {
		setPassword("2468");
		// 未设置找回问题时不能找回；设置问题须先输入密码
		PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
		privacy.findViewById(R.id.findpassword).performClick();
		// Option 1 (recover) starts nothing while no recovery question is set.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertNull(shadowOf(privacy).getNextStartedActivity());
		privacy.findViewById(R.id.findpassword).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Option 0 (set the question) first requires entering the password.
		assertEquals(RegisterView.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

		SpinnerActivity sp = Robolectric.setupActivity(SpinnerActivity.class);
		((Spinner) sp.findViewById(R.id.Spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) sp.findViewById(R.id.answer)).setText("西安");
		sp.findViewById(R.id.findyes).performClick();
		assertTrue(sp.isFinishing());

		FindPassword find = Robolectric.setupActivity(FindPassword.class);
		assertEquals(sp.getResources().getStringArray(R.array.question)[1],
				((android.widget.TextView) find.findViewById(R.id.findword)).getText().toString());
		((EditText) find.findViewById(R.id.myanswer)).setText("北京");
		find.findViewById(R.id.yes).performClick();
		assertFalse(find.isFinishing());
		((EditText) find.findViewById(R.id.myanswer)).setText("西安");
		find.findViewById(R.id.yes).performClick();
		assertTrue(find.isFinishing());
		// The correct answer finishes the screen and returns the stored password under isok.
		assertEquals("2468", shadowOf(find).getResultIntent().getStringExtra("isok"));
		privacy.findViewById(R.id.findpassword).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With a question saved, option 1 now opens the recovery screen.
		assertEquals(FindPassword.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
	}
}
