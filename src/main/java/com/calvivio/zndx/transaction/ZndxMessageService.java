package com.calvivio.zndx.transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvivio.zndx.AsyncDownloadHead;
import com.calvivio.zndx.ImCommunication;
import com.calvivio.zndx.R;
import com.calvivio.zndx.ServiceTransaction;
import com.calvivio.zndx.ZndxPopUp;
import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.FileHelper;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.MySettings;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.utils.ActionUtils;
import com.calvivio.zndx.utils.TimeChange;

/**
 * 后台服务: every job of the app reaches it as an explicit intent with the int extra zndx.from.
 */
public class ZndxMessageService extends Service {

	/**
	 * Set to this service in onCreate and null until the service has been created once.
	 */
	public static Context context;
	//在线状态, >0 在线
	public static int myOnlineFlag = 0;
	//注册状态
	public static int registerFlag = 0;
	//联系人同步标志
	public static int syncFlag = 0;
	/**
	 * Holds the syncFlag value that syncContact last sent, so a failed send can put it back.
	 */
	public static int lastSync = 0;
	public static MyCard card;
	/**
	 * Reset to 0 whenever a new-message notification is posted.
	 */
	public static int noti = 0;
	public static String version = "";
	private static MySettings settings;
	/**
	 * Handles read marks and SMS delivery reports. It is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private final ServiceReceiver receiver = new ServiceReceiver();
	// 手机联系人变了 (新建、编辑、删除、分组): 重新比对, 再通知各界面
	private final ContentObserver contactObserver = new ContentObserver(null) {
		// With no Handler, onChange runs on the thread that delivers the change, not on the main
		// thread.
		public void onChange(boolean selfChange) {
			// The comparison runs before the broadcast, so listeners read the updated contact
			// state.
			MessageUtility.compareSys(ZndxMessageService.this);
			sendBroadcast(new Intent(ActionUtils.ACTION_CONTACT_CHANGE_RECEIVER));
		}
	};
	private final PopUpStarter popUpStarter = new PopUpStarter();
	// 网络变化: the IM link follows the phone's network
	private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			setNetWork(ctx);
		}
	};
	// 收到短信: the phone's store holds it in its inbox already
	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// All PDUs of one incoming message arrive together; smsReceive joins their bodies.
			smsReceive(Telephony.Sms.Intents.getMessagesFromIntent(intent));
		}
	};
	/**
	 * Non-null exactly while a popup holds the lock screen off, so popUpShown never disables it
	 * twice.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * 设置: read once, the same object is handed to every caller
	 */
	public static synchronized MySettings getSetting(Context ctx) {
		// Read only once. A setting written to the database later shows here only if this same
		// object was changed too.
		if (settings == null) {
			settings = MyDbFactory.getDBAdapter(ctx).queryNotifySetting();
		}
		return settings;
	}

	/**
	 * 我的名片, checked against the SIM in the phone (or the IMEI when there is none)
	 */
	public static MyCard getMyCard(Context ctx, int flag) {
		String serial = null;
		boolean isIMEI = false;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM serial is preferred. An empty one falls back to the device id, marked with
			// isIMEI.
			serial = tm.getSimSerialNumber();
			if (TextUtils.isEmpty(serial)) {
				serial = tm.getDeviceId();
				isIMEI = true;
			}
		} catch (Exception e) {
		}
		// A denied or failed lookup leaves serial null; it is then treated as an empty IMEI.
		if (serial == null) {
			serial = "";
			isIMEI = true;
		}
		// Kept in the static card, which startJni and most handlers read without a null check.
		card = MyDbFactory.getDBAdapter(ctx).getMyCard(serial, readChannel(ctx), isIMEI);
		return card;
	}

	private static String readChannel(Context ctx) {
		try {
			InputStream in = ctx.getResources().openRawResource(R.raw.channel);
			// At most 32 bytes of res/raw/channel are read, and longer content is cut off.
			byte[] buffer = new byte[32];
			int n = in.read(buffer);
			in.close();
			// An empty file gives n = -1, so Math.max yields an empty string rather than an
			// exception. "1024\n" gives "1024".
			return new String(buffer, 0, Math.max(n, 0), "UTF-8").trim();
		} catch (Exception e) {
			// Any read failure reports channel "0".
			return "0";
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		try {
			// On failure version stays "", and versionAnswer then never reports a newer version.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		IntentFilter filter = new IntentFilter("com.calvivio.zndx.readAMessage");
		filter.addAction("com.calvivio.zndx.readMessages");
		filter.addAction(ActionUtils.ACTION_CHANGE_STATUS);
		registerReceiver(receiver, filter);
		// 最低优先: reached only when the main screen did not take the new message
		IntentFilter msg = new IntentFilter("com.calvivio.zndx.msgReceive");
		// Ordered receivers with a higher priority run first. If one aborts the broadcast,
		// PopUpStarter never sees it.
		msg.setPriority(-100);
		registerReceiver(popUpStarter, msg);
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		// true also watches every URI below the contacts authority.
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactObserver);
		// 闹钟: AlarmReceiver starts the service (5) every half hour
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
				PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent. It counts as 0 and runs startInit again.
		switch (intent == null ? 0 : intent.getIntExtra("zndx.from", 0)) {
		case 5: // 闹钟 (AlarmReceiver): starts the service again once the phone ended it; a running one keeps its link and lists
			if (card == null) {
				startInit();
			}
			break;
		case 0: // 开机 (BootReceiver)
		case 4096:
			startInit();
			break;
		case 4097:
			startJni();
			break;
		case 64:
			netBack();
			break;
		case 16:
			sendIm(intent, "3000|", intent.getStringExtra("txtMessage"));
			break;
		case 38:
			sendImMms(intent);
			break;
		case 36:
			imAnswer(intent);
			break;
		case 33:
			imReceive(intent.getStringExtra("message"), false);
			break;
		case 39:
			imReceive(intent.getStringExtra("message"), true);
			break;
		case 40:
			imDownload(intent);
			break;
		case 25:
			imFailed(intent.getIntExtra("messageId", 0));
			break;
		case 80:
			ImCommunication.sendImMessage("2000|" + intent.getStringExtra("askType") + "|" + intent.getStringExtra("phoneNumber"), 0);
			break;
		case 81:
			onlineAnswer(intent.getStringExtra("message"));
			break;
		case 544:
			activate(intent);
			break;
		case 106:
			ImCommunication.sendImMessage("1110|" + intent.getStringExtra("phoneNumber") + "|" + intent.getStringExtra("email"), 0);
			break;
		case 97:
			ImCommunication.sendImMessage("1120|", 0);
			break;
		case 98:
		case 99:
			registerAnswer(intent.getStringExtra("message"));
			break;
		case 48:
			syncContact();
			break;
		case 49:
			syncAnswer(intent.getStringExtra("message"));
			break;
		case 128:
			ImCommunication.sendImMessage("1200|" + version, 0);
			break;
		case 96:
		case 129:
			// check is true only for 129; 96 only stores the version.
			versionAnswer(intent.getStringExtra("message"), intent.getIntExtra("zndx.from", 0) == 129);
			break;
		case 192:
			ImCommunication.sendImMessage("5000|" + card.phone + "|" + intent.getStringExtra("message"), 0);
			break;
		case 176:
			sendCard();
			break;
		case 2321:
			// With a message this is an incoming friend card (Friend:1); without one it sends a
			// 9110 request.
			if (intent.hasExtra("message")) {
				friend(intent.getStringExtra("message"), 1);
			} else {
				ImCommunication.sendImMessage("9110|" + intent.getStringExtra("IMEI") + "|" + intent.getStringExtra("Type") + "|"
						+ intent.getStringExtra("Content") + "|" + intent.getStringExtra("Phone"), 0);
			}
			break;
		case 2320:
			friend(intent.getStringExtra("message"), 0);
			break;
		case 2337:
			friend(intent.getStringExtra("message"), 2);
			break;
		case 224:
			popUpShown();
			break;
		case 225:
			popUpClosed();
			break;
		case 1:
			sendMms(intent);
			break;
		case 17:
			sendSms(intent);
			break;
		case 20:
			readMessages(intent);
			break;
		case 21:
			readAMessage(intent);
			break;
		case 113:
			refreshThread();
			break;
		case 160:
			MyDbFactory.getDBAdapter(this).deleteAllMessageByThreads(intent.getIntArrayExtra("threadIds"), this);
			afterDelete();
			break;
		case 161:
			MyDbFactory.getDBAdapter(this).DeleteAllMessage(intent.getIntExtra("messageId", 0), this);
			afterDelete();
			break;
		}
		// START_STICKY makes the system recreate the service after killing it, with a null intent.
		return START_STICKY;
	}

	/** 开启service: settings, card, then the contacts and threads lists on a worker thread (Start waits for them) */
	private void startInit() {
		// Settings and card must be loaded before startJni, which reads card fields for the login.
		getSetting(this);
		getMyCard(this, 0);
		startJni();
		new Thread() {
			public void run() {
				MessageUtility.getContactsList(ZndxMessageService.this);
				MessageUtility.getThreadsList(ZndxMessageService.this);
			}
		}.start();
	}

	/** 刷新会话列表; threadRefresh, never sendMessageReceive (the main screen answers that with 113) */
	private void refreshThread() {
		MessageUtility.refreshThread(this);
		sendBroadcast(new Intent(ActionUtils.ACTION_THREAD_REFRESH_RECEIVER));
	}

	/** 删除之后: refresh, then clear the files no message refers to any more */
	private void afterDelete() {
		refreshThread();
		new FileHelper(this).execute();
	}

	/** 已读 (一组): the counts in the list change; the senders of IM messages get read receipts */
	private void readMessages(Intent intent) {
		ArrayList<Integer> otherIds = intent.getIntegerArrayListExtra("otherIds");
		ArrayList<String> phones = intent.getStringArrayListExtra("phones");
		// otherIds and phones are parallel lists, so phones needs at least as many entries as
		// otherIds.
		for (int i = 0; i < otherIds.size(); i++) {
			readReceipt(otherIds.get(i), phones.get(i));
		}
		refreshThread();
	}

	/** 已读 (一条), also a message the popup deleted */
	private void readAMessage(Intent intent) {
		readReceipt(intent.getIntExtra("otherId", 0), intent.getStringExtra("phone"));
		refreshThread();
	}

	/** 回执: only IM messages carry the sender's id */
	private void readReceipt(int otherId, String phone) {
		if (otherId != 0) {
			// Format "3002|otherId|myPhone|0|senderPhone".
			ImCommunication.sendImMessage("3002|" + otherId + "|" + card.phone + "|0|" + phone, 0);
		}
	}

	/**
	 * 开启jni: the IM link at the host and port of res/xml/config, logged in with the card's data;
	 * registered when the card's number is
	 */
	private void startJni() {
		String host = null;
		int port = 0;
		int heart = 0;
		try {
			XmlResourceParser xml = getResources().getXml(R.xml.config);
			// The last <im> tag wins. With no such tag, host stays null and port and heart stay 0.
			while (xml.next() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("im")) {
					host = xml.getAttributeValue(null, "host");
					port = xml.getAttributeIntValue(null, "port", 0);
					heart = xml.getAttributeIntValue(null, "heart", 0);
				}
			}
			xml.close();
		} catch (Exception e) {
		}
		String imei = null;
		try {
			imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		registerFlag = card.phoneFlag;
		// A missing device id is sent as an empty string.
		ImCommunication.open(host, port, 1, 1, 10000, 30000, 3, 1000, 10000, imei == null ? "" : imei, card.phone,
				card.email, version, card.channel, Build.MODEL, card.simSerialNumber, Build.MANUFACTURER, Build.PRODUCT);
		ImCommunication.HeartPoint(heart);
		// The current network state goes out at once, so the new link does not wait for a
		// connectivity change.
		setNetWork(this);
	}

	/** 网络状态 to the IM link */
	private static void setNetWork(Context ctx) {
		NetworkInfo net = ((ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as disconnected (0).
		ImCommunication.SetNetWork(net != null && net.isConnected() ? 1 : 0);
	}

	/** 网络恢复: the contact sync or the registration that waited for it */
	private void netBack() {
		if (syncFlag > 0) {
			ServiceTransaction.syncContact(this);
		}
		if (card.newflag == 2) {
			ServiceTransaction.askForRegister();
		}
	}

	/** IM发送 (16 text, 38 multimedia) in the field order of the IM server; the answer comes as 36 */
	private void sendIm(Intent intent, String type, String body) {
		// type carries its own trailing '|'. For "3000|" and id 12 the message starts
		// "3000|12|myPhone|groupSend|toPhone|".
		ImCommunication.sendImMessage(type + intent.getIntExtra("messageId", 0) + "|" + card.phone + "|"
				+ intent.getIntExtra("groupSend", 0) + "|" + intent.getStringExtra("phoneNumber") + "|" + body, 0);
	}

	/** IM彩信: local parts uploaded first unless uped; when an upload fails the whole message goes as a system MMS */
	private void sendImMms(final Intent intent) {
		new Thread() {
			public void run() {
				String text = intent.getStringExtra("messages");
				// uped == 1 means the parts already hold server addresses.
				if (intent.getIntExtra("uped", 0) != 1) {
					text = upload(text);
				}
				if (text != null) {
					sendIm(intent, "4000|", text);
				} else {
					// The IM row is dropped and the original, unuploaded text goes out as a system
					// MMS.
					MyDbFactory.getDBAdapter(ZndxMessageService.this).DeleteAllMessage(intent.getIntExtra("messageId", 0), ZndxMessageService.this);
					ServiceTransaction.sendMmsMessage(ZndxMessageService.this, intent.getStringExtra("phoneNumber"),
							intent.getStringArrayExtra("allPhones"), intent.getStringExtra("messages"), 0, 0);
				}
			}
		}.start();
	}

	/** 上传本地附件 as ServiceTransaction.sendMmsMessageGroup does; null when one fails */
	private static String upload(String messageText) {
		StringBuilder sb = new StringBuilder();
		for (String part : messageText.split("\\[tymx.zndx]")) {
			if (part.contains("zndx")) {
				// head runs up to and including the first ':'. With no ':', indexOf gives -1 and
				// head is empty.
				String head = part.substring(0, part.indexOf(':') + 1);
				String up = part.substring(head.length());
				if (up.startsWith("local")) {
					up = up.substring(8);
				}
				String result = ServiceTransaction.HttpUpFile(up);
				if (result.equals("error")) {
					return null;
				}
				part = head + "local://" + result;
			}
			// Empty parts are dropped. Each kept part is followed by the separator, so the result
			// ends with one.
			if (!TextUtils.isEmpty(part)) {
				sb.append(part);
				sb.append("[tymx.zndx]");
			}
		}
		return sb.toString();
	}

	/** 信息回应 "serial|time|toPhone|messageId|status": status 0 is a failure (7), a failed one waits delayMillis */
	private void imAnswer(Intent intent) {
		// f[3] is the messageId and f[4] the status. Status "0" is stored as 7, and any other
		// value as given.
		final String[] f = intent.getStringExtra("message").split("\\|");
		// onStartCommand runs on the main thread, so this Handler posts there. A delay of 0 runs
		// on the next loop.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MyDbFactory.getDBAdapter(ZndxMessageService.this).UpdateMessagesStatus(Integer.parseInt(f[3]),
						f[4].equals("0") ? 7 : Integer.parseInt(f[4]));
				sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
			}
		}, intent.getIntExtra("delayMillis", 0));
	}

	/**
	 * 收到IM "otherId|fromPhone|time|text" (彩信: parts, the uploaded ones as "img:local://http…"):
	 * stored, private numbers apart, notified, then offered to the main screen and the popup
	 */
	private void imReceive(String message, boolean mms) {
		// A limit of 4 keeps '|' inside the text: "5|1380|99|a|b" gives text "a|b".
		String[] f = message.split("\\|", 4);
		int otherId = Integer.parseInt(f[0]);
		String phone = f[1];
		String text = mms ? f[3].replace(":local://http", ":http") : f[3];
		MyDbAdapter db = MyDbFactory.getDBAdapter(this);
		int id;
		// Private numbers go to the private store as type 3 (MMS) or 2 (text) instead of the
		// normal tables.
		if (db.IsSmPhone(new String[]{phone}, this) > 0) {
			id = db.InsertTextMessage2Sm(db.checkSThread(phone, this), this, phone, text, 0, otherId, mms ? 3 : 2, 0L);
		} else if (mms) {
			id = db.InsertMMSMessage(this, phone, text, 0, otherId);
		} else {
			id = db.InsertTextMessage(this, phone, text, 0, otherId);
		}
		// MMS show a placeholder: audio parts as [免费语音], others as [免费彩信].
		received(phone, mms ? (text.startsWith("audio:") ? "[免费语音]" : "[免费彩信]") : text, Long.parseLong(f[2]), id, otherId, true);
	}

	/** 收到短信, from the PDUs: a private number's moves into the private store (the phone's row leaves), then as IM */
	private void smsReceive(SmsMessage[] pdus) {
		String phone = pdus[0].getOriginatingAddress();
		StringBuilder body = new StringBuilder();
		for (SmsMessage pdu : pdus) {
			body.append(pdu.getMessageBody());
		}
		String text = body.toString();
		long time = pdus[0].getTimestampMillis();
		int id = 0;
		// Finds the inbox row by sender and body, newest first. id stays 0 when none matches.
		Cursor c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"_id"}, "address=? and body=?",
				new String[]{phone, text}, "_id desc");
		if (c.moveToFirst()) {
			id = c.getInt(0);
		}
		c.close();
		MyDbAdapter db = MyDbFactory.getDBAdapter(this);
		// 私密号码 are kept as the contact list has them, without +86
		String number = MessageUtility.filter86phone(phone);
		// Both the raw and the +86-stripped number are checked.
		if (db.IsSmPhone(new String[]{phone, number}, this) > 0) {
			// The inbox copy is removed first; id then refers to the private row.
			db.DeleteAllMessage(id, this);
			id = db.InsertTextMessage2Sm(db.checkSThread(phone, this), this, phone, text, 0, 0, 0, time);
		}
		received(phone, text, time, id, 0, false);
	}

	/** 新信息, stored: notified, then offered to the main screen and the popup */
	private void received(String phone, String shown, long time, int id, int otherId, boolean im) {
		// the screens redraw on msgReceive (the main screen through 113, which tells the others)
		MessageUtility.refreshThread(this);
		// The contact list holds numbers without +86, so the lookup strips it.
		ContactClass cc = MessageUtility.getContactsList(this).getContactClassByPhone(MessageUtility.filter86phone(phone));
		String name = cc == null ? phone : cc.contactName;
		notifyMessage(name, shown);
		Intent intent = new Intent("com.calvivio.zndx.msgReceive");
		intent.putExtra("name", name);
		intent.putExtra("phoneNumber", phone);
		intent.putExtra("time", TimeChange.toDateString(time));
		intent.putExtra("photoFlag", cc != null && cc.photoId > 0 ? 1 : 0);
		intent.putExtra("contactIds", cc == null ? "" : String.valueOf(cc.contactId));
		intent.putExtra("txtMessage", shown);
		intent.putExtra("messageId", id);
		intent.putExtra("otherMessageId", otherId);
		// Parsed as im || (cc != null && installedFlag > 0): IM senders always count as installed.
		intent.putExtra("install", im || cc != null && cc.installedFlag > 0 ? 1 : 0);
		// Ordered, so the main screen can abort the broadcast before PopUpStarter runs.
		sendOrderedBroadcast(intent, null);
	}

	/** 通知 20205, with sound and vibration as the settings allow */
	private void notifyMessage(String name, String text) {
		MySettings s = getSetting(this);
		// With notifications off, no sound or vibration plays either.
		if (!s.notification) {
			return;
		}
		int defaults = 0;
		if (s.openVoice) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (s.openVibration) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		// The fixed id 20205 means each new message replaces the previous notification instead of
		// stacking.
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setTicker(name + ": " + text)
				.setContentTitle(name).setContentText(text).setDefaults(defaults).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0))
				.getNotification();
		noti = 0;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(20205, n);
	}

	/** 下载IM附件 (parts without "img:"/"audio:", types 1 img, 2 audio): the body then names the local files */
	private void imDownload(final Intent intent) {
		new Thread() {
			public void run() {
				String[] parts = intent.getStringArrayExtra("messages");
				int[] types = intent.getIntArrayExtra("types");
				StringBuilder sb = new StringBuilder();
				// parts and types are parallel arrays. Only http parts with a type above 0 are
				// downloaded.
				for (int i = 0; i < parts.length; i++) {
					if (types[i] > 0 && parts[i].startsWith("http")) {
						String path = download(parts[i]);
						if (path == null) {
							// One failed download ends the job, and the row keeps its remote
							// addresses.
							return;
						}
						parts[i] = "local://" + path;
					}
					sb.append(types[i] == 1 ? "img:" : types[i] == 2 ? "audio:" : "").append(parts[i]).append("[tymx.zndx]");
				}
				MyDbFactory.getDBAdapter(ZndxMessageService.this).updateMessage(ZndxMessageService.this,
						String.valueOf(intent.getIntExtra("messageId", 0)), sb.toString());
				sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
			}
		}.start();
	}

	/** 下载到 <ext>/zndx/, null on failure */
	private static String download(String url) {
		try {
			// The file name comes from the URL, so the same name overwrites an earlier file.
			File file = new File(MessageUtility.getFileDirectory(), MessageUtility.getFileNameByUrl(url));
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			HttpUtils.copy(in, out);
			out.close();
			in.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	/** 发送失败的IM goes again as SMS (or system MMS), once: the IM row is dropped first (IM转短信) */
	private void imFailed(int messageId) {
		MyDbAdapter db = MyDbFactory.getDBAdapter(this);
		if (messageId > 100000000) {
			SmsMmsIMMessage m = db.getSmsMmsIMMessageByMessageId(this, messageId, null);
			// Only rows already marked failed (7) are resent. The row is deleted first, so a
			// repeat call finds nothing to resend.
			if (m.messageStatus == 7) {
				db.DeleteAllMessage(messageId, this);
				String[] to = {m.contactAddress};
				// The part separator marks multimedia content, which goes out as system MMS.
				if (m.content[0].contains("[tymx.zndx]")) {
					ServiceTransaction.sendMmsMessage(this, m.contactAddress, to, m.content[0], 0, 0);
				} else {
					ServiceTransaction.sendTextMessage(this, m.contactAddress, to, m.content[0], 0, 0);
				}
				sendBroadcast(new Intent(ActionUtils.ACTION_IM_TO_SMS));
			}
		}
	}

	/** 在线应答 "phone|askType|online" */
	private void onlineAnswer(String message) {
		String[] f = message.split("\\|");
		Intent intent = new Intent(ActionUtils.ACTION_ONLINE);
		intent.putExtra("phoneNumber", f[0]);
		intent.putExtra("askType", f[1]);
		intent.putExtra("online", Integer.parseInt(f[2]));
		sendBroadcast(intent);
	}

	/** 激活 (StartExplain): name, sex and the SIM's number, when it has one, on the card and to the server; the answer comes as 98 */
	private void activate(Intent intent) {
		String phone = intent.getStringExtra("phoneNum");
		card.name = intent.getStringExtra("name");
		card.sex = intent.getStringExtra("sex");
		// An empty phoneNum keeps the card's number, yet the empty value is still sent in 1100.
		if (phone.length() > 0) {
			card.phone = phone;
		}
		// The card is stored before the request goes out, so name and sex survive an unanswered
		// request.
		MyDbFactory.getDBAdapter(this).putMyCard(card);
		ImCommunication.sendImMessage("1100|" + intent.getIntExtra("NmbType", 0) + "|" + phone + "|" + card.name + "|" + card.sex, 0);
	}

	/** 注册回应 "phone|flag": the number the server has registered for this device, or none */
	private void registerAnswer(String message) {
		// -1 keeps a trailing empty field, so "phone|" still yields f[1].
		String[] f = message.split("\\|", -1);
		MyDbAdapter db = MyDbFactory.getDBAdapter(this);
		if (f[1].equals("1")) {
			if (f[0].equals(card.phone)) {
				db.registerIsSend(card);
			} else {
				db.serverIntputPhoneNumber(card.simSerialNumber, f[0], card);
			}
			// a head picked before 激活 went out while the number was not registered yet
			if (new File(MessageUtility.getFileDirectory() + "/myhead.jpg").exists()) {
				sendCard();
			}
		} else {
			db.modelDown(card);
		}
		// Read after the adapter calls, which receive card and may change its phoneFlag.
		registerFlag = card.phoneFlag;
		sendBroadcast(new Intent(ActionUtils.ACTION_REGISTER));
	}

	/** 同步联系人: the numbers not synced yet (syncFlag kept in lastSync for a failed send); the answer comes as 49 */
	private void syncContact() {
		lastSync = syncFlag;
		// Cleared before sending, so changes that arrive meanwhile set it again.
		syncFlag = 0;
		StringBuilder sb = new StringBuilder("9000");
		for (int flag = 0; flag < 2; flag++) {
			for (String phone : MyDbFactory.getDBAdapter(this).getUnSyncPhones(flag)) {
				sb.append('|').append(phone);
			}
		}
		// Nothing but the "9000" prefix means nothing to sync, and nothing is sent.
		if (sb.length() > 4) {
			ImCommunication.sendImMessage(sb.toString(), 0);
		}
	}

	/** 同步回应 "id|flag|phone|…": registered numbers marked installed, each one synced, then the contacts again */
	private void syncAnswer(String message) {
		MyDbAdapter db = MyDbFactory.getDBAdapter(this);
		String[] f = message.split("\\|");
		// Triplets of id, flag and phone; an incomplete tail is ignored. "7|1|138|8|0|139" marks
		// 138 installed and syncs ids 7 and 8.
		for (int i = 0; i + 2 < f.length; i += 3) {
			if (f[i + 1].equals("1")) {
				db.UpdateContactInstallFlag(f[i + 2]);
			}
			db.SetPhoneSyncFlag(f[i]);
		}
		MessageUtility.compareSys(this);
		sendBroadcast(new Intent(ActionUtils.ACTION_CONTACT_CHANGE_RECEIVER));
	}

	/**
	 * 版本 "version|time|intro|address": stored; the answer to the user's check (129) then says
	 * update when newer than this one, else update_undo (the main screen closes its check dialog on
	 * either, so a notice, 96, is only stored and offered when the main screen starts)
	 */
	private void versionAnswer(String message, boolean check) {
		String[] f = message.split("\\|", -1);
		// -1 keeps empty intro or address fields; f[1] must parse as a long.
		MyDbFactory.getDBAdapter(this).updateServiceVersion(f[0], Long.parseLong(f[1]), f[2], f[3]);
		if (check) {
			// An empty local version is never reported as older.
			boolean newer = !TextUtils.isEmpty(version) && version.compareTo(f[0]) < 0;
			sendBroadcast(new Intent(newer ? ActionUtils.ACTION_UPDATE : ActionUtils.ACTION_UPDATE_UNDO));
		}
	}

	/** 我的名片 to the server, with myhead.jpg uploaded when there is one; the answer comes as 177 / 178 */
	private void sendCard() {
		new Thread() {
			public void run() {
				File photo = new File(MessageUtility.getFileDirectory() + "/myhead.jpg");
				// No photo gives an empty head. A failed upload returns "error", which is sent as
				// empty too.
				String head = photo.exists() ? ServiceTransaction.HttpUpFigure(photo.getPath()) : "";
				// The card is read from the database, not from the static card.
				MyCard c = MyDbFactory.getDBAdapter(ZndxMessageService.this).getCard();
				ImCommunication.sendImMessage("4500|" + c.phone + "|" + c.name + "|" + c.sex + "|" + c.email + "|"
						+ (head.equals("error") ? "" : head), 0);
			}
		}.start();
	}

	/** 好友 "imei|name|sex|head|phone": a Friend:n card in the "#91@" thread; a contact's head is fetched */
	private void friend(String message, int n) {
		// -1 keeps an empty head field, so f[4] still exists.
		String[] f = message.split("\\|", -1);
		MyDbFactory.getDBAdapter(this).InsertTextMessage(this, "#91@", f[0] + "[tymx.zndx]" + f[1] + "[tymx.zndx]" + f[2]
				+ "[tymx.zndx]" + f[3] + "[tymx.zndx]" + f[4] + "[tymx.zndx]Friend:" + n, 0, 0);
		int contactId = MessageUtility.getContactsList(this).getContactIdByPhone(f[4]);
		// The head is fetched only when one is given and the phone belongs to a contact.
		if (f[3].length() > 0 && contactId > 0) {
			new AsyncDownloadHead(f[3], f[4], contactId, this).AsyncDownloadStart();
		}
		refreshThread();
	}

	/** 弹窗出现: over the lock screen and with the screen on, when the settings ask for it */
	private void popUpShown() {
		// The null check keeps a second popup from taking a second keyguard lock.
		if (getSetting(this).openLock && keyguardLock == null) {
			PowerManager.WakeLock wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "zndx:popup");
			// The timed wake lock releases itself after 10 s.
			wake.acquire(10000);
			keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("zndx");
			keyguardLock.disableKeyguard();
		}
	}

	/** 弹窗关闭 (not opened or forwarded): the lock screen again */
	private void popUpClosed() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	/** 新信息, not taken by the main screen: the popup when the settings ask for it (a showing one took it already) */
	private class PopUpStarter extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (getSetting(ctx).newArrival) {
				Intent pop = new Intent(ctx, ZndxPopUp.class);
				// The popup receives every extra that received put on msgReceive.
				pop.putExtras(intent.getExtras());
				// Required to start an activity from a non-activity context.
				pop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(pop);
			}
		}
	}

	/**
	 * 发短信: divided when long, with a delivery report when asked; then the row's status, its
	 * traffic, and the lists
	 */
	private void sendSms(Intent intent) {
		String phone = intent.getStringExtra("phoneNumber");
		String text = intent.getStringExtra("txtMessage");
		String uristr = intent.getStringExtra("uristr");
		int messageId = intent.getIntExtra("messageId", 0);
		boolean report = intent.getBooleanExtra("deliveryReportFlag", false);
		boolean sent = true;
		try {
			SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
			ArrayList<String> parts = sms.divideMessage(text);
			PendingIntent delivered = null;
			if (report) {
				Intent status = new Intent(ActionUtils.ACTION_CHANGE_STATUS);
				status.putExtra("uristr", uristr);
				status.putExtra("messageId", messageId);
				// messageId as the request code gives each message its own PendingIntent.
				// FLAG_UPDATE_CURRENT refreshes the extras for a reused id.
				delivered = PendingIntent.getBroadcast(this, messageId, status, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if (parts.size() > 1) {
				sms.sendMultipartTextMessage(phone, null, parts, null,
						report ? new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), delivered)) : null);
			} else {
				sms.sendTextMessage(phone, null, text, null, delivered);
			}
		} catch (Exception e) {
			sent = false;
		}
		if (uristr.startsWith("content://im/")) {
			// 私密信息 (S_Messages): 3 已发, 7 失败
			MyDbFactory.getDBAdapter(this).UpdateMessagesStatus(messageId, sent ? 3 : 7);
		} else {
			ContentValues values = new ContentValues();
			// Telephony types 2 (sent) and 5 (failed). Status 32 is pending and -1 means no
			// report.
			values.put("type", sent ? 2 : 5);
			values.put("status", sent && report ? 32 : -1);
			getContentResolver().update(Uri.parse(uristr), values, null, null);
		}
		if (sent) {
			// Counts bytes in the default charset: "你好" is 6 bytes in UTF-8.
			MyDbFactory.getDBAdapter(this).insertMessageRecords(messageId, phone, "sms", 2, text.getBytes().length);
		}
		sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
	}

	/** 系统彩信 (mms_sndrcv_flag 2): the one insertMMs stored goes to the sent box; the radio is the phone's */
	private void sendMms(Intent intent) {
		// Only flag 2 is handled; other values do nothing.
		if (intent.getIntExtra("mms_sndrcv_flag", 0) == 2) {
			ContentValues values = new ContentValues();
			// Box 2 is the sent box.
			values.put("msg_box", 2);
			getContentResolver().update(Uri.parse("content://mms/" + intent.getIntExtra("messageId", 0)), values, null, null);
			sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
		}
	}

	/** 已读广播, and the delivery reports of sent SMS */
	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.calvivio.zndx.readAMessage")) {
				MyDbFactory.getDBAdapter(ctx).MessageSetReadById(intent.getIntExtra("messageId", 0), ctx);
			} else if (action.equals("com.calvivio.zndx.readMessages")) {
				MyDbFactory.getDBAdapter(ctx).MessagesSetRead(intent.getIntArrayExtra("thread"), ctx);
			} else {
				String uristr = intent.getStringExtra("uristr");
				if (uristr.startsWith("content://im/")) {
					// 4 送达
					MyDbFactory.getDBAdapter(ctx).UpdateMessagesStatus(intent.getIntExtra("messageId", 0), 4);
				} else {
					ContentValues values = new ContentValues();
					// Status 0 marks the SMS as delivered.
					values.put("status", 0);
					getContentResolver().update(Uri.parse(uristr), values, null, null);
				}
				sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Each receiver registered in onCreate is removed. The half-hourly alarm stays, so it can
		// start the service again (5).
		unregisterReceiver(receiver);
		unregisterReceiver(popUpStarter);
		unregisterReceiver(netReceiver);
		unregisterReceiver(smsReceiver);
		getContentResolver().unregisterContentObserver(contactObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
}
