/*
 * Drives sharing a chat bubble to the two microblog services, named sina and tent in the code. The
 * flow runs through the conversation screen, the share dialog and the login screens. Each test
 * checks what reaches Weibo.posts, the toasts, and the SharedPreferences files that keep the
 * tokens. setUp empties the recorded posts, clears the static login state and opens a ZndxMessages
 * screen, and share() then opens the bubble's long-press menu. Sign-in and posting finish on other
 * threads, so waitFor polls while idling the main looper. Each entry of Weibo.posts is an array of
 * service name, text and picture path.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvivio.zndx.data.SmsMmsIMMessage;

import weibo4android.Weibo;
import weibo4android.util.OAuthConstant;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	/**
	 * Expected ending of every post body: each assertion below expects the bubble text followed by
	 * this.
	 */
	private static final String TAIL = " 安装智信到 http://download.example";
	private ZndxMessages act;

	@Before
	public void setUp() {
		// Weibo.posts is static and outlives a test, so it is emptied before the screen opens.
		Weibo.posts.clear();
		forgetTokens();
		// The screen is opened on one conversation given by these extras; the contactIds value is
		// used as it stands.
		Intent it = new Intent().putExtra("contactIds", "#90@").putExtra("name", "智信小秘书").putExtra("photoFlag", 0).putExtra("photo", R.drawable.portrait);
		act = Robolectric.buildActivity(ZndxMessages.class, it).setup().get();
	}

	/**
	 * Clears each static place that holds login state: both logged-in flags, both selections of
	 * the share dialog, the access token and the oauth object. After this a test starts signed out
	 * unless it signs in.
	 */
	private void forgetTokens() {
		AsyncWeiBoLogin.loggedIn[0] = AsyncWeiBoLogin.loggedIn[1] = false;
		MessageView.Selecttemp[0] = MessageView.Selecttemp[1] = false;
		OAuthConstant.getInstance().setAccessToken(null);
		AsyncWeiBoLogin.oauth = null;
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), running whatever was posted to the main
	 * looper between checks. The final assertTrue fails the test if the condition never came true.
	 */
	private void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	//长按气泡选"分享到微博", 选中的微博, 点分享
	private void share(SmsMmsIMMessage m, boolean sina, boolean tent) {
		// A fixed id, the outgoing direction and a timestamp let the bubble be added and
		// long-pressed like a stored message.
		m.messageId = 5;
		m.direction = 1;
		m.datetamp = "12-12 10:00";
		MessageView mv = (MessageView) act.findViewById(R.id.messageView);
		mv.showLongMenu(mv.addMessage(m));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		Dialog d = ShadowDialog.getLatestDialog();
		// Each icon toggles its selection, so it is clicked only when the current state differs
		// from the wanted one.
		if (MessageView.Selecttemp[0] != sina) d.findViewById(R.id.weibo_ico_sina).performClick();
		if (MessageView.Selecttemp[1] != tent) d.findViewById(R.id.weibo_ico_tent).performClick();
		d.findViewById(R.id.weibo_send).performClick();
	}

	//浏览器授权后回到 RecTentMessage 输入授权码
	private void authorizeTent(String verifier) throws Exception {
		// The two started intents can come in either order; add(index, ...) always puts the one
		// carrying data at index 0, and the wait ends once both are in.
		final List<Intent> started = new ArrayList<Intent>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(act).getNextStartedActivity();
				//浏览器的授权页在前
				if (i != null) started.add(i.getData() != null ? 0 : started.size(), i);
				return started.size() == 2;
			}
		});
		assertTrue(started.get(0).getDataString().startsWith("http://open.t.qq.com/cgi-bin/authorize?oauth_token=qr"));
		// The second intent opens RecTentMessage. Its layout has no ids, so the code box and the
		// button are found by position, as the first and second children of the content view's
		// child.
		RecTentMessage rec = Robolectric.buildActivity(RecTentMessage.class, started.get(1)).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) rec.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText(verifier);
		layout.getChildAt(1).performClick();
	}

	private SmsMmsIMMessage text(String text) {
		SmsMmsIMMessage m = new SmsMmsIMMessage();
		m.content = new String[] { text };
		m.contentType = new int[1];
		return m;
	}

	@Test
	public void sinaSignInFromShareStoresTokensAndNextStartRestoresThem() throws Exception {
		// Only sina is selected and no sina tokens are stored yet, so the latest dialog after
		// sharing is expected to be the login dialog.
		share(text("今天天气好"), true, false);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.userName_edit)).setText("zhang@example.com");
		((EditText) login.findViewById(R.id.passWord_edit)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "新浪微博分享成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After success the login dialog is gone, and the first post is text only: its third slot,
		// the picture path, is null.
		assertFalse(login.isShowing());
		assertArrayEquals(new String[] { "sina", "今天天气好" + TAIL, null }, Weibo.posts.get(0));
		SharedPreferences sina = act.getSharedPreferences("SINA_DATA", Context.MODE_PRIVATE);
		String token = sina.getString("A_token", "");
		assertFalse(token.equals("") || sina.getString("R_token", "").equals(""));

		// The second half checks the restore path: with the statics cleared again, getWeiboData
		// must read SINA_DATA back and set only the sina flag, the sina selection and the same
		// token.
		forgetTokens();
		AsyncWeiBoLogin.getWeiboData(act);
		assertTrue(AsyncWeiBoLogin.loggedIn[0] && MessageView.Selecttemp[0]);
		assertFalse(AsyncWeiBoLogin.loggedIn[1]);
		assertEquals(token, OAuthConstant.getInstance().getToken());
	}

	/** Sina tokens from an earlier authorisation, read back as the app does at start. */
	private void sinaAuthorised() {
		// These are the four keys the first test finds saved for sina; their values here are
		// arbitrary.
		act.getSharedPreferences("SINA_DATA", Context.MODE_PRIVATE).edit()
				.putString("R_token", "r1").putString("R_tokenSecret", "rs1")
				.putString("A_token", "ar1").putString("A_tokenSecret", "ars1").commit();
		AsyncWeiBoLogin.getWeiboData(act);
	}

	@Test
	public void pictureGoesToBothServicesTencentAfterItsAuthorisation() throws Exception {
		// Sina is already signed in and tent is not, so only tent goes through the browser
		// authorisation.
		sinaAuthorised();
		SmsMmsIMMessage m = new SmsMmsIMMessage();
		m.hasAttachment = true;
		m.content = new String[] { "看这张", "/mnt/sdcard/zndx/img7.jpg", "/mnt/sdcard/zndx/a.amr" };
		// Of the three parts, each post is expected to carry the text and the second part's path;
		// the third part goes into neither post.
		m.contentType = new int[] { 0, 131, 230 };
		share(m, true, true);
		authorizeTent("482913");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Weibo.posts.size() == 2;
			}
		});
		// The two posts can finish in either order, so each is picked by its service name.
		String[] sina = Weibo.posts.get(0)[0].equals("sina") ? Weibo.posts.get(0) : Weibo.posts.get(1);
		String[] tent = Weibo.posts.get(0)[0].equals("tent") ? Weibo.posts.get(0) : Weibo.posts.get(1);
		assertArrayEquals(new String[] { "sina", "看这张" + TAIL, "/mnt/sdcard/zndx/img7.jpg" }, sina);
		assertArrayEquals(new String[] { "tent", "看这张" + TAIL, "/mnt/sdcard/zndx/img7.jpg" }, tent);
		SharedPreferences tentData = act.getSharedPreferences("TENT_DATA", Context.MODE_PRIVATE);
		// The verifier typed into RecTentMessage is saved in TENT_DATA, with a token beginning
		// "qa".
		assertEquals("482913", tentData.getString("oauth_verifier", ""));
		assertTrue(tentData.getString("oauth_token", "").startsWith("qa"));
		assertTrue(AsyncWeiBoLogin.loggedIn[1]);
	}

	@Test
	public void aPictureOutsideTheAppFolderIsReportedAsAFailedSinaShare() throws Exception {
		sinaAuthorised();
		SmsMmsIMMessage m = new SmsMmsIMMessage();
		m.hasAttachment = true;
		// This is the same setup as the sina picture share, but the path lies outside
		// /mnt/sdcard/zndx. The expected outcome is the failure toast, with nothing posted.
		m.content = new String[] { "看这张", "/mnt/sdcard/DCIM/a.jpg" };
		m.contentType = new int[] { 0, 131 };
		share(m, true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "新浪微博分享失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(Weibo.posts.isEmpty());
	}

	@Test
	public void failedTencentSignInShowsFailureAndPostsNothing() throws Exception {
		share(text("你好"), false, true);
		// An empty verifier makes the sign-in fail. Nothing is posted, the tent flag stays false
		// and no token is saved.
		authorizeTent("");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "微博登录失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(Weibo.posts.isEmpty());
		assertFalse(AsyncWeiBoLogin.loggedIn[1]);
		assertEquals("", act.getSharedPreferences("TENT_DATA", Context.MODE_PRIVATE).getString("oauth_token", ""));
	}
}
