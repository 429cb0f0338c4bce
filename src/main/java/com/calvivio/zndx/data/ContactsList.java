/*
 * Mirrors the system phone contacts into a local database table and keeps an in-memory cache of
 * them: a list, plus maps from contact id to contact, from phone to contact id and from phone to
 * name. SysContactsCompare2Local reads both sources, diffs them by contact id and phone, and posts
 * insert, update and delete messages to a DatabaseHandler on its own HandlerThread. It then either
 * fills the cache straight from the system rows, when the local table was empty, or queues a
 * SELECT whose getContactsList rebuilds it from the table. Messages run in send order on one
 * looper, so a queued rebuild sees every write posted before it. The group methods build selection
 * strings for the system Groups and Data tables; like the handler, they use the context that only
 * SysContactsCompare2Local assigns in this class.
 */
package com.calvivio.zndx.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.calvivio.zndx.ServiceTransaction;
import com.calvivio.zndx.transaction.ZndxMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ContactsList {
	Context context;
	/**
	 * After getContactsList runs, sorted by pinyinOrder; the maps below are keyed by contact id
	 * (contactIndex) and by phone number (phoneIndex to id, nameIndex to display name).
	 */
	public ArrayList<ContactClass> list = null;
	public HashMap<Integer, ContactClass> contactIndex = null;
	public HashMap<String, Integer> phoneIndex = null;
	public HashMap<String, String> nameIndex = null;

	/**
	 * Separator placed between the fields of each contact's searchString.
	 */
	private final String INTERVAL = "|";

	public ContactsList() {
		contactIndex = new HashMap<Integer, ContactClass>();
		phoneIndex = new HashMap<String, Integer>();
		list = new ArrayList<ContactClass>();
		nameIndex = new HashMap<String, String>();
		// getLooper is called only after start(), so the handler gets the looper of the running
		// background thread.
		HandlerThread upThread = new HandlerThread("contactList");

		upThread.start();

		// Create a db handler bound to the handler thread
		dh = new DatabaseHandler(upThread.getLooper());
	}

	/**
	 * Message codes handled by DatabaseHandler.
	 */
	private final int INSERT = 0;
	private final int DELETE = 1;
	private final int SELECT = 2;
	private final int UPDATE_NAME = 3;
	private final int UPDATE_PHOTO = 4;
	private final int UPDATE_FLAG_TO_DELETE = 5;
	DatabaseHandler dh;

	/**
	 * Runs each database write on the background looper in the order it was posted; every case
	 * fetches the adapter with the stored context, so that must already be set.
	 */
	class DatabaseHandler extends Handler {
		protected DatabaseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INSERT:
				// Inserts a contact into the database
				String[] str = (String[]) msg.obj;
				MyDbFactory.getDBAdapter(context).insertIntoContact(
						String.valueOf(msg.arg1), str[0], str[1],
						String.valueOf(msg.arg2));
				break;
			case DELETE:
				// Deletes from the contact table
				MyDbFactory.getDBAdapter(context).deleteFromContact();
				break;
			case SELECT:
				// Rebuilding here means the cache is reloaded only after every write queued ahead
				// of this SELECT.
				getContactsList();
				break;
			case UPDATE_NAME:
				// Update the contact name
				MyDbFactory.getDBAdapter(context).updateContactName(
						String.valueOf(msg.arg1), (String) msg.obj);
				System.out.println("修改名字" + msg.obj);
				break;
			case UPDATE_PHOTO:
				// arg1 is the contact id, arg2 the new photo id.
				MyDbFactory.getDBAdapter(context).UpdateContactPhotoId(msg.arg1,
						msg.arg2);
				break;
			case UPDATE_FLAG_TO_DELETE:
				// Posted once for each local row left unmatched; when any are posted, one DELETE
				// follows them in the queue.
				MyDbFactory.getDBAdapter(context).updateContactsPhone2Null(
						msg.arg1, (String) msg.obj);
				break;
			default:
				break;

			}
		}

	}

	/**
	 * 加载新联系人与旧联系人的匹配
	 * 
	 * @param context
	 *            上下文
	 */
	public synchronized void SysContactsCompare2Local(Context context) {
		System.out.println("同步联系人改变到数据库");
		// Kept for the handler thread and the group methods, which read it later.
		this.context = context;

		// For row i, the Ids arrays hold {contact id, photo id} and the Str arrays hold {name,
		// phone}.
		int[][] sysIds;
		int[][] localIds;
		String[][] sysStr;
		String[][] localStr;
		int lastid;

		String[] projection = new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.PHOTO_ID };

		// A mimetype prefix match keeps only phone-number data rows.
		String selection = "mimetype like 'vnd.android.cursor.item/phone%'";

		// Ascending contact id order places all rows of one contact next to each other, which the
		// duplicate and matching passes depend on.
		Cursor curSys = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, projection, selection, null,
				ContactsContract.Data.CONTACT_ID + " ASC");

		Cursor curLocal = MyDbFactory.getDBAdapter(context)
				.queryContactList();

		int sysIndex = 0;
		int localIndex = 0;
		int sysCount = curSys.getCount();
		int localCount = curLocal.getCount();

		// Sized to the full count, but rows whose number is empty after filtering are skipped, so
		// only the first sysIndex entries are filled.
		sysStr = new String[sysCount][2];
		sysIds = new int[sysCount][2];
		localStr = new String[localCount][2];
		localIds = new int[localCount][2];

		if (curSys.moveToFirst()) {

			int idcol = curSys.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int namecol = curSys
					.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int phonecol = curSys
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int photoIdcol = curSys
					.getColumnIndex(ContactsContract.Data.PHOTO_ID);

			do {
				String phnumber = curSys.getString(phonecol);
				phnumber = MessageUtility.filter86phone(phnumber); // 去除手机号码中的+86

				if (phnumber.length() > 0) {
					sysIds[sysIndex][0] = curSys.getInt(idcol);
					String name = curSys.getString(namecol);
					StringBuffer buffer = new StringBuffer(name);
					// Deletes one space per pass until none remain, e.g. "Li  Ming" becomes
					// "LiMing"; name is refreshed each pass so the loop condition can end.
					while (name.contains(" ")) {
						buffer.deleteCharAt(buffer.indexOf(" "));
						name = buffer.toString();
					}
					sysStr[sysIndex][0] = buffer.toString();
					sysStr[sysIndex][1] = phnumber;
					sysIndex++;

					// photo id
					sysIds[sysIndex - 1][1] = curSys.getInt(photoIdcol);
				}

			} while (curSys.moveToNext());
		}

		if (curLocal.moveToFirst()) {
			int localIdCol = curLocal
					.getColumnIndex("contactId");
			int localNameCol = curLocal
					.getColumnIndex("name");
			int localPhoneCol = curLocal
					.getColumnIndex("phoneNumber");
			int localPhotoIdCol = curLocal
					.getColumnIndex("photoId");

			do {
				localIds[localIndex][0] = curLocal.getInt(localIdCol);

				localStr[localIndex][0] = curLocal.getString(localNameCol);
				localStr[localIndex][1] = curLocal.getString(localPhoneCol);

				localIndex++;

				localIds[localIndex - 1][1] = curLocal.getInt(localPhotoIdCol);

			} while (curLocal.moveToNext());
		}

		curSys.close();
		curLocal.close();

		// 去除重复联系人
		for (int i = 0; i < sysIndex; i++) {
			for (int j = i + 1; j < sysIndex; j++) {
				if (sysIds[i][0] != sysIds[j][0]) {
					break;
				} else {
					if (sysStr[i][1].equals(sysStr[j][1])) {
						sysIds[i][0] = -213;
						break;
					}
				}
			}
		}

		// 匹配原有的联系人
		int flag = 0;
		// flag is where each scan of the local rows starts; it rises by one for every match.
		// Example: system ids 3,3,7 and local 3,7: the first 3 matches local 3 (flag 1), the
		// second 3 meets local 7 and stops, so it stays unmarked and is inserted below.
		for (int i = 0; i < sysIndex; i++) {
			for (int j = flag; j < localIndex; j++) {
				// Local rows further on would only hold larger ids if the local cursor also
				// ascends by contact id, so the scan for this system row stops here.
				if (sysIds[i][0] < localIds[j][0]) {
					break;
				}

				if (sysIds[i][0] == localIds[j][0]
						&& sysStr[i][1].equals(localStr[j][1])) {

					// update name
					if (!sysStr[i][0].equals(localStr[j][0])) {
						Message msg = new Message();
						msg.what = UPDATE_NAME;
						msg.arg1 = sysIds[i][0];
						msg.obj = sysStr[i][0];
						dh.sendMessage(msg);
					}

					// update photo id
					if (sysIds[i][1] != localIds[j][1]) {
						Message msg = new Message();
						msg.what = UPDATE_PHOTO;
						msg.arg1 = sysIds[i][0];
						msg.arg2 = sysIds[i][1];
						dh.sendMessage(msg);
					}

					// -213 keeps this system row out of the inserts; -214 keeps this local row out
					// of the invalidation pass.
					sysIds[i][0] = -213;
					localIds[j][0] = -214;
					flag++;

					break;

				}
			}
		}

		// 剩余联系人全部置为无效
		int localNullNumber = 0;
		// Every local row not marked -214 had no system row with the same id and phone.
		for (int i = 0; i < localIndex; i++) {
			if (localIds[i][0] != -214) {
				Message msg = new Message();
				msg.what = UPDATE_FLAG_TO_DELETE;
				msg.arg1 = localIds[i][0];
				msg.obj = localStr[i][1];
				dh.sendMessage(msg);
				localNullNumber++;
			}
		}
		if (localNullNumber > 0) {
			dh.sendEmptyMessage(DELETE);
		}

		// 插入新的联系人
		int insertFlag = 0;
		// System rows still unmarked are new; obj passes the row's own {name, phone} array.
		for (int i = 0; i < sysIndex; i++) {
			if (sysIds[i][0] != -213) {
				Message msg = new Message();
				msg.what = INSERT;
				msg.arg1 =sysIds[i][0];
				msg.arg2 = sysIds[i][1];
				msg.obj = sysStr[i];
				dh.sendMessage(msg);
				insertFlag++;
			}
		}

		// 添加联系人到缓存中
		if (localIndex == 0) {

			lastid = -1;
			HashMap<String, Integer> tempPhone = new HashMap<String, Integer>();
			HashMap<Integer, ContactClass> tempContact = new HashMap<Integer, ContactClass>();
			ArrayList<ContactClass> tempList = new ArrayList<ContactClass>();
			HashMap<String, String> tempName = new HashMap<String, String>();

			ContactClass lastcontact = null;

			for (int i = 0; i < sysIndex; i++) {
				StringBuilder sbSearch = new StringBuilder();
				sbSearch.append(INTERVAL);
				sbSearch.append(sysStr[i][0]);
				sbSearch.append(INTERVAL);
				sbSearch.append(sysStr[i][1]);

				// A change of id closes the previous contact and starts a new one; a repeated id
				// adds another phone to the current contact.
				if (lastid != sysIds[i][0]) {
					if (lastcontact != null) {
						tempList.add(lastcontact);
						tempContact.put(lastid, lastcontact);
					}

					ContactClass contact = new ContactClass();
					contact.contactId = sysIds[i][0];
					contact.contactName = sysStr[i][0];
					contact.pinyinOrder = "";
					contact.searchString = sbSearch.toString();
					contact.photoId = sysIds[i][1];
					contact.installedFlag = 0;
					contact.phoneNumbers.add(sysStr[i][1]);
					lastid = sysIds[i][0];
					lastcontact = contact;
				} else {
					lastcontact.phoneNumbers.add(sysStr[i][1]);
				}

				// Keyed by phone, so a number shared by two contacts ends up mapped to the later
				// row.
				tempPhone.put(sysStr[i][1], sysIds[i][0]);
				tempName.put(sysStr[i][1], sysStr[i][0]);
			}

			if (lastcontact != null) {
				tempList.add(lastcontact);
				tempContact.put(lastid, lastcontact);
			}

			// Adds to whatever the maps already hold instead of clearing them, under the class
			// lock the rebuild also uses.
			synchronized (ContactsList.class) {
				contactIndex.putAll(tempContact);
				phoneIndex.putAll(tempPhone);
				list.addAll(tempList);
				nameIndex.putAll(tempName);
			}

		} else {
			// Dropping any pending SELECT and posting a fresh one puts the rebuild behind all
			// writes just queued.
			if (dh.hasMessages(SELECT))
				dh.removeMessages(SELECT);
			dh.sendEmptyMessage(SELECT);
		}

		// The same remove-then-send step replaces the SELECT posted above, so at most one rebuild
		// is left pending after the inserts.
		if (insertFlag > 0) {
			sysIds = null;
			sysStr = null;
			localIds = null;
			localStr = null;
			if (dh.hasMessages(SELECT))
				dh.removeMessages(SELECT);
			dh.sendEmptyMessage(SELECT);
		}

	}

	public void getContactsList() {
		// Rebuilds all four caches from the local table into temporary structures, sorts them,
		// swaps them in under the class lock, then notifies through sendTransaction. Rows are
		// grouped into contacts by consecutive contactId.
		System.out.println("获得联系人列表");

		ArrayList<ContactClass> tempList = new ArrayList<ContactClass>();
		HashMap<Integer, ContactClass> tempContactIndex = new HashMap<Integer, ContactClass>();
		HashMap<String, Integer> tempPhoneIndex = new HashMap<String, Integer>();
		HashMap<String, String> tempNameIndex = new HashMap<String, String>();
		Cursor curContacts = MyDbFactory.getDBAdapter(context)
				.queryContactList();

		if (curContacts.moveToFirst()) {
			int idCol = curContacts.getColumnIndex("contactId");
			int nameCol = curContacts.getColumnIndex("name");
			int pinyinCol = curContacts
					.getColumnIndex("pinyin");
			int phoneCol = curContacts
					.getColumnIndex("phoneNumber");
			int photoIdCol = curContacts
					.getColumnIndex("photoId");
			int installedFlagCol = curContacts
					.getColumnIndex("installFlag");
			int syncFlagCol = curContacts
					.getColumnIndex("syncFlag");
			int isSmContentCol = curContacts
					.getColumnIndex("data1");

			int lastid = -1;
			ContactClass lastcontact = null;

			do {
				int id = curContacts.getInt(idCol);
				String name = curContacts.getString(nameCol);
				String pinyin = curContacts.getString(pinyinCol);
				String phone = curContacts.getString(phoneCol);
				int photoid = curContacts.getInt(photoIdCol);
				int installedflag = curContacts.getInt(installedFlagCol);
				int syncFlag = curContacts.getInt(syncFlagCol);
				String isSmContent = curContacts.getString(isSmContentCol);

				// Rows whose syncFlag is not 9 feed setSyncFlag; rows with syncFlag 0 or below are
				// then left out of the cache.
				if (syncFlag != 9) {
					setSyncFlag(syncFlag);
				}

				if (syncFlag > 0) {

					// 0xA~Z or 0a-z 前一位为0-9，才能为拼音
					StringBuilder sbPinyin = new StringBuilder();
					StringBuilder sbFirst = new StringBuilder();

					char zimu;
					// Splits pinyin into a full string and initials: upper-case letters go to
					// both, lower-case only to the full string, and any other character is kept in
					// both only when it is first or follows a digit. Example: "ZhangSan" gives
					// "ZhangSan" and "ZS".
					for (int i = 0; i < pinyin.length(); i++) {
						zimu = pinyin.charAt(i);
						if ((zimu >= 'A') && (zimu <= 'Z')) {
							sbPinyin.append(zimu);
							sbFirst.append(zimu);
						} else if ((zimu >= 'a') && (zimu <= 'z')) {
							sbPinyin.append(zimu);
						} else if (i > 0) {
							char flagChar = pinyin.charAt(i - 1);
							if ((flagChar >= '0') && (flagChar <= '9')) {
								sbPinyin.append(zimu);
								sbFirst.append(zimu);
							}
						} else {
							sbPinyin.append(zimu);
							sbFirst.append(zimu);
						}
					}

					// Gives "|NAME|initials|pinyin|phone", e.g. "|ZHANGSAN|ZS|ZhangSan|555"; later
					// phones of the same contact are appended with another separator.
					StringBuilder sbSearch = new StringBuilder();
					sbSearch.append(INTERVAL);
					sbSearch.append(name.toUpperCase());
					sbSearch.append(INTERVAL);
					sbSearch.append(sbFirst);
					sbSearch.append(INTERVAL);
					sbSearch.append(sbPinyin);
					sbSearch.append(INTERVAL);
					sbSearch.append(phone);

					if (lastid != id) {

						if (lastcontact != null) {
							tempList.add(lastcontact);
							tempContactIndex.put(lastid, lastcontact);

						}
						ContactClass contact = new ContactClass();
						contact.contactId = id;
						contact.contactName = name;
						contact.pinyinOrder = pinyin;
						contact.searchString = sbSearch.toString();
						contact.photoId = photoid;
						contact.installedFlag = installedflag;
						contact.phoneNumbers.add(phone);
						contact.isSmContent = isSmContent;
						lastid = id;
						lastcontact = contact;

					} else {
						// A later row keeps the first row's name, pinyin and photo; it only
						// updates installedFlag when its own flag is positive and adds its phone.
						lastcontact.installedFlag = installedflag > 0 ? installedflag
								: lastcontact.installedFlag;

						String searchString = lastcontact.searchString;
						lastcontact.searchString = searchString + INTERVAL
								+ phone;

						lastcontact.phoneNumbers.add(phone);
					}

					tempPhoneIndex.put(phone, id);
					tempNameIndex.put(phone, name);

				}

			} while (curContacts.moveToNext());

			if (lastcontact != null) {
				tempList.add(lastcontact);
				tempContactIndex.put(lastid, lastcontact);
			}
		}
		curContacts.close();

		Comparator<ContactClass> comp = new Mycomparator();
		// Orders contacts by pinyinOrder via Mycomparator.
		Collections.sort(tempList, comp);

		// getContactClassByPhone takes this same lock; the other getters read the maps without it.
		synchronized (ContactsList.class) {
			contactIndex.clear();
			contactIndex.putAll(tempContactIndex);
			phoneIndex.clear();
			phoneIndex.putAll(tempPhoneIndex);
			list.clear();
			list.addAll(tempList);
			nameIndex.clear();
			nameIndex.putAll(tempNameIndex);
		}

		sendTransaction();
	}

	public String getNameByPhone(String number) {
		// Exact lookup; an unknown number is returned as given, e.g. "555" maps to "555".
		String name = nameIndex.get(number);
		if (name == null) {
			return number;
		} else {
			return name;
		}
	}

	/**
	 * 设置同步标志
	 * 
	 * @param flag
	 *            数据库记录标志
	 */
	private void setSyncFlag(int flag) {
		// Folds each row's flag into the shared ZndxMessageService.syncFlag: from 0, a row flag of
		// 0 sets 2 and 1 sets 1; from 1, a 0 sets 3; from 2, a 1 sets 3. Rows with flags 1 then 0
		// move it 0, 1, 3. Other flag values and state 3 leave it unchanged.
		switch (ZndxMessageService.syncFlag) {
		case 0:
			switch (flag) {
			case 0:
				ZndxMessageService.syncFlag = 2;
				break;
			case 1:
				ZndxMessageService.syncFlag = 1;
				break;
			}
			break;
		case 1:
			if (flag == 0) {
				ZndxMessageService.syncFlag = 3;
			}
			break;
		case 2:
			if (flag == 1) {
				ZndxMessageService.syncFlag = 3;
			}
			break;
		}
	}

	private void sendTransaction() {
		ServiceTransaction.syncContact(context);
	}

	public class Mycomparator implements Comparator<ContactClass> {
		public int compare(ContactClass first, ContactClass second) {

			// Plain String order, so it is case-sensitive and compares by UTF-16 units.
			return first.pinyinOrder.compareTo(second.pinyinOrder);
		}
	}

	public int getContactIdByPhone(String phoneNumber) {

		// Returns -1 when no exact match is cached; numbers are not normalized here.
		int ret = -1;
		if (phoneIndex == null) {
			ret = -1;
		} else {
			Integer temp = phoneIndex.get(phoneNumber);
			if (temp == null)
				ret = -1;
			else
				ret = temp;
		}

		return ret;
	}

	public ContactClass getContactClassByPhone(String phoneNumber) {

		ArrayList<String> phonelist;
		// Scanned under the class lock that the rebuilds take to clear and refill the list.
		synchronized (ContactsList.class) {
			// Linear scan in list order returning the first hit; a stored number beginning "+86"
			// is compared without that prefix, so "+865551234" matches "5551234".
			for (int i = 0; i < list.size(); i++) {
				phonelist = list.get(i).phoneNumbers;
				for (int j = 0; j < phonelist.size(); j++) {
					if (phonelist.get(j).startsWith("+86")) {
						if (phonelist.get(j).substring(3).equals(phoneNumber))
							return list.get(i);
					} else {
						if (phonelist.get(j).equals(phoneNumber))
							return list.get(i);
					}
				}
			}
		}

		return null;
	}

	public ContactClass getContactByPhone(String phoneNumber) {

		int contactId;

		// An unknown number becomes id 0, so the result is whatever contactIndex holds under 0.
		Integer temp = phoneIndex.get(phoneNumber);

		if (temp == null)
			contactId = 0;

		else {

			contactId = temp;

		}

		return contactIndex.get(contactId);
	}

	public ArrayList<String> getPhonesByContactId(int contactId) {

		ContactClass cc = contactIndex.get(contactId);

		// Returns the cached list itself, so changes made by the caller change the cache.
		return (cc != null) ? cc.phoneNumbers : null;
	}

	public ContactClass getContactByContactId(int contactId) {

		return contactIndex.get(contactId);
	}

	public String getContactNameByContacId(int contactId) {

		ContactClass cc = contactIndex.get(contactId);

		return (cc != null) ? cc.contactName : null;
	}

	public ArrayList<String> getContactsGroups(boolean iszndx) {

		// A HashSet removes repeated titles, so the returned order is not fixed; a null cursor
		// gives an empty list.
		ArrayList<String> tablegroups = new ArrayList<String>();
		Set<String> hashSet = new HashSet<String>();
		Uri uriGroup = ContactsContract.Groups.CONTENT_URI;
		Cursor gCur = context.getContentResolver().query(uriGroup,
				new String[] { ContactsContract.Groups.TITLE },
				"deleted = 0", null, null);
		String name = null;
		int nameCol;
		if (gCur != null) {
			if (gCur.moveToFirst()) {

				int Index = 0;

				gCur.getColumnIndex(ContactsContract.Groups._ID);
				nameCol = gCur.getColumnIndex(ContactsContract.Groups.TITLE);

				do {
					name = gCur.getString(nameCol);
					// With iszndx true only the four recognized groups are returned, under fixed
					// labels; with false every other title is returned except those starting
					// Favorite, Frequent or AllBlur.
					if (name.equals("System Group: Family") || name.equals("家人")) {
						if (iszndx) {
							hashSet.add("家人");
						}
					} else if (name.equals("System Group: Friends")
							|| name.equals("朋友")) {
						if (iszndx) {
							hashSet.add("朋友");
						}
					} else if (name.equals("System Group: Coworkers")
							|| name.equals("同事")) {
						if (iszndx) {
							hashSet.add("同事");
						}
					} else if (name.equals("System Group: My Contacts")
							|| name.equals("Starred in Android")) {
						if (iszndx) {
							hashSet.add("收藏");
						}
					} else if (name.startsWith("Favorite")
							|| name.startsWith("Frequent")
							|| name.startsWith("AllBlur")) {
						// system groups that are not listed
					} else if (!iszndx) {
						hashSet.add(name);
					}
					Index++;
				} while (gCur.moveToNext());

				gCur.close();
			}
			Iterator<String> iterator = hashSet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				tablegroups.add(key);
			}
		}
		return tablegroups;
	}

	public void insertGroup(String title) {
		// A null or empty title inserts nothing.
		if (title != null && title.length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Groups.TITLE, title);
			context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, cv);
		}
	}

	public int updateGroupName(String title, ArrayList<Integer> ids) {
		if (ids == null || ids.size() == 0)
			return -1;
		// Builds "_id = 4 or _id = 9 or " and trims the last four characters, " or ", giving "_id
		// = 4 or _id = 9"; returns the rows updated, or -1 for no ids.
		String where = "";
		for (int i = 0; i < ids.size(); i++) {
			where = where + "_id" + " = " + ids.get(i) + " or ";
		}
		where = where.substring(0, where.length() - 4);
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Groups.TITLE, title);

		return context.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, cv, where, null);
	}

	public int deleteGroup(ArrayList<Integer> ids) {
		if (ids == null || ids.size() == 0)
			return -1;
		String where = "";
		for (int i = 0; i < ids.size(); i++) {
			where = where + "_id" + " = " + ids.get(i) + " or ";
		}
		where = where.substring(0, where.length() - 4);
		ContentValues cv = new ContentValues();

		// Groups are flagged deleted and dirty through an update rather than removed with a
		// delete.
		cv.put("deleted", 1);
		cv.put("dirty", 1);
		return context.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, cv, where, null);
	}

	public int insertContactsInGroup(ArrayList<Integer> ids,
			int contactId) {
		if (ids == null || ids.size() == 0)
			return -1;
		// Uses only the first raw contact of the contact and only the first group id; returns 0
		// whether or not a row was inserted.
		Cursor cu = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID },
				"contact_id" + " = " + contactId, null, null);
		if (cu.moveToFirst()) {

			int rawIdCol = cu.getColumnIndex(ContactsContract.Contacts._ID);
			int rawContactId = cu.getInt(rawIdCol);
			ContentValues cv = new ContentValues();
			cv.put(
					ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
					ids.get(0));
			cv
					.put(ContactsContract.Data.RAW_CONTACT_ID,
							rawContactId);
			cv
					.put(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					cv);
		}
		cu.close();
		return 0;
	}
	public int RemoveContactInGroup(int contact_id, ArrayList<Integer> groupIds)
	{
		// Deletes the contact's membership rows for these groups; with no group ids the condition
		// ends in " and 0" and matches nothing.
		String where=GetContentGroupWhere(groupIds);
		String whereId=" and contact_id = " + contact_id; 
	
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where + whereId,
				null);
		
	}
	public String GetBaseWhere(String name)
	{
		String where="";
		// Maps a display label back to the group titles it may stand for; "收藏" matches only
		// "Starred in Android".
		if (name.equals("家人")) {
			where = "title = 'System Group: Family'" + " or title="
					+ "'家人'"+ " or title="
					+ "'家庭'";
		} else if (name.equals("朋友")) {
			where = "title = 'System Group: Friends'" + " or title="
					+ "'朋友'";
		} else if (name.equals("同事")) {
			where = "title = 'System Group: Coworkers'" + " or title="
					+ "'同事'";
		} else if (name.equals("收藏")) {
			where = "title = 'Starred in Android'";
		} else {
			// escape quotes so the group name stays a single SQL literal
			where = "title = '" + name.replace("'", "''") + "'";
		}
		return where;
	}
	//传递where 条件进来，返回 id 集合
	public ArrayList<Integer> FillSameNameGroupId(String where,ArrayList<Integer> groupIds)
	{
		// Clears and refills the caller's list with the ids of the groups the condition selects,
		// and returns that same list.
		Cursor gCur = null;
		Uri uriGroup = ContactsContract.Groups.CONTENT_URI;
		gCur = context.getContentResolver().query(uriGroup, null,
				where + " and deleted = 0", null,
				null);
		groupIds.clear();
		if (gCur.moveToFirst()) {
			int colId = gCur.getColumnIndex(ContactsContract.Groups._ID);
			do {
				groupIds.add(gCur.getInt(colId));
			} while (gCur.moveToNext());
		}
		gCur.close();
		return groupIds;
	}
	/**
	 * 
	 * @param groupIds
	 * 把这个组里的所有联系人取出来 
	 */
	public Cursor GetGroupListCursor(ArrayList<Integer> groupIds)
	{
		String where=GetContentGroupWhere(groupIds);
		// Yields one CONTACT_ID row per membership row, so a contact in two of the groups appears
		// twice; the caller must close the cursor.
		return context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID}, where, null, null);
	}
	public String GetContentGroupWhere(ArrayList<Integer> groupIds)
	{
		String where=ContactsContract.Data.MIMETYPE +"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"'";
		// Example: ids 4 and 9 give the group-membership mimetype test followed by " and
		// (GROUP_ROW_ID = 4 or GROUP_ROW_ID = 9)", after trimming the final " or ".
		for(int i=0;i<groupIds.size();i++)
		{
			if(i==0)
				where=where+" and (";
			where =where + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = "+groupIds.get(i)+" or ";
		}
		if(groupIds.size()>=1)
			where=where.substring(0, where.length()-4)+")";
		else
			where=where+" and 0";// 没有该分组: 不取任何行
		return where;
	}
}
