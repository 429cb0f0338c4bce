/*
 * Serves the message and contacts URIs from one private SQLite file, turning each URI into a
 * table, a view and a row filter, and telling the URI's observers after inserts, updates and most
 * deletes.
 */
package com.calvivio.zndx.stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

/**
 * Stand-in for the phone's own providers, which belong to the device and do not exist under
 * Robolectric: the message store (content://sms, content://mms, content://mms-sms) and the
 * contacts store (content://com.android.contacts, and the legacy content://contacts People with
 * its phones). Plain SQLite over the tables, columns, paths and streams (MMS parts, contact
 * photos) that the app uses; it holds only the rows that runs and tests put there, and tells the
 * URI's observers of each write as the phone's providers do. It is not in the app's manifest: the
 * test application registers it for each of AUTHORITIES.
 */
public class DeviceProvider extends ContentProvider {
	public static final String AUTHORITIES = "sms;mms;mms-sms;com.android.contacts;contacts";
	private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
	private static final String NAME = "vnd.android.cursor.item/name", PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String CONTACT_OF_RAW = "(select contact_id from raw_contacts where _id=new.raw_contact_id)";
	private static final String[] SCHEMA = {
		"create table if not exists sms(_id integer primary key, thread_id integer, address text, person integer,"
				+ " date integer default (strftime('%s','now')*1000), date_sent integer default 0, read integer default 0,"
				+ " seen integer default 0, status integer default -1, type integer default 1, subject text, body text,"
				+ " protocol text, service_center text, locked integer default 0, error_code integer default 0)",
		"create table if not exists pdu(_id integer primary key, thread_id integer, date integer default (strftime('%s','now')),"
				+ " msg_box integer default 1, read integer default 0, m_type integer, sub text, ct_t text, m_size integer)",
		"create table if not exists addr(_id integer primary key, msg_id integer, address text, type integer, charset integer)",
		"create table if not exists part(_id integer primary key, mid integer, seq integer default 0, ct text, name text,"
				+ " cid text, cl text, text text, _data text)",
		"create table if not exists threads(_id integer primary key, recipient_ids text)",
		"create table if not exists contacts(_id integer primary key, display_name text, photo_id integer default 0,"
				+ " starred integer default 0)",
		"create table if not exists raw_contacts(_id integer primary key, contact_id integer, deleted integer default 0,"
				+ " account_name text, account_type text)",
		"create table if not exists data(_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text,"
				+ " is_primary integer default 0, data1 text, data2 text, data3 text, data4 text, data15 blob)",
		"create table if not exists groups_(_id integer primary key, title text, notes text, system_id text,"
				+ " deleted integer default 0, dirty integer default 0, account_name text, account_type text)",
		"create view if not exists data_view as select data.*, contacts.display_name as display_name,"
				+ " contacts.photo_id as photo_id from data left join contacts on contacts._id=data.contact_id",
		// 新的原始联系人自带一个聚合联系人; 名字、头像行写回联系人
		"create trigger if not exists raw_insert after insert on raw_contacts when new.contact_id is null begin"
				+ " insert into contacts(display_name) values(null);"
				+ " update raw_contacts set contact_id=last_insert_rowid() where _id=new._id; end",
		"create trigger if not exists data_insert after insert on data begin"
				+ " update data set contact_id=" + CONTACT_OF_RAW + " where _id=new._id and contact_id is null;"
				+ " update contacts set display_name=new.data1 where new.mimetype='" + NAME + "' and _id=" + CONTACT_OF_RAW + ";"
				+ " update contacts set photo_id=new._id where new.mimetype='vnd.android.cursor.item/photo' and _id=" + CONTACT_OF_RAW + "; end",
		"create trigger if not exists contact_delete after delete on contacts begin"
				+ " delete from raw_contacts where contact_id=old._id; end",
		"create trigger if not exists raw_delete after delete on raw_contacts begin delete from data where raw_contact_id=old._id;"
				+ " delete from contacts where _id=old.contact_id and not exists"
				+ " (select 1 from raw_contacts where contact_id=old.contact_id); end",
		"create trigger if not exists pdu_delete after delete on pdu begin"
				+ " delete from addr where msg_id=old._id; delete from part where mid=old._id; end" };
	private SQLiteDatabase db;

	/** 一个 URI 所指: the table written, the table or view read, the rows it names, values an insert takes */
	private static class Target {
		String table, view, where;
		final ContentValues values = new ContentValues();
	}

	@Override
	public boolean onCreate() {
		db = getContext().openOrCreateDatabase("device_providers.db", Context.MODE_PRIVATE, null);
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return true;
	}

	private static Target target(Uri uri) {
		Target t = new Target();
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0), last = p.isEmpty() ? "" : p.get(p.size() - 1);
		String id = last.length() > 0 && TextUtils.isDigitsOnly(last) ? last : null;
		String auth = uri.getAuthority();
		if (auth.equals("sms")) {
			t.table = "sms";
			box(t, id, SMS_BOXES.indexOf(first), "type");
		} else if (auth.equals("mms") && p.size() > 1 && TextUtils.isDigitsOnly(first)) {
			// mms/<id>/addr, mms/<id>/part
			t.table = p.get(1);
			String column = t.table.equals("addr") ? "msg_id" : "mid";
			t.where = column + "=" + first;
			t.values.put(column, first);
		} else if (auth.equals("mms")) {
			t.table = first.equals("part") ? "part" : "pdu";
			box(t, id, t.table.equals("pdu") ? MMS_BOXES.indexOf(first) : 0, "msg_box");
		} else if (auth.equals("mms-sms")) {
			t.table = "threads";
		} else if (auth.equals("contacts")) {
			// 旧接口 People: people = 原始联系人, people/<id>/phones = 其电话行
			t.table = p.size() > 2 ? "data" : "raw_contacts";
			if (p.size() > 2) {
				t.values.put("raw_contact_id", p.get(1));
				t.values.put("mimetype", PHONE);
				id = null;
			}
		} else if (p.size() > 2 && last.equals("photo")) {
			// contacts/<id>/photo: 该联系人的头像行
			t.table = "data";
			t.where = "_id=(select photo_id from contacts where _id=" + p.get(1) + ")";
			id = null;
		} else {
			t.table = first.equals("groups") ? "groups_" : first;
		}
		t.view = t.table.equals("data") ? "data_view" : t.table;
		if (id != null) {
			t.where = DatabaseUtils.concatenateWhere(t.where, "_id=" + id);
		}
		return t;
	}

	/** 信箱路径 (sms/inbox, mms/sent…): picks and files rows of that box, unless a row id is named */
	private static void box(Target t, String id, int box, String column) {
		if (id == null && box > 0) {
			t.where = column + "=" + box;
			t.values.put(column, box);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().contains("threadID")) {
			String recipients = TextUtils.join(" ", uri.getQueryParameters("recipient"));
			// Recipients are matched here as one exact string in the order given, so the same
			// numbers spelled or ordered differently get separate threads; the phone's provider
			// compares numbers loosely and ignores their order.
			return db.rawQuery("select _id from threads where _id=?", new String[] { String.valueOf(threadId(recipients)) });
		}
		Target t = target(uri);
		return db.query(t.view, projection, DatabaseUtils.concatenateWhere(t.where, selection), selectionArgs, null, null, sortOrder);
	}

	/** 会话: one per recipient list, made on first use as the phone's threads table does */
	private synchronized long threadId(String recipients) {
		Cursor c = db.rawQuery("select _id from threads where recipient_ids=?", new String[] { recipients });
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", recipients);
		return db.insert("threads", null, v);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		ContentValues v = new ContentValues(values);
		for (String key : values.keySet()) {
			if (t.values.containsKey(key.toLowerCase())) {
				v.remove(key);
			}
		}
		v.putAll(t.values);
		if (t.table.equals("sms") && v.get("thread_id") == null && v.getAsString("address") != null) {
			v.put("thread_id", threadId(v.getAsString("address")));
		}
		String name = null;
		if (uri.getAuthority().equals("contacts")) {
			name = (String) v.get("name");
			v.remove("name");
			rename(v, "number", "data1");
			rename(v, "type", "data2");
		}
		addColumns(t.table, v);
		long id = db.insert(t.table, "_id", v);
		if (name != null) {
			ContentValues nameRow = new ContentValues();
			nameRow.put("raw_contact_id", id);
			nameRow.put("mimetype", NAME);
			nameRow.put("data1", name);
			db.insert("data", null, nameRow);
		}
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		Uri base = uri.getAuthority().equals("sms") ? Uri.parse("content://sms")
				: t.table.equals("part") ? Uri.parse("content://mms/part") : uri.buildUpon().clearQuery().build();
		return ContentUris.withAppendedId(base, id);
	}

	private static void rename(ContentValues v, String from, String to) {
		if (v.containsKey(from)) {
			v.put(to, v.getAsString(from));
			v.remove(from);
		}
	}

	/** Columns the phone's tables have and this one lacks are added as the app first writes them. */
	private void addColumns(String table, ContentValues v) {
		Set<String> have = new HashSet<String>();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext()) {
			have.add(c.getString(1).toLowerCase());
		}
		c.close();
		for (String key : v.keySet()) {
			if (!have.contains(key.toLowerCase())) {
				db.execSQL("alter table " + table + " add column \"" + key + "\"");
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		addColumns(t.table, values);
		int n = db.update(t.table, values, DatabaseUtils.concatenateWhere(t.where, selection), selectionArgs);
		// Observers are told here even when no row changed, while the phone's message provider
		// notifies only when the count is above zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (t.table.equals("threads")) {
			// mms-sms/conversations/<id>: the thread with all its messages
			String[] args = { uri.getLastPathSegment() };
			// Deleting a conversation notifies no observer in this stub, whereas the phone's
			// provider notifies the mms-sms URI once it has removed rows.
			int n = db.delete("sms", "thread_id=?", args) + db.delete("pdu", "thread_id=?", args);
			db.delete("threads", "_id=?", args);
			return n;
		}
		int n = db.delete(t.table, DatabaseUtils.concatenateWhere(t.where, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** Streams: an MMS part's file, or a contact's photo (data15 of its photo row). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = target(uri);
		Cursor c = db.query(t.view, null, t.where, null, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(getContext().getDir("device_parts", Context.MODE_PRIVATE), t.table + c.getLong(c.getColumnIndex("_id")));
			if (t.table.equals("part")) {
				ContentValues v = new ContentValues();
				v.put("_data", file.getPath());
				db.update("part", v, t.where, null);
			} else {
				byte[] photo = c.getBlob(c.getColumnIndex("data15"));
				if (photo == null) {
					throw new FileNotFoundException(uri.toString());
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(photo);
				out.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every URI has a null type in this stub, unlike the phone's providers, which report a
		// MIME type for the URIs they serve.
		return null;
	}
}
