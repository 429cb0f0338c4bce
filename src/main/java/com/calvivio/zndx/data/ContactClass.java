/*
 * Holds one contact's fields as a plain mutable record; the constructor leaves the name and search
 * strings null, sets the ids and installed flag to zero, and starts an empty phone number list
 * sized for two.
 */
package com.calvivio.zndx.data;

import java.util.ArrayList;

/**
 * 联系人类，用于保存联系人信息
 *
 */
public class ContactClass {
    /**缺省数据的方法*/
    public ContactClass()
    {
    	contactName=null;
    	contactId=0;
    	installedFlag=0;
    	searchString=null;
    	pinyinOrder=null;
    	photoId=0;
    	phoneNumbers=new ArrayList<String>(2);
    	// isSmContent starts as an empty string, while the other string fields start as null.
    	isSmContent="";
    }

    /**缺省拼音顺序*/
    public String pinyinOrder;
    /**支持拼音搜索*/
    public String searchString;
    /**显示给用户的联系人*/
    public String contactName;
    /**标记位，是否已经下载安装*/
    public int installedFlag;
    /**照片id,即PhotoId的主键*/
    public int photoId;
    /**联系人的ID，即person的主键*/
    public int contactId;
    /**存储联系人的电话号码*/
    public ArrayList<String> phoneNumbers;
    /**是否自动生成短信标志*/
    public String isSmContent;
}
