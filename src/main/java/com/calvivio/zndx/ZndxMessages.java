/*
 * Conversation screen for one contact or number. onCreate resolves the contact, target number,
 * recipient list and thread ids from the extras, fills the header, and calls reload(), which loads
 * those threads into MessageView and marks them read. Every send and each of the three registered
 * broadcasts call reload() again, which compares against the bubbles already shown instead of
 * rebuilding. Choose mode swaps the input bar for a select-all and delete bar, with
 * MessageView.checks in step with MessageView.textViews. Both receivers registered in onCreate are
 * unregistered in onDestroy, together with the attachment and view resources.
 */
package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.data.ThreadList;

import java.util.ArrayList;

/**
 * 会话界面: one thread in a MessageView, the input line, call/invite and multi-select delete.
 */
public class ZndxMessages extends ZndxActivity {
	//返回主界面时切到"更多"页
	public static boolean showMoreOnReturn = false;
	public myGIFHelp gifhelp;
	/**
	 * A user-info screen started for this code returns its text in "sayhello", which is sent to
	 * friendPhone.
	 */
	public static final int REQUEST_USER_INFO = 40;
	//好友卡片上的电话(打个招呼)
	public String friendPhone;

	private MessageView messageView;
	private EditText etxMessage;
	private TextView msgCharCount, tvwTargetName;
	private LinearLayout messageChoose, LinearLayoutBottom, messageMiddle;
	private CheckBox cbxChooseAll;
	private Button btnChooseDelete;
	/**
	 * contactIds or phone may hold a "#9" id; such targets are shown but cannot be called, invited
	 * or sent to.
	 */
	private String contactIds, name, phone;
	private String[] phones;
	private int install;
	private int[] threadIds;
	private MessageList messageList;
	private MessageReceiver receiver;
	public WeiBoShare weiboShare;
	//附件按钮
	private MessageAttachment attachment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static link used by MessageView; it is set again in onResume so it points to the screen
		// in front.
		MessageView.ctt = this;
		gifhelp = myGIFHelp.getInstance(this);
		setContentView(R.layout.messages);
		messageView = (MessageView) findViewById(R.id.messageView);
		messageView.zndxMessages = this;
		etxMessage = (EditText) findViewById(R.id.etxMessage);
		msgCharCount = (TextView) findViewById(R.id.msgCharCount);
		tvwTargetName = (TextView) findViewById(R.id.tvwTargetName);
		messageChoose = (LinearLayout) findViewById(R.id.messageChoose);
		LinearLayoutBottom = (LinearLayout) findViewById(R.id.LinearLayoutBottom);
		messageMiddle = (LinearLayout) findViewById(R.id.messageMiddle);
		cbxChooseAll = (CheckBox) findViewById(R.id.cbxChooseAll);
		btnChooseDelete = (Button) findViewById(R.id.btnChooseDelete);

		// Extras are assumed present; readExtras must run before showTarget, which reads phone and
		// install.
		Bundle bundle = getIntent().getExtras();
		readExtras(bundle);
		showTarget(bundle);

		findViewById(R.id.ibnSendMessage).setOnClickListener(clickListener);
		findViewById(R.id.ibnCallTarget).setOnClickListener(clickListener);
		findViewById(R.id.ibnInviteTarget).setOnClickListener(clickListener);
		findViewById(R.id.ibnMessageAdjunct).setOnClickListener(clickListener);
		findViewById(R.id.btnChooseCancel).setOnClickListener(clickListener);
		btnChooseDelete.setOnClickListener(clickListener);
		cbxChooseAll.setOnClickListener(clickListener);
		// Gif parts go out alone; any other part is joined with the typed text by sendPart.
		attachment = new MessageAttachment(this, etxMessage, new MessageAttachment.PartListener() {
			@Override
			public void onPart(String part) {
				//gif 表情单独发出
				if (part.startsWith("gif:")) {
					sendMessage(part + "[tymx.zndx]");
				} else {
					sendPart(part);
				}
			}
		}, findViewById(R.id.ibnMessageFace), findViewById(R.id.ibnMessagePaint),
				findViewById(R.id.ibnMessageRecordAudio), findViewById(R.id.ibnMessageImage));
		etxMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				//字数/短信条数(70 字一条)
				int len = s.length();
				// One short message per 70 characters: 70 characters give "70/1", 71 give "71/2"
				// and an empty box shows nothing.
				msgCharCount.setText(len == 0 ? "" : len + "/" + ((len - 1) / 70 + 1));
			}
		});

		// reload() runs before scrollToMessage so the target bubble exists.
		reload();
		int messageId = bundle.getInt("message_id", 0);
		if (messageId != 0) {
			messageView.scrollToMessage(messageId);
		}

		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivio.zndx.sendMessageReceive");
		filter.addAction("com.calvivio.zndx.msgReceive");
		filter.addAction("com.calvivio.zndx.threadRefresh");
		// Priority orders this receiver among others for the same ordered broadcasts.
		filter.setPriority(40);
		registerReceiver(receiver, filter);
		weiboShare = new WeiBoShare(this);
		// Registered here so login and send results for sharing reach this screen's WeiBoShare.
		registerReceiver(weiboShare, WeiBoShare.filter());
	}

	/**
	 * 各个入口的参数: 会话列表/搜索(threadIds), 联系人卡片(default, 私密 threadIdsfromprivte),
	 * 私密列表, 弹窗(pop, phoneNumber), 小助手(#90@/#91@)
	 */
	private void readExtras(Bundle bundle) {
		contactIds = bundle.getString("contactIds");
		name = MessageUtility.filterName(bundle.getString("name"));
		//安装标志: 图标 id 或标志, 大于 0 即已安装
		install = bundle.getInt("install");
		// Thread ids from the list or search entry.
		ArrayList<Integer> ids = bundle.getIntegerArrayList("threadIds");
		if (ids != null) {
			threadIds = new int[ids.size()];
			for (int i = 0; i < threadIds.length; i++) {
				threadIds[i] = ids.get(i);
			}
		}
		// Private thread ids replace those, but only when the array is not empty.
		Object privateIds = bundle.get("threadIdsfromprivte");
		if (privateIds instanceof int[] && ((int[]) privateIds).length > 0) {
			threadIds = (int[]) privateIds;
		}
		phones = bundle.getStringArray("phonenumberfromprivate");
		// The target number is taken from the first source that gives one: "default", then
		// "phoneNumber" for a pop entry, then the first private number, then the number of the
		// first thread, then the contact.
		phone = bundle.getString("default");
		if (phone == null && bundle.getBoolean("pop")) {
			phone = bundle.getString("phoneNumber");
		}
		if (phone == null && phones != null && phones.length > 0) {
			phone = phones[0];
		}
		if (phone == null && threadIds != null && threadIds.length > 0) {
			phone = MessageUtility.getThreadsList(this).tId2Phone.get(threadIds[0]);
		}
		if (phone == null && contactIds != null) {
			// "#9" contact ids are used as the target as they are.
			if (contactIds.startsWith("#9")) {
				phone = contactIds;
			} else {
				// A non-numeric id parses to -1 and is passed on to the lookup.
				ArrayList<String> list = MessageUtility.getContactsList(this).getPhonesByContactId(parseInt(contactIds));
				if (list != null && list.size() > 0) {
					phone = list.get(0);
				}
			}
		}
		// Recipient list falls back to just the target number; it stays null only when no number
		// was found.
		if (phones == null && phone != null) {
			phones = new String[]{phone};
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void showTarget(Bundle bundle) {
		tvwTargetName.setText(name);
		ImageButton ibnTargetImage = (ImageButton) findViewById(R.id.ibnTargetImage);
		//photoFlag 0: photo 为图片 id, 否则为联系人头像的 uri
		int photoFlag = bundle.containsKey("photoFlag") ? bundle.getInt("photoFlag") : bundle.getInt("photo_flag");
		if (photoFlag == 0) {
			int res = bundle.getInt("photo");
			// A missing or non-positive resource id shows the default portrait.
			ibnTargetImage.setImageResource(res > 0 ? res : R.drawable.portrait);
		} else if (bundle.getString("photo") != null) {
			ibnTargetImage.setImageURI(Uri.parse(bundle.getString("photo")));
		}
		((ImageView) findViewById(R.id.ivwTargetInstall)).setVisibility(install > 0 ? View.VISIBLE : View.GONE);
		// Calling and inviting apply only to a real number, not a "#9" id.
		boolean person = phone != null && !phone.startsWith("#9");
		findViewById(R.id.ibnCallTarget).setVisibility(person ? View.VISIBLE : View.GONE);
		// The invite button shows only when the install flag is 0 or less.
		findViewById(R.id.ibnInviteTarget).setVisibility(person && install <= 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 没有会话 id 时按联系人或号码在会话列表中找
	 */
	private void findThreads() {
		ThreadList tl = MessageUtility.getThreadsList(this);
		// The first match wins: the same contact ids, or a number equal to the first thread's
		// number or to the contact name. Entries without thread ids are skipped.
		for (ThreadClass tc : tl.list) {
			if (tc.threadId == null || tc.threadId.size() == 0) continue;
			if ((contactIds != null && contactIds.equals(tc.contactIds))
					|| (phone != null && (phone.equals(tl.tId2Phone.get(tc.threadId.get(0))) || phone.equals(tc.contactName)))) {
				threadIds = new int[tc.threadId.size()];
				for (int i = 0; i < threadIds.length; i++) {
					threadIds[i] = tc.threadId.get(i);
				}
				return;
			}
		}
	}

	/**
	 * 重读会话: 新信息加到底部, 状态变化的气泡更新, 删除的去掉
	 */
	public void reload() {
		// With no thread ids it searches the cached list, then refreshes it and searches again,
		// which finds a thread created by a first send. With still none, nothing loads and nothing
		// is marked read.
		if (threadIds == null || threadIds.length == 0) {
			findThreads();
			if (threadIds == null || threadIds.length == 0) {
				MessageUtility.refreshThread(this);
				findThreads();
			}
		}
		if (threadIds == null || threadIds.length == 0) {
			return;
		}
		messageList = MessageUtility.getMessageList(this, 0, threadIds);
		ArrayList<SmsMmsIMMessage> list = messageList.list;
		// The first load builds every bubble; later loads only apply differences.
		if (messageView.textViews.isEmpty()) {
			messageView.setMessages(list, false);
		} else {
			// Copied first because removeMessage changes textViews while the loop runs.
			for (ZndxTextView tv : new ArrayList<ZndxTextView>(messageView.textViews)) {
				if (!messageList.idx_list.containsKey(tv.smimm.messageId)) {
					messageView.removeMessage(tv);
				}
			}
			// Bubbles are matched by messageId, and only the status of an existing one is
			// compared, so other changes to a shown message are not redrawn.
			for (int i = list.size() - 1; i >= 0; i--) {
				SmsMmsIMMessage smimm = list.get(i);
				ZndxTextView tv = messageView.findById(smimm.messageId);
				if (tv == null) {
					messageView.addMessage(smimm);
				} else if (tv.smimm.messageStatus != smimm.messageStatus) {
					tv.setStatus(smimm.messageStatus);
				}
			}
			messageView.invalidate();
		}
		//标为已读
		ServiceTransaction.readMessages(this, threadIds);
	}

	/**
	 * 发送一条信息: 文字, 或附件拼成的 "[tymx.zndx]" 信息
	 */
	public int sendMessage(String messageText) {
		// Returns -1 without sending when there is no real number or no text; callers keep the
		// input text on -1.
		if (phone == null || phone.startsWith("#9") || messageText.length() == 0) {
			return -1;
		}
		int id;
		// Text with the part marker goes out as MMS, plain text as a text message.
		if (messageText.contains("[tymx.zndx]")) {
			id = ServiceTransaction.sendMmsMessage(this, phone, phones, messageText, install, 1);
		} else {
			id = ServiceTransaction.sendTextMessage(this, phone, phones, messageText, install, 1);
		}
		// Reloads so the sent message shows and a new conversation finds its thread.
		reload();
		return id;
	}

	//好友卡片: 打个招呼
	public void sayHello(String phone, String text) {
		if (phone == null || phone.length() == 0) {
			return;
		}
		// Sends to the given number alone, without needing this screen's own target.
		ServiceTransaction.sendTextMessage(this, phone, new String[]{phone}, text, 1, 1);
		Toast.makeText(this, "已打招呼", Toast.LENGTH_SHORT).show();
	}

	/**
	 * "点击查看更多": 全屏显示整条信息
	 */
	public void showFullMessage(SmsMmsIMMessage smimm) {
		// A separate MessageView holds just this message in a full-screen dialog, and dismissing
		// the dialog releases it.
		final MessageView full = new MessageView(this, null);
		full.zndxMessages = this;
		ArrayList<SmsMmsIMMessage> one = new ArrayList<SmsMmsIMMessage>();
		one.add(smimm);
		full.setMessages(one, true);
		Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(full);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				full.release();
			}
		});
		dialog.show();
	}

	public void chooseChanged() {
		int n = 0;
		// checks runs in step with textViews by index.
		for (boolean b : messageView.checks) {
			if (b) n++;
		}
		// Select-all is ticked only when at least one and all are checked; with 3 of 3 checked the
		// button reads the delete label plus "(3)".
		cbxChooseAll.setChecked(n > 0 && n == messageView.checks.size());
		btnChooseDelete.setText(getString(R.string.delete) + (n > 0 ? "(" + n + ")" : ""));
	}

	private void setChooseMode(boolean choose) {
		messageView.setChooseMode(choose);
		messageChoose.setVisibility(choose ? View.VISIBLE : View.GONE);
		LinearLayoutBottom.setVisibility(choose ? View.GONE : View.VISIBLE);
		chooseChanged();
	}

	private void deleteChosen() {
		// Walks from the end so removing index i does not shift the indexes still to visit.
		for (int i = messageView.textViews.size() - 1; i >= 0; i--) {
			if (messageView.checks.get(i)) {
				ZndxTextView tv = messageView.textViews.get(i);
				ServiceTransaction.deleteMessageById(this, tv.smimm.messageId);
				messageView.removeMessage(tv);
			}
		}
		setChooseMode(false);
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibnSendMessage:
				// Trimmed first, so text of only spaces counts as empty, nothing is sent and the
				// box is not cleared.
				if (sendMessage(etxMessage.getText().toString().trim()) >= 0) {
					etxMessage.setText("");
				}
				break;
			case R.id.ibnCallTarget:
				// ACTION_CALL dials at once and needs the CALL_PHONE permission.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
				break;
			case R.id.ibnInviteTarget:
				AlertDialog.Builder invite = new AlertDialog.Builder(ZndxMessages.this);
				invite.setTitle(getString(R.string.invite_ok) + name + getString(R.string.what));
				invite.setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The invitation text is sent only to the target number, then reloaded so
						// it shows in the thread.
						ServiceTransaction.sendTextMessage(ZndxMessages.this, phone, new String[]{phone}, getString(R.string.notice), 0, 0);
						reload();
					}
				});
				invite.setNegativeButton(R.string.cancel, null);
				invite.create().show();
				break;
			case R.id.ibnMessageAdjunct:
				messageMiddle.setVisibility(messageMiddle.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.cbxChooseAll:
				// By the time onClick runs the checkbox has already toggled, so every check takes
				// its new state.
				for (int i = 0; i < messageView.checks.size(); i++) {
					messageView.checks.set(i, cbxChooseAll.isChecked());
				}
				messageView.invalidate();
				chooseChanged();
				break;
			case R.id.btnChooseDelete:
				deleteChosen();
				break;
			case R.id.btnChooseCancel:
				setChooseMode(false);
				break;
			}
		}
	};

	/**
	 * 附件和输入框里的文字一起发出: 各部分以 "[tymx.zndx]" 结尾
	 */
	private void sendPart(String part) {
		String text = etxMessage.getText().toString().trim();
		// Part "img:p.jpg" with typed "hi" gives "img:p.jpg[tymx.zndx]hi[tymx.zndx]"; with an
		// empty box it gives "img:p.jpg[tymx.zndx]".
		if (sendMessage(part + "[tymx.zndx]" + (text.length() > 0 ? text + "[tymx.zndx]" : "")) >= 0) {
			etxMessage.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.delete);
		menu.add(0, 1, 1, R.string.setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			setChooseMode(true);
			break;
		case 1:
			//回到主界面的"更多"页
			showMoreOnReturn = true;
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves choose mode and only closes the screen when not choosing.
		if (keyCode == KeyEvent.KEYCODE_BACK && messageView.chooseMode) {
			setChooseMode(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageView.ctt = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sends only on an OK result that carries data.
		if (requestCode == REQUEST_USER_INFO && resultCode == RESULT_OK && data != null) {
			sayHello(friendPhone, data.getStringExtra("sayhello"));
		}
		// The attachment gets every result, including this screen's own request code.
		attachment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are unregistered here.
		unregisterReceiver(receiver);
		unregisterReceiver(weiboShare);
		attachment.release();
		messageView.release();
		super.onDestroy();
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three actions triggers the same reload, which also marks the thread read.
			reload();
		}
	}
}
