/*
 * Formats millisecond timestamps into short display strings. The SimpleDateFormat instances and
 * the dt and today fields are static, so every caller and thread shares them.
 */
package com.calvivio.zndx.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeChange {

	private static Date dt; // 等同数据库时间戳转
	private static Date today; // 得到时间戳

	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");
	private static final SimpleDateFormat sdfAudio = new SimpleDateFormat(
			"mm:ss");
	private static final SimpleDateFormat sdfDay = new SimpleDateFormat(
			"yyyy/MM/dd");

	public static String toDateString(long time) {
		today = new Date(System.currentTimeMillis());
		String now = sdfDay.format(today);
		dt = new Date(time);
		String result = sdf.format(dt);
		// An sdf string starts with the sdfDay date, so a match means the time is today. Index 11
		// starts "HH:mm", and otherwise index 5 starts "MM/dd HH:mm".
		if (result.startsWith(now)) {
			result = result.substring(11);
		} else {
			result = result.substring(5);
		}
		return result;
	}

	/**
	 * time is read as milliseconds from the epoch. In time zones offset by whole hours, 75000
	 * gives "01:15", and the minutes wrap after 59.
	 */
	public static String toTimeString(int time) {
		dt = new Date(time);
		return sdfAudio.format(dt);
	}

	public static String getDateString() {
		today = new Date(System.currentTimeMillis());
		return sdf.format(today);
	}
}
