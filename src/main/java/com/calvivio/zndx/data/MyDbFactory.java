/*
 * Hands out one shared MyDbAdapter, created on the first call with double-checked locking; later
 * contexts are ignored.
 */
package com.calvivio.zndx.data;

import android.content.Context;

public class MyDbFactory {
	private static volatile MyDbAdapter _db = null;
	public static MyDbAdapter getDBAdapter(Context context) {
		if (_db == null) {
			synchronized(MyDbFactory.class) {
				if (_db == null) {
					_db = new MyDbAdapter(context);
				}
			}
		}
		return _db;
	}
}
