/*
 * Signs in to two microblog services and keeps their OAuth tokens. getWeiboData restores saved
 * tokens from the TENT_DATA and SINA_DATA preference files and sets the loggedIn flags, while
 * WeiBo_Login wires a login dialog whose button creates an instance and calls GetPin. GetPin or
 * GetQtoken records the service in the static LOGINTYPE and starts the instance's worker thread,
 * whose run dispatches on it. The TYPESINA path trades the user's name and password for access
 * tokens, saves them and broadcasts the outcome, while a delayed runnable broadcasts a timeout
 * unless the worker cancels it first. The TYPETENT path opens the authorization page in a browser
 * and starts RecTentMessage.
 */
package com.calvivio.zndx;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.QOAuth;
import weibo4android.http.QOAuthClient;
import weibo4android.http.RequestToken;
import weibo4android.util.OAuthConstant;

public class AsyncWeiBoLogin{
	public final static int TYPESINA = 0;
	public final static int TYPETENT = 1;
	/**
	 * LOGINMESSAGE and LOGINSETTING are the values for Type: LOGINSETTING selects the unprefixed
	 * broadcast actions, and every other value selects the M-prefixed ones.
	 */
	public static int LOGINMESSAGE  = 1;
	public static int LOGINSETTING  = 2;
	public static QOAuth oauth;
	/**
	 * Static and shared by every instance; run reads it only when the thread executes, so the
	 * value from the latest GetPin or GetQtoken call is the one used.
	 */
	public static int LOGINTYPE  = -1;
	private String userName = "";
	private String passWord = "";
	/**
	 * Index 0 follows TYPESINA and index 1 follows TYPETENT.
	 */
	public  static boolean[] loggedIn =new boolean[2];
	private RequestToken requestToken;
	private Context mainContent;
	private Thread weiBoLoginThread;
	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper, and the
	 * timeout runnable runs there rather than on the login thread.
	 */
	Handler handlerTimeout = new Handler();
	private int Type = -1;
	private WeiBoLoginStateThread loginTimeout = new WeiBoLoginStateThread();
	public AsyncWeiBoLogin(Context mainContent,int type){
		this.Type = type;
		this.mainContent = mainContent;
		weiBoLoginThread = new Thread(new AsyncWeiBoLoginThread(), "weiBoLogin_Thread");
	}
	
	/**
	 * A Thread can be started only once, so a second GetPin or GetQtoken on the same instance
	 * throws IllegalThreadStateException; the dialog creates a fresh instance for each attempt.
	 */
	public void GetPin(String userName, String passWord) {
		AsyncWeiBoLogin.LOGINTYPE = TYPESINA;
		this.userName = userName;
		this.passWord = passWord;
		weiBoLoginThread.start();
	}
	public void GetQtoken() {
		AsyncWeiBoLogin.LOGINTYPE = TYPETENT;
		weiBoLoginThread.start();
	}
	/**
	 * Fills the static oauth and the OAuthConstant singleton from the same preference keys the
	 * login code writes; an empty oauth_token or R_token counts as not logged in, and the flags
	 * are only ever set to true here.
	 */
	public static void getWeiboData(Context context){
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);  
    	System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
    	SharedPreferences    myPreference = context.getSharedPreferences("TENT_DATA",Context.MODE_PRIVATE);
    	if(myPreference!=null){
    		oauth  = new QOAuth();
    		oauth.setOauth_consumer_key(myPreference.getString("oauth_consumer_key", ""));
    		oauth.setOauth_consumer_secret(myPreference.getString("oauth_consumer_secret", ""));
    		oauth.setOauth_signature_method(myPreference.getString("oauth_signature_method", ""));
    		oauth.setOauth_timestamp(myPreference.getString("oauth_timestamp", ""));
    		oauth.setOauth_nonce(myPreference.getString("oauth_nonce", ""));
    		oauth.setOauth_callback(myPreference.getString("oauth_callback", ""));
    		oauth.setOauth_version(myPreference.getString("oauth_version", ""));
    		String oauth_token = myPreference.getString("oauth_token", "");
    		oauth.setOauth_token(oauth_token);
    		oauth.setOauth_token_secret(myPreference.getString("oauth_token_secret", ""));
    		oauth.setOauth_verifier(myPreference.getString("oauth_verifier", ""));
    		if(!oauth_token.equals("")){
    			loggedIn[1]  = true;
	        	MessageView.Selecttemp[1]=true;
    		}
    	}
    	SharedPreferences    myPreferenceSina = context.getSharedPreferences("SINA_DATA",Context.MODE_PRIVATE);
	    if(myPreferenceSina!=null){
	       	String R_token = myPreferenceSina.getString("R_token", "");
	    	String R_token_s = myPreferenceSina.getString("R_tokenSecret", "");
	    	String A_token = myPreferenceSina.getString("A_token", "");
	    	String A_token_s = myPreferenceSina.getString("A_tokenSecret", "");	
	    	RequestToken rt = new RequestToken(R_token,R_token_s);
	    	AccessToken  at = new AccessToken(A_token,A_token_s);
	    	OAuthConstant.getInstance().setRequestToken(rt);
	    	OAuthConstant.getInstance().setAccessToken(at);
	    	if(!R_token.equals("")){
	    		loggedIn[0]  = true;
	        	MessageView.Selecttemp[0]=true;	
	    	}
	    }
	}
	//type  				是登陆界面还是设置界面
	public static void WeiBo_Login(final Context context,View LayoutView,final Dialog loginDialog ,final Dialog loginingDialog,final int Type){
		final TextView userName_edit = (TextView)LayoutView.findViewById(R.id.userName_edit);
 		final TextView passWord_edit = (TextView)LayoutView.findViewById(R.id.passWord_edit);
       Button Reg_button = (Button)LayoutView.findViewById(R.id.Reg_button);      
       Reg_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url ="http://weibo.com/signup/signup.php?lang=zh-cn";  
				Uri uri = Uri.parse(url);  
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}   	   
       });
       
      final Button login_button = (Button)LayoutView.findViewById(R.id.login_button);
       ImageButton cancel_button = (ImageButton)LayoutView.findViewById(R.id.cancel_button);
       
       login_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String str_UserName  = userName_edit.getText().toString();
				String str_passWord  = passWord_edit.getText().toString();
				// Both fields must be non-empty to start a login; otherwise a toast is shown and
				// no thread starts.
				if((str_UserName.length() != 0)&&(str_passWord.length() != 0)){
					new AsyncWeiBoLogin(context,Type).GetPin(str_UserName, str_passWord);
					loginingDialog.show();
				}else if(str_UserName.length() == 0){
					Toast.makeText(context, "用户名密码不能为空", Toast.LENGTH_LONG).show();
				}else if(str_passWord.length() == 0){
					Toast.makeText(context, "用户名密码不能为空", Toast.LENGTH_LONG).show();
				}		
			}  	   
       });
       
       cancel_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
             		loginDialog.dismiss();
			}  	   
       });
                     
		
	}
	
	private  class AsyncWeiBoLoginThread implements Runnable {
       /**
        * The timeout is cancelled on every return path, at the latest right after getPin returns,
        * so only a slow request-token or pin step lets the timeout broadcast fire.
        */
       private void LoginSina(){
    	    handlerTimeout.postDelayed(loginTimeout, 15000L);  //15秒后仍未完成则发出登陆超时广播
	    	Weibo weibo = new Weibo();
	    	try {
	    		requestToken = weibo.getOAuthRequestToken();
			} catch (WeiboException e) {
		        Intent intent_temp = new Intent();
		   		if(Type == LOGINSETTING){
					intent_temp.setAction("com.calvivio.zndx.WeiboLoginFailure");
				}else{
					intent_temp.setAction("com.calvivio.zndx.MWeiboLoginFailure");
				}
				mainContent.sendBroadcast(intent_temp);
				handlerTimeout.removeCallbacks(loginTimeout);        //停止超时线程
		   		return;
			}
	    	OAuthConstant.getInstance().setRequestToken(requestToken);
	    	String AuthorizationURL = requestToken.getAuthorizationURL();
	    	String pin = null;
	    	try {
	    		pin = weibo.getPin(AuthorizationURL,requestToken.getToken(),userName, passWord);	
	    		handlerTimeout.removeCallbacks(loginTimeout);
		    	} catch (IOException e) {
		    		Intent intent_temp = new Intent();
		    		if(Type == LOGINSETTING){
					    intent_temp.setAction("com.calvivio.zndx.WeiboLoginFailure");
		    		}else{
					    intent_temp.setAction("com.calvivio.zndx.MWeiboLoginFailure");
		    		}
				    mainContent.sendBroadcast(intent_temp);
				    handlerTimeout.removeCallbacks(loginTimeout);        //停止超时线程
				    return;
			}
	    	
	    	Intent intent_temp = new Intent();
	    	// The request token is read back from OAuthConstant, where it was stored above, and
	    	// both token pairs are saved under the SINA_DATA keys that getWeiboData reads.
	    	if(pin!=null){
				RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
				AccessToken accessToken;
				try {
					accessToken = requestToken.getAccessToken(pin);
					OAuthConstant.getInstance().setAccessToken(accessToken);
					SharedPreferences pre = mainContent.getSharedPreferences("SINA_DATA",Context.MODE_PRIVATE);//打开设置文件，用以赋予新默认值
					SharedPreferences.Editor editor = pre.edit();
					editor.putString("R_token", requestToken.getToken());
					editor.putString("R_tokenSecret", requestToken.getTokenSecret());
					editor.putString("A_token", accessToken.getToken());
					editor.putString("A_tokenSecret", accessToken.getTokenSecret());
					editor.commit();	
				} catch (WeiboException e) {
					intent_temp = new Intent();
					if(Type == LOGINSETTING){
						intent_temp.setAction("com.calvivio.zndx.WeiboLoginFailure");
					}else{
						intent_temp.setAction("com.calvivio.zndx.MWeiboLoginFailure");
					}
					mainContent.sendBroadcast(intent_temp);
					handlerTimeout.removeCallbacks(loginTimeout);
					return;
		    	}
				// Both branches mark the TYPESINA slot logged in; Type only chooses the success
				// action.
				if(Type == LOGINSETTING){
					intent_temp.setAction("com.calvivio.zndx.WeiboLoginSuccess");
					loggedIn[0] = true;
				}else{
					intent_temp.setAction("com.calvivio.zndx.MWeiboLoginSuccess");
					loggedIn[0] = true;
				}
			}else{
				if(Type == LOGINSETTING){
					intent_temp.setAction("com.calvivio.zndx.WeiboLoginFailure");
				}else{
					intent_temp.setAction("com.calvivio.zndx.MWeiboLoginFailure");
				}
			}
	    	mainContent.sendBroadcast(intent_temp);
	    }
	    /**
	     * Replaces the static oauth with a fresh QOAuth and asks QOAuthClient for a request token;
	     * an exception is only printed, and whatever token oauth then holds goes into the
	     * authorization URL. No outcome broadcast or timeout applies on this path.
	     */
	    private void LoginQQ(){
	    	
	    	oauth = new QOAuth();
	    	QOAuthClient auth = new QOAuthClient();
	    	try {
				oauth = auth.requestToken(oauth);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			String oauth_token = oauth.getOauth_token();
			String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="+oauth_token;
			
				Intent temp = new Intent();
				Uri uri = Uri.parse(url);
		    	mainContent.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    	temp.setClass(mainContent, RecTentMessage.class);
		    	mainContent.startActivity(temp);
	    }
		@Override
		public void run() {
			// Any LOGINTYPE other than TYPESINA or TYPETENT makes the thread end without doing
			// anything.
			switch(LOGINTYPE){
			    case TYPESINA:
			    	LoginSina();
			    	break;
			    case TYPETENT:
			    	LoginQQ();
			    	break;
			}
			}
	}
	/**
	 * Runs 15 seconds after LoginSina posts it unless cancelled; it interrupts a still-running
	 * login thread and then sends the timeout action that matches Type.
	 */
	private class WeiBoLoginStateThread implements Runnable{
		@Override
		public void run() {
			if(weiBoLoginThread.isAlive()){
				weiBoLoginThread.interrupt(); 
			}
			Intent intent_temp = new Intent();
			if(Type == LOGINSETTING){
				intent_temp.setAction("com.calvivio.zndx.WeiboLoginTimeout");
			}else{
				intent_temp.setAction("com.calvivio.zndx.MWeiboLoginTimeout");
			}
			mainContent.sendBroadcast(intent_temp);
		}
		
	}
}
