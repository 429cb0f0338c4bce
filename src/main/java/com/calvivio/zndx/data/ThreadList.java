package com.calvivio.zndx.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.calvivio.zndx.utils.TimeChange;

/**
 * 会话列表: one ThreadClass per contact, merging all of its threads.
 */
public class ThreadList {
	public static boolean IsReadFinsh = false;
	public ArrayList<ThreadClass> list = new ArrayList<ThreadClass>();
	public HashMap<String, ThreadClass> idx_list = new HashMap<String, ThreadClass>();
	public HashMap<Integer, ThreadClass> tId2Class = new HashMap<Integer, ThreadClass>();
	public HashMap<Integer, String> tId2Phone = new HashMap<Integer, String>();

	public ThreadList() {
	}

	/**
	 * Rebuilds everything into new collections and swaps them in at the end, so readers keep a
	 * whole list: system threads (sms and mms, delivery reports left out) and local Threads, one
	 * entry per contact, unknown numbers each on their own, newest first.
	 */
	public synchronized void refresh(Context context) {
		ContactsList contacts = MessageUtility.getContactsList(context);
		ArrayList<ThreadClass> tempList = new ArrayList<ThreadClass>();
		HashMap<String, ThreadClass> tempIdx = new HashMap<String, ThreadClass>();
		HashMap<Integer, ThreadClass> tempTId = new HashMap<Integer, ThreadClass>();
		HashMap<Integer, String> tempPhone = new HashMap<Integer, String>();
		Map<Integer, ThreadClass> sys = new LinkedHashMap<Integer, ThreadClass>();

		// 系统短信
		Cursor cur = context.getContentResolver().query(Sms.CONTENT_URI,
				new String[] { Sms.THREAD_ID, Sms.ADDRESS, Sms.DATE, Sms.BODY, Sms.READ, Sms.TYPE }, null, null, null);
		while (cur.moveToNext()) {
			int threadId = cur.getInt(0);
			count(sys, threadId, cur.getLong(2), cur.getString(3), cur.getInt(5) == Sms.MESSAGE_TYPE_DRAFT ? 3 : 0, cur.getInt(4));
			if (cur.getString(1) != null && !tempPhone.containsKey(threadId)) {
				tempPhone.put(threadId, cur.getString(1));
			}
		}
		cur.close();
		// 系统彩信, 号码在 addr 表: 收到的取发信人, 发出的取收信人
		cur = context.getContentResolver().query(Mms.CONTENT_URI,
				new String[] { Mms.THREAD_ID, "date*1000 as date", Mms.READ, Mms._ID, Mms.MESSAGE_BOX },
				Mms.MESSAGE_TYPE + "<>134", null, null);
		while (cur.moveToNext()) {
			int threadId = cur.getInt(0);
			count(sys, threadId, cur.getLong(1), "", 1, cur.getInt(2));
			if (!tempPhone.containsKey(threadId)) {
				Cursor addr = context.getContentResolver().query(Uri.parse("content://mms/" + cur.getInt(3) + "/addr"),
						new String[] { Mms.Addr.ADDRESS }, Mms.Addr.TYPE + "=?",
						new String[] { cur.getInt(4) == Mms.MESSAGE_BOX_INBOX ? "137" : "151" }, null);
				if (addr.moveToFirst()) {
					tempPhone.put(threadId, addr.getString(0));
				}
				addr.close();
			}
		}
		cur.close();
		for (Map.Entry<Integer, ThreadClass> e : sys.entrySet()) {
			String address = tempPhone.get(e.getKey());
			merge(e.getValue(), address == null ? "" : address, contacts, tempList, tempIdx, tempTId);
		}

		// 本地会话 (its number also in tId2Phone, for the conversation screen)
		cur = MyDbFactory.getDBAdapter(context).queryThreads();
		while (cur.moveToNext()) {
			ThreadClass tc = new ThreadClass();
			tc.threadId = new ArrayList<Integer>();
			tc.threadId.add(cur.getInt(cur.getColumnIndex("_id")));
			tc.timestamp = cur.getLong(cur.getColumnIndex("date"));
			tc.content = cur.getString(cur.getColumnIndex("message"));
			tc.messageType = cur.getInt(cur.getColumnIndex("messageType"));
			tc.messageStatus = cur.getInt(cur.getColumnIndex("messageStatus"));
			tc.hasAttachment = cur.getInt(cur.getColumnIndex("hasAttachment"));
			tc.overallCount = cur.getInt(cur.getColumnIndex("messageCount"));
			tc.unreadCount = cur.getInt(cur.getColumnIndex("unreadCount"));
			String address = cur.getString(cur.getColumnIndex("address"));
			tempPhone.put(tc.threadId.get(0), address);
			merge(tc, address, contacts, tempList, tempIdx, tempTId);
		}
		cur.close();

		Collections.sort(tempList, new Comparator<ThreadClass>() {
			public int compare(ThreadClass a, ThreadClass b) {
				return a.timestamp < b.timestamp ? 1 : a.timestamp > b.timestamp ? -1 : 0;
			}
		});
		for (ThreadClass tc : tempList) {
			if (tc.content == null) {
				tc.content = "";
			}
			tc.datestr = TimeChange.toDateString(tc.timestamp);
		}
		list = tempList;
		idx_list = tempIdx;
		tId2Class = tempTId;
		tId2Phone = tempPhone;
		IsReadFinsh = true;
	}

	/** 一条系统消息计入它的会话; the newest one gives the summary */
	private static void count(Map<Integer, ThreadClass> sys, int threadId, long date, String body, int messageType, int read) {
		ThreadClass tc = sys.get(threadId);
		if (tc == null) {
			tc = new ThreadClass();
			tc.threadId = new ArrayList<Integer>();
			tc.threadId.add(threadId);
			sys.put(threadId, tc);
		}
		tc.overallCount++;
		if (read == 0) {
			tc.unreadCount++;
		}
		if (date > tc.timestamp) {
			tc.timestamp = date;
			tc.content = body;
			tc.messageType = messageType;
			tc.hasAttachment = messageType == 1 ? 1 : 0;
		}
	}

	/** 按联系人合并: a contact's threads share one entry, an unknown number keeps its own */
	private static void merge(ThreadClass tc, String address, ContactsList contacts, ArrayList<ThreadClass> tempList,
			HashMap<String, ThreadClass> tempIdx, HashMap<Integer, ThreadClass> tempTId) {
		String phone = MessageUtility.filter86phone(address);
		if (phone.length() == 0) {
			phone = address;
		}
		ContactClass contact = contacts.getContactByContactId(contacts.getContactIdByPhone(phone));
		String key = contact != null ? String.valueOf(contact.contactId) : phone;
		ThreadClass entry = tempIdx.get(key);
		if (entry == null) {
			entry = tc;
			if (contact != null) {
				entry.contactIds = key;
				entry.contactName = contact.contactName;
				entry.searchString = contact.searchString;
				entry.pingyin = contact.pinyinOrder;
				entry.photoId = contact.photoId;
				entry.installedFlag = contact.installedFlag;
			} else {
				entry.contactIds = "";
				entry.contactName = phone;
				entry.searchString = "|" + phone;
			}
			tempIdx.put(key, entry);
			tempList.add(entry);
		} else {
			entry.threadId.addAll(tc.threadId);
			entry.overallCount += tc.overallCount;
			entry.unreadCount += tc.unreadCount;
			if (tc.timestamp > entry.timestamp) {
				entry.timestamp = tc.timestamp;
				entry.content = tc.content;
				entry.messageType = tc.messageType;
				entry.messageStatus = tc.messageStatus;
				entry.hasAttachment = tc.hasAttachment;
			}
		}
		for (Integer threadId : tc.threadId) {
			tempTId.put(threadId, entry);
		}
	}
}
