/*
 * Builds a text field and button in code, and on click exchanges the typed verifier for an access
 * token on a background thread, using the request token held in AsyncWeiBoLogin.oauth. On success
 * every OAuth field is saved to the "TENT_DATA" preferences, the shared static login and selection
 * flags for account index 1 are set, and a success broadcast is sent. Any exception leaves the
 * failure action in place. Either way the activity broadcasts once and finishes, and WeiBoShare
 * listens for those actions.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import weibo4android.http.QOAuth;
import weibo4android.http.QOAuthClient;

/**
 * 腾讯微博授权: 输入授权页给出的授权码, 换取 access token, 存入 TENT_DATA.
 */
public class RecTentMessage extends Activity {
	private EditText verifierEdit;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		verifierEdit = new EditText(this);
		verifierEdit.setHint("腾讯微博授权码");
		okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so a second tap cannot start another exchange while the thread runs; it
				// is never re-enabled because the activity finishes afterwards.
				okButton.setEnabled(false);
				final String verifier = verifierEdit.getText().toString().trim();
				// The token exchange is a network call, so it runs off the UI thread.
				new Thread(new Runnable() {
					public void run() {
						getToken(verifier);
					}
				}, "tentToken_Thread").start();
			}
		});
		layout.addView(verifierEdit);
		layout.addView(okButton);
		setContentView(layout);
	}

	private void getToken(String verifier) {
		// Starts as the failure action and is switched only after every step succeeds, so an
		// exception anywhere sends the failure broadcast.
		Intent intent = new Intent("com.calvivio.zndx.MWeiboLoginFailure");
		try {
			QOAuth oauth = AsyncWeiBoLogin.oauth;
			oauth.setOauth_verifier(verifier);
			oauth = new QOAuthClient().accessToken(oauth);
			SharedPreferences.Editor editor = getSharedPreferences("TENT_DATA", Context.MODE_PRIVATE).edit();
			editor.putString("oauth_consumer_key", oauth.getOauth_consumer_key());
			editor.putString("oauth_consumer_secret", oauth.getOauth_consumer_secret());
			editor.putString("oauth_signature_method", oauth.getOauth_signature_method());
			editor.putString("oauth_timestamp", oauth.getOauth_timestamp());
			editor.putString("oauth_nonce", oauth.getOauth_nonce());
			editor.putString("oauth_callback", oauth.getOauth_callback());
			editor.putString("oauth_version", oauth.getOauth_version());
			editor.putString("oauth_token", oauth.getOauth_token());
			editor.putString("oauth_token_secret", oauth.getOauth_token_secret());
			editor.putString("oauth_verifier", oauth.getOauth_verifier());
			editor.commit();
			// Replaces the shared request token with the access token so later sends use it.
			AsyncWeiBoLogin.oauth = oauth;
			// Index 1 is this account in both shared arrays, matching WeiBoShare's wait[1].
			AsyncWeiBoLogin.loggedIn[1] = true;
			MessageView.Selecttemp[1] = true;
			intent.setAction("com.calvivio.zndx.MWeiboLoginSuccess");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on both paths, so exactly one result broadcast goes out before the screen closes.
		sendBroadcast(intent);
		finish();
	}
}
