package com.calvivio.zndx.transaction;

import java.io.InputStream;
import java.util.ArrayList;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvivio.zndx.R;
import com.calvivio.zndx.data.FileHelper;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.MySettings;
import com.calvivio.zndx.utils.ActionUtils;

/**
 * 后台服务: every job of the app reaches it as an explicit intent with the int extra zndx.from.
 */
public class ZndxMessageService extends Service {

	public static Context context;
	//在线状态, >0 在线
	public static int myOnlineFlag = 0;
	//注册状态
	public static int registerFlag = 0;
	//联系人同步标志
	public static int syncFlag = 0;
	public static int lastSync = 0;
	public static MyCard card;
	public static int noti = 0;
	public static String version = "";
	private static MySettings settings;
	private ServiceReceiver receiver;

	/**
	 * 设置: read once, the same object is handed to every caller
	 */
	public static synchronized MySettings getSetting(Context ctx) {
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
			serial = tm.getSimSerialNumber();
			if (TextUtils.isEmpty(serial)) {
				serial = tm.getDeviceId();
				isIMEI = true;
			}
		} catch (Exception e) {
		}
		if (serial == null) {
			serial = "";
			isIMEI = true;
		}
		card = MyDbFactory.getDBAdapter(ctx).getMyCard(serial, readChannel(ctx), isIMEI);
		return card;
	}

	private static String readChannel(Context ctx) {
		try {
			InputStream in = ctx.getResources().openRawResource(R.raw.channel);
			byte[] buffer = new byte[32];
			int n = in.read(buffer);
			in.close();
			return new String(buffer, 0, Math.max(n, 0), "UTF-8").trim();
		} catch (Exception e) {
			return "0";
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		switch (intent == null ? 0 : intent.getIntExtra("zndx.from", 0)) {
		case 0: // 开机 (BootReceiver)
		case 5: // 闹钟 (AlarmReceiver)
		case 4096:
			startInit();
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
		return START_STICKY;
	}

	/**
	 * 开启service: settings, card, the read broadcasts, then the contacts and threads lists on a
	 * worker thread (Start waits for them)
	 */
	private void startInit() {
		context = this;
		getSetting(this);
		getMyCard(this, 0);
		if (receiver == null) {
			receiver = new ServiceReceiver();
			IntentFilter filter = new IntentFilter("com.calvivio.zndx.readAMessage");
			filter.addAction("com.calvivio.zndx.readMessages");
			filter.addAction(ActionUtils.ACTION_CHANGE_STATUS);
			registerReceiver(receiver, filter);
		}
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

	/** 已读 (一组): the counts in the list change */
	private void readMessages(Intent intent) {
		refreshThread();
	}

	/** 已读 (一条), also a message the popup deleted */
	private void readAMessage(Intent intent) {
		refreshThread();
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
			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> parts = sms.divideMessage(text);
			ArrayList<PendingIntent> delivered = null;
			if (report) {
				Intent status = new Intent(ActionUtils.ACTION_CHANGE_STATUS);
				status.putExtra("uristr", uristr);
				status.putExtra("messageId", messageId);
				delivered = new ArrayList<PendingIntent>();
				for (int i = 0; i < parts.size(); i++) {
					delivered.add(PendingIntent.getBroadcast(this, messageId, status, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			}
			if (parts.size() > 1) {
				sms.sendMultipartTextMessage(phone, null, parts, null, delivered);
			} else {
				sms.sendTextMessage(phone, null, text, null, report ? delivered.get(0) : null);
			}
		} catch (Exception e) {
			sent = false;
		}
		if (uristr.startsWith("content://im/")) {
			// 私密信息 (S_Messages): 3 已发, 7 失败
			MyDbFactory.getDBAdapter(this).UpdateMessagesStatus(messageId, sent ? 3 : 7);
		} else {
			ContentValues values = new ContentValues();
			values.put("type", sent ? 2 : 5);
			values.put("status", sent && report ? 32 : -1);
			getContentResolver().update(Uri.parse(uristr), values, null, null);
		}
		if (sent) {
			MyDbFactory.getDBAdapter(this).insertMessageRecords(messageId, phone, "sms", 2, text.getBytes().length);
		}
		sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
	}

	/** 系统彩信 (mms_sndrcv_flag 2): the one insertMMs stored goes to the sent box; the radio is the phone's */
	private void sendMms(Intent intent) {
		if (intent.getIntExtra("mms_sndrcv_flag", 0) == 2) {
			ContentValues values = new ContentValues();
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
					values.put("status", 0);
					getContentResolver().update(Uri.parse(uristr), values, null, null);
				}
				sendBroadcast(new Intent(ActionUtils.ACTION_SEND_RECEIVER));
			}
		}
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
