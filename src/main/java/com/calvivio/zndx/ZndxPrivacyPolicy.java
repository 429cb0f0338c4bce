/*
 * Activity that only shows the privacy_policy layout.
 */
package com.calvivio.zndx;

import android.os.Bundle;

public class ZndxPrivacyPolicy extends ZndxActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacy_policy);
	}
}
