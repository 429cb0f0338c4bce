/*
 * Declares only public static final String constants and holds no state or methods. The Chinese
 * group headers split them into values for local operations and values for broadcasts from other
 * apps. Some values carry the com.calvivio.zndx prefix, while others are short bare words such as
 * "full" or "half". All values are distinct, so an equals check on one never matches another.
 */
package com.calvivio.zndx.utils;

public class ActionUtils {

	/**
	 * 本地操作接收
	 */
	// 初始化状态结束
	public static final String ACTION_INIT_END = "initEnd";
	
	// 选择或编辑收信人
	public static final String ACTION_CHOOSE_MESSAGE = "choose";
	
	// 删除联系人
	public static final String ACTION_DELETE_CONTACT = "delete_contact";
	
	// FragmentSwitcher的Fragment切换
	public static final String ACTION_FULL_SCREEN = "full"; //全屏
	public static final String ACTION_HALF_SCREEN = "half"; //半屏，联系人
	public static final String ACTION_DRAFT = "draft"; //半屏，草稿
	public static final String ACTION_NONETWORK = "notnetwork"; //无网摇一摇
	public static final String ACTION_RECORD = "record"; // 录音界面
	public static final String ACTION_RECORD_DONE = "record.done"; // 录音完成
	
	// 更改短信线程状态
	public static final String ACTION_CHANGE_STATUS = "com.calvivio.zndx.changeStatus";
	
	// 创建群组
	public static final String ACTION_CREATE = "com.calvivio.zndx.create";
	
	// 更新群组
	public static final String ACTION_UPDATE = "com.calvivio.zndx.update";
	/**
	 * Its value shares the update prefix but is a separate string, so it must be checked on its
	 * own and not through ACTION_UPDATE.
	 */
	public static final String ACTION_UPDATE_UNDO = "com.calvivio.zndx.update_undo";
	
	// 删除彩信
	public static final String ACTION_DELETE_MMS = "com.calvivio.zndx.deleteMms";
	
	// 注册反应
	public static final String ACTION_REGISTER = "com.calvivio.zndx.register";
	
	// 上线应答
	public static final String ACTION_ONLINE = "com.calvivio.zndx.resultForOnline";
	
	//决策同意后通知
	public static final String ACTION_FRIEND_RECOMMEND_TARGET_AGREE = "friendtargetagree";
	
	//短信线程对应数据库发生改变通知
	public static final String ACTION_THREAD_REFRESH_RECEIVER = "com.calvivio.zndx.threadRefresh";
	
	//短信转换IM通知
	public static final String ACTION_IM_TO_SMS = "com.calvivio.zndx.ImToSms";
	
	/**
	 * This is a separate key from ACTION_IM_TO_SMS, and its value differs, so a check on one never
	 * catches the other.
	 */
	public static final String ACTION_IM_TO_SMS_F = "com.calvivio.zndx.sendf";
	
	/**
	 * This constant has no comment of its own, and its value is unique among the constants here.
	 */
	public static final String ACTION_S_THREAD_NEEDCHANGE = "com.calvivio.zndx.SthreadChange";
	
	/**
	 * 其他应用操作接收
	 */
	// 联系人修改广播
	public static final String ACTION_CONTACT_CHANGE_RECEIVER = "com.calvivio.zndx.contactChangeReceive";
	
	// 短信即时发送广播
	public static final String ACTION_SEND_RECEIVER = "com.calvivio.zndx.sendMessageReceive";
	
	// 短信接收广播
	public static final String ACTION_MSG_RECEIVER = "com.calvivio.zndx.msgReceive";
	
}
