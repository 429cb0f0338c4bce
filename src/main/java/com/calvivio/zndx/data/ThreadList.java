package com.calvivio.zndx.data;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;

/**
 * 会话列表: one ThreadClass per contact, merging all of its threads.
 */
public class ThreadList {
	public static boolean IsReadFinsh = false;
	public ArrayList<ThreadClass> list = new ArrayList<ThreadClass>();
	public HashMap<String, ThreadClass> idx_list = new HashMap<String, ThreadClass>();
	public HashMap<Integer, ThreadClass> tId2Class = new HashMap<Integer, ThreadClass>();
	public HashMap<Integer, String> tId2Phone = new HashMap<Integer, String>();

	public ThreadList() {
	}

	public synchronized void refresh(Context context) {
	}
}
