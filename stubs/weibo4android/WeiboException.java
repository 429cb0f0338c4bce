// Stand-in for weibo4android.WeiboException of the weibo4android SDK (Sina/Tencent weibo client): a refused call.
package weibo4android;

public class WeiboException extends Exception {
	public WeiboException(String msg) {
		super(msg);
	}
}
