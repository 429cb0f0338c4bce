/*
 * Posts a message to one of two microblog services on a background thread and reports the outcome
 * as a broadcast. SendMessage stores the service type and text in the shared WeiBoSendConent
 * runnable and then starts the single thread held in a field. run compares the type with
 * AsyncWeiBoLogin.TYPESINA or TYPETENT to pick a branch. Each branch splits an image piece off
 * text marked with "[tymx.zndx]" and appends the install line before posting. Credentials come
 * from static state: AsyncWeiBoLogin.oauth for one service and the OAuthConstant singleton for the
 * other.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.File;

import weibo4android.T_API;
import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.QOAuth;
import weibo4android.util.OAuthConstant;

public class AsyncWeiBoSend {
	
	private Context Target;
	Handler handlerTimeout = new Handler();
	private WeiBoSendConent    wsc =new WeiBoSendConent();
	/**
	 * The thread is built once with the object, and Thread.start may only be called once per
	 * thread, so SendMessage can run only once per instance.
	 */
	private Thread    WeiBoSendThread =new Thread(wsc);
	
	public AsyncWeiBoSend(Context mainContent)
	{
		Target=mainContent;
	}

	public void SendMessage(int Type,String Message)
	{
		// The fields are set before start(), so the new thread is guaranteed to see these values.
		wsc.SendType=Type;
		wsc.strMessage=Message;
		WeiBoSendThread.start();
	}
	private class WeiBoSendConent implements Runnable 
	{
        public String strMessage="";
        public int SendType=-1;

		@Override
		public void run() {
			// A type matching neither constant does nothing and sends no broadcast at all.
			if(wsc.SendType==AsyncWeiBoLogin.TYPESINA)
				WeiBoUpdate();
			else if(wsc.SendType==AsyncWeiBoLogin.TYPETENT)
				QWeiBoUpdate();
		}
		
		private void QWeiBoUpdate()
		{
			T_API tapi=new T_API();
			QOAuth oauth=AsyncWeiBoLogin.oauth;
			if(strMessage.indexOf("[tymx.zndx]")>=0)
	    	{
				String strMessage1="";
				String imgMessage1="";
				String []value=strMessage.split("\\[tymx\\.zndx\\]");
				for(int i=0;i<value.length;i++)
				{
						// Only the last matching piece is kept as the image, and all other pieces
						// are joined as text with no separator.
						if(value[i].indexOf("img:local:///mnt/sdcard/zndx/")>=0)
						   imgMessage1=value[i];
						else
							strMessage1+=value[i];
				}
				try {
					tapi.add_pic(oauth, "json", strMessage1+" 安装智信到 http://download.example", "127.0.0.1", imgMessage1.substring(12));
				} catch (Exception e) {              
					// Any exception, including one from substring when no image piece was found,
					// ends the send with the failure broadcast.
					SendFailed();
					return;
				}
	    	}
	    	else
	    	{
	    		  
	    		try {
					tapi.add(oauth, "json", strMessage+" 安装智信到 http://download.example", "127.0.0.1","","");
				} catch (Exception e) {
					SendFailed();
					return;
				}
	    	}
			// This is reached only when the post did not throw; both outcomes carry SendType so a
			// receiver can tell which service answered.
			Intent intent_temp = new Intent();
			intent_temp.putExtra("type",SendType);
			intent_temp.setAction("com.calvivio.zndx.MWeiboMessageSendS");			
			Target.sendBroadcast(intent_temp);			
		}
		
		/**
		 * Broadcasts the failure action with the same "type" extra that the success path uses.
		 */
		private void SendFailed()
		{
			Intent intent_temp = new Intent();
			intent_temp.putExtra("type",SendType);
			intent_temp.setAction("com.calvivio.zndx.MWeiboMessageSendF");			
			Target.sendBroadcast(intent_temp);			
		}
        
		private void WeiBoUpdate()
		{
			Weibo weibo = new Weibo();
		    weibo.setToken(OAuthConstant.getInstance().getToken(),OAuthConstant.getInstance().getTokenSecret());
		    weibo.setOAuthAccessToken( OAuthConstant.getInstance().getAccessToken() );
		    String SendMessage="";
		    // Every "[zndx.copy]" marker is removed before the text is split or posted.
		    strMessage=strMessage.replace("[zndx.copy]", "");
		    
		    if(strMessage.startsWith("[zndx.copy]"))
		    	SendMessage=strMessage.substring(11);
		    else
                  SendMessage=strMessage;
		    
		    // As in QWeiBoUpdate, the image path is cut with substring(12) inside the try, so a
		    // message with no image piece under the zndx folder is reported as a failure.
		    if(strMessage.indexOf("[tymx.zndx]")>=0)
	    	{
				String strMessage1="";
				String imgMessage1="";
				String []value=SendMessage.split("\\[tymx\\.zndx\\]");
				for(int i=0;i<value.length;i++)
				{
						if(value[i].indexOf("mnt/sdcard/zndx/")>=0)
						   imgMessage1=value[i];
						else
							strMessage1+=value[i];
				}
				
				try {
					weibo.uploadStatus(strMessage1+" 安装智信到 http://download.example",new File(imgMessage1.substring(12)));
				} catch (Exception e) {
					SendFailed();
					return;
				}
	    	}
	    	else
	    	{
				try {
					// After the replace above, strMessage and SendMessage hold the same text here.
					weibo.update(strMessage+" 安装智信到 http://download.example");
				} catch (WeiboException e) {
					SendFailed();
					return;
				}
	    	}
			Intent intent_temp = new Intent();
			intent_temp.putExtra("type",SendType);
			intent_temp.setAction("com.calvivio.zndx.MWeiboMessageSendS");			
			Target.sendBroadcast(intent_temp);			
		}
	}
}
