/*
 * Holds one SMS, MMS or IM message together with the int codes its type, status and content-type
 * fields take.
 */
package com.calvivio.zndx.data;

public class SmsMmsIMMessage 
{
    static public final int MESSAGE_TYPE_SMS   = 0; //短信
    static public final int MESSAGE_TYPE_MMS   = 1; //彩信
    static public final int MESSAGE_TYPE_IM    = 2; //即时消息（附件型）
    static public final int MESSAGE_TYPE_DRAFT = 3;//草稿
    
    static public final int MESSAGE_STATUS_IN_UNREAD = 0; //未读
    static public final int MESSAGE_STATUS_IN_READ   = 1; //已读
    static public final int MESSAGE_STATUS_SENDING   = 2; //发送中
    static public final int MESSAGE_STATUS_SENDED    = 3; //已发送
    static public final int MESSAGE_STATUS_ARRIVED   = 4; //已送达
    static public final int MESSAGE_STATUS_READ      = 5; //已读
    static public final int MESSAGE_STATUS_DRAFT     = 6; //草稿
    static public final int MESSAGE_STATUS_FAIL      = 7; //发送失败
    static public final int MESSAGE_STATUS_GROUP     = 8; //群发
    
    /**
     * Indexed by a MESSAGE_STATUS_ code from 0 to 8; for example MESSAGE_STATUS_ARRIVED, 4, gives
     * the delivered label, and both read codes, 1 and 5, give the same text.
     */
    static public final String[] Status2Text = {"未读", "已读", "发送中", "已发送", "已送达", "已读", "草稿", "发送失败", "群发"};
    
    static public final int CONTENT_TYPE_TEXT  = 0; //文字
    static public final int CONTENT_TYPE_PIC   = 1; //图片
    static public final int CONTENT_TYPE_MEDIA = 2; //音频
    static public final int CONTENT_TYPE_FILE  = 3; //其它文件
    static public final int CONTENT_TYPE_OTHER = 10; //其它
    
    /**
     * A new object starts as an unread, received SMS, since type, status and direction all default
     * to 0.
     */
    public int messsageType = MESSAGE_TYPE_SMS; 
    public int messageStatus = MESSAGE_STATUS_IN_UNREAD;
    public int direction = 0; //消息方向 0-接收  1-发送
    public boolean hasAttachment = false;
    public String contactAddress = ""; //联系人地址(短信地址/即时消息地址)
    public String contactName = ""; //联系人姓名
    public int contactId = 0; //联系人标识
    public int messageId = 0;
    public int threadId = 0;
    public long timestamp = 0;
    public String datetamp = "";
    public int deleteFlag = 0; //0-正常  1-临时删除 但未提交
    public int otherMessageId = 0; //短信关联的彩信标识
    public String[] content = null; //消息内容数组，有可能是文字，也可能附件路径
    public int[] contentType = null; //内容类型	
}
