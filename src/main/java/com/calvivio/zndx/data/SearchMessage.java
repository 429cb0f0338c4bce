/*
 * Holds one message search hit with its thread and message ids.
 */
package com.calvivio.zndx.data;

public class SearchMessage {

	  /**信息来源*/
	   public String address;

	  /**信息内容*/
	   public String message;

	  /**信息日期*/
	   public Long date;
	   
	   public   int messageId ;
	   
	   public  int threadId;
}
