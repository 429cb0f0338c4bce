/*
 * Checks the app's own database adapter and the readers of the phone's SMS, MMS and contact data.
 * Each test runs on a fresh application whose statics TestCrashApplication has reset, so
 * MyDbFactory hands out a new adapter each time.
 */
package com.calvivio.zndx.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.calvivio.zndx.TestCrashApplication;
import com.calvivio.zndx.utils.PinyinUtil;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void schemaNumbersLocalAndPrivateMessagesApart() {
		Context c = RuntimeEnvironment.getApplication();
		MyDbAdapter db = MyDbFactory.getDBAdapter(c);
		// The first local message and its thread both get id 100000001. A private message inserted
		// with 200000001 keeps that id, so the two kinds sit in separate id ranges.
		int messageId = db.InsertTextMessage(c, "13800138000", "你好", 3, 0);
		assertEquals(100000001, messageId);
		Cursor thread = db.queryThreads();
		assertTrue(thread.moveToFirst());
		assertEquals(100000001, thread.getInt(thread.getColumnIndex("_id")));
		thread.close();
		assertEquals(200000001, db.InsertTextMessage2Sm(200000001, c, "13800138000", "私密", 3, 0, 0, 0));
	}

	@Test
	public void privatePasswordIsDeletedAndAPrivateContactStored() {
		MyDbAdapter db = MyDbFactory.getDBAdapter(RuntimeEnvironment.getApplication());
		db.InsertIntoPassword("1234");
		// After deleting, the password reads back as an empty string; both the delete and the
		// private-contact insert return 0.
		assertEquals(0, db.deletePrivatePassword());
		assertEquals("", db.getPrivatePassword());
		assertEquals(0, db.insertIntoPrivateContact("7", "王五", "13900000001", "0"));
	}

	@Test
	public void reOpenAfterCloseOpensTheAppDatabase() {
		MyDbAdapter db = MyDbFactory.getDBAdapter(RuntimeEnvironment.getApplication());
		db.InsertIntoPassword("1234");
		// close then reOpen must reach the same database, since the password written before close
		// is read back afterwards.
		db.close();
		db.reOpen();
		assertEquals("1234", db.getPrivatePassword());
	}

	@Test
	public void anSmsFromAShort179NumberListsItsThread() {
		Context c = RuntimeEnvironment.getApplication();
		// No contact has this number, so the thread's contactName is expected to be the number
		// itself.
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "1795", "验证码 8080", 1000L);
		ThreadList threads = MessageUtility.getThreadsList(c);
		assertEquals(1, threads.list.size());
		assertEquals("1795", threads.list.get(0).contactName);
	}

	@Test
	public void anMmsPartOfAnotherTypeIsLeftOut() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long mid = ContentUris.parseId(cr.insert(Uri.parse("content://mms/inbox"), new ContentValues()));
		addPart(cr, mid, "text/plain", "铃声");
		// One text/plain part and one application/ogg part; only the text survives in content,
		// with type 0.
		addPart(cr, mid, "application/ogg", null);
		SmsMmsIMMessage m = new SmsMmsIMMessage();
		MMSOption.selectById(RuntimeEnvironment.getApplication(), (int) mid, m);
		assertArrayEquals(new String[] { "铃声" }, m.content);
		assertArrayEquals(new int[] { 0 }, m.contentType);
	}

	private static void addPart(ContentResolver cr, long mid, String ct, String text) {
		ContentValues v = new ContentValues();
		v.put("seq", 0);
		v.put("ct", ct);
		v.put("text", text);
		cr.insert(Uri.parse("content://mms/" + mid + "/part"), v);
	}

	@Test
	public void pinyinOfAMixedName() {
		// Each Chinese character becomes its pinyin followed by a digit, and the Latin letters
		// come out in upper case.
		assertEquals("Zhang1San1TOM", PinyinUtil.getPinyin("张三Tom"));
	}
}
