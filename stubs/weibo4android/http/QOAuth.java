// Stand-in for weibo4android.http.QOAuth of the weibo4android SDK: the Tencent weibo OAuth parameters.
package weibo4android.http;

public class QOAuth {
	private String oauth_consumer_key = "";
	private String oauth_consumer_secret = "";
	private String oauth_signature_method = "";
	private String oauth_timestamp = "";
	private String oauth_nonce = "";
	private String oauth_callback = "";
	private String oauth_version = "";
	private String oauth_token = "";
	private String oauth_token_secret = "";
	private String oauth_verifier = "";

	public String getOauth_consumer_key() { return oauth_consumer_key; }
	public void setOauth_consumer_key(String v) { oauth_consumer_key = v; }
	public String getOauth_consumer_secret() { return oauth_consumer_secret; }
	public void setOauth_consumer_secret(String v) { oauth_consumer_secret = v; }
	public String getOauth_signature_method() { return oauth_signature_method; }
	public void setOauth_signature_method(String v) { oauth_signature_method = v; }
	public String getOauth_timestamp() { return oauth_timestamp; }
	public void setOauth_timestamp(String v) { oauth_timestamp = v; }
	public String getOauth_nonce() { return oauth_nonce; }
	public void setOauth_nonce(String v) { oauth_nonce = v; }
	public String getOauth_callback() { return oauth_callback; }
	public void setOauth_callback(String v) { oauth_callback = v; }
	public String getOauth_version() { return oauth_version; }
	public void setOauth_version(String v) { oauth_version = v; }
	public String getOauth_token() { return oauth_token; }
	public void setOauth_token(String v) { oauth_token = v; }
	public String getOauth_token_secret() { return oauth_token_secret; }
	public void setOauth_token_secret(String v) { oauth_token_secret = v; }
	public String getOauth_verifier() { return oauth_verifier; }
	public void setOauth_verifier(String v) { oauth_verifier = v; }
}
