package com.calvivio.zndx;

import android.app.Activity;

public class ZndxNewMessage extends Activity {
}
