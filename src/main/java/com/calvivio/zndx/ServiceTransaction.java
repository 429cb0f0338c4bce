/*
 * Static helpers that turn UI actions into Intents for ZndxMessageService, and route callbacks
 * from the C side back into that service. The send methods first store the message: either in the
 * app's own database through MyDbFactory's adapter, or in the system SMS outbox through Telephony.
 * They then start the service with a "zndx.from" code and a Bundle holding the stored row id, and
 * finally broadcast "com.calvivio.zndx.sendMessageReceive". The route for each message depends on
 * the recipient flags passed in and on the static ZndxMessageService.myOnlineFlag and
 * registerFlag, which callBackNetWork and the service share. callBackSend and forwardServerPacket
 * read a four-digit type prefix from packet text and map it to a service code. The methods that
 * use ZndxMessageService.context need that static field set first.
 */
package com.calvivio.zndx;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.HttpUtils;
import com.calvivio.zndx.transaction.ZndxMessageService;

/**
 * Every member is static, so callers never create an instance; the only state here is the
 * Synctelephone flag, and everything else lives in ZndxMessageService, MessageList and the
 * preferences.
 */
public class ServiceTransaction {
	
	/**
	 * Used when the preference has never been written, so delivery reports stay off until the user
	 * turns them on.
	 */
	private static final boolean DEFAULT_DELIVERY_REPORT_MODE = false;
	public static final String SMS_DELIVERY_REPORT_MODE = "pref_key_sms_delivery_reports";
    /**
     * Set to true in callBackSend whenever a callback arrives with a flag other than 1; nothing in
     * this class resets it.
     */
    static boolean Synctelephone = false;
    
	/**
	 * Each send path reads this once and passes the same value into every outbox row and service
	 * Bundle it creates for that call.
	 */
	public static boolean getDeliverReportFlag(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SMS_DELIVERY_REPORT_MODE, DEFAULT_DELIVERY_REPORT_MODE);
	}

	public static String getIdFromUriStr(String uriStr) {
		String ret = null;
		int idx = uriStr.lastIndexOf("/");
		if(idx >= 0){
			ret = uriStr.substring(idx+1);
		}
		return ret;
	}
	/**
	 * Locks on the shared deleteIds collection so that concurrent callers update it one at a time;
	 * adding the same id twice just stores true again. The context argument is not used.
	 */
	public static void addDeleteId(Context context,int id){
		synchronized(MessageList.deleteIds){
			MessageList.deleteIds.put(id,true);
		}
	}
	/**
	 * 根据id删除消息
	 */
	public static void deleteMessageById( Context context, int id){
		// The id is put into deleteIds before the service is started, so the id is already marked
		// while the delete request is still queued.
		addDeleteId(context,id);
		
		Intent intent = new Intent(context,ZndxMessageService.class);
		intent.putExtra("zndx.from",161);
		intent.putExtra("messageId",id);
		context.startService(intent);
	}
	/**
	 * 根据threadId删除整个会话
	 */
	public static void deleteThreadByIds(Context context,int[] ids){
		// Unlike deleteMessageById, this adds nothing to deleteIds; the whole thread id array goes
		// to the service as it is.
		Intent intent = new Intent(context,ZndxMessageService.class);
		intent.putExtra("zndx.from",160);
		intent.putExtra("threadIds",ids);
		context.startService(intent);
	}
	/**
	 * 开启jni
	 */
	public static void startJNI(Context context){
		// Differs from startInit only in the "zndx.from" code, 4097 instead of 4096.
		Intent intent = new Intent(context,ZndxMessageService.class);
		intent.putExtra("zndx.from",4097);
		context.startService(intent);
	}
	/**
	 * 开启service
	 */
	public static void startInit(Context context){
		Intent intent = new Intent(context,ZndxMessageService.class);
		intent.putExtra("zndx.from",4096);
		context.startService(intent);
	}
	public static void startService(Context context){
		// Starts the service with no "zndx.from" extra at all, unlike every other starter in this
		// class.
		Intent intent = new Intent(context,ZndxMessageService.class);
		context.startService(intent);
	}
	/**
	 * 发送文本消息
	 */
	public static int sendTextMessage(Context context,String phone,String[] phones,String messageText,int installedflag,int onlineflag){
		int ret = 0;
        // Checks the single number with IsSmPhone. A positive result makes both branches below
        // store the message through checkSThread and InsertTextMessage2Sm instead of the normal
        // tables.
        int privatePhoneId = MyDbFactory.getDBAdapter( context).IsSmPhone(new String[]{phone}, context);
		// The app route needs all four flags above zero: the caller's installed and online flags
		// for this recipient, plus the service's own online and registration flags. Any zero or
		// negative value sends the message by system SMS instead.
		if(installedflag>0&&onlineflag>0&&ZndxMessageService.myOnlineFlag>0&&ZndxMessageService.registerFlag>0){
			if(privatePhoneId>0){
				int threadIdtemp= MyDbFactory.getDBAdapter( context).checkSThread(phone, context);
				// The same call as in the SMS branch below, except that the seventh argument is 2
				// here and 0 there.
				ret = MyDbFactory.getDBAdapter( context).InsertTextMessage2Sm( threadIdtemp, context,  phone,  messageText,2,0, 2, 0L);
			}else{
				ret = MyDbFactory.getDBAdapter( context).InsertTextMessage(context,phone,messageText,2,0);
			}
			Intent intent = new Intent();
			intent.setClass(context,ZndxMessageService.class);
			intent.putExtra("zndx.from",16);
			Bundle bundle = new Bundle();
			// phones must not be null, because phones.length is read. allPhones carries the whole
			// recipient list, while phoneNumber is the single number the row was stored for.
			bundle.putStringArray("allPhones",phones);
			bundle.putInt("phonesCount",phones.length);
			bundle.putString("phoneNumber",phone);
			bundle.putInt("messageId",ret);
			bundle.putString("txtMessage",messageText);
			intent.putExtras(bundle);
			context.startService(intent);
		}else{
			boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
			Uri uri ;
			if(privatePhoneId>0){
				int threadIdtemp= MyDbFactory.getDBAdapter( context).checkSThread(phone, context);
				ret = MyDbFactory.getDBAdapter( context).InsertTextMessage2Sm( threadIdtemp, context,  phone,  messageText,2,0, 0, 0L);
				uri = Uri.parse("content://im/"+ret);
			}else{
				// Looks up the telephony conversation for this number, creating one if none
				// exists, so the outbox row below is attached to it.
				long threadId = Telephony.Threads.getOrCreateThreadId(context, phone);
				ContentValues values = new ContentValues();
				values.put("type",2);
				values.put("status",-1);
				// The update runs after the insert and overwrites the new row's type and status
				// columns with 2 and -1.
				uri = Telephony.Sms.Outbox.addMessage(context.getContentResolver(),phone,messageText,null,System.currentTimeMillis(),reportflag,threadId);
				context.getContentResolver().update(uri ,values, null, null);
				ret = Integer.parseInt(ServiceTransaction.getIdFromUriStr(uri.toString()));
			}
			Intent intent = new Intent();
			intent.setClass(context,ZndxMessageService.class);
			intent.putExtra("zndx.from",17);
			Bundle bundle = new Bundle();
			bundle.putString("phoneNumber",phone);
			bundle.putInt("messageId",ret);
			bundle.putString("txtMessage",messageText);
			// uristr gives the service the row it must act on; counts is always 5 for every system
			// send in this class.
			bundle.putString("uristr",uri.toString());
			bundle.putBoolean("deliveryReportFlag",reportflag);
			bundle.putInt("counts",5);
			intent.putExtras(bundle);
			context.startService(intent);
		}
		// Sent once after either branch, so listeners hear of the send one time per call.
		Intent sendIntent =new Intent();
		sendIntent.setAction("com.calvivio.zndx.sendMessageReceive");
		context.sendBroadcast(sendIntent);
		return ret;
	}

	/**
	 * 发送文本消息组
	 */
	public static int sendTextMessageGroup(Context context,String[] inphones,int installcount,String[] unphones,int unstallcount, String messageText){
		// ret stays 0 unless the recipients total two or more. For example, 1 installed and 0
		// others returns 0, while 2 and 1 stores one group row and returns its id.
		int ret=0;
		if(installcount+unstallcount>1){
			ret = MyDbFactory.getDBAdapter( context).InsertAgroupTextMessage(context,inphones, installcount, unphones, unstallcount, messageText);
		}
		// installcount and unstallcount limit how far the arrays are read; each array must hold at
		// least that many numbers, and any entries past the count are ignored.
		if(installcount>0){
			// Unlike sendTextMessage, there is no check of each recipient's online state here;
			// only the service's own two flags pick the route.
			if(ZndxMessageService.myOnlineFlag>0&&ZndxMessageService.registerFlag>0){
				for(int i=0;i<installcount;i++){
					// Each installed recipient gets its own row and its own service start, with a
					// one-number allPhones and groupSend set to 1.
					int id = MyDbFactory.getDBAdapter( context).InsertTextMessage(context,inphones[i],messageText,2,0,true);
					Intent intent = new Intent();
					intent.setClass(context,ZndxMessageService.class);
					intent.putExtra("zndx.from",16);
					Bundle bundle = new Bundle();
					String[] phones = new String[1];
					phones[0] = inphones[i];
					bundle.putStringArray("allPhones",phones);
					bundle.putInt("phonesCount",1);
					bundle.putString("phoneNumber",inphones[i]);
					bundle.putInt("messageId",id);
					bundle.putString("txtMessage",messageText);
					bundle.putInt("groupSend", 1);
					intent.putExtras(bundle);
					context.startService(intent);
				}
			}else{
				boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
				// One ContentValues object is reused for every recipient and cleared each time.
				// Besides type and status, it also marks each row's protocol as "group".
				ContentValues tempValues = new ContentValues();
				for(int i=0;i<installcount;i++){
					long threadId = Telephony.Threads.getOrCreateThreadId(context, inphones[i]);
					final Uri threadUri = Uri.parse("content://mms-sms/conversations/" + threadId);
					tempValues.clear();
					tempValues.put("type",2);
					tempValues.put("status",-1);
					tempValues.put("protocol", "group");
					final Uri uri  = Telephony.Sms.Outbox.addMessage(context.getContentResolver(),inphones[i],messageText,null,System.currentTimeMillis(),reportflag,threadId);
					context.getContentResolver().update(uri ,tempValues, null, null);
					int id = Integer.parseInt(ServiceTransaction.getIdFromUriStr(uri.toString()));
					Intent intent = new Intent();
					intent.setClass(context,ZndxMessageService.class);
					intent.putExtra("zndx.from",17);
					Bundle bundle = new Bundle();
					bundle.putString("phoneNumber",inphones[i]);
					bundle.putInt("messageId",id);
					bundle.putString("txtMessage",messageText);
					bundle.putString("uristr",uri.toString());
					bundle.putBoolean("deliveryReportFlag",reportflag);
					bundle.putInt("counts",5);
					intent.putExtras(bundle);
					context.startService(intent);
			
				}
			}
		}
		// Recipients without the app always go by system SMS, whatever the online flags say.
		if(unstallcount>0){
			boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
			ContentValues tempValues = new ContentValues();
			for(int i=0;i<unstallcount;i++){
				long threadId = Telephony.Threads.getOrCreateThreadId(context, unphones[i]);
				tempValues.clear();
				tempValues.put("type",2);
				tempValues.put("status",-1);
				tempValues.put("protocol", "group");
				final Uri uri  = Telephony.Sms.Outbox.addMessage(context.getContentResolver(),unphones[i],messageText,null,System.currentTimeMillis(),reportflag,threadId);
				context.getContentResolver().update(uri ,tempValues, null, null);
				int id = Integer.parseInt(ServiceTransaction.getIdFromUriStr(uri.toString()));
				Intent intent = new Intent();
				intent.setClass(context,ZndxMessageService.class);
				intent.putExtra("zndx.from",17);
				Bundle bundle = new Bundle();
				bundle.putString("phoneNumber",unphones[i]);
				bundle.putInt("messageId",id);
				bundle.putString("txtMessage",messageText);
				bundle.putString("uristr",uri.toString());
				bundle.putBoolean("deliveryReportFlag",reportflag);
				bundle.putInt("counts",5);
				intent.putExtras(bundle);
				context.startService(intent);
			}


		}
		// The broadcast fires once, after every recipient's service intent has been queued.
		Intent sendIntent =new Intent();
		sendIntent.setAction("com.calvivio.zndx.sendMessageReceive");
		context.sendBroadcast(sendIntent);
		return ret;
	}
	/**
	 *存草稿到数据库
	 */

	public static int saveDraft(Context context,String message, String[] str,long simId){
		// Passes straight through to the adapter and returns whatever insertOrUpdateDraft returns;
		// str holds the recipient numbers.
		return MyDbFactory.getDBAdapter( context).insertOrUpdateDraft(message, str, context,simId);

	}
	/**
	 *同步通讯录
	 */
	public static void syncContact(Context context){
		Intent intent = new Intent(context,ZndxMessageService.class);
		intent.putExtra("zndx.from",48);
		context.startService(intent);
	}
	public static void refreshThread(Context context){
		Intent it= new Intent(context,ZndxMessageService.class);
		Bundle bundle = new Bundle();
		// The code is placed in a Bundle instead of through putExtra; putExtras merges it into the
		// intent extras, so the service reads it under the same key as the other codes.
		bundle.putInt("zndx.from", 113);
		it.putExtras(bundle);
		context.startService(it);
	}
	/**
	 * 彩信发送组模式
	 */
	public static int sendMmsMessageGroup(final Context context,final String[] inphones,final int installcount,final String[] unphones,final int unstallcount,final String messageText){
		// All the work runs on a new thread, and the method returns 1 at once. Database writes,
		// uploads and service starts happen later, and no result from them reaches the caller.
		Thread sendgroupThread = new Thread(){
			public void run(){
				// the fallback below (inphones null) is already recorded by the send that made it
				if(inphones!=null&&installcount+unstallcount>1){
					MyDbFactory.getDBAdapter( context).InsertAgroupMmsMessage(context,inphones,installcount,unphones,unstallcount,messageText);
				}
				if(installcount>0){
					// As in the text group send, only the service's own online and registration
					// flags decide this route.
					if(ZndxMessageService.myOnlineFlag>0&&ZndxMessageService.registerFlag>0){
						// 先上传本地附件，上传失败则全部改走系统彩信
						StringBuilder sb = new StringBuilder();
						// In the regex, "\[" and "]" are literal brackets and "." matches any one
						// character. So a part boundary is "[tymx", any one character, then
						// "zndx]". Like every split call, this drops trailing empty strings.
						String[] messages = messageText.split("\\[tymx.zndx]");
						for(int t=0;t<messages.length;t++){
							// Only parts that contain "zndx" somewhere are uploaded; every other
							// part is kept word for word.
							if(messages[t].contains("zndx")){
								String head="";
								if(messages[t].startsWith("img:")){
									head="img:local://";
									messages[t] = messages[t].substring(4);
								}else if(messages[t].startsWith("audio:")){
									head="audio:local://";
									messages[t] = messages[t].substring(6);
								}else if(messages[t].startsWith("video:")){
									head="video:local://";
									messages[t] = messages[t].substring(6);
								}else if(messages[t].startsWith("gif:")){
									head="gif:local://";
									messages[t] = messages[t].substring(4);
								}
								String up = messages[t];
								if(up.startsWith("local")){
									up=up.substring(8);
								}
								String result = ServiceTransaction.HttpUpFile(up);
								// The first failed upload abandons the app route for everyone.
								// Installed numbers are copied first, then the others: with 2 and
								// 1 this gives [in0, in1, un0]. The method then calls itself with
								// inphones null and installcount 0, so all three go by system MMS
								// on a new thread. This thread returns at once and sends no
								// broadcast; the call it started sends one.
								if(result.equals("error")){
									String[] allphones = new String[installcount+unstallcount];
									System.arraycopy(inphones, 0, allphones, 0, installcount);
									System.arraycopy(unphones, 0, allphones, installcount, unstallcount);
									ServiceTransaction.sendMmsMessageGroup(context, null, 0, allphones, allphones.length, messageText);
									return ;
								}
								messages[t] = head+result;
							}
							// Empty parts are skipped, and each kept part is followed by a literal
							// "[tymx.zndx]", so sendText always ends with that separator when any
							// part was kept.
							if(!TextUtils.isEmpty(messages[t])){
								sb.append(messages[t]);
								sb.append("[tymx.zndx]");
							}
						}
						String sendText = sb.toString();
						for(int i=0;i<installcount;i++){
							// The stored row keeps the original messageText, while the service
							// gets sendText with the uploaded references, marked with "uped" set
							// to 1.
							int id = MyDbFactory.getDBAdapter( context).InsertMmsMessageGroup(context,inphones[i],messageText,2);
							Intent intent = new Intent();
							intent.setClass(context,ZndxMessageService.class);
							intent.putExtra("zndx.from",38);
							Bundle bundle = new Bundle();
							String[] allPhones = new String[1];
							allPhones[0] = inphones[i];
							bundle.putStringArray("allPhones",allPhones);
							bundle.putInt("phonesCount",1);
							bundle.putString("phoneNumber",inphones[i]);
							bundle.putInt("messageId",id);
							bundle.putString("messages",sendText);
							bundle.putInt("groupSend", 1);
							bundle.putInt("uped", 1);
							intent.putExtras(bundle);
							context.startService(intent);
						}
					}else{
						boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
						ContentValues tempValues = new ContentValues();
						String[] messages = messageText.split("\\[tymx.zndx]");
						// types[t] matches messages[t]: it holds a code chosen by the prefix that
						// was cut off, or 0 for a part with no known prefix.
						int[] types = new int[messages.length];
						for(int t=0;t<messages.length;t++){
							int temp=0;
							if(messages[t].startsWith("img:")){
								messages[t] = messages[t].substring(4);
								temp=131;
							}else if(messages[t].startsWith("audio:")){
								messages[t] = messages[t].substring(6);
								temp=230;
							}else if(messages[t].startsWith("video:")){
								messages[t] = messages[t].substring(6);
								temp=330;
							}else if(messages[t].startsWith("gif:")){
								messages[t] = messages[t].substring(4);
								temp=444;
							}
							types[t]=temp;
						}
						for(int i=0;i<installcount;i++){
							// All recipients share the same messages and types arrays; each still
							// gets its own row through the insertMMs overload that takes true.
							int id = MyDbFactory.getDBAdapter( context).insertMMs(context,inphones[i],messages,types,true);	
							Intent intent = new Intent();
							intent.setClass(context,ZndxMessageService.class);
							intent.putExtra("zndx.from",1);
							Bundle bundle = new Bundle();
							bundle.putString("phoneNumber",inphones[i]);
							bundle.putInt("mms_sndrcv_flag",2);
							bundle.putInt("messageId",id);
							bundle.putBoolean("deliveryReportFlag",reportflag);
						bundle.putInt("groupSend", 1);
							intent.putExtras(bundle);
							context.startService(intent);
						}
					}
				}
				if(unstallcount>0){
					boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
					ContentValues tempValues = new ContentValues();
					// The text is split again from the original messageText, because the installed
					// branch changed its own messages array in place.
					String[] messages = messageText.split("\\[tymx.zndx]");
					int[] types = new int[messages.length];
					for(int t=0;t<messages.length;t++){
						int temp=0;
						if(messages[t].startsWith("img:")){
							messages[t] = messages[t].substring(4);
							temp=131;
						}else if(messages[t].startsWith("audio:")){
							messages[t] = messages[t].substring(6);
							temp=230;
						}else if(messages[t].startsWith("video:")){
							messages[t] = messages[t].substring(6);
							temp=330;
						}else if(messages[t].startsWith("gif:")){
							messages[t] = messages[t].substring(4);
							temp=444;
						}
						types[t]=temp;
					}
					for(int i=0;i<unstallcount;i++){
						int id = MyDbFactory.getDBAdapter( context).insertMMs(context,unphones[i],messages,types,true);	
						Intent intent = new Intent();
						intent.setClass(context,ZndxMessageService.class);
						intent.putExtra("zndx.from",1);
						Bundle bundle = new Bundle();
						bundle.putString("phoneNumber",unphones[i]);
						bundle.putInt("mms_sndrcv_flag",2);
						bundle.putInt("messageId",id);
						bundle.putBoolean("deliveryReportFlag",reportflag);
					bundle.putInt("groupSend", 1);
						intent.putExtras(bundle);
						context.startService(intent);
					}				
				}	
				// Only reached when no upload failed, since a failed upload returns before this
				// point.
				Intent sendIntent =new Intent();
				sendIntent.setAction("com.calvivio.zndx.sendMessageReceive");
				context.sendBroadcast(sendIntent);
			}
		};
		sendgroupThread.start();
		return 1;
	}
	/**
	 * 彩信单跳模式（单独）
	 */
	public static int sendMmsMessage(final Context context,String phone,String[] phones,String messageText,int installedflag,int onlineflag){
		System.out.println("------------------------ ===单条彩信发送(包括IM和系统)----------------------------");
		int ret = 0;
        // The same IsSmPhone check as sendTextMessage; a match stores the message through
        // InsertTextMessage2Sm, here with a seventh argument of 3.
        int privatePhoneId = MyDbFactory.getDBAdapter( context).IsSmPhone(new String[]{phone}, context);
		// The same four-flag rule as sendTextMessage decides between the app route and system MMS.
		if(installedflag>0&&onlineflag>0&&ZndxMessageService.myOnlineFlag>0&&ZndxMessageService.registerFlag>0){
			if(privatePhoneId>0){
				int threadIdtemp= MyDbFactory.getDBAdapter( context).checkSThread(phone, context);
				ret = MyDbFactory.getDBAdapter( context).InsertTextMessage2Sm( threadIdtemp, context,  phone, messageText,2,0, 3, 0L);
			}else{
				// Unlike the group path, nothing is uploaded here: the raw messageText goes to the
				// service with code 38 and no "uped" extra.
				ret = MyDbFactory.getDBAdapter( context).InsertMMSMessage(context,phone,messageText,2,0);
			}
			Intent intent = new Intent();
			intent.setClass(context,ZndxMessageService.class);
			intent.putExtra("zndx.from",38);
			Bundle bundle = new Bundle();
			bundle.putStringArray("allPhones",phones);
			bundle.putInt("phonesCount",phones.length);
			bundle.putString("phoneNumber",phone);
			bundle.putInt("messageId",ret);
			bundle.putString("messages",messageText);
			
			intent.putExtras(bundle);
			context.startService(intent);
		}else{
			// The same prefix parsing as the group path: the prefix is cut off and the matching
			// type code is stored, or 0 when there is no prefix.
			String[] messages = messageText.split("\\[tymx.zndx]");
			int[] types = new int[messages.length];
			for(int t=0;t<messages.length;t++){
				int temp=0;
				if(messages[t].startsWith("img:")){
					messages[t] = messages[t].substring(4);
					temp=131;
				}else if(messages[t].startsWith("audio:")){
					messages[t] = messages[t].substring(6);
					temp=230;
				}else if(messages[t].startsWith("video:")){
					messages[t] = messages[t].substring(6);
					temp=330;
				}else if(messages[t].startsWith("gif:")){
					messages[t] = messages[t].substring(4);
					temp=444;
				}
				types[t]=temp;
			}
			// Uses the insertMMs overload without the boolean; the group path passes true.
			ret = MyDbFactory.getDBAdapter( context).insertMMs(context,phone,messages,types);
			boolean reportflag = ServiceTransaction.getDeliverReportFlag(context);
			
			Intent intent = new Intent();
			intent.setClass(context,ZndxMessageService.class);
			intent.putExtra("zndx.from",1);
			Bundle bundle = new Bundle();
			bundle.putString("phoneNumber",phone);
			bundle.putInt("mms_sndrcv_flag",2);
			bundle.putInt("messageId",ret);
			bundle.putBoolean("deliveryReportFlag",reportflag);
			intent.putExtras(bundle);
			context.startService(intent);	
		}
		// Sent once after either branch, as in the text send.
		Intent sendIntent =new Intent();
		sendIntent.setAction("com.calvivio.zndx.sendMessageReceive");
		context.sendBroadcast(sendIntent);
		return ret;
	}
	/**
	 * 询问是否在线
	 */
	public static void askForOnline(Context context,String phoneNumber){	
		// askForOnline and askForOffline share code 80 and differ only in askType, "op" or "cl".
		Intent intent = new Intent (context,ZndxMessageService.class);
		intent.putExtra("phoneNumber",phoneNumber);
		intent.putExtra("askType","op");
		intent.putExtra("zndx.from",80);
		context.startService(intent);
	}
	/**
	 * 询问是否下线
	 */
	public static void askForOffline(Context context,String phoneNumber){
		Intent intent = new Intent (context,ZndxMessageService.class);
		intent.putExtra("phoneNumber",phoneNumber);
		intent.putExtra("askType","cl");
		intent.putExtra("zndx.from",80);
		context.startService(intent);
		
	}
	public static void readAMessage(Context context,int messageId){
		// Sent as a broadcast, not a service start, so it reaches any receiver registered for this
		// action.
		Intent intent = new Intent();
		intent.setAction("com.calvivio.zndx.readAMessage");
		intent.putExtra("messageId",messageId);
		context.sendBroadcast(intent);
	}
	public static void readMessages(Context context,int[] threadids){
		Intent intent = new Intent();
		intent.setAction("com.calvivio.zndx.readMessages");
		// Thread ids travel under the key "thread", not "threadIds" as in deleteThreadByIds.
		intent.putExtra("thread",threadids);
		context.sendBroadcast(intent);
	}
	/**
	 * 上传文件的C接口
	 * @param filePath 路径
	 * @return 上传结果
	 */
	public static String HttpUpFile(String filePath){
		Log.d("jni","Http file : " + filePath);
		// Runs a blocking upload on the calling thread and returns uploadFileByHttp's string;
		// sendMmsMessageGroup treats the exact reply "error" as a failure.
		return HttpUtils.uploadFileByHttp("http://files.example:8009/up/up.aspx", filePath);
	}
	/**
	 * 上传图片文件的C接口
	 * @param filePath 路径
	 * @return 上传结果
	 */
	public static String HttpUpFigure(String filePath){
		Log.d("jni","Http file : " + filePath);
		// Identical to HttpUpFile except for the upload path on the server.
		return HttpUtils.uploadFileByHttp("http://files.example:8009/vp/up.aspx", filePath);
	}
	/**
	 * C接口向java会总发消息的回调函数
	 */
	public static void callBackSend(String text,int flag){
		Log.d("jni","C call java "+flag+"---"+text);
		System.out.println("-----------------------接收--------------------------");
		// A flag of 1 means the text is a server packet to forward. Any other flag treats the text
		// as a failure report. For example, flag 0 with "3000|A|B|C|D" goes to sendWrong.
		if(flag==1){
			forwardServerPacket(text);
		}
		else{
			sendWrong(text);	
		Synctelephone=true;	
		}
	}
	/**
	 * 发送错误的解析
	 * @param text
	 */
	private static void sendWrong(String text){
		// The first four characters must be digits; shorter text throws
		// StringIndexOutOfBoundsException, and text that is not a number throws
		// NumberFormatException.
		int type= Integer.valueOf(text.substring(0,4));
		switch(type){
		case 9000: 
			// A 9000 failure puts syncFlag back to the service's lastSync value.
			ZndxMessageService.syncFlag = ZndxMessageService.lastSync;
			break;
		case 4000:
			// 4000 and 3000 both build the same 3001 reply. For example, "3000|A|B|C|D" becomes
			// "3001|0|0|D|A|0", which forwardServerPacket routes to code 36 with a 1000 ms delay
			// because it ends in "0". The text needs at least five fields separated by "|". Any
			// other type is ignored.
			String[] back = text.split("\\|");
			forwardServerPacket("3001|0|0|"+back[4]+"|"+back[1]+"|0");
			break;
		case 3000:
			String[] back1 = text.split("\\|");
			forwardServerPacket("3001|0|0|"+back1[4]+"|"+back1[1]+"|0");
			break;	
		}
	}
	/**
	 * 通知java网络情况
	 */
	public static void callBackNetWork(int flag){
		// Every send method reads this shared value, so a flag of zero or less switches later
		// sends to the system route.
		ZndxMessageService.myOnlineFlag=flag;
		// netChange runs only when the new flag is above zero and either syncFlag is above zero or
		// card.newflag equals 2.
		if(ZndxMessageService.myOnlineFlag>0&&(ZndxMessageService.syncFlag>0||ZndxMessageService.card.newflag==2)){		
     		netChange();
		}
	
	}
	/**
	 * 当网络状态切换时的反映处理
	 */
	private static void netChange(){
		// Uses the service's static context, so the service must already have set it.
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		intent.putExtra("zndx.from",64);
		ZndxMessageService.context.startService(intent);
	}
	/**
	 * 获取底层网络的状态
	 */
	public static int getMyonlineFlag(){
		return ZndxMessageService.myOnlineFlag;
	}
	/**
	 * 发送注册该帐号或者基站
	 */
	public static void register(String phone,String email){
		// Like every method below, this starts the service through ZndxMessageService.context
		// instead of taking a context argument.
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putString("phoneNumber",phone );
		bundle.putString("email", email);
		bundle.putInt("zndx.from", 106);
		intent.putExtras(bundle);
		ZndxMessageService.context.startService(intent);
	}
	/**
	 * 请求该帐号或基站注册信息
	 */
	public static void askForRegister(){
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		intent.putExtra("zndx.from", 97);
		ZndxMessageService.context.startService(intent);
	}
	/**
	 * 版本更新
	 */
	public static void checkVersionRequest(){
		// The server's 1201 reply comes back through forwardServerPacket as code 129.
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("zndx.from", 128);
		intent.putExtras(bundle);
		ZndxMessageService.context.startService(intent);
	}
	/////----------------------------------good friends-------------------------
	public static void SendFriendVerificationMessage(String RecImei,String Content,String Type,String Phone){
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		Bundle bundle = new Bundle();
		// Shares code 2321 with incoming 9110 packets. This outgoing request carries IMEI,
		// Content, Type and Phone, while the incoming one carries only "message".
		bundle.putInt("zndx.from", 2321);
		bundle.putString("IMEI", RecImei);
		bundle.putString("Content", Content);
		bundle.putString("Type", Type);
		bundle.putString("Phone", Phone);
		intent.putExtras(bundle);
		ZndxMessageService.context.startService(intent);
	}
	/////----------------------激活: 名字、性别和本机号码----------------------------------------------------
	public static void activate(int Type,String phoneNum,String name,String sex){
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("zndx.from", 544);
		// The Type argument travels under the key "NmbType".
		bundle.putInt("NmbType", Type);
		bundle.putString("phoneNum", phoneNum);
		bundle.putString("name", name);
		bundle.putString("sex", sex);
		intent.putExtras(bundle);
		ZndxMessageService.context.startService(intent);
	}
	/**
	 *服务器的处理
	 */
	private static void forwardServerPacket(String text){
		Intent intent = new Intent(ZndxMessageService.context,ZndxMessageService.class);
		System.out.println("str----------------------------------:"+text);
		// Null text or text shorter than four characters returns before any service is started.
		if(text==null||text.length()<4){				
			return;
		}
		int type = Integer.valueOf(text.substring(0,4));
		 
		// A type not listed below leaves the intent with no "zndx.from" extra, but it is still
		// started with the message text.
		switch(type){
		case 4501:
			System.out.println("-----------------PHOTO_RESULT:-------------------");
			intent.putExtra("zndx.from", 177);
			break;
		case 4502:
			System.out.println("-----------------PHOTO_UPDATED_RESULT:-------------------");
			intent.putExtra("zndx.from", 178);
			break;
		case 1201:
			System.out.println("-----------------CHECKVERSION_RESULT:-------------------");
			intent.putExtra("zndx.from", 129);
			break;
		case 1101:
			intent.putExtra("zndx.from", 98);
			break;
		case 1111:
			intent.putExtra("zndx.from", 99);
			break;
		case 6000:
			System.out.println("-----------------新版本通知-------------------");
			intent.putExtra("zndx.from", 96);
			break;
		case 7000:
			System.out.println("----------------- 短信提醒包-------------------");
			intent.putExtra("zndx.from",33);
			break;
		case 8000:
			System.out.println("---------彩信提醒包---------------");
			
			intent.putExtra("zndx.from",39);
			break;
		case 9001:
			System.out.println("-----------------通讯录回应包-------------------");
			intent.putExtra("zndx.from", 49);
			break;
        case 2001:
			System.out.println("-----------------询问回应包-------------------");
			intent.putExtra("zndx.from",81);
			break;
		case 3001:
			System.out.println("-----------------信息回应包-------------------");
			// Only 3001 packets whose text ends in "0" get the 1000 ms delay; the packets built by
			// sendWrong always do.
			if(text.endsWith("0")){
			intent.putExtra("delayMillis", 1000);
			}
			intent.putExtra("zndx.from",36);
			break;
			
		case 9100:
			System.out.println("-----------------FRIENT_REMIND_BYSERVER:-------------------");
			intent.putExtra("zndx.from",2320);
			break;
		case 9110:
			System.out.println("-----------------FRIENT_MESSAGE_VERIFICATION:-------------------");
			intent.putExtra("zndx.from",2321);
			break;
		case 9201:
			System.out.println("-----------------FRIENT_REMIND_BYUSER_RECEIVE:-------------------");
			intent.putExtra("zndx.from",2337);
			break;		
		case 9000:
			// A 9000 packet here, on the success path, maps to code 51, whereas a 9000 failure in
			// sendWrong only resets syncFlag.
			intent.putExtra("zndx.from",51);
			break;
		}	
		// Drops the four-digit type and the character after it, e.g. "7000|abc" gives "abc".
		intent.putExtra("message", text.substring(5));
	
		ZndxMessageService.context.startService(intent);
	}
}
