/*
 * Downloads an image from a URL on a background thread and stores it as a contact's photo through
 * the contacts provider. A constructor builds the worker thread and AsyncDownloadStart runs it.
 * run reads the whole response into memory and picks the contact from the id passed in or by phone
 * number. It then hands the bytes to setContactPhoto, which updates the existing photo row or
 * inserts one. A network failure ends the work with nothing written.
 */
package com.calvivio.zndx;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.calvivio.zndx.data.ContactsList;
import com.calvivio.zndx.data.MessageUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloadHead {
	private Thread downloadHeadThread;
	private Context con;

	public AsyncDownloadHead(String ImagePath, String Phone,Context con) {
		this.con=con;
		// The id field keeps its default 0 here, which makes run look the contact up by phone
		// number.
		downloadHeadThread = new Thread(new AsyncDownloadHeadThread(ImagePath,Phone));
		
	}

	public AsyncDownloadHead(String ImagePath, String Phone,long id, Context con) {
		this.con=con;
		downloadHeadThread = new Thread(new AsyncDownloadHeadThread(ImagePath,Phone,id));

	}
	
	public void AsyncDownloadStart(){
		downloadHeadThread.start();
	}
	private class AsyncDownloadHeadThread implements Runnable {
		String ImagePath,phone;
		long id;
		public AsyncDownloadHeadThread(String ImagePath,String phone) {
			this.phone=phone;
			this.ImagePath = ImagePath;
		}
		public AsyncDownloadHeadThread(String ImagePath,String phone, long id) {
			this.phone=phone;
			this.ImagePath = ImagePath;
			this.id=id;
		}
		/**
		 * personId arrives as a contact id and is replaced by the first raw contact id found for
		 * it; if no raw contact matches, the contact id itself is used as the raw contact id.
		 */
		public void setContactPhoto(byte[] bytes, long personId) {
			ContentResolver Resolver = con.getContentResolver();
			ContentValues values = new ContentValues();
			// -1 means no photo data row was found, which selects the insert branch below.
			int photoRow = -1;
			// 照片行挂在该联系人的原始联系人上
			Cursor raw = Resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
					ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(personId) }, null);
			if (raw.moveToFirst()) {
				personId = raw.getLong(0);
			}
			raw.close();
			String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + personId + " AND " + ContactsContract.Data.MIMETYPE + "=='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = Resolver.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
			int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			if (cursor.moveToFirst()) {
				photoRow = cursor.getInt(idIdx);
			}
			cursor.close();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

			// Example: an existing photo row with _ID 57 is updated where _ID = 57; with none
			// found, a new Photo row is inserted for the raw contact.
			if (photoRow >= 0) {
				Resolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
			} else {
				Resolver.insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}
		@Override
		public void run() {
			InputStream inputStream = null;
			try {
				URL url = new URL(ImagePath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				inputStream = conn.getInputStream();
				ByteArrayOutputStream imgBuffer = new ByteArrayOutputStream();
				byte[] temp = new byte[512];
				// Reads 512-byte chunks until read reports end of stream, so a 300 KB image takes
				// about 600 passes, all held in memory.
				while(true){
					int readLen = inputStream.read(temp);
					if(readLen<=0){
						break;
					}
			        imgBuffer.write(temp, 0, readLen);
				}
				byte[] imgData = imgBuffer.toByteArray();
				// A nonzero id from the second constructor wins; otherwise the contact is resolved
				// by phone, and nothing is stored when no contacts list is returned.
				if(id!=0){				
					setContactPhoto(imgData,id);
				}else{
					ContactsList contacts = MessageUtility.getContactsList(con);
					if (contacts != null) {
						int contactId = contacts.getContactIdByPhone(phone);
						setContactPhoto(imgData, contactId);
					}
				}
				
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

}
