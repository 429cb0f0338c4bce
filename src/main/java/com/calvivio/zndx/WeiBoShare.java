/*
 * Shares one message to the accounts chosen in a dialog. show() strips the copy marker, keeps the
 * text parts and the last image part, drops audio and video, and lets the user toggle accounts in
 * the static MessageView.Selecttemp, so the choice carries over between shares. Send copies that
 * choice into wait and calls next(), which posts to accounts already logged in and starts a login
 * for the first that is not. Each LoginSuccess broadcast calls next() again, so sending resumes
 * after login. The host must register this receiver with filter() for results to arrive.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 微博分享: 把一条信息分享到选中的新浪/腾讯微博, 未授权的先登录.
 * 宿主用 filter() 注册本接收器, 接收登录和发送结果.
 */
public class WeiBoShare extends BroadcastReceiver {
	private Activity act;
	//待发送的信息(正文+图片部分)
	private String text = "";
	//登录后待发送: [0] 新浪, [1] 腾讯
	private boolean[] wait = new boolean[2];
	private Dialog loginDialog;
	private Dialog loginingDialog;

	public WeiBoShare(Activity act) {
		this.act = act;
	}

	public static IntentFilter filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivio.zndx.MWeiboLoginSuccess");
		filter.addAction("com.calvivio.zndx.MWeiboLoginFailure");
		filter.addAction("com.calvivio.zndx.MWeiboLoginTimeout");
		filter.addAction("com.calvivio.zndx.MWeiboMessageSendS");
		filter.addAction("com.calvivio.zndx.MWeiboMessageSendF");
		return filter;
	}

	//message: 信息正文, 或 "[zndx.copy]" 加 "[tymx.zndx]" 分隔的各部分
	public void show(String message) {
		String str = "";
		String img = "";
		// For "hi[tymx.zndx]img:a.jpg[tymx.zndx]audio:b" the parts are "hi", "img:a.jpg" and
		// "audio:b", giving str "hi" and img "[tymx.zndx]img:a.jpg". Trailing empty parts are
		// dropped by split.
		String[] parts = message.replace("[zndx.copy]", "").split("\\[tymx\\.zndx\\]");
		for (int i = 0; i < parts.length; i++) {
			// Each image part overwrites the last, so only the final image is shared; the marker
			// is put back so the text stays in the message format.
			if (parts[i].startsWith("img:"))
				img = "[tymx.zndx]" + parts[i];
			else if (!parts[i].startsWith("audio:") && !parts[i].startsWith("video:"))
				str += parts[i];
		}
		final String picture = img;
		View v = LayoutInflater.from(act).inflate(R.layout.weibo_message, null);
		final EditText edit = (EditText) v.findViewById(R.id.weibo_edit);
		edit.setText(str);
		// The image notice shows only when an image goes along with the text.
		v.findViewById(R.id.tvps).setVisibility(img.length() == 0 ? View.GONE : View.VISIBLE);
		final ImageView[] icons = { (ImageView) v.findViewById(R.id.weibo_ico_sina), (ImageView) v.findViewById(R.id.weibo_ico_tent) };
		for (int i = 0; i < 2; i++) {
			final int n = i;
			// Alpha 255 marks a selected account and 80 an unselected one.
			icons[i].setAlpha(MessageView.Selecttemp[i] ? 255 : 80);
			icons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MessageView.Selecttemp[n] = !MessageView.Selecttemp[n];
					icons[n].setAlpha(MessageView.Selecttemp[n] ? 255 : 80);
				}
			});
		}
		final Dialog dialog = new AlertDialog.Builder(act).setView(v).create();
		v.findViewById(R.id.weibo_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!MessageView.Selecttemp[0] && !MessageView.Selecttemp[1]) {
					Toast.makeText(act, "请选择要分享的微博", Toast.LENGTH_SHORT).show();
					return;
				}
				// The image part follows the edited text, so the user can change the text but not
				// the picture.
				text = edit.getText().toString() + picture;
				wait[0] = MessageView.Selecttemp[0];
				wait[1] = MessageView.Selecttemp[1];
				dialog.dismiss();
				next();
			}
		});
		v.findViewById(R.id.weibo_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	//发给已授权的微博, 再为第一个未授权的登录
	private void next() {
		for (int i = 0; i < 2; i++) {
			// Cleared before sending, so a later call to next() cannot post the same text twice.
			if (wait[i] && AsyncWeiBoLogin.loggedIn[i]) {
				wait[i] = false;
				new AsyncWeiBoSend(act).SendMessage(i, text);
			}
		}
		// Index 0 is handled first, and index 1 logs in only after index 0 is done, since each
		// success calls next() again.
		if (wait[0]) {
			View v = LayoutInflater.from(act).inflate(R.layout.weibo_login, null);
			loginDialog = new AlertDialog.Builder(act).setView(v).create();
			loginingDialog = new AlertDialog.Builder(act).setView(LayoutInflater.from(act).inflate(R.layout.weibo_logining, null)).create();
			AsyncWeiBoLogin.WeiBo_Login(act, v, loginDialog, loginingDialog, AsyncWeiBoLogin.LOGINMESSAGE);
			loginDialog.show();
		} else if (wait[1]) {
			//腾讯: 浏览器授权, RecTentMessage 取授权码
			new AsyncWeiBoLogin(act, AsyncWeiBoLogin.LOGINMESSAGE).GetQtoken();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.endsWith("LoginSuccess")) {
			// Only the index 0 login creates these dialogs; nulling loginDialog makes a later
			// success for index 1 skip the dismiss.
			if (loginDialog != null) {
				loginingDialog.dismiss();
				loginDialog.dismiss();
				loginDialog = null;
			}
			next();
		} else if (action.endsWith("Failure") || action.endsWith("Timeout")) {
			// On failure or timeout the wait flags stay set, so a later success broadcast still
			// posts the text.
			if (loginingDialog != null)
				loginingDialog.dismiss();
			Toast.makeText(act, action.endsWith("Timeout") ? "微博登录超时" : "微博登录失败", Toast.LENGTH_LONG).show();
		} else {
			// Type 0 names the first account and any other value the second.
			String name = intent.getIntExtra("type", 0) == 0 ? "新浪微博" : "腾讯微博";
			Toast.makeText(act, name + (action.endsWith("SendS") ? "分享成功" : "分享失败"), Toast.LENGTH_SHORT).show();
		}
	}
}
