/*
 * Runs once when the process starts: it sets up the CrashHandler singleton with the application
 * context, sends reports left from earlier runs, and tunes the Dalvik heap.
 */
package com.calvivio.zndx;

import android.app.Application;
import android.util.Log;

import dalvik.system.VMRuntime;

public class CrashApplication extends Application {

	@Override  
	public void onCreate() {   
		super.onCreate();
		
		System.out.println("----------------CrashApplication----------------------");   
		Log.v("cra","CrashApplication");
		CrashHandler crashHandler = CrashHandler.getInstance();   
		// The handler is given the application context rather than an activity, so it is not tied
		// to any one screen.
		crashHandler.init(getApplicationContext());   

		//发送以前没发送的报告
		crashHandler.sendPreviousReportsToServer();
		
		final float HEAP_UTILIZATION = 0.75f;
		// 6 * 1024 * 1024 is 6,291,456 bytes.
		final int MIN_HEAP_SIZE = (6 * 1024  *1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(HEAP_UTILIZATION);
		VMRuntime.getRuntime().setMinimumHeapSize(MIN_HEAP_SIZE);
	}
	
}
