/*
 * Robolectric tests that drive the app's contact screens through their real views: the
 * multi-select picker ZndxContactDialog, the contact card ZndxContactInformation, and the contacts
 * page and thread list of ZndxGroups. Each test seeds contacts, SMS, photos and groups in the
 * shadow providers through TestCrashApplication, then clicks views, dialog buttons and menu items,
 * or dispatches raw touch events. It checks list adapters, started intents, activity results and
 * provider rows. Work that the app does on other threads is awaited by polling with Thread.sleep
 * and then calling StartRun.settle or idling the main looper, so the order of those steps matters.
 * The private helpers at the bottom build the main screen, the card's extras, the touches and the
 * name-based row taps.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.ContactsList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.utils.ActionUtils;

/** The contact picker, the contact card and the main screen's contact actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void pickerReturnsTheIdsOfTheTappedContacts() {
		// Three contacts are added but only two are tapped, so the untapped 王五 must be missing
		// from the result. 李四 has two numbers and must still come back as a single id.
		int a = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addContact("王五", "13700137000");
		int b = TestCrashApplication.addContact("李四", "13900139000", "13900139001");
		// setup() runs create, start and resume, so the list is populated before any row is
		// tapped.
		ZndxContactDialog picker = Robolectric.buildActivity(ZndxContactDialog.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lstContactDialog);
		tap(list, "张三");
		tap(list, "李四");
		picker.findViewById(R.id.dialog_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		int[] ids = shadowOf(picker).getResultIntent().getIntArrayExtra("result_ids");
		// Sorted because only the set of ids is checked, not the order in which the picker returns
		// them.
		Arrays.sort(ids);
		assertArrayEquals(new int[] { a, b }, ids);
	}

	@Test
	public void cardListsTheNumbersAndCallsTheOneTapped() {
		int id = TestCrashApplication.addContact("李四", "13900139000", "13900139001");
		ZndxContactInformation card = Robolectric.buildActivity(ZndxContactInformation.class, card(id, "李四")).setup().get();
		LinearLayout numbers = (LinearLayout) card.findViewById(R.id.phoneNumbersLayout);
		// One child row per stored number. Tapping the second row checks that the right number is
		// passed on, not just the first one.
		assertEquals(2, numbers.getChildCount());
		TextView second = (TextView) numbers.getChildAt(1).findViewById(R.id.phone);
		assertEquals("13900139001", second.getText().toString());
		second.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The call intent is only visible after the work posted by the confirm button has run on
		// the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900139001", call.getDataString());
	}

	@Test
	public void aContactAddedToANewGroupIsListedUnderThatGroup() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addContact("李四", "13900139000");
		ZndxGroups main = contactsPage();
		View group = newGroup(main, "同学");
		assertEquals("同学", ((TextView) group.findViewById(R.id.select)).getText().toString());
		// 新分组里: 添加成员
		main.findViewById(R.id.btnNewContact).performClick();
		// Item 2 of the page's new-item menu. The picker it opens must use request code 34, which
		// the page then matches in its result handling.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(34, pick.requestCode);
		// Runs the picker from the exact intent the page started, so the extras the page put in
		// are the ones the picker reads.
		ZndxContactDialog picker = (ZndxContactDialog) StartRun.start(pick.intent);
		tap((ListView) picker.findViewById(R.id.lstContactDialog), "李四");
		picker.findViewById(R.id.dialog_ok).performClick();
		// Hands the picker's result intent back to the page as its onActivityResult. Only after
		// that does the page add the member and refresh its views.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		StartRun.settle();
		assertEquals("1", ((TextView) group.findViewById(R.id.count)).getText().toString());
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		// With the new group selected, the contact list shows just its one member instead of both
		// contacts.
		assertEquals(1, contacts.getAdapter().getCount());
		assertEquals("李四", ((Map<?, ?>) contacts.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void aContactDeletedOnItsCardLeavesTheContactsPage() throws Exception {
		int first = TestCrashApplication.addContact("张三", "13800138000");
		// 张三 的第二个原始联系人: 李四 的原始联系人 id 不再等于联系人 id
		TestCrashApplication.addRawContact(first);
		int id = TestCrashApplication.addContact("李四", "13900139000");
		ZndxGroups main = contactsPage();
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		assertEquals(2, contacts.getAdapter().getCount());
		// Picks whichever row holds 李四's contact id, so the test does not depend on the order of
		// the rows.
		int row = ((Map<?, ?>) contacts.getAdapter().getItem(0)).get("contact_id").equals(id) ? 0 : 1;
		contacts.performItemClick(null, row, row);
		// The card is started outside the page's own controller, so the page is paused and stopped
		// by hand, as it would be behind the card. It is restarted, started and resumed the same
		// way before the list is checked.
		Instrumentation lifecycle = new Instrumentation();
		lifecycle.callActivityOnPause(main);
		lifecycle.callActivityOnStop(main);
		ZndxContactInformation card = (ZndxContactInformation) StartRun.start(shadowOf(main).getNextStartedActivity());
		assertEquals(id, card.getIntent().getIntExtra("contactId", 0));
		card.findViewById(R.id.contact_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartRun.settle();
		assertTrue(card.isFinishing());
		// 联系人表的比对在它自己的线程上
		for (int i = 0; i < 100 && MessageUtility.getContactsList(main).getContactByContactId(id) != null; i++) {
			Thread.sleep(50);
		}
		lifecycle.callActivityOnRestart(main);
		lifecycle.callActivityOnStart(main);
		lifecycle.callActivityOnResume(main);
		StartRun.settle();
		assertEquals(1, contacts.getAdapter().getCount());
		assertEquals("张三", ((Map<?, ?>) contacts.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void pickerSelectsAllAndItsEmptyFavouritesGroupListsNobody() {
		int[] ids = { TestCrashApplication.addContact("张三", "13800138000"), TestCrashApplication.addContact("李四", "13900139000") };
		ContentValues group = new ContentValues();
		// A group with this title is expected to appear as the third entry of the picker's left
		// column, labelled 收藏. With no members its list must be empty.
		group.put(ContactsContract.Groups.TITLE, "System Group: My Contacts");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		ZndxContactDialog picker = Robolectric.buildActivity(ZndxContactDialog.class).setup().get();
		LinearLayout left = (LinearLayout) picker.findViewById(R.id.new_contact_left);
		View favourites = left.getChildAt(2);
		assertEquals("收藏", ((TextView) favourites.findViewById(R.id.select)).getText().toString());
		favourites.performClick();
		ListView list = (ListView) picker.findViewById(R.id.lstContactDialog);
		assertEquals(0, list.getAdapter().getCount());
		// Back on entry 0, the select-all button checks every row and switches its own label to
		// 全不选.
		left.getChildAt(0).performClick();
		picker.findViewById(R.id.dialog_all).performClick();
		assertEquals("全不选", ((TextView) picker.findViewById(R.id.dialog_all)).getText().toString());
		picker.findViewById(R.id.dialog_ok).performClick();
		int[] result = shadowOf(picker).getResultIntent().getIntArrayExtra("result_ids");
		Arrays.sort(result);
		// ids holds the two new contact ids in the order they were added, and is compared with the
		// sorted result.
		assertArrayEquals(ids, result);
	}

	@Test
	public void pickerSearchNarrowsAGroupsMembers() {
		int a = TestCrashApplication.addContact("张三", "13800138000");
		int b = TestCrashApplication.addContact("李四", "13900139000");
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.TITLE, "同学");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		// Puts each contact into every group titled 同学, so the group's list starts with both of
		// them.
		MessageUtility.getContactsList(RuntimeEnvironment.getApplication()).insertContactsInGroup(groupIds("同学"), a);
		MessageUtility.getContactsList(RuntimeEnvironment.getApplication()).insertContactsInGroup(groupIds("同学"), b);
		ZndxContactDialog picker = Robolectric.buildActivity(ZndxContactDialog.class).setup().get();
		((LinearLayout) picker.findViewById(R.id.new_contact_left)).getChildAt(2).performClick();
		ListView list = (ListView) picker.findViewById(R.id.lstContactDialog);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.dialog_search)).setText("李");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void albumPhotoGoesToTheContactsPhotoRowOrForTheUsersOwnNumberToMyHead() throws Exception {
		int first = TestCrashApplication.addContact("张三", "13800138000");
		// 张三 的第二个原始联系人: 之后的原始联系人 id 不再等于联系人 id
		TestCrashApplication.addRawContact(first);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		int id = TestCrashApplication.addContact("李四", "13900139000");
		int own = TestCrashApplication.addContact("王五", "13700137000");
		// Makes 王五's number the phone's own number, so his card treats a new photo as the user's
		// own picture.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13700137000");
		// A crop result returns the image as a bitmap in its data extra. The bare Uri result below
		// carries only a picture to crop.
		Intent crop = new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
		// 选图只带回了图片: 先去裁剪, 头像还不变
		Uri image = Uri.parse("content://media/external/images/media/7");
		// A result with only an image Uri sends the card on to another activity (the crop) with
		// that same Uri, and no photo is stored yet.
		assertEquals(image, shadowOf(pickAlbumPhoto(id, new Intent().setData(image))).getNextStartedActivity().getData());
		assertEquals(0, photoId(resolver, id));
		pickAlbumPhoto(id, crop);
		// The photo has to land on 李四's contact. 张三's photo_id must stay 0 even though 张三 holds
		// the extra raw contact.
		assertEquals(0, photoId(resolver, first));
		assertTrue(photoId(resolver, id) > 0);
		File myHead = new File(MessageUtility.getFileDirectory(), "myhead.jpg");
		assertTrue(!myHead.exists());
		// 本机号码是王五的: 照片是自己的头像
		pickAlbumPhoto(own, crop);
		// For the user's own number the bitmap is written to myhead.jpg, and the contact's
		// photo_id stays 0.
		assertEquals(0, photoId(resolver, own));
		assertTrue(myHead.length() > 0);
	}

	@Test
	public void aCameraPhotoGoesToTheCropAfterTheCardWasRecreatedMeanwhile() throws Exception {
		int id = TestCrashApplication.addContact("李四", "13900139000");
		ActivityController<ZndxContactInformation> card = Robolectric.buildActivity(ZndxContactInformation.class, card(id, "")).setup();
		card.get().findViewById(R.id.contact_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(card.get()).getNextStartedActivityForResult();
		// Destroys and rebuilds the card between starting the camera and getting its result. The
		// card must still know the EXTRA_OUTPUT Uri it gave the camera, because the crop is
		// started with that Uri.
		card.recreate();
		shadowOf(card.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(card.get()).getNextStartedActivity().getData());
	}

	@Test
	public void inviteSendsTheNoticeBySmsToAContactWithoutTheApp() {
		int id = TestCrashApplication.addContact("李四", "13900139000");
		ZndxContactInformation card = Robolectric.buildActivity(ZndxContactInformation.class, card(id, "李四")).setup().get();
		card.findViewById(R.id.contact_send_message).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The invite is stored as an SMS row addressed to the contact's number, with the app's
		// notice string as its body.
		Cursor sms = card.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "address", "body" }, null, null, null);
		assertTrue(sms.moveToFirst());
		assertEquals("13900139000", sms.getString(0));
		assertEquals(card.getString(R.string.notice), sms.getString(1));
		sms.close();
		Intent send;
		// Skips the other started services until one carries zndx.from 17. If none does,
		// getNextStartedService returns null and the test fails with a NullPointerException.
		while ((send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getIntExtra("zndx.from", 0) != 17) {
		}
		assertEquals("13900139000", send.getStringExtra("phoneNumber"));
	}

	@Test
	public void threadMenuOpensTheCardWithTheContactsPhoto() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addPhoto(id, TestCrashApplication.png());
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "你好", 1000L);
		ZndxGroups main = activated();
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		// Calls the long-click listener directly with a freshly built row for thread 0, so no
		// touch timing is involved. Menu item 1 then opens the card.
		threads.getOnItemLongClickListener().onItemLongClick(threads, threads.getAdapter().getView(0, null, threads), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ZndxContactInformation.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("install", -1));
		// The card gets the contact's photo as a content Uri string, built from the contact id.
		assertEquals("content://com.android.contacts/contacts/" + id + "/photo", open.getStringExtra("photo"));
		ZndxContactInformation card = (ZndxContactInformation) StartRun.start(open);
		assertTrue(((ImageView) card.findViewById(R.id.contact_photo)).getDrawable() != null);
	}

	@Test
	public void threadPhotosStillLoadAfterOneCouldNotBeOpenedOrNoLongerDecodes() throws Exception {
		int zhang = TestCrashApplication.addContact("张三", "13800138000");
		int li = TestCrashApplication.addContact("李四", "13900139000");
		// A photo row with no image data. The first load for 张三 fails, and the row keeps the
		// default portrait.
		TestCrashApplication.addPhoto(zhang, null);
		TestCrashApplication.addPhoto(li, TestCrashApplication.png());
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "你好", 2000L);
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13900139000", "你好", 1000L);
		ZndxGroups main = activated();
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		// 张三 的头像行还没有图片, 打不开; 有了图片后再显示就是它
		assertSame(ZndxAdapterHelp.defaultBitmap, photoOf(threads, "张三"));
		TestCrashApplication.addPhoto(zhang, TestCrashApplication.png());
		assertNotSame(ZndxAdapterHelp.defaultBitmap, photoOf(threads, "张三"));
		// 换成解不出的图片(如手机上解得 null)后联系人变了, 列表重读头像; 李四 的照之后照样显示
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		TestCrashApplication.addPhoto(zhang, new byte[] { 1, 2, 3 });
		// The contact-change broadcast makes the thread list reload its photos. 李四's row must
		// still get its own picture after 张三's photo fails to decode.
		main.sendBroadcast(new Intent(ActionUtils.ACTION_CONTACT_CHANGE_RECEIVER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(ZndxAdapterHelp.defaultBitmap, photoOf(threads, "李四"));
	}

	@Test
	public void aGroupIsRenamedLosesAMemberAndIsDissolved() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addContact("李四", "13900139000");
		ZndxGroups main = contactsPage();
		View group = newGroup(main, "同学");
		LinearLayout left = (LinearLayout) main.findViewById(R.id.contact_left);
		// The member is added straight through ContactsList, so only renaming, removal and
		// dissolving go through the UI.
		MessageUtility.getContactsList(main).insertContactsInGroup(groupIds("同学"), id);
		group.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		nameGroup("校友");
		assertEquals("校友", ((TextView) group.findViewById(R.id.select)).getText().toString());
		// The rename changes the stored group title: exactly one group now has the new name.
		assertEquals(1, groupIds("校友").size());
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		assertEquals(1, contacts.getAdapter().getCount());
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.c_imgbtn).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The item's position is looked up by its label in contact_long_7, so the test follows the
		// menu if its items are reordered.
		shadowOf(menu).clickOnItem(Arrays.asList(main.getResources().getStringArray(R.array.contact_long_7)).indexOf("移出分组"));
		assertEquals(0, MessageUtility.getContactsList(main).GetGroupListCursor(groupIds("校友")).getCount());
		group.performLongClick();
		// Item 1 of the group's long-press menu dissolves it. The group disappears from the
		// provider, and its row leaves the left column.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, groupIds("校友").size());
		assertEquals(-1, left.indexOfChild(group));
	}

	@Test
	public void aContactDraggedOntoAGroupJoinsIt() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		ZndxGroups main = contactsPage();
		View group = newGroup(main, "同学");
		LinearLayout left = (LinearLayout) main.findViewById(R.id.contact_left);
		// Selects left entry 0, so the list shows 张三. Idling then lets the list lay out its row
		// before the screen positions are measured.
		left.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View row = ((ListView) main.findViewById(R.id.lstContact)).getChildAt(0);
		int[] from = new int[2], to = new int[2];
		row.getLocationOnScreen(from);
		group.getLocationOnScreen(to);
		// 长按张三, 拖到分组上, 在那一行的下沿松开 (左列的行按更高的状态栏量出)
		touch(main, MotionEvent.ACTION_DOWN, from[0] + row.getWidth() / 2, from[1] + row.getHeight() / 2);
		// Holds the finger down for twice the long-press timeout, so the long press that starts
		// the drag fires.
		shadowOf(Looper.getMainLooper()).idleFor(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		// Releases one pixel above the group row's bottom edge. A point in the middle of the row
		// would not test how the left column's offset is measured.
		touch(main, MotionEvent.ACTION_MOVE, to[0] + group.getWidth() / 2, to[1] + group.getHeight() - 1);
		touch(main, MotionEvent.ACTION_UP, to[0] + group.getWidth() / 2, to[1] + group.getHeight() - 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要将\"张三\"添加到 \"同学\" 组？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MessageUtility.getContactsList(main).GetGroupListCursor(groupIds("同学")).getCount());
	}

	@Test
	public void theLetterStripFindsTheLetterPastANameStartingWithAVowel() throws Exception {
		String[] names = { "安娜", "白云", "陈晨", "邓丽", "方芳", "高峰", "胡歌", "马丁", "孙丽", "王五", "谢娜", "张三" };
		for (int i = 0; i < names.length; i++) {
			// Gives each contact a distinct number, 13800138010 through 13800138021.
			TestCrashApplication.addContact(names[i], "138001380" + (10 + i));
		}
		ZndxGroups main = contactsPage();
		shadowOf(Looper.getMainLooper()).idle();
		View strip = main.findViewById(R.id.scrollView);
		int[] at = new int[2];
		strip.getLocationOnScreen(at);
		// g 是第 7 个字母
		touch(main, MotionEvent.ACTION_DOWN, at[0] + strip.getWidth() / 2, at[1] + main.findViewById(R.id.change_textview1).getHeight() * 6.5f / 26);
		shadowOf(Looper.getMainLooper()).idle();
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		assertEquals("高峰", ((Map<?, ?>) contacts.getItemAtPosition(contacts.getFirstVisiblePosition())).get("name"));
	}

	@Test
	public void theLetterPopupOutlastsTheLiftAndHidesOnItsOwnUntilTheScreenIsDestroyed() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		ZndxGroups main = contactsPage();
		shadowOf(Looper.getMainLooper()).idle();
		View strip = main.findViewById(R.id.scrollView), popup = main.findViewById(R.id.change_image);
		int[] at = new int[2];
		strip.getLocationOnScreen(at);
		// 沿字母列往下拖: 滚动条接过这一下, 抬起由它处理
		float x = at[0] + strip.getWidth() / 2, y = at[1] + 20;
		touch(main, MotionEvent.ACTION_DOWN, x, y);
		touch(main, MotionEvent.ACTION_MOVE, x, y + 60);
		touch(main, MotionEvent.ACTION_MOVE, x, y + 120);
		touch(main, MotionEvent.ACTION_UP, x, y + 120);
		// 抬起时界面不等: 字母图还在, 一秒后收起
		assertEquals(View.VISIBLE, popup.getVisibility());
		// The popup stays visible at the lift and hides on its own after one second of main-looper
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, popup.getVisibility());
		// 界面销毁, 那个线程也结束
		int running = letterThreads();
		new Instrumentation().callActivityOnDestroy(main);
		// Waits up to 60 × 50 ms, about 3 s, for exactly one watcher thread to end after the page
		// is destroyed.
		for (int i = 0; i < 60 && letterThreads() == running; i++) {
			Thread.sleep(50);
		}
		assertEquals(running - 1, letterThreads());
	}

	@Test
	public void contactsDeletedTogetherLeaveTheList() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		int li = TestCrashApplication.addContact("李四", "13900139000");
		TestCrashApplication.addContact("王五", "13700137000");
		ZndxGroups main = contactsPage();
		// Menu item 1 puts the list into multi-select mode. The two rows tapped next are 李四 and
		// 王五, which leaves 张三.
		shadowOf(main).clickMenuItem(1);
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		contacts.performItemClick(null, 0, 0);
		contacts.performItemClick(null, 1, 1);
		// the comparisons and cache rebuilds on other threads wait until the click has rebuilt the list
		synchronized (MessageUtility.class) {
			synchronized (ContactsList.class) {
				main.findViewById(R.id.deleteContacts).performClick();
				assertEquals(1, contacts.getAdapter().getCount());
			}
		}
		// 删除在各自的线程上, 联系人表比对之后才重建缓存并通知; 那之后也不回来
		for (int i = 0; i < 100 && MessageUtility.getContactsList(main).getContactByContactId(li) != null; i++) {
			Thread.sleep(50);
			StartRun.settle();
		}
		StartRun.settle();
		assertEquals(1, contacts.getAdapter().getCount());
		assertEquals("张三", ((Map<?, ?>) contacts.getAdapter().getItem(0)).get("name"));
		LinearLayout left = (LinearLayout) main.findViewById(R.id.contact_left);
		// The count in left entry 0 must drop to 1 along with the list.
		assertEquals("1", ((TextView) left.getChildAt(0).findViewById(R.id.count)).getText().toString());
	}

	/** Threads running the main screen's letter-popup loop. */
	private static int letterThreads() {
		// Counts each thread once if any frame of its stack runs inside ZndxGroups' nested
		// LetterPopupWatcher class. The break stops a deep stack from being counted twice.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(ZndxGroups.class.getName() + "$LetterPopupWatcher")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** A finger at (x, y) on the screen, handed to the window as the phone does. */
	private static void touch(Activity activity, int action, float x, float y) {
		// The down time is 0 and the event time is now, with no meta state. Dispatching through
		// the activity routes the event through its window's view tree, and the event is recycled
		// after use.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** 新建分组 from the contacts page; returns its row in the left column. */
	private static View newGroup(ZndxGroups main, String name) {
		main.findViewById(R.id.btnNewContact).performClick();
		// Item 1 of the page's new-item menu creates a group. Its row is appended as the last
		// child of the left column.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		nameGroup(name);
		LinearLayout left = (LinearLayout) main.findViewById(R.id.contact_left);
		return left.getChildAt(left.getChildCount() - 1);
	}

	private static void nameGroup(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartRun.settle();
	}

	/** Ids of the live groups of that title in the phone's contacts store. */
	private static ArrayList<Integer> groupIds(String title) {
		// Passes a selection on the title column and a fresh list, which FillSameNameGroupId fills
		// with every matching group id.
		return MessageUtility.getContactsList(RuntimeEnvironment.getApplication()).FillSameNameGroupId("title = '" + title + "'", new ArrayList<Integer>());
	}

	/** On the card: photo, 相册选取, and the picker sends back that result. */
	private static ZndxContactInformation pickAlbumPhoto(int id, Intent back) {
		ZndxContactInformation card = Robolectric.buildActivity(ZndxContactInformation.class, card(id, "")).setup().get();
		card.findViewById(R.id.contact_photo).performClick();
		// Item 1 of the photo menu picks from the album and must start ACTION_GET_CONTENT. The
		// given intent is then delivered as that request's result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, back);
		return card;
	}

	/** The photo that thread's row shows once its loading is done (the default portrait while it waits). */
	private static Bitmap photoOf(ListView threads, String name) throws InterruptedException {
		for (int i = 0; i < threads.getAdapter().getCount(); i++) {
			View row = threads.getAdapter().getView(i, null, threads);
			if (((TextView) row.findViewById(R.id.t_names)).getText().toString().equals(name)) {
				ImageView photo = (ImageView) row.findViewById(R.id.t_contactPhoto);
				// Polls up to 20 × 50 ms, about 1 s, while the row still shows the shared default
				// portrait. If it never changes, the default is returned.
				for (int n = 0; n < 20 && ((BitmapDrawable) photo.getDrawable()).getBitmap() == ZndxAdapterHelp.defaultBitmap; n++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
				}
				return ((BitmapDrawable) photo.getDrawable()).getBitmap();
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static int photoId(ContentResolver resolver, int contactId) {
		// Reads photo_id from the aggregated contact row. The tests treat 0 as no photo stored.
		Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), new String[] { "photo_id" }, null, null, null);
		c.moveToFirst();
		int photo = c.getInt(0);
		c.close();
		return photo;
	}

	/** The main screen at its contacts page. */
	private static ZndxGroups contactsPage() throws Exception {
		ZndxGroups main = activated();
		main.findViewById(R.id.btnContacts).performClick();
		return main;
	}

	/** The main screen, reached on first launch by skipping the guide and activating. */
	static ZndxGroups activated() throws Exception {
		// First launch shows the guide. Skipping it and pressing the activate button leads to the
		// main screen, which StartRun.follow returns.
		StartExplain explain = (StartExplain) StartRun.launch();
		explain.findViewById(R.id.skip01).performClick();
		explain.findViewById(R.id.btnJiHuo).performClick();
		return (ZndxGroups) StartRun.follow(explain);
	}

	/** The extras the contacts page gives a card (toContact). */
	static Intent card(int id, String name) {
		Intent intent = new Intent();
		intent.putExtra("contactId", id);
		intent.putExtra("name", name);
		intent.putExtra("install", 0);
		intent.putExtra("photoFlag", 0);
		// Here photo is a drawable resource id, whereas the thread menu passes a content Uri
		// string.
		intent.putExtra("photo", R.drawable.portrait);
		return intent;
	}

	/** Taps the row of that name. */
	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Builds each row only to read its name, then clicks it at its own position with that
			// row.
			if (((TextView) row.findViewById(R.id.dialog_names)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
