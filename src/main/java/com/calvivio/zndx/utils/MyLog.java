/*
 * Mirrors log text to Logcat and appends it to mylogfile.txt on external storage, stamped with
 * TimeChange.getDateString. Both writers do nothing unless LogFlag is true. Appends are serialized
 * on the class lock, and every I/O error is swallowed so a call never throws.
 */
package com.calvivio.zndx.utils;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MyLog {
	private static final String LOG_FILE_NAME = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/mylogfile.txt";

	/**
	 * These are the lowercase hex digits, indexed by a 4-bit nibble value.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static boolean LogFlag = false;

	public static void v(String TAG, String log) {
		v(TAG, log, LogFlag);
	}

	private static void v(String TAG, String log, boolean logFlag) {
		if (logFlag) {
			Log.v(TAG, log);
			// The lock keeps appends from different threads from interleaving in the file.
			synchronized (MyLog.class) {
				String exceptionDate = TimeChange.getDateString();
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(LOG_FILE_NAME, "rw");
					// Opening in "rw" mode creates a missing file, and seeking to its length turns
					// the write into an append.
					raf.seek(raf.length());
					// writeBytes writes only the low eight bits of each char.
					raf.writeBytes(exceptionDate + ":\t" + log + "\n");
				} catch (Exception e) {
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Writes length bytes of msg, starting at offset, as space-separated hex pairs with no
	 * trailing newline. For example, bytes 0x1F and 0xA0 give "1f a0 ". An out-of-range offset or
	 * length throws inside the try, so nothing is written.
	 */
	public static void e(byte[] msg, int offset, int length) {
		if (LogFlag) {
			synchronized (MyLog.class) {
				String exceptionDate = TimeChange.getDateString();
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(LOG_FILE_NAME, "rw");
					raf.seek(raf.length());
					StringBuilder sb = new StringBuilder();
					sb.append(exceptionDate + ":\t");
					for (int i = 0; i < length; i++) {
						// The & 0xf drops the sign-extension bits, so a negative byte such as 0xA0
						// (-96) still yields 'a'.
						sb.append(HEX_DIGITS[(msg[i + offset] >> 4) & 0xf]);
						sb.append(HEX_DIGITS[msg[i + offset] & 0xf]);
						sb.append(' ');
					}
					raf.writeBytes(sb.toString());
					Log.e("LOG", sb.toString());
				} catch (Exception e) {
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
}
