package com.calvivio.zndx;

import android.app.Activity;

public class MessageStationActivity extends Activity {

	public void PrivateMessageSelect() {
	}
}
