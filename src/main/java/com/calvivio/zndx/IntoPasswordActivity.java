/*
 * Runs a screen where the user sets a numeric password for private contacts by typing it twice on
 * an on-screen keypad. Digit buttons insert at the cursor through processAddText, and the back and
 * clear buttons edit the same field. The confirm button moves through two steps held in confirming
 * and password: the first entry is kept, and the second must equal it. On a match the password
 * goes to the database adapter and back to the caller with RESULT_OK; on a mismatch the user
 * starts over. Pressing the Back key instead returns setkey "-1".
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

public class IntoPasswordActivity extends Activity implements OnClickListener {

	EditText et_input;
	ImageButton IB_makesure, IB_back, IB_clean;
	String numberpassword;
	View vi;
	int flag = 0;
	/**
	 * Holds the first entry while confirming is true, so the second entry can be compared with it.
	 */
	String password = "";
	boolean confirming = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intopassword);
		// Kept local because the buttons are only needed here to register this activity as their
		// click listener.
		ImageButton number[] = new ImageButton[10];

		et_input = (EditText) this.findViewById(R.id.inputpassword);
		// Returning false lets the EditText still handle the touch itself, so focus and cursor
		// placement work while TYPE_NULL keeps the system keyboard away.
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
			final String retext = et_input.getText().toString();// 获得输入框内容
			if (confirming) {
				if (password.equals(retext)) // 如果结果相同将数据写入数据库
				{
					// The insert runs only when the adapter's stored password equals the empty
					// string; otherwise no row is inserted and the entry reaches the adapter only
					// through UpdatePrivatePasswordId below.
					if (MyDbFactory.getDBAdapter(IntoPasswordActivity.this).getPrivatePassword().equals("")) {
						MyDbFactory.getDBAdapter(IntoPasswordActivity.this).InsertIntoPassword(retext);
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// setkey carries the stored password as the string it is stored as, so a
					// password of any number of digits reaches the caller.
					bundle.putInt("upkey", MyDbFactory.getDBAdapter(IntoPasswordActivity.this).UpdatePrivatePasswordId(retext));
					// Read after the insert and update calls, so it returns whatever those calls
					// left stored.
					bundle.putString("setkey", MyDbFactory.getDBAdapter(IntoPasswordActivity.this).getPrivatePassword());
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					Toast.makeText(IntoPasswordActivity.this, "私密联系人密码设置成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {// 如果密码不相同要求重新
					// Going back to the first step means the next confirm overwrites password with
					// a new first entry.
					confirming = false;

					Toast.makeText(IntoPasswordActivity.this, "两次密码输入不相同 请重新输入密码", Toast.LENGTH_SHORT).show();
					et_input.setHint("请设置私密联系人密码:");
					et_input.setText("");
				}
			} else// 第一次输入密码
			{
				// An empty first entry leaves confirming false, so the user stays on the first
				// step.
				if (retext.equals("")) {
					Toast.makeText(IntoPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					confirming = true;
					password = retext;
					et_input.setText("");
					et_input.setHint("请再输入您的密码:");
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
					// For text "1234" with the cursor at 2, start_text is "1" and end_text is
					// "34", so the field becomes "134" with the cursor at 1.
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
			// For text "12" with the cursor at 1 and in "5", the field becomes "152" and the
			// cursor moves to 2; the plus one matches the single digit every caller passes.
			String start_text = new String(array_text, 0, start);
			String end_text = new String(array_text, start, text.length() - start);
			et_input.setText(start_text + in + end_text);
			et_input.setSelection(start + 1);

		}
	}

	public boolean onKeyDown(int keycode, KeyEvent event) {

		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first key-down of a held Back key sets the result, so auto-repeat does not
			// rebuild it; setkey "-1" tells the caller that nothing was set.
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("setkey", "-1");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

			}
			break;
		}
		// Passing the event to the superclass still lets Back close the activity, and the caller
		// receives the result set above.
		return super.onKeyDown(keycode, event);
	}

}
