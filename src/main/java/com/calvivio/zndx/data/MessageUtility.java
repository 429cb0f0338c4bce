/*
 * Gives shared, lazily built access to the thread list and contact list, and builds per-thread
 * message lists and a search list. The search list merges system SMS rows with the app's IM
 * messages. Every method that builds or refreshes shared data locks on MessageUtility.class, so
 * these operations run one at a time. The rest are stateless string helpers that normalize phone
 * numbers and display names and split file names from paths, plus a cached local line number and
 * the app's external storage folder.
 */
package com.calvivio.zndx.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class MessageUtility {

	/**
	 * Lazily created singletons; getters fill them on first use under the class lock and only then
	 * publish them, so a caller that sees one non-null gets it filled.
	 */
	static public volatile ThreadList threadsList = null;
	static public volatile ContactsList contactsList = null;
	
	
	public static ContactsList getContactsList(Context context) {
		if (contactsList == null) {
			synchronized(MessageUtility.class) {
				if (contactsList == null) {
					ContactsList list = new ContactsList();
					list.SysContactsCompare2Local(context);
					contactsList = list;
				}
			}
		}
		return contactsList;
	}
	
	/**
	 * Creates the list if needed, then refreshes it in place; the method is already synchronized
	 * on the class, so the inner lock is reentrant.
	 */
	public static synchronized void compareSys(Context context) {
		if (contactsList == null) {
			synchronized(MessageUtility.class) {
				if (contactsList == null) {
					contactsList = new ContactsList();
				}
			}
		}
		contactsList.SysContactsCompare2Local(context);
	}

	public static ThreadList getThreadsList(Context context) {
		if (threadsList == null) {
			synchronized(MessageUtility.class) {
				if (threadsList == null) {
					ThreadList list = new ThreadList();
					list.refresh(context);
					threadsList = list;
				}
			}
		}
		return threadsList;
	}
	
	/**
	 * Unlike getThreadsList, this always refreshes, and it does so in place while holding the
	 * class lock.
	 */
	public static void refreshThread(Context context) {
		synchronized(MessageUtility.class) {
			if (threadsList == null) {
				threadsList = new ThreadList();
			}
			threadsList.refresh(context);
		}
	}
	
	/**
	 * Each call builds a fresh MessageList; the class lock serializes concurrent builds.
	 */
	public static MessageList getMessageList(Context context, int id, int[] threadIds) {
		synchronized(MessageUtility.class) {
		MessageList result = new MessageList(0);
			result.GetListByThreads(context, id, threadIds);
		
		return result;
		}
	}
	
	/**
	 * Returns a new empty list; phone is not used.
	 */
	public static MessageList getMessageList(Context context, String phone) {
		synchronized(MessageUtility.class) {
		return new MessageList(0);
		}
	}

	/**
	 * getSearchList reads both cursors by position, so the order here fixes index 0 as id, 1 as
	 * address, 2 as date, 3 as body and 4 as thread_id.
	 */
	private static final String[] SYS_MESSAGE_SQL = { "_id",
			"address", "date", "body", "thread_id" };

	public static ArrayList<SearchMessage> getSearchList(Context context) {
		synchronized(MessageUtility.class) {
			ArrayList<SearchMessage> list = new ArrayList<SearchMessage>();
	
			Cursor c = context.getContentResolver().query(
					Uri.parse("content://sms/"), SYS_MESSAGE_SQL ,
					null, null, null);
	
			if (c.moveToFirst()) {
				do {
					SearchMessage sm = new SearchMessage();
					sm.address = c.getString(1);
					sm.messageId = c.getInt(0);
					sm.date = c.getLong(2);
					sm.message = c.getString(3);
					sm.threadId = c.getInt(4);
					list.add(sm);
				} while (c.moveToNext());
			}
			c.close();
			
			// IM rows are read with the same column positions as the SMS query, and their ids are
			// not offset, so they can equal SMS ids.
			Cursor c1 = MyDbFactory.getDBAdapter(context).getIMMessages();
			if (c1.moveToFirst()) {
				do {
					SearchMessage sm = new SearchMessage();
					sm.address = c1.getString(1);
					sm.messageId = c1.getInt(0);
					sm.date = c1.getLong(2);
					sm.message = c1.getString(3);
					sm.threadId = c1.getInt(4);
					list.add(sm);
				} while (c1.moveToNext());
			}
			c1.close();
			
			return list;
		}
		}

	public static String filterName(String name) {
		if (name == null) {
			return "";
		} else if (name.startsWith("+86")) {
			name = name.substring(3);
		} else if (name.startsWith("#90@")) {
			name = "智信小秘书";
		} else if (name.startsWith("#91@")) {
			name = "好友推荐小助手";
		}
		return name;
	}

	/**
	 * Strips +86, then removes five characters after a 179 prefix, e.g. "17951138..." becomes
	 * "138..."; a 179 number of fewer than five characters is left whole. Any character besides
	 * digits and dashes makes the result empty, except "#9" prefixes, which return unchanged.
	 */
	public static String filter86phone(String phone) {
		if (phone == null) {
			return "";
		}
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		}

		if (phone.startsWith("179") && phone.length() >= 5) {
			// A 179 number of exactly five characters becomes empty.
			phone = phone.substring(5);
		}
		// This check follows the +86 strip, so "+86#9x" returns "#9x".
		if (phone.startsWith("#9")) {
			return phone;
		}
		boolean phoneSure = true;
		StringBuilder phoneTemp = new StringBuilder();
		for (int i = 0; i < phone.length(); i++) {
			char tempChar = phone.charAt(i);
			if (tempChar >= '0' && tempChar <= '9') {
				phoneTemp.append(tempChar);
			}
			else if(tempChar == '-') {
				// dashes are skipped
			}
			else {
				phoneSure = false;
				break;
			}
		}
		if (phoneSure) {
			phone = phoneTemp.toString();
		}
		else {
			phone =  "";
		}
		return phone;
	}

	/**
	 * An exact "12520" is kept; otherwise everything before the first '1' found from index 2 on is
	 * dropped. Indexes 2 to 4 hold 5, 2 and 0, so "1252013" becomes "13". Without a later '1' the
	 * first five characters go, and null is returned as null.
	 */
	public static String filter12520phone(String phone) {
		if (phone != null && phone.equals("12520")) {
			return phone;
		} else if (phone != null && phone.startsWith("12520")) {
			int i = phone.indexOf('1',2);
			if (i > 0) {
				phone = phone.substring(i);
			} else {
				phone = phone.substring(5);
			}
		}
		return phone;
	}
	private static String sLocalNumber = null;
	/**
	 * The number is read once and cached; a null is stored as "", so the lookup is never repeated.
	 */
	public static String getLocalNumber() {
		if (sLocalNumber == null) {
			TelephonyManager phoneMgr = TelephonyManager.getDefault();
			sLocalNumber = phoneMgr.getLine1Number();
			if (sLocalNumber == null) sLocalNumber = "";
		}
		return sLocalNumber;
	}

	// 从路径中分离出文件名
	public static String getFileNameByUrl(String url) {
		if (url == null || url.length() == 0)
			return null;
		int len = url.length();
		int index = -1;
		String fileName = null;
		index = url.lastIndexOf('/');
		if (index > 0) {
			if (len > index + 1) {
				fileName = url.substring(index + 1);
			}
		} else {
			fileName = url;
		}
		return fileName;
	}
	
	/**
	 * Only builds the path under external storage; the folder is not created.
	 */
	public static String getFileDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/zndx";
	}
}
