package com.calvivio.zndx;

public class jni {
	static {
		System.loadLibrary("Client");
	}
	public native int MyInit(String imei, int heart_time, String str3,
			String str2, String servHost, String imsi, int servPort,
			String deviceType, String deviceBrand, String deviceModel,
			String deviceVersion);

	public native void MyClose();

	public native int YourInit(String mainServHost, int mainServPort,
			int timeout, int keyid, int getuserdata, int setuserdata,
			int getservkey, int setservkey, int urlenmode, String modulus,
			String exponent, String msgVersion, String dataFile,
			int servkeyid, String dispHost, String luipHost, String luisHost,
			String luipHost2);

	public native String GetString();

	public native void MySend(String msgType, int customType);
	
	public native void HeartPoint(int heartTime);
	
	public native void SetPortsLimit(int watchdogTime);
	
	public native void SetNetWork(int netState);
}
