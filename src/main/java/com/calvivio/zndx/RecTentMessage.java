package com.calvivio.zndx;

import android.app.Activity;

public class RecTentMessage extends Activity {
}
