/*
 * Lets the user pick a recovery question from the R.array.question list and save an answer for it
 * through MyDbFactory. Selecting an item stores the question text in a static field and echoes it
 * in a TextView; the confirm button later reads that field when saving. An empty answer is
 * rejected. Otherwise the outcome depends on whether a question and an answer are already stored.
 * The cancel button just finishes.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbFactory;

/**
 * @ClassName: SpinnerActivity
 * @Description: 显示隐私密码设置问题下拉菜单并输入答案保存
 */
public class SpinnerActivity extends Activity implements View.OnClickListener {
	private Spinner sp;
	public ArrayAdapter adapter;
	/**
	 * These fields are static, so the view and the chosen question outlive this instance. The
	 * question is the value passed to InsertIntoFindPassword.
	 */
	public static TextView tv;
	public static String question;
	private EditText answer;
	private Button findyes, findno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.spinner);
		sp = (Spinner) findViewById(R.id.Spinner);
		tv = (TextView) findViewById(R.id.spinnerText);
		// 将可选内容与ArrayAdapter连接起来
		adapter = ArrayAdapter.createFromResource(this, R.array.question,
				android.R.layout.simple_spinner_item);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		sp.setAdapter(adapter);
		// 添加事件Spinner事件监听
		sp.setVisibility(View.VISIBLE);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Stored in a static field that onClick reads when saving. If no item-selected
				// event has fired yet, question keeps its previous value, which may be null.
				question = (String) adapter.getItem(pos);
				tv.setTextSize((float) 20.0);
				tv.setText("您的问题是：" + question);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// 设置问题答案提交保存
		answer = (EditText) findViewById(R.id.answer);
		findyes = (Button) findViewById(R.id.findyes);
		findno = (Button) findViewById(R.id.findno);
		findyes.setOnClickListener(this);
		findno.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findyes:
			String ans = answer.getText().toString();
			if (ans.equals("")) {
				Toast.makeText(this, "答案不能为空！", Toast.LENGTH_LONG).show();
			} else {
				// 当未设置问题号码密码时，插入数据库
				if (MyDbFactory.getDBAdapter(this).getFindQuestion().equals("") &&
						MyDbFactory.getDBAdapter(this).getFindPassword().equals("")) {
					MyDbFactory.getDBAdapter(this).InsertIntoFindPassword(ans, question);
					Toast.makeText(this, "设置成功", Toast.LENGTH_LONG).show();
					finish();
				}
				// 以设置答案
				else if (!MyDbFactory.getDBAdapter(this).getFindPassword().equals("")) {
					Toast.makeText(this, "已经设置了答案", Toast.LENGTH_LONG).show();
				}
				// 已获取问号表 ，无问题号码，无问题密码，修改问题号数
				else {
					// Reached when a question is stored but no answer is. Only the answer is
					// written, and the screen stays open, unlike on the insert path.
					MyDbFactory.getDBAdapter(this).UpdateFindAnswer(ans);
				}
			}
			break;

		case R.id.findno:
			finish();
			break;

		default:
			break;
		}
	}
}
