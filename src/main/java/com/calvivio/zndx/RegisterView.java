/*
 * Shows a password entry screen with an on-screen digit pad and hands its result back to the
 * caller through setResult. onCreate binds ten digit buttons plus confirm, backspace and clear
 * buttons to onClick. onClick sends digits to processAddText, which inserts them at the cursor,
 * and edits the field in place for backspace and clear. Confirm compares the typed text with the
 * private password from MyDbFactory and, on a match, returns isin=true and finishes. Pressing the
 * system back key instead returns isin=false.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbFactory;

/**
 * @Description:输入密码界面
 */
public class RegisterView extends Activity implements View.OnClickListener {
	ImageButton IB_back, IB_clean, IB_makesure;
	EditText et_input;
	int flag = 0;
	View vi;
	String numberpassword;
	public static final int REQUEST_FROM_ZNDXGROUPS_LEFTCONTACT = 16;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registerview);
		// The array is kept only as a local, because once the listeners are set, onClick tells the
		// buttons apart by view id.
		ImageButton number[] = new ImageButton[10];

		et_input = (EditText) findViewById(R.id.inputpassword);
		// Returning false lets the touch reach the field's normal handling, so the field still
		// gains focus and places the cursor that processAddText and backspace rely on.
		et_input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 禁止弹出系统软键盘，使用界面上的数字键输入
				et_input.setInputType(InputType.TYPE_NULL);
				return false;
			}
		});
		number[0] = (ImageButton) findViewById(R.id.zero_1);
		number[1] = (ImageButton) findViewById(R.id.one_1);
		number[2] = (ImageButton) findViewById(R.id.two_1);
		number[3] = (ImageButton) findViewById(R.id.three_1);
		number[4] = (ImageButton) findViewById(R.id.four_1);
		number[5] = (ImageButton) findViewById(R.id.five_1);
		number[6] = (ImageButton) findViewById(R.id.six_1);
		number[7] = (ImageButton) findViewById(R.id.seven_1);
		number[8] = (ImageButton) findViewById(R.id.eight_1);
		number[9] = (ImageButton) findViewById(R.id.nine_1);
		IB_makesure = (ImageButton) findViewById(R.id.makesure_2);
		IB_back = (ImageButton) findViewById(R.id.backbtn_2);
		IB_clean = (ImageButton) findViewById(R.id.clean_2);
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
		switch (v.getId()) {
		case R.id.zero_1:
			processAddText("0");
			break;
		case R.id.one_1:
			processAddText("1");
			break;
		case R.id.two_1:
			processAddText("2");
			break;
		case R.id.three_1:
			processAddText("3");
			break;
		case R.id.four_1:
			processAddText("4");
			break;
		case R.id.five_1:
			processAddText("5");
			break;
		case R.id.six_1:
			processAddText("6");
			break;
		case R.id.seven_1:
			processAddText("7");
			break;
		case R.id.eight_1:
			processAddText("8");
			break;
		case R.id.nine_1:
			processAddText("9");
			break;
		case R.id.makesure_2:
			String typed = et_input.getText().toString();
			// The stored password is read from the database for each comparison. The
			// empty-password notice is reached only when the typed text differs from the stored
			// value.
			if (MyDbFactory.getDBAdapter(this).getPrivatePassword().equals(typed)) {
				Intent it = new Intent();
				it.putExtra("isin", true);
				setResult(RESULT_OK, it);
				finish();
			} else if (MyDbFactory.getDBAdapter(this).getPrivatePassword().equals("")) {
				Toast.makeText(this, "未设置密码，请设置密码！", Toast.LENGTH_SHORT).show();
			} else {
				// A wrong entry clears the field so the next attempt starts empty.
				et_input.setText("");
				Toast.makeText(this, "密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.backbtn_2:
			// Deletes the character before the cursor. With "1234" and the cursor at 2, the pieces
			// are "1" and "34", giving "134" with the cursor moved to 1. At position 0 nothing
			// changes.
			if (et_input.isFocused()) {
				int start_1 = et_input.getSelectionStart();
				if (start_1>0) {
					String text = et_input.getText().toString();
					char[] array_text = text.toCharArray();
					String start_text = new String(array_text, 0,
							start_1 - 1);
					String end_text = new String(array_text, start_1,
							text.length() - start_1);
					et_input.setText(start_text + end_text);
					et_input.setSelection(start_1 - 1);
				}
			}
			break;
		case R.id.clean_2:
			if (et_input.isFocused())
				et_input.setText("");
			break;
		}
	}

	/**
	 * Inserts one digit at the cursor and moves the cursor past it. For "1234" with the cursor at
	 * 2, adding "5" gives "12534" with the cursor at 3. Nothing happens while the field lacks
	 * focus.
	 */
	public void processAddText(String in) {
		if (et_input.isFocused()) {
			int start_1 = et_input.getSelectionStart();
			String text = et_input.getText().toString();
			char[] array_text = text.toCharArray();
			CharSequence start_text = new String(array_text, 0, start_1);
			CharSequence end_text = new String(array_text, start_1, text
					.length() - start_1);
			et_input.setText(start_text + in + end_text);
			et_input.setSelection(start_1 + 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Sets the isin=false result only on the first key-down of a press, then leaves the
			// key to the default back handling.
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent();
				intent.putExtra("isin", false);
				RegisterView.this.setResult(RESULT_OK, intent);
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
