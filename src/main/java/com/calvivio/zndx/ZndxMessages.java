package com.calvivio.zndx;

import android.app.Activity;

public class ZndxMessages extends Activity {
	//返回主界面时切到"更多"页
	public static boolean is_tz = false;
	public myGIFHelp gifhelp;
}
