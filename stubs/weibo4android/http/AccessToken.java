// Stand-in for weibo4android.http.AccessToken of the weibo4android SDK (Sina weibo OAuth access token).
package weibo4android.http;

public class AccessToken {
	private String token;
	private String tokenSecret;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
