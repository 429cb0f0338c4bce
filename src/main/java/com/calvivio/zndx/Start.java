/*
 * Shows a waiting screen while message threads and contacts load, then opens the next screen once.
 * onCreate reads the first-run and activation flags, starts init through ServiceTransaction, and
 * on the first run records that and inserts default stations. If the MessageUtility lists or
 * ThreadList's finished flag are not ready, it polls with waitForData; otherwise it goes straight
 * on. Either way, getWeiboData runs before startMainActivity.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.ThreadList;

/**
 * @ClassName: Start
 * @Description: 等待界面，用于加载数据
 */
public class Start extends Activity {
	private Handler handler;
	private boolean isfirst;
	private boolean isActivate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		handler=new Handler();
		isfirst=this.getPreferences(MODE_PRIVATE).getBoolean("isfirst", true);
		isActivate=this.getSharedPreferences("Activate", MODE_PRIVATE).getBoolean("isActivate", false);
		ServiceTransaction.startInit(this);
		//第一次启动程序时插入默认电台
	    if(isfirst){
	    	//写入SharedPreferences 标记已经不是第一次开机了
	    	this.getPreferences(MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
	    	//插入默认电台信息
	    	MyMsgStation.getInstence(Start.this).insertDefaultStation();
	    }
	    //数据未加载完成时轮询等待
		if(MessageUtility.threadsList==null||MessageUtility.contactsList==null||!ThreadList.IsReadFinsh){
			handler.post(waitForData);
		}else{
			AsyncWeiBoLogin.getWeiboData(this);
			startMainActivity(isfirst);
		}
	}
	
	/**
	 * Polls every 100 ms on the main thread until both lists are non-null and
	 * ThreadList.IsReadFinsh is set, or until the activity is destroyed.
	 */
	private Runnable waitForData=new Runnable(){
	     public void run() {
		if(MessageUtility.threadsList==null||MessageUtility.contactsList==null||!ThreadList.IsReadFinsh){
			handler.postDelayed(waitForData,100);
		}else{
			AsyncWeiBoLogin.getWeiboData(Start.this);
			startMainActivity(isfirst);
		}
	}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开等待界面后不再轮询, 也不再打开下一界面
		handler.removeCallbacks(waitForData);
	}

	private void startMainActivity(boolean isfirst){
		// First runs and unactivated installs go to StartExplain, and all others go to ZndxGroups.
		// finish removes this screen from the back stack.
		if(isfirst||(!isActivate)){
		Intent intent = new Intent(Start.this, StartExplain.class);
		intent.putExtra("isFirst", isfirst);
		startActivity(intent);
		finish();
		}else{
			Intent intent = new Intent(Start.this, ZndxGroups.class);
			intent.putExtra("isFirst", isfirst);
			startActivity(intent);
			finish();
		}
	}
}
