/*
 * Manages stations and the message collection through a MyDbAdapter, turning raw message text into
 * the values the tables store. Message text separates its parts with "[tymx.zndx]", and media
 * parts start with "img:local", "audio:local" or "video:local". insertIntoCollection strips the
 * forward marker, classifies the attachments and looks up the sender's name before inserting.
 * getInstence hands out one shared instance.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.database.Cursor;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgStation {

	private static MyMsgStation instance = null;
	private MyDbAdapter db;
	private static Context lastContext;

	/**
	 * Records the context on every call, but only the first call builds the stored adapter;
	 * getAllStationInfo fetches an adapter for the latest context instead.
	 */
	public static synchronized MyMsgStation getInstence(Context context) {
		lastContext = context;
		if (instance == null) {
			instance = new MyMsgStation();
		}
		return instance;
	}

	private MyMsgStation() {
		db = MyDbFactory.getDBAdapter(lastContext);
	}

	public void insertDefaultStation() {
		String[] DefauleName = { "全部收藏" };
		for (int i = 0; i < DefauleName.length; i++) {
			db.insertIntoStation(DefauleName[i], "");
		}
	}

	/**
	 * Strips "+86" only for the contact lookup; the stored phone keeps it. The two codes from
	 * AttachTrans go into the row alongside the cleaned text.
	 */
	public int insertIntoCollection(String message, int stationId, String Phone) {
		String s = MessageCleanCopy(message);
		int[] Attach = AttachTrans(s);
		String TempPhone = Phone;
		if (TempPhone.startsWith("+86")) {
			TempPhone = TempPhone.substring(3);
		}
		String ContentName = MessageUtility.contactsList
				.getNameByPhone(TempPhone);
		return db.insertIntoCollection(s, Attach[0], Attach[1], stationId,
				Phone, ContentName);
	}

	/**
	 * Reads every station into a map with "id" and "name". An empty cursor gives an empty list,
	 * and the cursor is closed in both cases.
	 */
	public List<Map<String, Object>> getAllStationInfo() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = MyDbFactory.getDBAdapter(lastContext).selectAllStation();
		if (cursor.moveToFirst()) {
			int idCol = cursor.getColumnIndex("_id");
			int NameCol = cursor.getColumnIndex("name");
			do {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getInt(idCol));
				map.put("name", cursor.getString(NameCol));
				list.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * db returns -1 for an unknown name; a station is then created and the insert result is
	 * returned instead.
	 */
	public int SelectStationIdByNameAndCreate(String name) {
		int ret = db.SelectStationIdByName(name);
		if (-1 == ret) {
			ret = db.insertIntoStation(name, "");
		}
		return ret;
	}

	public int UpdateStationName(int id, String Name) {
		return db.updateStation(id, Name, "");
	}

	/**
	 * The check finds the marker anywhere, but the first eleven characters are cut regardless, so
	 * the marker is expected at the front, where forwardOnClick puts it.
	 */
	private String MessageCleanCopy(String message) {
		String CleanMessage = message;
		if (message.contains("[zndx.copy]")) {
			CleanMessage = message.substring("[zndx.copy]".length());
		}
		return CleanMessage;
	}

	public static String ExtractionTxt(String Message) {
		String result = "";
		if (Message.contains("tymx.zndx")) {
			String[] MessageSpilt = Message.split("\\[tymx.zndx]");
			for (int i = 0; i < MessageSpilt.length; i++) {

				if (!(MessageSpilt[i].startsWith("img:local")
						|| MessageSpilt[i].startsWith("audio:local") || MessageSpilt[i]
							.startsWith("video:local"))) {
					result += MessageSpilt[i];
				}
			}
		} else {
			result = Message;
		}
		return result;

	}

	/**
	 * Returns {has marker, type}, where type is 0 for none, 1 for images only, 2 for audio only, 3
	 * for video only and 4 for mixed. Slot 0 of counts is never set, so indices 1 to 3 match the
	 * type codes.
	 */
	private int[] AttachTrans(String messageInfo) {
		int[] Attach = new int[2];
		if (messageInfo.contains("tymx.zndx")) {
			Attach[0] = 1;
			String[] MessageSpilt = messageInfo.split("\\[tymx.zndx]");

			int ImgMessageCount = 0;
			int AudioMessageCount = 0;
			int VideoMessageCount = 0;
			for (int i = 0; i < MessageSpilt.length; i++) {
				if (MessageSpilt[i].startsWith("img:local")) {
					ImgMessageCount++;
				} else if (MessageSpilt[i].startsWith("audio:local")) {
					AudioMessageCount++;
				} else if (MessageSpilt[i].startsWith("video:local")) {
					VideoMessageCount++;
				}
			}
			int[] counts = new int[4];
			counts[1] = ImgMessageCount;
			counts[2] = AudioMessageCount;
			counts[3] = VideoMessageCount;
			int Count = 0;
			int Index = 0;
			for (int i = 0; i < counts.length; i++) {
				if (counts[i] > 0) {
					Count++;
					Index = i;
				}
			}
			// Example: two images and one audio give counts {0,2,1,0} and Count 2, so the type is
			// 4. Text with the marker but no media gives {1,0}, because Index stays 0.
			if (Count > 1) {
				Attach[1] = 4;
				return Attach;
			}
			if (1 == Index) {
				Attach[1] = 1;
				return Attach;
			} else if (2 == Index) {
				Attach[1] = 2;
				return Attach;
			} else if (3 == Index) {
				Attach[1] = 3;
				return Attach;
			} else
				return Attach;
		} else {
			Attach[0] = 0;
			Attach[1] = 0;
			return Attach;
		}

	}
}
