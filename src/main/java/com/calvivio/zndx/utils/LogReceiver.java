/*
 * On any broadcast, a background thread rotates two log files on external storage and uploads
 * them. The rotation runs only when mylogfile.txt exists and is not empty. Old upload copies are
 * deleted, both logs are renamed to upload names, and an empty smartmessage.log is recreated. Both
 * renamed files are then posted to one HTTP endpoint. MyLog appends to mylogfile.txt and creates
 * it again on its next write.
 */
package com.calvivio.zndx.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.calvivio.zndx.transaction.HttpUtils;

import java.io.File;
import java.io.IOException;

public class LogReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The file and network work runs on its own thread so onReceive returns at once.
		new Thread(){
			@Override
			public void run() {
				File logfile = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(), "mylogfile.txt");
				File clogfile = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(), "smartmessage.log");
				if (logfile.exists() && logfile.length() > 0) {
					File logUpload = new File(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath(), "logUpdate.txt");
					File clogUpload = new File(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath(), "clogUpdate.txt");
					// Earlier upload copies are removed so the renames target free names.
					if (logUpload.exists()) {
						logUpload.delete();
					}
					if (clogUpload.exists()) {
						clogUpload.delete();
					}
					logfile.renameTo(logUpload);
					clogfile.renameTo(clogUpload);
					try {
						// An empty smartmessage.log is recreated at once, and any failure to
						// create it is ignored.
						clogfile.createNewFile();
					} catch (IOException e) {
					}

					// The two uploads run one after the other on this worker thread.
					HttpUtils.uploadFileByHttp(
							"http://logs.example:8011/Up.aspx", logUpload.getPath());
					HttpUtils.uploadFileByHttp(
							"http://logs.example:8011/Up.aspx", clogUpload.getPath());
				}
			}
		}.start();
	}
}
