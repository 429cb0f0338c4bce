/*
 * Walks the app from its launcher entry through the guide pages, the card-photo choice and
 * activation to the main screen's thread and contact pages. Most tests start with
 * StartRun.launch(), which follows each finished activity to the next and records their names in
 * StartRun.route. Others start with ContactsTest.activated(), which gives an already activated
 * main screen. Service intents and main-looper work run only inside StartRun.settle(), and
 * StartRun.join waits for the service's own threads, so tests call these before asserting on their
 * results. Contacts and SMS are seeded through TestCrashApplication, and the album, camera and
 * crop are answered with shadow results.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.transaction.ZndxMessageService;

import standin.ImServer;

/** From the launcher through the guide and activation to the main screen's pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchShowsTheGuideWhoseFifthPageLocksTheWayBack() throws Exception {
		StartExplain explain = (StartExplain) StartRun.launch();
		// A first launch passes through Start and stops on the guide, because nothing is activated
		// yet.
		assertEquals(Arrays.asList("Start", "StartExplain"), StartRun.route);
		ScrollLayout01 pages = (ScrollLayout01) explain.findViewById(R.id.ScrollLayoutTest);
		explain.findViewById(R.id.next01).performClick();
		assertEquals(1, pages.mCurScreen);
		// next05 moves the pager to index 5, and the following page's back button last06 leaves it
		// there; next06 then advances to index 6.
		explain.findViewById(R.id.next05).performClick();
		explain.findViewById(R.id.last06).performClick();
		assertEquals(5, pages.mCurScreen);
		explain.findViewById(R.id.next06).performClick();
		assertEquals(6, pages.mCurScreen);
	}

	@Test
	public void aCardPhotoFromTheAlbumOnFirstLaunchIsWrittenShownAndUploadedWithTheActivation() throws Exception {
		String me = "13800000000";
		// The line number set here is the identity the activation registers, and ImServer.user(me)
		// is later read by it.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(me);
		StartExplain explain = (StartExplain) StartRun.launch();
		explain.findViewById(R.id.skip01).performClick();
		explain.findViewById(R.id.imguserhead).performClick();
		// Item 1 of the photo dialog starts the album pick; item 0 starts the camera, as the
		// recreate test shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(explain).getNextStartedActivityForResult();
		Bitmap crop = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		// The result carries the cropped bitmap under "data". The guide must write it to
		// myhead.jpg and show this same Bitmap instance.
		shadowOf(explain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", crop));
		// 还没有 zndx 目录的新装
		assertTrue(new File(MessageUtility.getFileDirectory(), "myhead.jpg").length() > 0);
		assertEquals(crop, ((BitmapDrawable) ((ImageView) explain.findViewById(R.id.imguserhead)).getDrawable()).getBitmap());
		// 176 goes out on the service's thread before the user gets to 激活, while the number is not registered
		StartRun.settle();
		// join waits until the service's worker threads have finished before the activate button
		// is pressed.
		StartRun.join(ZndxMessageService.class);
		explain.findViewById(R.id.btnJiHuo).performClick();
		StartRun.follow(explain);
		// the upload and the card go out on the service's thread
		for (int i = 0; i < 100 && ImServer.user(me)[3].length() == 0; i++) {
			Thread.sleep(50);
			StartRun.settle();
		}
		assertTrue(ImServer.user(me)[3].startsWith("http://files.example"));
	}

	@Test
	public void anAlbumPickReturningOnlyTheImageGoesToTheCropFirst() throws Exception {
		StartExplain explain = (StartExplain) StartRun.launch();
		explain.findViewById(R.id.imguserhead).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(explain).getNextStartedActivityForResult();
		Uri image = Uri.parse("content://media/external/images/media/1");
		// This result has only a data Uri and no "data" bitmap, so the guide must first start the
		// crop action on that Uri.
		shadowOf(explain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		Intent crop = shadowOf(explain).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(image, crop.getData());
	}

	@Test
	public void aCameraPhotoGoesToTheCropAfterTheGuideWasRecreatedMeanwhile() throws Exception {
		ActivityController<StartExplain> guide = Robolectric.buildActivity(StartExplain.class).setup();
		guide.get().findViewById(R.id.imguserhead).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(guide.get()).getNextStartedActivityForResult();
		// Recreating between the camera start and its result means the output Uri has to outlast
		// the first instance. The result is delivered to the new instance with the original
		// request code.
		guide.recreate();
		shadowOf(guide.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(guide.get()).getNextStartedActivity();
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}

	@Test
	public void anAlbumPhotoThatCannotBeStoredLeavesTheGuidesCardAsItWas() throws Exception {
		StartExplain explain = (StartExplain) StartRun.launch();
		// 存储卡上没有 zndx 目录可用: 那个名字是个文件
		File dir = new File(MessageUtility.getFileDirectory());
		// The existing directory is moved aside and a plain file takes its name, so storing
		// myhead.jpg there cannot succeed.
		dir.renameTo(new File(dir.getPath() + ".old"));
		assertTrue(dir.createNewFile());
		explain.findViewById(R.id.imguserhead).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(explain).getNextStartedActivityForResult();
		shadowOf(explain).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
		// Every service started after the failed store is drained, and none may carry zndx.from
		// 176.
		for (Intent service; (service = shadowOf(explain).getNextStartedService()) != null;) {
			assertTrue(service.getIntExtra("zndx.from", 0) != 176);
		}
	}

	@Test
	public void activatingOpensTheMainScreenAndLaterLaunchesPassTheGuideStraightThere() throws Exception {
		ZndxGroups main = ContactsTest.activated();
		// The activated screen was opened with isFirst set. A later launch passes through the
		// guide to ZndxGroups without stopping, as the three-entry route shows.
		assertTrue(main.getIntent().getBooleanExtra("isFirst", false));
		assertTrue(StartRun.launch() instanceof ZndxGroups);
		assertEquals(Arrays.asList("Start", "StartExplain", "ZndxGroups"), StartRun.route);
	}

	@Test
	public void guideOpenedFromMoreReturnsToTheMainScreen() throws Exception {
		ZndxGroups main = ContactsTest.activated();
		ListView more = (ListView) main.findViewById(R.id.lstMore);
		// Item 5 of the more list opens the guide. StartRun.start is used so the guide settles
		// like a launched activity.
		more.performItemClick(null, 5, 5);
		StartExplain guide = (StartExplain) StartRun.start(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, guide.findViewById(R.id.setcard).getVisibility());
		guide.findViewById(R.id.skip03).performClick();
		assertTrue(guide.isFinishing());
		// skip03 only finishes the guide and starts nothing, so the main screen underneath shows
		// again.
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void threadsPageListsAConversationOfThePhone() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "晚上一起吃饭", System.currentTimeMillis());
		ZndxGroups main = ContactsTest.activated();
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		// With one contact and one inbox SMS, the threads list holds one row.
		assertEquals(1, threads.getAdapter().getCount());
		View row = threads.getAdapter().getView(0, null, threads);
		// The row shows the contact's name instead of the number, and the unread count is 1 for
		// the single inbox message.
		assertEquals("张三", text(row, R.id.t_names));
		assertEquals("晚上一起吃饭", text(row, R.id.t_texts));
		assertEquals("1", text(row, R.id.t_unreadCount));
		threads.performItemClick(row, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ZndxMessages.class.getName(), open.getComponent().getClassName());
		// The conversation is opened by the contact id as a string, the value addContact returned.
		assertEquals(String.valueOf(id), open.getStringExtra("contactIds"));
	}

	@Test
	public void anSmsArrivingWhileTheMainScreenShowsTakesItsRowUnreadAndIsNotified() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "在吗", 1000L);
		ZndxGroups main = ContactsTest.activated();
		TestCrashApplication.receiveSms("13800138000", "晚上一起吃饭");
		// The first settle runs the service that receiveSms started; the second lets the main
		// screen's refresh land.
		StartRun.settle();
		StartRun.settle(); // the main screen's refresh (113)
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		View row = threads.getAdapter().getView(0, null, threads);
		assertEquals("晚上一起吃饭", text(row, R.id.t_texts));
		// The older SMS and the new one both count, giving 2 unread on the same thread row. The
		// notification is read under id 20205.
		assertEquals("2", text(row, R.id.t_unreadCount));
		Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20205);
		assertEquals("晚上一起吃饭", shadowOf(n).getContentText());
	}

	@Test
	public void contactsPageJumpsToAContactByThePinyinInitialOfItsName() throws Exception {
		// The twelve names have distinct pinyin initials in the order b c d f g h j k l m w z, so
		// 丁一 sits at index 2.
		String[] names = { "白雪", "陈亮", "丁一", "范冰", "高山", "黄河", "金星", "孔明", "李四", "马力", "王五", "张三" };
		for (int i = 0; i < names.length; i++) {
			// With i % 10, the last two contacts reuse the numbers ending in 0 and 1; the list
			// still counts twelve entries.
			TestCrashApplication.addContact(names[i], "1380013800" + (i % 10));
		}
		ZndxGroups main = ContactsTest.activated();
		main.findViewById(R.id.btnContacts).performClick();
		// The contacts button is disabled while its own page shows.
		assertFalse(main.findViewById(R.id.btnContacts).isEnabled());
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		assertEquals(names.length, contacts.getAdapter().getCount());
		touchLetter(main, 'd');
		assertEquals(2, contacts.getFirstVisiblePosition());
		// 最后一个联系人也在字母表里
		touchLetter(main, 'z');
		// Touching 'z' must bring the last entry into view, so the list has scrolled past index 2.
		assertEquals(names.length - 1, contacts.getLastVisiblePosition());
		assertTrue(contacts.getFirstVisiblePosition() > 2);
	}

	@Test
	public void contactMenuItemsAreChosenByTheirText() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		ZndxGroups main = ContactsTest.activated();
		main.findViewById(R.id.btnContacts).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		View row = contacts.getAdapter().getView(0, null, contacts);
		row.findViewById(R.id.c_imgbtn).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu entry is "信息", and choosing it must open that contact's conversation.
		assertEquals("信息", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ZndxMessages.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(id), open.getStringExtra("contactIds"));
		assertEquals(0, open.getIntExtra("photoFlag", -1));
		// With no photo set for the contact, photoFlag is 0 and the photo extra is the default
		// portrait drawable.
		assertEquals(R.drawable.portrait, open.getIntExtra("photo", 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A touch on the a–z strip at the letter's height. */
	private static void touchLetter(ZndxGroups main, char letter) {
		TextView strip = (TextView) main.findViewById(R.id.change_textview1);
		// The strip is taken as 26 equal bands from a to z, and y is the middle of the letter's
		// band. For 'd', that is 3.5/26 of the height.
		float y = strip.getHeight() * (letter - 'a' + 0.5f) / 26;
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
		// Down and up are sent at the same point, then settle lets any posted scroll run before
		// the positions are read.
		StartRun.settle();
	}
}
