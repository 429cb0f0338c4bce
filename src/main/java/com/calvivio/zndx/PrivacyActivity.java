/*
 * Shows and edits privacy settings: a recommend checkbox and a friend-request policy, both kept in
 * the "privacy" SharedPreferences, plus entry points for the private-contact password and its
 * recovery. Whether a password exists is read from the database adapter each time, and an empty
 * stored password means none is set. Password-protected actions first open RegisterView, and
 * onActivityResult opens the private-contact screen or the question setup only when the returned
 * "isin" extra is true. Recovery through FindPassword returns the password in the "isok" extra,
 * which is shown in a dialog. showState re-labels both rows on create, after the friend dialog and
 * after every returned activity, so the labels follow changes made elsewhere.
 */
package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbFactory;

/**
 * @Description:隐私设置：好友选项，私密联系人密码，密码找回
 */
public class PrivacyActivity extends ZndxActivity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. SETPSW has
	 * no branch there, so coming back from IntoPasswordActivity only refreshes the labels.
	 */
	private final static int SETPSW = 36;
	private final static int INTOPRIVATE = 37;
	private final static int INTOQUESTION = 38;
	private final static int FINDPSW = 39;
	/** 加好友验证：0 允许任何人，1 需要验证，2 不允许 */
	private final static int[] FRIENDRADIOS = { R.id.allowly, R.id.needcheck, R.id.notallow };
	/**
	 * Indexed by the stored "friendcheck" value, in step with FRIENDRADIOS, so both arrays must
	 * keep the same length and order. The default index 1 selects the second entry.
	 */
	private final static String[] FRIENDTEXTS = { "允许任何人", "需要验证", "不允许" };
	SharedPreferences prefs;
	Button passwordset;
	TextView friendcheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privavy);
		prefs = getSharedPreferences("privacy", MODE_PRIVATE);
		passwordset = (Button) findViewById(R.id.passwordset);
		friendcheck = (TextView) findViewById(R.id.friendcheck);
		CheckBox recommendcheck = (CheckBox) findViewById(R.id.recommendcheck);
		// A preference that was never saved reads as true, so the box starts ticked.
		recommendcheck.setChecked(prefs.getBoolean("recommend", true));
		recommendcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written at once with a synchronous commit.
				prefs.edit().putBoolean("recommend", isChecked).commit();
			}
		});
		findViewById(R.id.privacycolse).setOnClickListener(this);
		friendcheck.setOnClickListener(this);
		passwordset.setOnClickListener(this);
		findViewById(R.id.findpassword).setOnClickListener(this);
		findViewById(R.id.p_userProtocol).setOnClickListener(this);
		showState();
	}

	private void showState() {
		// The stored index is used directly as an array index, so it must stay within 0..2, the
		// only values showFriendDialog writes.
		friendcheck.setText("加我为好友时：" + FRIENDTEXTS[prefs.getInt("friendcheck", 1)]);
		// 未设置密码时先设置，已设置则输入密码后管理私密联系人
		passwordset.setText(isPasswordSet() ? "管理" : "设置密码");
	}

	private boolean isPasswordSet() {
		// equals is called on the returned value, so the adapter must return a non-null string; an
		// empty string means no password.
		return !MyDbFactory.getDBAdapter(this).getPrivatePassword().equals("");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacycolse:
			finish();
			break;
		case R.id.p_userProtocol:
			startActivity(new Intent(this, ZndxPrivacyPolicy.class));
			break;
		case R.id.friendcheck:
			showFriendDialog();
			break;
		case R.id.passwordset:
			// With a password set, the user must pass RegisterView before managing private
			// contacts; without one, the button opens the password setup.
			if (isPasswordSet()) {
				startActivityForResult(new Intent(this, RegisterView.class), INTOPRIVATE);
			} else {
				startActivityForResult(new Intent(this, IntoPasswordActivity.class), SETPSW);
			}
			break;
		case R.id.findpassword:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.findpsaawordset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 sets the recovery question. Any other item recovers the password,
					// which needs a password and then a stored question, checked in that order,
					// each with its own toast.
					if (which == 0) {
						// 已有密码时，设置找回问题前须先输入密码
						if (isPasswordSet()) {
							startActivityForResult(new Intent(PrivacyActivity.this, RegisterView.class), INTOQUESTION);
						} else {
							startActivity(new Intent(PrivacyActivity.this, SpinnerActivity.class));
						}
					} else if (!isPasswordSet()) {
						Toast.makeText(PrivacyActivity.this, "未设置密码，请设置密码！", Toast.LENGTH_SHORT).show();
					} else if (MyDbFactory.getDBAdapter(PrivacyActivity.this).getFindPassword().equals("")) {
						Toast.makeText(PrivacyActivity.this, "未设置密码找回问题", Toast.LENGTH_SHORT).show();
					} else {
						startActivityForResult(new Intent(PrivacyActivity.this, FindPassword.class), FINDPSW);
					}
				}
			});
			builder.show();
			break;
		}
	}

	private void showFriendDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("加好友验证");
		dialog.setContentView(R.layout.radiofriend);
		RadioGroup friendradio = (RadioGroup) dialog.findViewById(R.id.friendradio);
		// Preselects the radio for the current setting, which defaults to 1 when none is stored.
		friendradio.check(FRIENDRADIOS[prefs.getInt("friendcheck", 1)]);
		friendradio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio id back to its array position, since the position is what
				// gets stored and read by showState.
				for (int i = 0; i < FRIENDRADIOS.length; i++) {
					if (FRIENDRADIOS[i] == checkedId) {
						prefs.edit().putInt("friendcheck", i).commit();
					}
				}
				// Refreshes the label before closing, so the row shows the new choice at once.
				showState();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.privacy_btn_canale).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs before the result checks so that a cancelled or failed screen still updates the
		// labels, for instance after a password was set.
		showState();
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// "isin" true means the password was accepted in RegisterView.
		if (requestCode == INTOPRIVATE && data.getBooleanExtra("isin", false)) {
			startActivity(new Intent(this, IschedanING.class));
		} else if (requestCode == INTOQUESTION && data.getBooleanExtra("isin", false)) {
			startActivity(new Intent(this, SpinnerActivity.class));
		} else if (requestCode == FINDPSW) {
			// Any other non-null value is the recovered password itself and is shown to the user.
			String result = data.getStringExtra("isok");
			// "ohno" 取消，"ohshit" 返回键
			if (result != null && !result.equals("ohno") && !result.equals("ohshit")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您的私密联系人密码");
				builder.setMessage(result);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
		}
	}
}
