/*
 * Installs itself as the process-wide handler for uncaught exceptions. For each crash it writes
 * the stack trace, device model and SDK level to a crash-prefixed file in the app's files
 * directory, then passes the throwable on to the handler that was installed before. init must run
 * first, because it stores the Context that both saving and sending use.
 * sendPreviousReportsToServer later uploads those files on a background thread and deletes each
 * one whose upload did not answer "error".
 */
package com.calvivio.zndx;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import android.content.Context;
import android.os.Build;

import com.calvivio.zndx.transaction.HttpUtils;

/**
 * 崩溃处理: writes a report file for an uncaught exception and uploads the reports later.
 */
public class CrashHandler implements UncaughtExceptionHandler {

	private static final String REPORT_URL = "http://logs.example:8011/Up.aspx";
	private static final String REPORT_PREFIX = "crash-";
	/**
	 * Lazily created singleton; getInstance is synchronized so racing first calls still share one
	 * handler.
	 */
	private static CrashHandler instance;
	private UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		// The previous handler is kept so the platform's usual crash handling still runs after the
		// report is written.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		saveReport(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		try {
			// The millisecond timestamp gives each report its own name, such as
			// crash-<millis>.txt; any write failure is swallowed so chaining still happens.
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), REPORT_PREFIX + System.currentTimeMillis() + ".txt"));
			writer.write("model=" + Build.MODEL + "\nsdk=" + Build.VERSION.SDK_INT + "\n" + trace);
			writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 发送以前没发送的报告, off the main thread; a sent report is deleted.
	 */
	public void sendPreviousReportsToServer() {
		final File[] reports = context.getFilesDir().listFiles();
		if (reports == null) {
			return;
		}
		new Thread() {
			public void run() {
				for (File report : reports) {
					// Only crash- files are sent, and a file is kept when the upload result equals
					// "error", so it is retried on the next call.
					if (report.getName().startsWith(REPORT_PREFIX)
							&& !"error".equals(HttpUtils.uploadFileByHttp(REPORT_URL, report.getPath()))) {
						report.delete();
					}
				}
			}
		}.start();
	}
}
