package com.calvivio.zndx;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.calvivio.zndx.transaction.ZndxMessageService;

/**
 * Base activity that reapplies the orientation setting on every resume, so changes made on other
 * screens take effect on return.
 */
public class ZndxActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();

		setOrientation();
	}

	public void setOrientation() {
		// Locks to portrait when the setting is on; otherwise follows the user's rotation
		// preference.
		if (ZndxMessageService.getSetting(this).orientationLock)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	// Hook for subclasses; does nothing by default
	protected void leftorright(int which) {
		
	}
	
	// Hook for subclasses; does nothing by default
	protected void changeMainView(byte change) {

	}
}
