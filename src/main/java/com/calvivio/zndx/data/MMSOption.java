/*
 * Reads the parts of one MMS message from the system MMS part provider and writes them into an
 * SmsMmsIMMessage as two parallel arrays, content and contentType. Only parts with seq 0 are kept.
 * A text part contributes its text, and an image, audio or video part contributes its part id as a
 * string. When the query returns no rows, the message gets one fixed entry of type 111.
 */
package com.calvivio.zndx.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MMSOption {
	private static final String ID = "_id";
	//手机的mms数据库数据
	public static final String URI = "content://mms/part/";        
	//将mms的序号，内容是什么
	private static final String SEQ = "seq", CT = "ct";
	private static final int TEXT = 0, IMAGE = 1, AUDIO = 2, VIDEO = 3;
	//添加一个过滤条件
	private static final String SELECTHEAD="mid='",SELECTEND="'";
	
	//文本，图片，音频,视频
	private static final String STRTEXT = "text", STR_IMAGE = "image", STR_AUDIO = "audio", STR_VIDEO = "video";


	/**
	 * 根据手机的数据库数据message_id查询彩信内容信息，结果写入sms
	 * @param		context
	 * @param id	
	 */
	public static void selectById(Context context,int id,SmsMmsIMMessage sms) {
		List<Integer> listType = new ArrayList<Integer>();
		List<String> mmsList = new ArrayList<String>();
		String[] content;
		int[] contentType;	
		
		Cursor cur = context.getContentResolver().query(Uri.parse(URI),
				null, SELECTHEAD + id + SELECTEND, null, null);
		// Example: rows for a text part "hi" and an image part with _id 42 give content {"hi",
		// "42"} and contentType {0, 1}.
		if (cur.moveToFirst()) {
			do {
				int _partID = cur.getInt(cur.getColumnIndex(ID));
				int seq = cur.getInt(cur.getColumnIndex(SEQ));
				if (seq == 0) {
					String ct = cur.getString(cur.getColumnIndex(CT));
					String tempData;
					if (ct.contains(STRTEXT)){
						listType.add(TEXT);
						tempData = cur.getString(cur.getColumnIndex(STRTEXT));
					}
					else{
						// A part whose content type is neither text nor image, audio or video is
						// skipped, so both lists keep one entry per shown part.
						if(ct.startsWith(STR_IMAGE)){
							listType.add(IMAGE);
						}
						else if(ct.startsWith(STR_AUDIO)){
							listType.add(AUDIO);
						}
						else if(ct.startsWith(STR_VIDEO)){
							listType.add(VIDEO);
						}
						else{
							// In a do-while, continue jumps to the moveToNext test, so the cursor
							// still advances past the skipped part.
							continue;
						}
						tempData =String.valueOf(_partID);
					}
					mmsList.add(tempData);
				}
			} while (cur.moveToNext());
			
			int listLen = mmsList.size();
			content		= new String[listLen];
			contentType	= new int[listLen];
			for(int i = 0; i < listLen; i++){
				content[i] 		=  mmsList.get(i);
				contentType[i]  =  listType.get(i);
			}
		}
		else{
			content	   = new String[1]; 
			contentType= new int[1];
			content[0] = "http://waitdownload";
			contentType[0] = 111;
		}
		// The cursor is closed on both paths before the arrays are stored into sms.
		cur.close();
		sms.content 	 = content; 
		sms.contentType= contentType;
	}
}
