/*
 * Activity that only shows the user_agreement layout.
 */
package com.calvivio.zndx;

import android.os.Bundle;

public class ZndxUserAgreement extends ZndxActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_agreement);
	}
}
