// Stand-in for weibo4android.http.RequestToken of the weibo4android SDK (Sina weibo OAuth request token):
// the access token is granted for the pin that Weibo.getPin gives for this token.
package weibo4android.http;

import weibo4android.WeiboException;

public class RequestToken {
	private String token;
	private String tokenSecret;

	public RequestToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getAuthorizationURL() {
		return "http://api.t.sina.com.cn/oauth/authorize?oauth_token=" + token;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * Checked locally here, where the SDK makes a request to Sina.
	 */
	public AccessToken getAccessToken(String pin) throws WeiboException {
		if (!("pin-" + token).equals(pin))
			throw new WeiboException("401 bad verifier");
		return new AccessToken("a" + token, "a" + tokenSecret);
	}
}
