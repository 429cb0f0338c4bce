/*
 * Tests account and server jobs: activation, IM delivery to the main list, install marks on
 * contacts, version update download, my-card photo upload and crop, feedback, friend requests and
 * friend photos. Almost every test begins with activate, which walks the first-launch screens with
 * a nickname and returns the main ZndxGroups screen. Results are checked in ImServer's recorded
 * users and feedback, or in the app's database, files and contacts. The phone setup gives the
 * device a line number and device id before each test. The cleanup clears the system properties
 * the update test gives ImServer.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.HttpUtils;
import com.calvivio.zndx.transaction.ZndxMessageService;

import standin.ImServer;

/** Account and server jobs: the app's screens, the service and the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * ME is the line number that activation registers; IMEI is the device id the server keeps for
	 * that user.
	 */
	private static final String ME = "13800000000", FRIEND = "13900000001", IMEI = "860000000000001";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		// The app reads the line number and device id, which Android guards with READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(ME);
		shadowOf(tm).setDeviceId(IMEI);
	}

	@After
	public void serverSettings() {
		// Only the update test sets these, and clearing them stops its version and package from
		// leaking into later tests.
		System.clearProperty("imserver.version");
		System.clearProperty("imserver.package");
	}

	/** First launch, the name on the card page, 激活 with the SIM's number. */
	private ZndxGroups activate() throws Exception {
		// launch returns the first screen. skip01 moves to the card page, where the nickname is
		// typed before btnJiHuo activates.
		StartExplain explain = (StartExplain) StartRun.launch();
		explain.findViewById(R.id.skip01).performClick();
		((EditText) explain.findViewById(R.id.etnc)).setText("小明");
		explain.findViewById(R.id.btnJiHuo).performClick();
		// follow returns the screen that activation started; settle then runs its pending work.
		ZndxGroups main = (ZndxGroups) StartRun.follow(explain);
		StartRun.settle();
		return main;
	}

	/** Picks a photo for my card from the album; back is what the picker returns. */
	private static void pickMyCardPhoto(ZndxGroups main, Intent back) {
		main.findViewById(R.id.btnMycard).performClick();
		main.findViewById(R.id.cardPhoto).performClick();
		// Dialog item 1 is the album; the picker's request is answered with back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, back);
	}

	@Test
	public void activatingRegistersTheNumberAndNameAndTheCardShowsTheNumber() throws Exception {
		ZndxGroups main = activate();
		// In the server's user record, index 0 is the name and index 2 the device id.
		assertEquals("小明", ImServer.user(ME)[0]);
		assertEquals(IMEI, ImServer.user(ME)[2]);
		assertEquals(ME, ((TextView) main.findViewById(R.id.cardPhone)).getText().toString());
		assertEquals(1, ZndxMessageService.registerFlag);
	}

	@Test
	public void anImMessageArrivingWhileTheMainScreenShowsGoesToItsListAndOpensNoPopup() throws Exception {
		ZndxGroups main = activate();
		// An IM text sent to my own number comes straight back to this device.
		ServiceTransaction.sendTextMessage(app, ME, new String[]{ME}, "在吗", 1, 1);
		StartRun.settle();
		StartRun.settle();
		// No activity starts, so no popup opened while the main screen was showing.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		View row = threads.getAdapter().getView(0, null, threads);
		assertEquals("在吗", ((TextView) row.findViewById(R.id.t_texts)).getText().toString());
		// The row shows the text with an unread count of 1.
		assertEquals("1", ((TextView) row.findViewById(R.id.t_unreadCount)).getText().toString());
	}

	@Test
	public void aContactWhoseNumberIsRegisteredShowsTheInstallMarkAfterTheSync() throws Exception {
		TestCrashApplication.addContact("李四", FRIEND);
		TestCrashApplication.addContact("王五", "13700000002");
		// The friend is registered on the server before activation, so the contact sync finds that
		// number.
		ImServer.register(FRIEND, "李四", "女");
		ZndxGroups main = activate();
		main.findViewById(R.id.btnContacts).performClick();
		StartRun.settle();
		ListView contacts = (ListView) main.findViewById(R.id.lstContact);
		// Row 0 shows the install mark; row 1, whose number is not registered, hides it.
		assertEquals(View.VISIBLE, contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.c_contactInstall).getVisibility());
		assertEquals(View.GONE, contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.c_contactInstall).getVisibility());
	}

	@Test
	public void aNewerVersionOnTheServerOffersTheUpdateWhichDownloadsThePackage() throws Exception {
		// the app maker puts the package on its file host and names it in the IM server's settings
		File apk = new File(app.getCacheDir(), "new.apk");
		byte[] bytes = "PK new version".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(bytes);
		out.close();
		// The uploaded package's address and the newer version 9.0 become ImServer's settings
		// through system properties.
		System.setProperty("imserver.package", HttpUtils.uploadFileByHttp("http://files.example:8009/up/up.aspx", apk.getPath()));
		System.setProperty("imserver.version", "9.0");
		ZndxGroups main = activate();
		((ListView) main.findViewById(R.id.lstMore)).performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkVersion).performClick();
		StartRun.settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(((TextView) offer.findViewById(R.id.tvupdata)).getText().toString().contains("9.0"));
		offer.findViewById(R.id.btnsureupdata).performClick();
		// stored in the app's own files, where no other app can replace it, then handed to the installer
		android.content.Intent install = null;
		// Polls up to 200 times, 50 ms apart, until the download finishes and the installer is
		// started.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			StartRun.settle();
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is written to the app's private files as zndx.apk, and the installer intent
		// points at that file.
		assertEquals(app.getFileStreamPath("zndx.apk").getPath(), install.getData().getPath());
		assertArrayEquals(bytes, Files.readAllBytes(app.getFileStreamPath("zndx.apk").toPath()));
	}

	@Test
	public void anAlbumPhotoOnMyCardIsUploadedAsTheHeadAndTheCardKeepsItsChannel() throws Exception {
		ZndxGroups main = activate();
		// The album returns the photo as a bitmap in the data extra.
		pickMyCardPhoto(main, new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
		// 176: the upload and the card go out on the service's thread
		for (int i = 0; i < 100 && ImServer.user(ME)[3].length() == 0; i++) {
			Thread.sleep(50);
			StartRun.settle();
		}
		assertTrue(ImServer.user(ME)[3].startsWith("http://files.example"));
		// the photo flag is not the channel (res/raw/channel)
		assertEquals(0, MyDbFactory.getDBAdapter(app).getMyCard("", "0", true).channel);
	}

	@Test
	public void myCardPhotoGoesToTheCropFromAnAlbumPickOfOnlyTheImageOrAfterTheScreenWasRecreated() throws Exception {
		ZndxGroups main = activate();
		Uri image = Uri.parse("content://media/external/images/media/1");
		// This time the album returns only a content Uri; the crop screen started next gets that
		// same Uri.
		pickMyCardPhoto(main, new Intent().setData(image));
		assertEquals(image, shadowOf(main).getNextStartedActivity().getData());
		main.findViewById(R.id.cardPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// 相机开着时主界面被重建
		Bundle state = new Bundle();
		// Saving state and building a new ZndxGroups from it simulates the screen being recreated
		// while the camera was open.
		new Instrumentation().callActivityOnSaveInstanceState(main, state);
		ZndxGroups again = Robolectric.buildActivity(ZndxGroups.class).setup(state).get();
		shadowOf(again).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		// The rebuilt screen gets an empty result, yet the crop must still receive the output Uri
		// that the camera intent carried.
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(again).getNextStartedActivity().getData());
	}

	@Test
	public void anAlbumPhotoThatCannotBeStoredLeavesMyCardAsItWas() throws Exception {
		ZndxGroups main = activate();
		// 存储卡上没有 zndx 目录可用: 那个名字是个文件
		File dir = new File(MessageUtility.getFileDirectory());
		// Moving the directory away and creating a file with its name leaves no directory for the
		// photo.
		dir.renameTo(new File(dir.getPath() + ".old"));
		assertTrue(dir.createNewFile());
		pickMyCardPhoto(main, new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// No code 176 job, which uploads the photo, is started, so the card stays as it was.
			assertTrue(service.getIntExtra("zndx.from", 0) != 176);
		}
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		ZndxGroups main = activate();
		((ListView) main.findViewById(R.id.lstMore)).performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etxGather)).setText("很好用");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartRun.settle();
		StartRun.settle();
		// The server records the sender's number and the text, joined by |.
		assertEquals(ME + "|很好用", ImServer.feedback.get(0));
	}

	@Test
	public void aFriendRequestFromTheProfileArrivesAsAFriendCard() throws Exception {
		activate();
		android.content.Intent profile = new android.content.Intent(app, UserInfoApp.class);
		profile.putExtra("nc", "小明").putExtra("sex", "男").putExtra("uri", "/sdcard/zndx/none.jpg").putExtra("isfriend", 1)
				.putExtra("msg", IMEI + "[tymx.zndx]小明[tymx.zndx]男[tymx.zndx][tymx.zndx]" + ME + "[tymx.zndx]Friend:0");
		UserInfoApp info = Robolectric.buildActivity(UserInfoApp.class, profile).setup().get();
		info.findViewById(R.id.btnxx).performClick();
		StartRun.settle();
		Cursor c = MyDbFactory.getDBAdapter(app).queryThreads();
		String body = null;
		while (c.moveToNext()) {
			if ("#91@".equals(c.getString(c.getColumnIndex("address")))) {
				body = c.getString(c.getColumnIndex("message"));
			}
		}
		c.close();
		// The stored card under #91@ ends with Friend:1 instead of the profile's Friend:0.
		assertEquals(IMEI + "[tymx.zndx]小明[tymx.zndx]男[tymx.zndx][tymx.zndx]" + ME + "[tymx.zndx]Friend:1", body);
	}

	@Test
	public void aFriendsHeadBecomesThePhotoOfTheirContact() throws Exception {
		int first = TestCrashApplication.addContact("张三", "13800138000");
		// 张三 的第二个原始联系人: 之后的原始联系人 id 不再等于联系人 id
		TestCrashApplication.addRawContact(first);
		int id = TestCrashApplication.addContact("李四", FRIEND);
		// the friend's head is on the file host, as an upload puts it there
		File head = new File(app.getCacheDir(), "friendhead.png");
		Files.write(head.toPath(), TestCrashApplication.png());
		String url = HttpUtils.uploadFileByHttp("http://files.example:8009/up/up.aspx", head.getPath());
		// The code 2320 job carries the friend's fields joined by |, with the head's address
		// fourth and the number last.
		Intent card = new Intent().putExtra("zndx.from", 2320)
				.putExtra("message", IMEI + "|李四|男|" + url + "|" + FRIEND);
		Robolectric.buildService(ZndxMessageService.class, card).create().startCommand(0, 1);
		// 头像在它自己的线程上下载
		ContentResolver resolver = app.getContentResolver();
		// Polls up to 100 times, 50 ms apart, until either contact has a photo.
		for (int i = 0; i < 100 && ContactsTest.photoId(resolver, id) + ContactsTest.photoId(resolver, first) == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(ContactsTest.photoId(resolver, id) > 0);
		// The photo lands on the friend's contact, not on the contact whose id matches the
		// friend's raw contact id.
		assertEquals(0, ContactsTest.photoId(resolver, first));
	}
}
