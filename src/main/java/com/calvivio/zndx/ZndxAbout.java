/*
 * Shows the installed app version and two links that open the privacy statement and user agreement
 * screens. Orientation handling is inherited from ZndxActivity.
 */
package com.calvivio.zndx;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ZndxAbout extends ZndxActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView about_version = (TextView) findViewById(R.id.about_version);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			// If the package lookup fails, the exception is ignored and the label keeps its layout
			// text.
			about_version.setText("版本:" + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
		TextView userAgreement = (TextView) findViewById(R.id.userAgreement);

		// The empty href only styles the text as a link; the click listener below does the
		// navigation.
		privacyPolicy.setText(Html.fromHtml("<a href=''>隐私声明</a>"));
		userAgreement.setText(Html.fromHtml("<a href=''>用户协议</a>"));

		privacyPolicy.setOnClickListener(mOnClickListener);
		userAgreement.setOnClickListener(mOnClickListener);
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Chooses the screen by the clicked view's id; any other id does nothing.
			switch(v.getId()) {
				case R.id.privacyPolicy:
					Intent intent = new Intent(ZndxAbout.this, ZndxPrivacyPolicy.class);
					startActivity(intent);
					break;
					
				case R.id.userAgreement:
					intent = new Intent(ZndxAbout.this, ZndxUserAgreement.class);
					startActivity(intent);
					break;
			}
		}
	};
}
