/*
 * Shows another user's profile built from intent extras: the nickname, the sex and the path of an
 * image file, with a default portrait when the image can't be read. The "isfriend" extra picks the
 * button. With 1 it sends a friend verification built from "msg" and closes; with 2 it returns a
 * greeting to the caller through setResult. Other values leave the button as the layout defines
 * it.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 用户资料页面
 */
public class UserInfoApp extends Activity {
	
	ImageView imghead;
	TextView txtnc,txtsex;
	Button btnFriendOrtalk;
	/**
	 * Holds the "msg" extra, which the add-friend listener reads at click time.
	 */
	String msg = "";
	File tempImgFile;
	String nickname = "";//昵称
	ZndxMessages zdmsg;
	ZndxGroups zg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appml);
		
		Intent mIntent = getIntent();
		// Extras are read without null checks, so callers must supply them; "uri" in particular
		// must be non-null, because it goes straight to new File.
		Bundle reBundle = mIntent.getExtras();
		nickname = reBundle.getString("nc");
		String strsex = reBundle.getString("sex");
		String muri = reBundle.getString("uri");
		final int buttonType = reBundle.getInt("isfriend");
		msg = reBundle.getString("msg");
		btnFriendOrtalk = (Button)findViewById(R.id.btnxx);
		if(buttonType == 1){
			btnFriendOrtalk.setText("加为好友");
			btnFriendOrtalk.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dealFriendRecommendButton(msg);
					UserInfoApp.this.finish();
				}});
		}
		if(buttonType == 2){
			btnFriendOrtalk.setText("打个招呼");
			btnFriendOrtalk.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					returnGreeting();	
				}});
		}
		
		imghead = (ImageView)findViewById(R.id.imgView);
		txtnc = (TextView)findViewById(R.id.tvName);
		txtsex = (TextView)findViewById(R.id.tvSex);
		txtnc.setText("昵称： "+nickname);
		txtsex.setText("性别： "+strsex);
		Bitmap bp = null;	
		File file = new File(muri);
		try {
			// A missing file is only logged and leaves bp null; data that won't decode also gives
			// null, and both cases show the default portrait.
			bp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(file)), null, null);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		if(bp != null){
			imghead.setImageBitmap(bp);
		}else
			imghead.setImageResource(R.drawable.portrait);
		
	}
    
    //处理好友推荐按钮
	public void dealFriendRecommendButton(String message){
    	// The recipient is the text before the first "[tymx.zndx]" marker, or the whole message if
    	// it has none: "abc[tymx.zndx]Friend:0" gives "abc". A message without "Friend:0" sends
    	// nothing.
    	if(message.contains("Friend:0")){
			String recipient = message.split("\\[tymx.zndx]")[0];
			ServiceTransaction.SendFriendVerificationMessage(recipient, "", "0", "");
		}else if(message.contains("Friend:2")){
		}
    }
    public void returnGreeting(){
		// The caller gets RESULT_OK with the nickname under "isname" and this text under
		// "sayhello".
		String str = "[22]你好！";
		Intent backIntent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("isname", nickname);
		mBundle.putString("sayhello", str);
		backIntent.putExtras(mBundle);
		setResult(RESULT_OK, backIntent);
		finish();
	}
}
