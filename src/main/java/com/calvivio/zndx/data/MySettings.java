/*
 * Holds preference values as public fields with no behavior; the boxed smsmaxcount and mmsmaxcount
 * start null until set, while the booleans start false.
 */
package com.calvivio.zndx.data;

public class MySettings
{
	//数据是否用新数据
	public boolean newArrival;
	//系统通知
	public boolean systemNotify;
	//通知
	public boolean notification;
	//发送通知
	public boolean sendNotify;
	//移动数字报通知
	public boolean isenablesmcmanager;
	//语音提醒
	public boolean openVoice;
	//直接震动
	public boolean openVibration;
	//开启自动锁定
	public boolean openLock;
	//是否开启自动转屏
	public boolean orientationLock;
	//开启推荐朋友通知
	public boolean isrecommendfriend;
	//短信服务最大值
	public Integer smsmaxcount;
	//彩信服务最大值
	public Integer mmsmaxcount;
	
	public boolean closeautocheckversion;	
	public boolean autocheckversionperweek; 
	public boolean autocheckversionpermonth;
	
}
