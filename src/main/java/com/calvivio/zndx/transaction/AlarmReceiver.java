/*
 * Turns any alarm broadcast into a start request for ZndxMessageService, tagging the request with
 * a source value.
 */
package com.calvivio.zndx.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动消息服务，并标记来源为闹钟
		Intent i = new Intent(context, ZndxMessageService.class);

		i.putExtra("zndx.from", 5);

		context.startService(i);
	}

}
