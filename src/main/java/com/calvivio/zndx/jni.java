/*
 * Loads the native library "Client" in a static initializer and declares native methods whose
 * bodies live in that library. The static block runs when the class is first initialised, before
 * any of these methods can be called. If the library cannot be loaded, that initialisation fails
 * with UnsatisfiedLinkError. Arguments and results go straight between Java and the native code.
 */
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

	public native int YourInit(String host, int port,
			int queues, int connects, int conTimeOut, int monitorTimeOut,
			int sendNum, int sendInterval, int sendTimeOut, String imei,
			String phone, String email, String version,
			int channel, String model, String srn, String cmp,
			String prc);

	public native String GetString();

	public native void MySend(String packet, int flag);
	
	public native void HeartPoint(int heartTime);
	
	public native void SetPortsLimit(int portLimit);
	
	public native void SetNetWork(int netState);
}
