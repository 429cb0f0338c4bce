// Stand-in for weibo4android.Weibo of the weibo4android SDK (Sina weibo sign-in and posting, an outside service):
// signs in any non-empty user name and password and keeps the posts in `posts` ({service, text, picture path}).
package weibo4android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class Weibo {
	public static String CONSUMER_KEY = "stub-key";
	public static String CONSUMER_SECRET = "stub-secret";
	// 收到的微博: {"sina"|"tent", 正文, 图片路径或 null}
	public static final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());
	private static int serial;
	private AccessToken accessToken;

	public RequestToken getOAuthRequestToken() throws WeiboException {
		return new RequestToken("r" + (++serial), "rs" + serial);
	}

	// 用户名密码登录授权页, 返回授权码; 登录失败返回 null
	public String getPin(String authUrl, String token, String user, String pass) throws IOException {
		if (user == null || pass == null || user.length() == 0 || pass.length() == 0)
			return null;
		return "pin-" + token;
	}

	/**
	 * Both arguments are ignored here, unlike the SDK, which keeps them to sign requests.
	 */
	public void setToken(String token, String tokenSecret) {
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void uploadStatus(String text, File pic) throws WeiboException {
		post("sina", accessToken == null ? null : accessToken.getToken(), text, pic.getPath());
	}

	public void update(String text) throws WeiboException {
		post("sina", accessToken == null ? null : accessToken.getToken(), text, null);
	}

	static void post(String service, String token, String text, String pic) throws WeiboException {
		if (token == null || token.length() == 0)
			throw new WeiboException("401 not authorized");
		posts.add(new String[] { service, text, pic });
	}
}
