// Stand-in for weibo4android.util.OAuthConstant of the weibo4android SDK: holds the Sina tokens of the app.
package weibo4android.util;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class OAuthConstant {
	private static final OAuthConstant instance = new OAuthConstant();
	private RequestToken requestToken;
	private AccessToken accessToken;

	public static OAuthConstant getInstance() {
		return instance;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public String getToken() {
		return accessToken == null ? null : accessToken.getToken();
	}

	public String getTokenSecret() {
		return accessToken == null ? null : accessToken.getTokenSecret();
	}
}
