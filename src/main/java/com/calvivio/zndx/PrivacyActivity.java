package com.calvivio.zndx;

import android.app.Activity;

public class PrivacyActivity extends Activity {
}
