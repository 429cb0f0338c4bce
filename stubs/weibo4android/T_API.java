// Stand-in for weibo4android.T_API of the weibo4android SDK (Tencent weibo posting, an outside service):
// posts signed with an access token go to Weibo.posts.
package weibo4android;

import weibo4android.http.QOAuth;

public class T_API {
	public String add(QOAuth oauth, String format, String content, String clientip, String jing, String wei) throws Exception {
		Weibo.post("tent", oauth == null ? null : oauth.getOauth_token(), content, null);
		// A fixed success reply here; the SDK returns the service's own response.
		return "{\"ret\":0}";
	}

	public String add_pic(QOAuth oauth, String format, String content, String clientip, String picpath) throws Exception {
		Weibo.post("tent", oauth == null ? null : oauth.getOauth_token(), content, picpath);
		return "{\"ret\":0}";
	}
}
