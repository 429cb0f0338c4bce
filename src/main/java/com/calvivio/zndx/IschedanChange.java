/*
 * Runs a screen that changes the private-contacts password in three steps on the same keypad
 * layout. First the old password must equal the one the database adapter returns, then the new one
 * is typed and typed again. onClick sends digits to processAddText and passes the confirm button
 * through a state held in enteringNew and confirming, with againPassword keeping the first new
 * entry. On a matching confirmation the new password goes to UpdatePrivatePasswordId, upkey and
 * setkey return with RESULT_OK, and the activity finishes. A mismatch goes back to entering the
 * new password, not to the old-password check, and Back returns setkey "-1".
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbFactory;

public class IschedanChange extends Activity implements OnClickListener

{

	EditText et_input;
	ImageButton IB_makesure, IB_back, IB_clean;
	String numberpassword;
	View vi;
	int flag = 0;
	String password = "";
	/**
	 * The two flags encode the step: both false means check the old password, enteringNew true
	 * means read the new one, and confirming true means confirm it.
	 */
	boolean enteringNew = false;
	/**
	 * Keeps the first new entry until the confirmation step compares the second entry with it.
	 */
	String againPassword = "";
	boolean confirming = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intopassword);
		ImageButton number[] = new ImageButton[10];

		et_input = (EditText) this.findViewById(R.id.inputpassword);
		// The hint is set here because the shared intopassword layout starts on the old-password
		// step.
		et_input.setHint("请输入原始密码:");
		// Returning false lets the EditText keep handling the touch for focus and cursor placement
		// while its input type blocks the system keyboard.
		et_input.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 屏蔽系统软键盘，只用界面上的数字键输入
				et_input.setInputType(InputType.TYPE_NULL);
				return false;
			}
		});
		number[0] = (ImageButton) findViewById(R.id.zero);
		number[1] = (ImageButton) findViewById(R.id.one);
		number[2] = (ImageButton) findViewById(R.id.two);
		number[3] = (ImageButton) findViewById(R.id.three);
		number[4] = (ImageButton) findViewById(R.id.four);
		number[5] = (ImageButton) findViewById(R.id.five);
		number[6] = (ImageButton) findViewById(R.id.six);
		number[7] = (ImageButton) findViewById(R.id.seven);
		number[8] = (ImageButton) findViewById(R.id.eight);
		number[9] = (ImageButton) findViewById(R.id.nine);

		IB_makesure = (ImageButton) findViewById(R.id.makesure_1);
		IB_back = (ImageButton) findViewById(R.id.backbtn_1);
		IB_clean = (ImageButton) findViewById(R.id.clean_1);

		number[0].setOnClickListener(this);
		number[1].setOnClickListener(this);
		number[2].setOnClickListener(this);
		number[3].setOnClickListener(this);
		number[4].setOnClickListener(this);
		number[5].setOnClickListener(this);
		number[6].setOnClickListener(this);
		number[7].setOnClickListener(this);
		number[8].setOnClickListener(this);
		number[9].setOnClickListener(this);

		IB_makesure.setOnClickListener(this);
		IB_back.setOnClickListener(this);
		IB_clean.setOnClickListener(this);

	}

	public void onClick(View v) {
		int start;
		switch (v.getId()) {
		case R.id.zero:// 数字0
			this.processAddText("0");
			break;

		case R.id.one:// 数字1
			this.processAddText("1");
			break;

		case R.id.two:// 数字2
			this.processAddText("2");
			break;

		case R.id.three:// 数字3
			this.processAddText("3");
			break;

		case R.id.four:// 数字4
			this.processAddText("4");
			break;

		case R.id.five:// 数字5
			this.processAddText("5");
			break;

		case R.id.six:// 数字6
			this.processAddText("6");
			break;

		case R.id.seven:// 数字7
			this.processAddText("7");
			break;

		case R.id.eight:// 数字8
			this.processAddText("8");
			break;

		case R.id.nine:// 数字9
			this.processAddText("9");
			break;

		case R.id.makesure_1:// 确认
			String retext = et_input.getText().toString();// 获得输入框内容
			// Only reached after both the old-password check and the first new entry have passed.
			if (confirming) {
				if (againPassword.equals(retext)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The confirmed password is handed to the id-update call, and the stored
					// password goes back as the string it is stored as, whatever its length.
					bundle.putInt("upkey", MyDbFactory.getDBAdapter(IschedanChange.this).UpdatePrivatePasswordId(retext));
					bundle.putString("setkey", MyDbFactory.getDBAdapter(IschedanChange.this).getPrivatePassword());
					intent.putExtras(bundle);

					setResult(RESULT_OK, intent);
					Toast.makeText(IschedanChange.this, "私密联系人新密码设置成功", Toast.LENGTH_SHORT).show();
					finish();

				} else {
					Toast.makeText(IschedanChange.this, "两次密码输入不相同 请重新输入密码", Toast.LENGTH_SHORT).show();
					// The old password is still treated as verified: with new "12" then "13", the
					// user is asked for a new password again, not for the old one.
					confirming = false;
					enteringNew = true;
					et_input.setHint("请输入新密码:");
					et_input.setText("");
				}
			} else {

				// The new password, like the old one, may not be empty.
				if (enteringNew && retext.equals("")) {
					Toast.makeText(IschedanChange.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (enteringNew) {
					et_input.setHint("请再次输入您的新密码:");
					againPassword = retext;
					enteringNew = false;
					confirming = true;

					et_input.setText("");
				} else {
					if (retext.equals("")) {
						Toast.makeText(IschedanChange.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					} else {
						// The typed text must equal the stored password exactly; on a match
						// enteringNew becomes true and the next confirm reads the new password.
						if (MyDbFactory.getDBAdapter(IschedanChange.this).getPrivatePassword().equals(retext)) {
							et_input.setText("");
							et_input.setHint("请输入您的新密码:");
							enteringNew = true;
							et_input.setText("");

						} else {
							// Both flags stay false here, so each later confirm repeats the
							// old-password check until it matches.
							et_input.setHint("请输入原始密码:");
							Toast.makeText(IschedanChange.this, "原始密码输入错误", Toast.LENGTH_LONG).show();
							et_input.setText("");
						}

					}
				}
			}
			break;
		case R.id.backbtn_1:// 退格键
			// Without focus the key does nothing, because the cursor position used below belongs
			// to the focused field.
			if (et_input.isFocused()) {
				start = et_input.getSelectionStart();
				// 删除光标前的一个字符
				if (start > 0) {

					String text = et_input.getText().toString();
					char[] array_text = text.toCharArray();
					// For text "907" with the cursor at 3, start_text is "90" and end_text is
					// empty, so the field becomes "90" with the cursor at 2.
					String start_text = new String(array_text, 0, start - 1);
					String end_text = new String(array_text, start, text.length() - start);
					et_input.setText(start_text + end_text);
					et_input.setSelection(start - 1);
				}
			}
			break;

		case R.id.clean_1:// 清除键
			if (et_input.isFocused()) {
				et_input.setText("");
			}

			break;

		}
	}

	/**
	 * 向text中插入字符串。
	 */
	public void processAddText(String in) {
		if (et_input.isFocused()) {
			int start = et_input.getSelectionStart();
			String text = et_input.getText().toString();
			char[] array_text = text.toCharArray();
			// For text "3" with the cursor at 0 and in "8", the field becomes "83" and the cursor
			// moves to 1, just after the inserted digit.
			String start_text = new String(array_text, 0, start);
			String end_text = new String(array_text, start, text.length() - start);
			et_input.setText(start_text + in + end_text);
			et_input.setSelection(start + 1);
		}
	}

	public boolean onKeyDown(int keycode, KeyEvent event) {

		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first Back key-down sets the result; setkey "-1" tells the caller the
			// password was not changed.
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("setkey", "-1");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

			}
			break;
		}
		// The superclass still handles Back and closes the activity, and the caller receives the
		// result set above.
		return super.onKeyDown(keycode, event);
	}

}
