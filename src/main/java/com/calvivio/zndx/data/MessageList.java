/*
 * Builds one conversation's message list by merging the app's own database with the system SMS and
 * MMS stores. GetListByThreads clears the list, then takes each thread id in turn. Ids above
 * 100000000 are read from one of two local tables, and all other ids from the system SMS and MMS
 * providers. Each row is turned into an SmsMmsIMMessage by addLocalItem2List or addSysItem2List,
 * which skip ids found in the shared static deleteIds map. The row is then appended to list and
 * indexed by message id in idx_list, and the list is finally sorted newest first.
 */
package com.calvivio.zndx.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.calvivio.zndx.utils.TimeChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MessageList {
	/**
	 * Message id to message; a repeated id replaces the earlier map entry, while list keeps both
	 * objects.
	 */
	public HashMap<Integer, SmsMmsIMMessage> idx_list = null;
	public ArrayList<SmsMmsIMMessage> list = null;
	public String contactAddr;
	public int contactId;
	/**
	 * Orders by descending timestamp: for timestamps 5 and 9, compare(5, 9) returns 1, so the
	 * message at 9 sorts first.
	 */
	public class Mycomparator implements Comparator<SmsMmsIMMessage> {
		@Override
		public int compare(SmsMmsIMMessage p1, SmsMmsIMMessage p2) {
			if (p1.timestamp < p2.timestamp) {
				return 1;
			} else if (p1.timestamp > p2.timestamp) {
				return -1;
			}
			return 0;
		}
	}

	public MessageList(int count) {
		// A positive count presizes the map; zero or a negative count falls back to the default
		// capacity, since HashMap rejects a negative capacity.
		if (count > 0) {
			idx_list = new HashMap<Integer, SmsMmsIMMessage>(count);
		} else {
			idx_list = new HashMap<Integer, SmsMmsIMMessage>();
		}
		list = new ArrayList<SmsMmsIMMessage>();
	}

	/**
	 * Appends without checking for duplicates and locks on this instance, so concurrent inserts
	 * and deletes are serialized.
	 */
	public void InsertAMessage(SmsMmsIMMessage sms) {
		synchronized(this) {
			if (idx_list != null)
				idx_list.put(sms.messageId, sms);
			if (list != null)
				list.add(sms);
		}
	}
	/**
	 * Removes by list position, not by message id, and leaves idx_list untouched; an out-of-range
	 * position throws IndexOutOfBoundsException.
	 */
	public void DeleteAMessage(int i) {
		synchronized(this) {
			if(list != null) {
				list.remove(i);
			}
		}
	}
	
	/**
	 * Shared by every instance; any key present, whatever its Boolean value, hides that message
	 * id. Callers lock on the map itself.
	 */
	public static HashMap<Integer, Boolean> deleteIds = new HashMap<Integer, Boolean>();
	
	/**
	 * Used as the read column in the MMS query; inside the loops a local int of the same name
	 * shadows it.
	 */
	private final static String read = "read";
	private final static String TYPE = "type";
	// MMS 邮件主题字段
	private final static String SUB = "subject";
	// MMS 发送错误代码字段
	private final static String T_ERROR = "error_code";
	// 是否已读
	private final static String SEEN = "seen";
	// 短信类型
	private final static String SMSTYPE = "smstype";

	// MMS附件类型
	private final static String ATTACHTYPE = "attachType";
	
	public void GetListById(int id) {
		
	}
	public void GetListByPhone(String phone) {
		
	}
	public void GetListByThreads(Context context,int id, int[] threadIds) {
		// Clearing both collections first makes each call replace the previous result rather than
		// add to it.
		list.clear();
		idx_list.clear();
		Cursor localCursor = null;
		String address = "";
		for (int i=0, count=threadIds.length; i<count; ++i) {
			int threadId = threadIds[i];
			// Thread ids above 100000000 are read from the local database, the rest from the system SMS/MMS store
			if (threadId > 100000000) {
			String local_threads = String.valueOf(threadId);
			// Thread ids from 100000001 to 199999999 use the message table; 200000000 and above
			// use the table whose columns carry an s_ prefix.
			if (threadId < 200000000) {
				localCursor = MyDbFactory.getDBAdapter(context).queryMessagesByThread(local_threads);
				if (localCursor.moveToFirst()) {
					int local_datecol = localCursor.getColumnIndex("date");
					int local_bodycol = localCursor.getColumnIndex("body");
					int local_msgidcol = localCursor.getColumnIndex("_id");
					int local_address = localCursor.getColumnIndex("address");
					int local_typecol = localCursor.getColumnIndex("messageType");
					int local_msgStatuscol = localCursor.getColumnIndex("messageStatus");
					int local_smstypecol = localCursor.getColumnIndex("attachType");
					int local_contactidcol = localCursor.getColumnIndex("contactId");
					int local_othermsgidcol = localCursor.getColumnIndex("otherMessageId");
					int local_protocolcol = localCursor.getColumnIndex("protocol");

					do {
						int msgId = 0;
						long date = 0;
						String body = "";
						int messageType = 0;		 
						int messageStatus = 0;
						int read = 0;
						int seen = 0;
						String smstype = "";
						int contactid = 0;
						int othermessId = 0;

						msgId = localCursor.getInt(local_msgidcol);
						body = localCursor.getString(local_bodycol);
						messageType = localCursor.getInt(local_typecol);
						messageStatus = localCursor.getInt(local_msgStatuscol);
						String protocol = localCursor.getString(local_protocolcol);
						// A protocol starting with "group-" forces status 8, which
						// addLocalItem2List then maps to direction 2.
						if (protocol.startsWith("group-")) {
							messageStatus = 8;
						}
						smstype = localCursor.getString(local_smstypecol);
						contactid = localCursor.getInt(local_contactidcol);
						date = localCursor.getLong(local_datecol);
						address = localCursor.getString(local_address);
						// getColumnIndex gives -1 for a missing column, so othermessId stays 0
						// then; a column at index 0 is also skipped.
						if (local_othermsgidcol > 0) {
							othermessId = localCursor.getInt(local_othermsgidcol);
						}
						// Local rows always pass read, seen and error as 0.
						addLocalItem2List(contactid, msgId, address, date, body, read, 0, messageType, messageStatus, seen, smstype, threadId, othermessId);
					} while (localCursor.moveToNext());
				}
			} else {
				localCursor = MyDbFactory.getDBAdapter(context).queryS_MessagesByThread(local_threads);
				if (localCursor.moveToFirst()) {
					int local_datecol = localCursor.getColumnIndex("s_date");
					int local_bodycol = localCursor.getColumnIndex("s_body");
					int local_msgidcol = localCursor.getColumnIndex("_id");
					int local_address = localCursor.getColumnIndex("s_address");
					int local_typecol = localCursor.getColumnIndex("s_messageType");
					int local_msgStatuscol = localCursor.getColumnIndex("s_messageStatus");
					int local_smstypecol = localCursor.getColumnIndex("s_attachType");
					int local_contactidcol = localCursor.getColumnIndex("s_contactId");
					int local_othermsgidcol = localCursor.getColumnIndex("s_otherMessageId");
					int local_protocolcol = localCursor.getColumnIndex("s_protocol");

					do {
						int msgId = 0;
						long date = 0;
						String body = "";
						int messageType = 0;		 
						int messageStatus = 0;
						int read = 0;
						int seen = 0;
						String smstype = "";
						int contactid = 0;
						int othermessId = 0;

						msgId = localCursor.getInt(local_msgidcol);
						body = localCursor.getString(local_bodycol);
						messageType = localCursor.getInt(local_typecol);
						messageStatus = localCursor.getInt(local_msgStatuscol);
						String protocol = localCursor.getString(local_protocolcol);
						if (protocol.startsWith("group-")) {
							messageStatus = 8;
						}
						smstype = localCursor.getString(local_smstypecol);
						contactid = localCursor.getInt(local_contactidcol);
						date = localCursor.getLong(local_datecol);
						address = localCursor.getString(local_address);
						if (local_othermsgidcol > 0) {
							othermessId = localCursor.getInt(local_othermsgidcol);
						}
						addLocalItem2List(contactid, msgId, address, date, body, read, 0, messageType, messageStatus, seen, smstype, threadId, othermessId);
					} while (localCursor.moveToNext());
				}
			}
			}
			// A non-null cursor means the local branch ran, so the system store is queried only
			// when localCursor stayed null, that is for thread ids of 100000000 or less.
			if (localCursor != null) {
				localCursor.close();
				localCursor = null;
			} else {
				String sys_threads = String.valueOf(threadId);
				// The constant 'sms' column lets addSysItem2List tell these rows from MMS rows by
				// smstype alone.
				Cursor smsCursor = context.getContentResolver().query(
				Sms.CONTENT_URI,
				new String[] { Sms._ID, Sms.ADDRESS, Sms.DATE, Sms.READ,
						Sms.TYPE, Sms.SUBJECT, Sms.BODY,
						"'sms' as smstype" }, "thread_id=?",
				new String[] { sys_threads }, "date DESC");
		
				if (smsCursor.moveToFirst()) {
					int sys_datecol = smsCursor.getColumnIndex(Sms.DATE);
					int sys_addresscol = smsCursor.getColumnIndex(Sms.ADDRESS);
					int sys_msgidcol = smsCursor.getColumnIndex(Sms._ID);
					int sys_bodycol = smsCursor.getColumnIndex(Sms.BODY);
					int sys_subcol = smsCursor.getColumnIndex(Sms.SUBJECT);
					int sys_readcol = smsCursor.getColumnIndex("read");
					int sys_typecol = smsCursor.getColumnIndex("type");
					int sys_smstypecol = smsCursor.getColumnIndex("smstype");
					do {
						long date = 0;
						int msgId = 0;
						String body = "";
						int messageType = 0;
						int read = 0;
						int seen = 0;
						String smstype = "";

						date = smsCursor.getLong(sys_datecol);
						msgId = smsCursor.getInt(sys_msgidcol);
						body = smsCursor.getString(sys_bodycol);
						messageType = smsCursor.getInt(sys_typecol);
						read = smsCursor.getInt(sys_readcol);
						// Each SMS row overwrites address, so the thread's MMS rows below inherit
						// the last SMS row's address.
						address = smsCursor.getString(sys_addresscol);
						smstype = smsCursor.getString(sys_smstypecol);
						
						addSysItem2List(msgId, address, date, body, read, 0, messageType, seen, smstype, threadId, context);
						 
					} while (smsCursor.moveToNext());
				}
				smsCursor.close();
					// MMS ids are offset so they do not collide with SMS ids
					Cursor mmsCursor = context.getContentResolver().query(
							Mms.CONTENT_URI,
							new String[] {  Mms._ID + "+10000000 as _id", "date*1000 as date",
									read, "msg_box as type", "'' as subject",
									"'' as body",
									"'mms' as smstype" }, 
							Mms.THREAD_ID + "=? and "+ Mms.MESSAGE_TYPE + "<>134 ",
							new String[] { sys_threads }, Mms.DATE + " DESC");
					if (mmsCursor.moveToFirst()) {
						String address2 = address;
						// An empty address means the thread had no SMS rows, so the phone comes
						// from the shared thread list's map; a thread missing from that map yields
						// null.
						if (address2.equals("")) {
							HashMap<Integer, String> tId2Ph = MessageUtility.getThreadsList(context).tId2Phone;
							if (tId2Ph != null)
							address2 = tId2Ph.get(threadId);
						}
						int sys_datecol = mmsCursor.getColumnIndex(Mms.DATE);
						int sys_msgidcol = mmsCursor.getColumnIndex("_id");
						int sys_bodycol = mmsCursor.getColumnIndex("body");
						int sys_subcol = mmsCursor.getColumnIndex("subject");
						int sys_readcol = mmsCursor.getColumnIndex("read");
						int sys_typecol = mmsCursor.getColumnIndex("type");
						int sys_smstypecol = mmsCursor.getColumnIndex("smstype");
						do {
							long date = 0;
							int msgId = 0;
							String body = "";
							int messageType = 0;
							int read = 0;
							int seen = 0;
							String smstype = "";

							date = mmsCursor.getLong(sys_datecol);
							msgId = mmsCursor.getInt(sys_msgidcol);
							body = mmsCursor.getString(sys_bodycol);
							messageType = mmsCursor.getInt(sys_typecol);
							read = mmsCursor.getInt(sys_readcol);
							smstype = mmsCursor.getString(sys_smstypecol);
							
							addSysItem2List(msgId, address2, date, body, read, 0, messageType, seen, smstype, threadId,context);
							 
						} while (mmsCursor.moveToNext());
					}
					mmsCursor.close();
			}	
			// Resetting address stops the next thread's MMS rows from inheriting this thread's
			// phone.
			address = "";
		}
		// Sorting once after every thread is merged interleaves local, SMS and MMS rows by time
		// across all given threads.
		Collections.sort(list, new Mycomparator());
	}
	
	/**
	 * Builds a message from a local row; contactAddress takes the row's address and read, error
	 * and seen are not stored.
	 */
	private void addLocalItem2List(int contactId, int msgId, String Address, long date, String msg, int read, int error, int messageType, int messageStatus, int seen, String smstype, int threadid, int othermessId) {
		synchronized (deleteIds) {
		if (deleteIds.get(msgId) != null) {
			return;
		}
		}
		SmsMmsIMMessage sms = new SmsMmsIMMessage();
		
		sms.contactId = contactId;
		
		sms.messageId = msgId;
		sms.contactAddress = Address;
		sms.timestamp = date;
		sms.datetamp = TimeChange.toDateString(date);

		sms.messageStatus = messageStatus;
		// Statuses 2 and above count as direction 2, lower ones as 1; for example group status 8
		// gives 2 and status 1 gives 1.
		if (messageStatus >= 2)
			sms.direction = 2;
		else
			sms.direction = 1;
		sms.messsageType = messageType;
		sms.hasAttachment = (smstype != null && smstype.length() > 0);
		sms.threadId = threadid;
		// Both branches store the body; contentType is 1 when smstype is non-empty and 0
		// otherwise, since new int[1] holds a zero.
		if (sms.hasAttachment) {
			sms.content = new String[]{msg};
			sms.contentType = new int[]{1};
		} else {
				sms.content = new String[]{msg};
				sms.contentType = new int[1];
		}
		
		list.add(sms);
		idx_list.put(msgId, sms);
	}
	
	/**
	 * Builds a message from a system SMS or MMS row; the raw type value is stored as direction
	 * unchanged.
	 */
	private void addSysItem2List(int msgId, String Address, long date, String msg, int read, int error, int messageType, int seen, String smstype, int threadid, Context context) {
		synchronized (deleteIds) {
		if (deleteIds.get(msgId) != null) {
			return;
		}
		}
		SmsMmsIMMessage sms = new SmsMmsIMMessage();
		sms.messageId = msgId;
		sms.contactAddress = Address;
		sms.timestamp = date;
		sms.direction = messageType;
		// smstype comes from the constant column of the query, so it is always "sms" or "mms"
		// here.
		sms.hasAttachment = smstype.equals("mms");
		sms.threadId = threadid;
		sms.messsageType = sms.hasAttachment ? 1 : 0;
		// Type values follow the Telephony message-box numbering; any type not listed leaves
		// messageStatus as the new object holds it.
		switch (messageType) {
		case 4:
		case 6: 
			sms.messageStatus = 2;
			break;
		case 1: 
			// Incoming messages get status 0 when unread and 1 when read.
			sms.messageStatus = (read == 0) ? 0 : 1;
			break;
		case 2:
			sms.messageStatus = 3;
			break;
		case 5:
			sms.messageStatus = 7;
			break;
		}
		sms.datetamp = TimeChange.toDateString(date);
		// MMS messages get no content or contentType here; only SMS bodies are stored.
		if (!sms.hasAttachment) {
				sms.content = new String[]{msg};
				sms.contentType = new int[1];
		}
		
		list.add(sms);
		idx_list.put(msgId, sms);
	}
}
