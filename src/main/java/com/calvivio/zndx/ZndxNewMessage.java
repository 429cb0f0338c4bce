package com.calvivio.zndx;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.ContactsList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;

import java.util.ArrayList;

/**
 * 新信息: 收件人(输入的号码, 选的联系人), 正文, 转发的附件; 一人或群发, 未发送离开时存草稿
 */
public class ZndxNewMessage extends ZndxActivity {
	public static final int REQUEST_CONTACT = 50;
	//号码间的分隔
	private static final String SEPARATORS = "[,;，；\\s]+";

	private EditText nmgNumbers, nmgMessage;
	private TextView nmgCharCount;
	//收件人, 每人一块: 勾选框 + 名字
	private ArrayList<Recipient> recipients = new ArrayList<Recipient>();
	//转发信息的附件("[tymx.zndx]" 之间的 img:/audio:/video: 部分)和附件按钮加的
	private ArrayList<String> parts = new ArrayList<String>();
	private MessageAttachment attachment;
	//号码框中联系人块的结尾, 后面是正在输入的号码
	private int chipEnd;
	private boolean building, sent;
	private int editStart = -1, editCount, editDelta;

	private static class Recipient {
		String name, phone;
		int contactId;
		boolean check = true;
		int start, end;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message);
		nmgNumbers = (EditText) findViewById(R.id.nmgNumbers);
		nmgMessage = (EditText) findViewById(R.id.nmgMessage);
		nmgCharCount = (TextView) findViewById(R.id.nmgCharCount);
		findViewById(R.id.nmgSendMessage).setOnClickListener(clickListener);
		findViewById(R.id.nmgAddNumber).setOnClickListener(clickListener);
		findViewById(R.id.nmgMessageAdjunct).setOnClickListener(clickListener);
		attachment = new MessageAttachment(this, nmgMessage, new MessageAttachment.PartListener() {
			@Override
			public void onPart(String part) {
				parts.add(part);
				showCount();
			}
		}, findViewById(R.id.nmgMessageFace), findViewById(R.id.nmgMessagePaint),
				findViewById(R.id.nmgMessageRecord), findViewById(R.id.nmgMessageImage));
		nmgMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				showCount();
			}
		});
		nmgNumbers.addTextChangedListener(numbersWatcher);
		nmgNumbers.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//点联系人块: 勾选/取消, 不勾的不发
				if (event.getAction() != MotionEvent.ACTION_UP || recipients.isEmpty()) {
					return false;
				}
				int off = nmgNumbers.getOffsetForPosition(event.getX(), event.getY());
				if (off > chipEnd) {
					return false;
				}
				for (Recipient r : recipients) {
					if (off >= r.start && (off < r.end || off == chipEnd)) {
						r.check = !r.check;
						break;
					}
				}
				showNumbers(typed());
				return true;
			}
		});
		readExtras(getIntent());
		showNumbers("");
		showCount();
	}

	/**
	 * 各个入口: 主界面(无参数), 联系人多选(send_ids), 分享联系人(share_ids), 转发/收藏(txtMessage),
	 * 信息中的号码(flag 1, num2NewMsg "名字&号码&0")
	 */
	private void readExtras(Intent intent) {
		ContactsList cl = MessageUtility.getContactsList(this);
		int[] ids = intent.getIntArrayExtra("send_ids");
		if (ids != null) {
			for (int id : ids) {
				addContact(cl.getContactByContactId(id));
			}
		}
		ids = intent.getIntArrayExtra("share_ids");
		if (ids != null) {
			//名片: 姓名和各个号码
			ContactClass cc = cl.getContactByContactId(ids[0]);
			StringBuilder sb = new StringBuilder("姓名:" + cc.contactName);
			for (String phone : cc.phoneNumbers) {
				sb.append("\n电话:").append(phone);
			}
			nmgMessage.setText(sb);
		}
		String txt = intent.getStringExtra("txtMessage");
		if (txt != null && txt.startsWith("[zndx.copy]")) {
			StringBuilder sb = new StringBuilder();
			for (String part : txt.substring("[zndx.copy]".length()).split("\\[tymx.zndx]")) {
				if (part.startsWith("img:") || part.startsWith("audio:") || part.startsWith("video:")) {
					parts.add(part);
				} else {
					sb.append(part);
				}
			}
			nmgMessage.setText(sb);
		} else if (txt != null) {
			nmgMessage.setText(txt);
		}
		String num = intent.getStringExtra("num2NewMsg");
		if (intent.getIntExtra("flag", 0) == 1 && num != null) {
			String[] s = num.split("&");
			addNumber(s[1], s[0]);
		}
		nmgMessage.setSelection(nmgMessage.length());
	}

	private void addContact(ContactClass cc) {
		if (cc != null && cc.phoneNumbers.size() > 0) {
			Recipient r = addNumber(cc.phoneNumbers.get(0), cc.contactName);
			r.contactId = cc.contactId;
		}
	}

	private Recipient addNumber(String phone, String name) {
		for (Recipient r : recipients) {
			if (r.phone.equals(phone)) {
				return r;
			}
		}
		Recipient r = new Recipient();
		r.phone = phone;
		r.name = name;
		r.contactId = MessageUtility.getContactsList(this).getContactIdByPhone(phone);
		recipients.add(r);
		return r;
	}

	private String typed() {
		return nmgNumbers.getText().toString().substring(Math.min(chipEnd, nmgNumbers.length()));
	}

	/**
	 * 输入的号码变成联系人块, last 为真时最后一个(还没打分隔符的)也算
	 */
	private String takeTyped(String text, boolean last) {
		String[] tokens = text.split(SEPARATORS, -1);
		int n = last ? tokens.length : tokens.length - 1;
		for (int i = 0; i < n; i++) {
			if (tokens[i].length() > 0) {
				addNumber(tokens[i], MessageUtility.getContactsList(this).getNameByPhone(tokens[i]));
			}
		}
		return last ? "" : tokens[tokens.length - 1];
	}

	/**
	 * 重画号码框: 每个收件人 " 名字," 上放勾选框和名字两个图, 后接正在输入的号码
	 */
	private void showNumbers(String typed) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (Recipient r : recipients) {
			r.start = sb.length();
			sb.append(' ');
			sb.setSpan(new CheckBoxBitmap(this, r.check), r.start, r.start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(r.name).append(',');
			r.end = sb.length();
			sb.setSpan(new ContactSpan(this, r.name), r.start + 1, r.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		chipEnd = sb.length();
		sb.append(typed);
		building = true;
		nmgNumbers.setText(sb);
		nmgNumbers.setSelection(sb.length());
		building = false;
	}

	private TextWatcher numbersWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			editStart = !building && start < chipEnd ? start : -1;
			editCount = count;
			editDelta = after - count;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			if (building) {
				return;
			}
			if (editStart >= 0) {
				//删到联系人块上: 整块删去, 其他改动不留
				String typed = s.toString().substring(Math.max(0, Math.min(chipEnd + editDelta, s.length())));
				for (int i = recipients.size() - 1; i >= 0 && editCount > 0; i--) {
					Recipient r = recipients.get(i);
					if (r.start < editStart + editCount && r.end > editStart) {
						recipients.remove(i);
					}
				}
				showNumbers(typed);
			} else if (typed().split(SEPARATORS, -1).length > 1) {
				showNumbers(takeTyped(typed(), false));
			}
		}
	};

	private void showCount() {
		//字数/短信条数(70 字一条), 附件数(转发的和附件按钮加的)
		int len = nmgMessage.length();
		nmgCharCount.setText((len == 0 ? "" : len + "/" + ((len - 1) / 70 + 1))
				+ (parts.isEmpty() ? "" : " 附件" + parts.size()));
	}

	/**
	 * 附件在前, 正文在后, 各部分以 "[tymx.zndx]" 结尾; 没有附件时就是正文
	 */
	private String messageText() {
		String text = nmgMessage.getText().toString().trim();
		if (parts.isEmpty()) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part).append("[tymx.zndx]");
		}
		if (text.length() > 0) {
			sb.append(text).append("[tymx.zndx]");
		}
		return sb.toString();
	}

	private ArrayList<Recipient> checkedRecipients() {
		showNumbers(takeTyped(typed(), true));
		ArrayList<Recipient> list = new ArrayList<Recipient>();
		for (Recipient r : recipients) {
			if (r.check) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * 一个收件人: 单发后打开会话; 多个: 按是否装了本软件分开群发, 然后返回
	 */
	private void send() {
		ArrayList<Recipient> to = checkedRecipients();
		String message = messageText();
		if (to.isEmpty() || message.length() == 0) {
			Toast.makeText(this, to.isEmpty() ? "请添加收件人" : "请输入信息内容", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean mms = message.contains("[tymx.zndx]");
		if (to.size() == 1) {
			Recipient r = to.get(0);
			int install = MyDbFactory.getDBAdapter(this).getInstallFlag(r.phone);
			String[] phones = new String[]{r.phone};
			if (mms) {
				ServiceTransaction.sendMmsMessage(this, r.phone, phones, message, install, 1);
			} else {
				ServiceTransaction.sendTextMessage(this, r.phone, phones, message, install, 1);
			}
			Intent intent = new Intent(this, ZndxMessages.class);
			if (r.contactId > 0) {
				intent.putExtra("contactIds", String.valueOf(r.contactId));
			}
			intent.putExtra("name", r.name);
			intent.putExtra("default", r.phone);
			intent.putExtra("install", install);
			startActivity(intent);
		} else {
			String[] in = new String[to.size()], un = new String[to.size()];
			int n = 0, m = 0;
			for (Recipient r : to) {
				if (MyDbFactory.getDBAdapter(this).getInstallFlag(r.phone) > 0) {
					in[n++] = r.phone;
				} else {
					un[m++] = r.phone;
				}
			}
			if (mms) {
				ServiceTransaction.sendMmsMessageGroup(this, in, n, un, m, message);
			} else {
				ServiceTransaction.sendTextMessageGroup(this, in, n, un, m, message);
			}
		}
		sent = true;
		setResult(RESULT_OK);
		finish();
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nmgSendMessage:
				send();
				break;
			case R.id.nmgMessageAdjunct:
				View middle = findViewById(R.id.nmgMiddle);
				middle.setVisibility(middle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.nmgAddNumber:
				//已选的联系人在选择框中勾上
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (Recipient r : recipients) {
					if (r.contactId > 0) {
						ids.add(r.contactId);
					}
				}
				int[] checked = new int[ids.size()];
				for (int i = 0; i < checked.length; i++) {
					checked[i] = ids.get(i);
				}
				Intent intent = new Intent(ZndxNewMessage.this, ZndxContactDialog.class);
				intent.putExtra("checked", checked);
				startActivityForResult(intent, REQUEST_CONTACT);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		attachment.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK && data != null) {
			//选择框返回全部勾选的联系人: 去掉取消的, 加上新选的
			ArrayList<Integer> ids = new ArrayList<Integer>();
			int[] result = data.getIntArrayExtra("result_ids");
			for (int i = 0; result != null && i < result.length; i++) {
				ids.add(result[i]);
			}
			for (int i = recipients.size() - 1; i >= 0; i--) {
				Recipient r = recipients.get(i);
				if (r.contactId > 0 && !ids.remove((Integer) r.contactId)) {
					recipients.remove(i);
				}
			}
			for (int id : ids) {
				addContact(MessageUtility.getContactsList(this).getContactByContactId(id));
			}
			showNumbers(typed());
		}
	}

	@Override
	protected void onDestroy() {
		attachment.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//有内容未发送就离开: 存草稿
		String text = nmgMessage.getText().toString().trim();
		if (isFinishing() && !sent && text.length() > 0) {
			takeTyped(typed(), true);
			String[] phones = new String[recipients.isEmpty() ? 1 : recipients.size()];
			for (int i = 0; i < phones.length; i++) {
				phones[i] = recipients.isEmpty() ? "" : recipients.get(i).phone;
			}
			ServiceTransaction.saveDraft(this, text, phones, 0);
		}
	}
}
