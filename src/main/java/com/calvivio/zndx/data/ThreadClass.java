/*
 * Holds the summary of one conversation: its contact, the thread ids it covers, its latest message
 * and its message counts.
 */
package com.calvivio.zndx.data;

import java.util.ArrayList;

public class ThreadClass 
{
	public String contactName = null; //联系人姓名
    public String contactIds = null; //联系人标识
    public int installedFlag = 0; //是否安装自家应用
    public String  pingyin = null;
	public String searchString = null;	
	public int photoId = 0;
    /**
     * A conversation may span several thread ids; the list stays null until filled.
     */
    public ArrayList<Integer> threadId = null; //消息线程标识
    
    public long timestamp = 0; //最近一条消息所在的时间
    public String datestr = null; //最近一条消息时间字符串
    public String content = null; //第一条消息内容
    public int messageType = 0; //第一条消息类型
    public int messageStatus = 0; //第一条消息状态
    public int direction = 0; //第一条消息方向
    public int hasAttachment = 0; //第一条消息是否有附件
    
    public int overallCount = 0; //消息总数
    public int unreadCount = 0; //未读短信总数
    public int freeRecvCount = 0; //未读免费消息总数
    public int freeSendCount = 0; //待发送免费消息总数
    public boolean deleteFlag = false; //删除标志
}
