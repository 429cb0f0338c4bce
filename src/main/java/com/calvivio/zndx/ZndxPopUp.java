/*
 * Shows incoming messages as pages in a ScrollLayout, one page per message, and lets the user
 * reply, mark read, delete, forward or open the message on the current page. The list
 * popInformation keeps one Bundle per page in the same order as the children of scroll. Messages
 * come in from the launching intent in onCreate and later from broadcasts caught by PopReceiver,
 * and each one goes through insertAMessage. Reading, sending and deleting all remove the page
 * through removeMessage, which finishes the activity once no page is left. onCreate sends
 * zndx.from 224 to ZndxMessageService, and onDestroy sends 225 unless open or forward has cleared
 * relockOnClose.
 */
package com.calvivio.zndx;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.ZndxMessageService;

import java.util.ArrayList;

public class ZndxPopUp extends ZndxActivity {
	
	private EditText text;
	private TextView index;
	private TextView count;
	private TextView time;
	private TextView name;
	private TextView phone;
	private ImageView photo;
	private ScrollLayout scroll;
	
	/**
	 * Index of the page on screen, which is also the index into popInformation; every button acts
	 * on the message at this index.
	 */
	private int viewIndex;
	/**
	 * open and forward clear this before leaving for another screen, so onDestroy then skips
	 * sending code 225 to the service.
	 */
	boolean relockOnClose;
	
	private PopReceiver popReceiver;
	/**
	 * Tracks whether the send button is enabled, so the text watcher touches the button only when
	 * the text goes from empty to non-empty or back.
	 */
	private boolean sendEnable;
	/**
	 * Stays aligned with the children of scroll: insertAMessage appends to both and removeMessage
	 * removes the same index from both.
	 */
	private ArrayList<Bundle> popInformation = new ArrayList<Bundle>();
	
	/**
	 * Set on the first delete tap and cleared by DeleteHandler, so taps made while a delete is
	 * running are ignored.
	 */
	private boolean deleting = false;
	/**
	 * Built during field initialisation on the thread that creates the activity, so handleMessage
	 * runs on that thread and not on the delete worker.
	 */
	DeleteHandler deleteHandler = new DeleteHandler();
	
	/**
	 * Every click also reaches the cancelNotification call after the switch, so exit cancels the
	 * notification twice.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.exit:
				cancelNotification();
				finish();
				break;
			case R.id.send:
				send();
				break;
			case R.id.delete:
				// The size check keeps get(viewIndex) from running on an empty list.
				if(!deleting && popInformation.size() > 0){
					deleting = true;
					// 删的是点删除时这一屏的信息, 删完时用户可能已翻到别的屏
					final Bundle mdata = popInformation.get(viewIndex);
					// The database delete runs off the UI thread. The message carries the Bundle
					// itself, so the handler can find the page's current position even if pages
					// have shifted in the meantime.
					new Thread() {
						public void run() {
							delete(mdata);
							// what 0 is the only code DeleteHandler acts on.
							deleteHandler.obtainMessage(0, mdata).sendToTarget();
						}
					}.start();
				}
				break;
			case R.id.transport:
				forward();
				break;
			case R.id.read:
				read();
				break;
			case R.id.open:
				open();
				break;
			}

			cancelNotification();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fast_reply);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View ti = mInflater.inflate(R.layout.fast_reply, null);
		
		// Each broadcast with this action adds its extras as a new page. It is registered here and
		// unregistered in onDestroy.
		popReceiver = new PopReceiver();
        IntentFilter ifr = new IntentFilter();
        ifr.addAction("com.calvivio.zndx.msgReceive");
        registerReceiver(popReceiver, ifr);
		
		// 标题栏部件
		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		photo = (ImageView) findViewById(R.id.photo);
		index = (TextView) findViewById(R.id.index);
		count = (TextView) findViewById(R.id.count);
		time = (TextView) findViewById(R.id.time);
		name = (TextView) findViewById(R.id.name);
		phone = (TextView) findViewById(R.id.phone);
		
		// 底部栏部件
		text = (EditText) findViewById(R.id.text);
		final ImageButton send = (ImageButton) findViewById(R.id.send);
		ImageButton delete = (ImageButton) findViewById(R.id.delete);
		ImageButton transport = (ImageButton) findViewById(R.id.transport);
		ImageButton read = (ImageButton) findViewById(R.id.read);
		ImageButton open = (ImageButton)findViewById(R.id.open);
		scroll = (ScrollLayout) findViewById(R.id.scroll);
		scroll.setGroup(this);
		
		// 设置监听器
		exit.setOnClickListener(mOnClickListener);
		send.setOnClickListener(mOnClickListener);
		delete.setOnClickListener(mOnClickListener);
		transport.setOnClickListener(mOnClickListener);
		read.setOnClickListener(mOnClickListener);
		open.setOnClickListener(mOnClickListener);
		
		// The reply box starts empty, so send starts disabled to match.
		sendEnable = false;
		send.setEnabled(sendEnable);
		relockOnClose = true;
		text.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
				if (sendEnable) {
					if(TextUtils.isEmpty(s)) {
						send.setEnabled(false);
						sendEnable = false;
					}
				}else {
					if(!TextUtils.isEmpty(s)) {
						send.setEnabled(true);
						sendEnable = true;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		
		// Has to run after scroll is assigned, because addMessage adds the first page to it.
		insertAMessage(getIntent().getExtras());
		Intent intent = new Intent();
		intent.setClass(this, ZndxMessageService.class);
		intent.putExtra("zndx.from", 224);
		startService(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(popReceiver);
		if(relockOnClose){
			Intent intent = new Intent(this, ZndxMessageService.class);
			intent.putExtra("zndx.from", 225);
			startService(intent);
		}
	}
	
	/**
	 * Runs on the delete worker thread. It removes the message through DeleteAllMessage, then
	 * starts the service with code 21 and the ids and number under the keys "messageId", "otherId"
	 * and "phone".
	 */
	private void delete(Bundle mdata) {
		// 从数据库中删除
		int id = mdata.getInt("messageId");
		int otherId = mdata.getInt("otherMessageId");
		String address = mdata.getString("phoneNumber");
		MyDbFactory.getDBAdapter(this).DeleteAllMessage(id, this);

		//改变列表状态
		Intent intent = new Intent(this, ZndxMessageService.class);
		intent.putExtra("zndx.from", 21);
		Bundle bundle = new Bundle();
		bundle.putInt("messageId", id);
		bundle.putInt("otherId", otherId);
		bundle.putString("phone", address);
		intent.putExtras(bundle);
		startService(intent);
	}

	/**
	 * Opens the conversation for the current page with its Bundle, the number passed through
	 * filter12520phone and pop set to true, then closes the popup without the relock code.
	 */
	private void open() {
		relockOnClose = false;
		Intent intent = new Intent(this,ZndxMessages.class);
		intent.putExtras(popInformation.get(viewIndex));
		intent.putExtra("phoneNumber", MessageUtility.filter12520phone(intent.getStringExtra("phoneNumber")));
		intent.putExtra("pop", true);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Marks the current page's message read through ServiceTransaction and then drops its page,
	 * which can finish the activity if it was the last one.
	 */
	private int read(){
		int messageId = popInformation.get(viewIndex).getInt("messageId");
		ServiceTransaction.readAMessage(this, messageId);
		removeMessage(viewIndex);
		return messageId;
	}
	
	/**
	 * Either path finishes the popup with relockOnClose cleared.
	 */
	private void forward(){
		relockOnClose = false;
		Bundle bundle = popInformation.get(viewIndex);
		String message = bundle.getString("txtMessage");	
		// These three texts stand for multimedia messages. For them the conversation opens
		// instead, with a toast asking the user to view the message first. Plain text opens a
		// new-message screen with the text filled in and is marked read.
		if(message.equals("[彩信]") || message.equals("[免费彩信]") || message.equals("[免费语音]")){
			Toast.makeText(this, "多媒体信息，请先浏览。",Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, ZndxMessages.class);
			intent.putExtras(bundle);
			intent.putExtra("pop", true);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ZndxNewMessage.class);
			intent.putExtra("txtMessage", message);
			startActivity(intent);
			read();
		}
		finish();
    }
	
	/**
	 * Sets ZndxMessageService.noti to 1 and cancels the notification with id 20205.
	 */
	private void cancelNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ZndxMessageService.noti = 1;
		nm.cancel(20205);
	}
	
	/**
	 * Sends the typed text to the current page's number with that page's install flag, then marks
	 * the message read, which removes its page.
	 */
	private void send() {
		Bundle data = popInformation.get(viewIndex);
		String num = data.getString("phoneNumber");
		int install = data.getInt("install");
		String txt = text.getText().toString();
		String[] phoneNumber = {num};
		ServiceTransaction.sendTextMessage(this, num, phoneNumber, txt, install, 1);
		// Clearing the box fires afterTextChanged, which disables send again.
		text.setText("");
		read();
	}
	
	public void setCount() {
		count.setText(String.valueOf(popInformation.size()));
	}

	/**
	 * Stores the selected screen and shows it 1-based, so screen 0 shows "1", then fills the
	 * header from that page's Bundle.
	 */
	@Override
	public void changeMainView(byte screen) {
		viewIndex = screen;
		index.setText(String.valueOf(viewIndex + 1));
		changeInfo(popInformation.get(viewIndex));
	}

	/**
	 * Gives no error for an index with no child. This includes -1, which indexOf returns when a
	 * deleted message's page was already removed by read or send.
	 */
	public void removeMessage(int at) {
		if (scroll == null || scroll.getChildAt(at) == null)
			return;

		scroll.removeViewAt(at);
		popInformation.remove(at);

		if (scroll.getChildCount() == 0) {
			finish();
		} else {
			// If a page before the current one goes, the index drops by one so the same message
			// stays on screen. For example, viewing 3 and removing 1 gives setToScreen(2). If the
			// current page itself goes, the index stays the same and now points at the next
			// message.
			scroll.setToScreen(at < viewIndex ? viewIndex - 1 : viewIndex);
			setCount();
		}
	}

	/**
	 * The number is shown separately only when it differs from the name. A photoFlag of 0 gives
	 * the default portrait; any other value loads the contact photo from contactIds parsed as an
	 * int.
	 */
	public void changeInfo(Bundle data) {
		String contactName = data.getString("name");
		String number = data.getString("phoneNumber");
		if (!number.equals(contactName)) {
			phone.setText(number);
		} else {
			phone.setText("");
		}
		name.setText(contactName);
		time.setText(data.getString("time"));

		int hasPhoto = data.getInt("photoFlag");
		if (hasPhoto == 0) {
			photo.setImageResource(R.drawable.portrait);
		} else {
			int id = Integer.parseInt(data.getString("contactIds"));
			Uri ids = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			Uri photo_uri = Uri.withAppendedPath(ids,
					android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			this.photo.setImageURI(photo_uri);
		}
	}

	/**
	 * The Bundle is appended before the page is added, which keeps the list and the children
	 * aligned. The header then shows the newest message's sender.
	 */
	public void insertAMessage(Bundle data) {
		popInformation.add(data);
		String txt = data.getString("txtMessage");

		addMessage(txt);
		changeInfo(data);
		setCount();
	}

	/**
	 * Tapping the page's text opens the conversation. The new page goes last and the view jumps to
	 * it.
	 */
	public void addMessage(String text) {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mLayer = mInflater.inflate(R.layout.fast_item, null);
		TextView view = (TextView) mLayer.findViewById(R.id.message);
		view.setText(text);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open();
			}
		});

		scroll.addView(mLayer);
		scroll.setToScreen(scroll.getChildCount() - 1);
	}

	public class PopReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            insertAMessage(bundle);
        }

    }
	
	/**
	 * Looks up the deleted Bundle by indexOf, because the page may have moved while the worker
	 * ran. It then refreshes the thread list and allows another delete.
	 */
	private class DeleteHandler extends Handler{
		
		public void handleMessage(Message msg){
			if(msg.what == 0){
				removeMessage(popInformation.indexOf(msg.obj));
				MessageUtility.getThreadsList(ZndxPopUp.this).refresh(ZndxPopUp.this);
				deleting = false;
			}          
			super.handleMessage(msg);
		}
    }
}
