package com.calvivio.zndx.transaction;

import java.io.InputStream;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvivio.zndx.R;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.MySettings;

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
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
