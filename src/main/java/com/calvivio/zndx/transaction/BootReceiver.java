/*
 * Passes every broadcast it receives to ServiceTransaction.startService, whatever the intent's
 * action or extras.
 */
package com.calvivio.zndx.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvivio.zndx.ServiceTransaction;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceTransaction.startService(context);
	}

}
