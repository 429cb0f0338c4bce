package com.calvivio.zndx;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.ThreadList;
import com.calvivio.zndx.stubs.DeviceProvider;
import com.calvivio.zndx.transaction.ZndxMessageService;

/**
 * The application of every Robolectric run (Robolectric takes "Test" + the manifest's application
 * class when it is on the classpath): the one shared place that clears the app's statics left by
 * an earlier test, starts the app as on a phone, and registers the phone's providers
 * (stubs/DeviceProvider) for their authorities. Tests put device rows with the helpers below.
 */
public class TestCrashApplication extends CrashApplication {

	@Override
	public void onCreate() {
		// Statics go back to their first values before super.onCreate, so the app starts as if in
		// a fresh JVM and not with state from the previous test.
		reset();
		//手机的存储卡已插好
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card is marked mounted before super.onCreate, so the app's start already sees it.
		super.onCreate();
		// The phone's provider is registered under DeviceProvider.AUTHORITIES only, so every
		// device row the helpers below put goes to that one stub.
		ProviderInfo info = new ProviderInfo();
		info.authority = DeviceProvider.AUTHORITIES;
		Robolectric.buildContentProvider(DeviceProvider.class).create(info);
	}

	/** Statics that live across tests in one JVM go back to their first values. */
	private static void reset() {
		// Fields that are private are set by reflection. Any reflection failure, such as a renamed
		// field, stops the application start and so fails the test, instead of leaving one static
		// stale.
		try {
			if (MessageUtility.contactsList != null) {
				// its writer thread would go on with the last test's context
				((Handler) get(MessageUtility.contactsList, "dh")).getLooper().quit();
			}
			set(MyDbFactory.class, "_db", null);
			set(MyMsgStation.class, "instance", null);
			MessageUtility.contactsList = null;
			MessageUtility.threadsList = null;
			ThreadList.IsReadFinsh = false;
			MessageList.deleteIds.clear();
			StartRun.running = null;
			ZndxMessageService.context = null;
			ZndxMessageService.myOnlineFlag = 0;
			ZndxMessageService.registerFlag = 0;
			ZndxMessageService.syncFlag = 0;
			ZndxMessageService.lastSync = 0;
			ZndxMessageService.card = null;
			ZndxMessageService.noti = 0;
			ZndxMessageService.version = "";
			set(ZndxMessageService.class, "settings", null);
			standin.ImServer.reset();
			myGIFHelp.gifHelp = null;
			myGIFHelp.gifInfos.clear();
			myGIFHelp.gifmap.clear();
			ZndxAdapterHelp.map.clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads an instance field declared on the owner's own class. getDeclaredField does not look
	 * into superclasses.
	 */
	private static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Sets a static field. The null target is only valid for statics.
	 */
	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A contact in the phone's contacts store, with a phone row per number; returns its contact id. */
	public static int addContact(String name, String... phones) {
		// An empty raw contact. The provider decides which contact it joins, so the contact id is
		// read back from it below.
		Uri raw = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		long rawId = ContentUris.parseId(raw);
		addData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
		// With no phones, the contact has only its name row.
		for (String phone : phones) {
			addData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		}
		// Expects exactly the raw contact just inserted, so the first row is taken without a
		// check.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(raw, new String[] { "contact_id" }, null, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	private static void addData(long rawId, String mimetype, String data1) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		v.put(ContactsContract.Data.MIMETYPE, mimetype);
		v.put(ContactsContract.Data.DATA1, data1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** Another raw contact of that contact, so the raw contact ids of contacts added later differ from their contact ids. */
	public static void addRawContact(int contactId) {
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
	}

	/** A photo row for the contact (with no picture if null); the contact shows its last one. */
	public static void addPhoto(int contactId, byte[] picture) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Precondition: the contact has at least one raw contact. Otherwise moveToFirst fails and
		// getInt throws. The photo goes to the first raw contact found.
		Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" }, "contact_id=" + contactId, null, null);
		raw.moveToFirst();
		ContentValues photo = new ContentValues();
		photo.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getInt(0));
		photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, picture);
		resolver.insert(ContactsContract.Data.CONTENT_URI, photo);
		raw.close();
	}

	public static byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 80x80 bitmap. PNG is lossless, so the quality argument of 100 has no effect.
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** An SMS in the phone's message store (box: Telephony.Sms.Inbox.CONTENT_URI, Sent…); returns its id. */
	public static int addSms(Uri box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put(Telephony.Sms.ADDRESS, address);
		v.put(Telephony.Sms.BODY, body);
		v.put(Telephony.Sms.DATE, date);
		// The provider's long id is narrowed to int, as the app's ids are.
		return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(box, v));
	}

	/**
	 * An SMS arrives from that number (+ for an international one): the phone stores it in its inbox, then broadcasts
	 * SMS_RECEIVED with its GSM PDU (SMS-DELIVER, UCS-2); returns the inbox row's id.
	 */
	public static int receiveSms(String from, String body) {
		// The row is stored before the broadcast, so the receiving code already finds it. The
		// returned id is this inbox row's.
		int id = addSms(Telephony.Sms.Inbox.CONTENT_URI, from, body, System.currentTimeMillis());
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre
		pdu.write(4); // SMS-DELIVER
		// Every '+' is removed. The address length that follows counts digits, not bytes.
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81); // international or national number
		// Semi-octet form: an odd count is padded with F, and each pair is written low digit
		// first. For example, "13800138000" becomes "13800138000F", and its first pair "13" is
		// written as 0x31.
		digits = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier 0 and data coding scheme 8 (UCS-2).
		pdu.write(0);
		pdu.write(8);
		byte[] time = { 0x62, 0x30, 0x10, 0x21, 0, 0, 0x23 }; // 2026-03-01 12:00:00 +8
		pdu.write(time, 0, time.length);
		// The length is one octet of UTF-16 bytes. So the body must fit in 140 octets (70 chars),
		// because write(int) keeps only the low 8 bits.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// "3gpp" makes the PDU parse as GSM, not CDMA.
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		return id;
	}
}
