package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * 会话视图: hosts one ZndxTextView per message bubble.
 */
public class MessageView extends View {
	//会话界面
	public static Context ctt;
	//可见区域底部
	public static int height;
	//视频播放标记
	public static Bitmap videoOverlay;
	//微博分享选择: [0] 新浪, [1] 腾讯
	public static boolean[] Selecttemp = new boolean[2];

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
