package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.data.ThreadList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话界面: one thread in a MessageView, the input line, call/invite and multi-select delete.
 */
public class ZndxMessages extends ZndxActivity {
	//返回主界面时切到"更多"页
	public static boolean is_tz = false;
	public myGIFHelp gifhelp;
	public static final int REQUEST_USER_INFO = 40;
	//好友卡片上的电话(打个招呼)
	public String friendPhone;

	private MessageView messageView;
	private EditText etxMessage;
	private TextView msgCharCount, tvwTargetName;
	private LinearLayout messageChoose, LinearLayoutBottom, messageMiddle;
	private CheckBox cbxChooseAll;
	private Button btnChooseDelete;
	private String contactIds, name, phone;
	private String[] phones;
	private int install;
	private int[] threadIds;
	private MessageList messageList;
	private MessageReceiver receiver;
	public WeiBoShare weiboShare;
	//附件: 手绘, 视频, 图片的请求码; 录音
	private static final int REQUEST_PAINT = 41, REQUEST_VIDEO = 42, REQUEST_IMAGE = 43;
	private MediaRecorder recorder;
	private String audioPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessageView.ctt = this;
		gifhelp = myGIFHelp.getmyGIFHelpInitialize(this);
		setContentView(R.layout.messages);
		messageView = (MessageView) findViewById(R.id.messageView);
		messageView._mZndxMessages = this;
		etxMessage = (EditText) findViewById(R.id.etxMessage);
		msgCharCount = (TextView) findViewById(R.id.msgCharCount);
		tvwTargetName = (TextView) findViewById(R.id.tvwTargetName);
		messageChoose = (LinearLayout) findViewById(R.id.messageChoose);
		LinearLayoutBottom = (LinearLayout) findViewById(R.id.LinearLayoutBottom);
		messageMiddle = (LinearLayout) findViewById(R.id.messageMiddle);
		cbxChooseAll = (CheckBox) findViewById(R.id.cbxChooseAll);
		btnChooseDelete = (Button) findViewById(R.id.btnChooseDelete);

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
		findViewById(R.id.ibnMessageFace).setOnClickListener(mediaListener);
		findViewById(R.id.ibnMessagePaint).setOnClickListener(mediaListener);
		findViewById(R.id.ibnMessageRecordAudio).setOnClickListener(mediaListener);
		findViewById(R.id.ibnMessageImage).setOnClickListener(mediaListener);
		etxMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				//字数/短信条数(70 字一条)
				int len = s.length();
				msgCharCount.setText(len == 0 ? "" : len + "/" + ((len - 1) / 70 + 1));
			}
		});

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
		filter.setPriority(40);
		registerReceiver(receiver, filter);
		weiboShare = new WeiBoShare(this);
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
		ArrayList<Integer> ids = bundle.getIntegerArrayList("threadIds");
		if (ids != null) {
			threadIds = new int[ids.size()];
			for (int i = 0; i < threadIds.length; i++) {
				threadIds[i] = ids.get(i);
			}
		}
		Object privateIds = bundle.get("threadIdsfromprivte");
		if (privateIds instanceof int[] && ((int[]) privateIds).length > 0) {
			threadIds = (int[]) privateIds;
		}
		phones = bundle.getStringArray("phonenumberfromprivate");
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
			if (contactIds.startsWith("#9")) {
				phone = contactIds;
			} else {
				ArrayList<String> list = MessageUtility.getContactsList(this).getPhonesByContactId(parseInt(contactIds));
				if (list != null && list.size() > 0) {
					phone = list.get(0);
				}
			}
		}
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
			ibnTargetImage.setImageResource(res > 0 ? res : R.drawable.portrait);
		} else if (bundle.getString("photo") != null) {
			ibnTargetImage.setImageURI(Uri.parse(bundle.getString("photo")));
		}
		((ImageView) findViewById(R.id.ivwTargetInstall)).setVisibility(install > 0 ? View.VISIBLE : View.GONE);
		boolean person = phone != null && !phone.startsWith("#9");
		findViewById(R.id.ibnCallTarget).setVisibility(person ? View.VISIBLE : View.GONE);
		findViewById(R.id.ibnInviteTarget).setVisibility(person && install <= 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 没有会话 id 时按联系人或号码在会话列表中找
	 */
	private void findThreads() {
		ThreadList tl = MessageUtility.getThreadsList(this);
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
		if (messageView.textViews.isEmpty()) {
			messageView.setMessages(list, false);
		} else {
			for (ZndxTextView tv : new ArrayList<ZndxTextView>(messageView.textViews)) {
				if (!messageList.idx_list.containsKey(tv.smimm.messageId)) {
					messageView.removeMessage(tv);
				}
			}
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
		if (phone == null || phone.startsWith("#9") || messageText.length() == 0) {
			return -1;
		}
		int id;
		if (messageText.contains("[tymx.zndx]")) {
			id = ServiceTransaction.sendMmsMessage(this, phone, phones, messageText, install, 1);
		} else {
			id = ServiceTransaction.sendTextMessage(this, phone, phones, messageText, install, 1);
		}
		reload();
		return id;
	}

	//好友卡片: 打个招呼
	public void sayHello(String phone, String text) {
		if (phone == null || phone.length() == 0) {
			return;
		}
		ServiceTransaction.sendTextMessage(this, phone, new String[]{phone}, text, 1, 1);
		Toast.makeText(this, "已打招呼", Toast.LENGTH_SHORT).show();
	}

	/**
	 * "点击查看更多": 全屏显示整条信息
	 */
	public void showFullMessage(SmsMmsIMMessage smimm) {
		final MessageView full = new MessageView(this, null);
		full._mZndxMessages = this;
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
		for (boolean b : messageView.checks) {
			if (b) n++;
		}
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
				if (sendMessage(etxMessage.getText().toString().trim()) >= 0) {
					etxMessage.setText("");
				}
				break;
			case R.id.ibnCallTarget:
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
				break;
			case R.id.ibnInviteTarget:
				AlertDialog.Builder invite = new AlertDialog.Builder(ZndxMessages.this);
				invite.setTitle(getString(R.string.invite_ok) + name + getString(R.string.what));
				invite.setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

	private OnClickListener mediaListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibnMessageFace:
				showFaces();
				break;
			case R.id.ibnMessagePaint:
				startActivityForResult(new Intent(ZndxMessages.this, ZndxHandPaint.class), REQUEST_PAINT);
				break;
			case R.id.ibnMessageRecordAudio:
				recordAudio((ImageButton) v);
				break;
			case R.id.ibnMessageImage:
				new AlertDialog.Builder(ZndxMessages.this).setItems(new String[]{"图片", "视频"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_IMAGE);
						} else {
							//2.2 上用 VideoRecord8
							startActivityForResult(new Intent(ZndxMessages.this,
									android.os.Build.VERSION.SDK_INT == 8 ? VideoRecord8.class : VideoRecord.class), REQUEST_VIDEO);
						}
					}
				}).show();
				break;
			}
		}
	};

	/**
	 * 附件和输入框里的文字一起发出: 各部分以 "[tymx.zndx]" 结尾
	 */
	private void sendPart(String part) {
		String text = etxMessage.getText().toString().trim();
		if (sendMessage(part + "[tymx.zndx]" + (text.length() > 0 ? text + "[tymx.zndx]" : "")) >= 0) {
			etxMessage.setText("");
		}
	}

	/**
	 * 录音: 第一次点开始(AMR), 再点停止并发送
	 */
	private void recordAudio(ImageButton button) {
		if (recorder == null) {
			new File(MessageUtility.getFileDirectory()).mkdirs();
			audioPath = MessageUtility.getFileDirectory() + "/audio" + System.currentTimeMillis() + ".amr";
			recorder = new MediaRecorder();
			try {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(audioPath);
				recorder.prepare();
				recorder.start();
				button.setImageResource(R.drawable.msg_mic_1);
			} catch (Exception e) {
				recorder.release();
				recorder = null;
				Toast.makeText(this, "无法录音", Toast.LENGTH_SHORT).show();
			}
		} else {
			boolean done = true;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				//太短, 没有录到
				done = false;
				new File(audioPath).delete();
			}
			recorder.release();
			recorder = null;
			button.setImageResource(R.drawable.msg_record);
			if (done) {
				sendPart("audio:local://" + audioPath);
			}
		}
	}

	/**
	 * 表情面板: 点表情把 "[xx]" 放进输入框, 点 gif 表情直接发出
	 */
	private void showFaces() {
		View face = getLayoutInflater().inflate(R.layout.face, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(face).create();
		final Button facestatic = (Button) face.findViewById(R.id.facestatic);
		final Button faceaction = (Button) face.findViewById(R.id.faceaction);
		final GridView faceGrid = (GridView) face.findViewById(R.id.FaceGrid);
		final GridView gifGrid = (GridView) face.findViewById(R.id.GifGrid);
		final String[] from = {"image"};
		final int[] to = {R.id.ImageView0000};

		final ArrayList<String> codes = new ArrayList<String>();
		ArrayList<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
		for (int i = 2; i <= 49; i++) {
			String code = String.format("[%02x]", i);
			codes.add(code);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", messageView.getFaceR(code));
			faces.add(map);
		}
		faceGrid.setAdapter(new SimpleAdapter(this, faces, R.layout.faceimage, from, to));
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				etxMessage.getText().insert(Math.max(etxMessage.getSelectionStart(), 0), codes.get(position));
				dialog.dismiss();
			}
		});

		//启动时扫描到的 gif 表情, 第一帧在 gifmap 里
		final ArrayList<String> gifs = new ArrayList<String>();
		for (String key : myGIFHelp.gifmap.keySet()) {
			if (key.endsWith("&&0")) {
				gifs.add(key.substring(0, key.length() - 3));
			}
		}
		Collections.sort(gifs);
		ArrayList<Map<String, Object>> gifFaces = new ArrayList<Map<String, Object>>();
		for (String path : gifs) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", myGIFHelp.gifmap.get(path + "&&0").current_bitmap);
			gifFaces.add(map);
		}
		SimpleAdapter gifAdapter = new SimpleAdapter(this, gifFaces, R.layout.faceimage, from, to);
		gifAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				((ImageView) view).setImageBitmap((Bitmap) data);
				return true;
			}
		});
		gifGrid.setAdapter(gifAdapter);
		gifGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sendMessage("gif:local://" + gifs.get(position) + "[tymx.zndx]");
				dialog.dismiss();
			}
		});

		OnClickListener tab = new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean gif = v == faceaction;
				faceGrid.setVisibility(gif ? View.GONE : View.VISIBLE);
				gifGrid.setVisibility(gif ? View.VISIBLE : View.GONE);
				facestatic.setEnabled(gif);
				faceaction.setEnabled(!gif);
			}
		};
		facestatic.setOnClickListener(tab);
		faceaction.setOnClickListener(tab);
		dialog.show();
	}

	/**
	 * 图库选的图片复制到本程序目录
	 */
	private String copyImage(Uri uri) {
		File file = new File(MessageUtility.getFileDirectory(), "img" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) > 0) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			return file.getPath();
		} catch (IOException e) {
			return null;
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
			is_tz = true;
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		if (requestCode == REQUEST_USER_INFO && resultCode == RESULT_OK && data != null) {
			sayHello(friendPhone, data.getStringExtra("sayhello"));
		}
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_PAINT:
			sendPart("img:local://" + data.getStringExtra("path"));
			break;
		case REQUEST_VIDEO:
			//录像失败时 source 为空
			if (data.getStringExtra("source") != null) {
				sendPart("video:local://" + data.getStringExtra("source"));
			}
			break;
		case REQUEST_IMAGE:
			String path = copyImage(data.getData());
			if (path != null) {
				sendPart("img:local://" + path);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		unregisterReceiver(weiboShare);
		if (recorder != null) {
			recorder.release();
		}
		messageView.release();
		super.onDestroy();
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	}
}
