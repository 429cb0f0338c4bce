// Stand-in for weibo4android.http.QOAuthClient of the weibo4android SDK (Tencent weibo OAuth, an outside service):
// hands out a request token, and an access token for any non-empty verifier.
package weibo4android.http;

import weibo4android.Weibo;

public class QOAuthClient {
	private static int serial;

	/**
	 * Fills the fields locally; the SDK asks Tencent for the token.
	 */
	public QOAuth requestToken(QOAuth oauth) throws Exception {
		oauth.setOauth_consumer_key(Weibo.CONSUMER_KEY);
		oauth.setOauth_consumer_secret(Weibo.CONSUMER_SECRET);
		oauth.setOauth_signature_method("HMAC-SHA1");
		oauth.setOauth_timestamp(String.valueOf(System.currentTimeMillis() / 1000));
		oauth.setOauth_nonce(String.valueOf(++serial));
		oauth.setOauth_callback("null");
		oauth.setOauth_version("1.0");
		oauth.setOauth_token("qr" + serial);
		oauth.setOauth_token_secret("qrs" + serial);
		return oauth;
	}

	public QOAuth accessToken(QOAuth oauth) throws Exception {
		if (oauth.getOauth_verifier() == null || oauth.getOauth_verifier().length() == 0)
			throw new Exception("401 no verifier");
		oauth.setOauth_token("qa" + oauth.getOauth_token());
		oauth.setOauth_token_secret("qa" + oauth.getOauth_token_secret());
		return oauth;
	}
}
