/*
 * Activity that only shows the share_media layout and declares TYPE_AUDIO as 0 and TYPE_VIDEO as
 * 1.
 */
package com.calvivio.zndx;

import android.os.Bundle;

public class ZndxShareMedia extends ZndxActivity  {
	public static int TYPE_AUDIO = 0;
	public static int TYPE_VIDEO = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_media);
	}
}
