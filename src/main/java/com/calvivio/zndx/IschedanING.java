/*
 * Shows the contacts whose cached isSmContent is not empty as a searchable list and lets the user
 * add or remove such private contacts, change the private password and switch a process-wide safe
 * mode. Rows come from getSMList, which reads the cached contact list from MessageUtility.
 * updateSMlist refills the same myList object the adapter holds, so every change goes through it.
 * Adding a contact marks its phones with updatePhone2Sm type 1, copies its messages into the
 * private store with insertSMMessage, then deletes the original threads. Removing a contact calls
 * updatePhone2Sm with type 0, which also moves the messages back.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.utils.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IschedanING extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the password-change result from the
	 * contact-picker result.
	 */
	private final static int UPDATEPSW = 24;
	private final static int ADDSMCONTACT = 56;
	ImageButton imgbtnAddSM;
	Button btnupdatepsw, btnSMorSafe;
	public static boolean safeMode = false;
	int smcount = 0;
	ListView lvSM;
	IssmAdapter smAdapter;
	TextView smcounttv;
	EditText seacheditext;
	ContactClass mycc;
	/**
	 * Row data shared by reference with smAdapter; it is refilled in place rather than replaced so
	 * the adapter keeps seeing it.
	 */
	List<Map<String, Object>> myList;
	Handler isHandler = new Handler();
	ProgressDialog isproDialog;
	boolean sezhi = false;
	/**
	 * Treats the right edge of the search field as a clear button for the drawable that
	 * afterTextChanged shows there.
	 */
	private View.OnTouchListener searchtouchlistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			switch (v.getId()) {
			case R.id.addet:
				// The rightmost 38 pixels of the view count as the clear icon. Clearing only
				// happens when there is text, and returning true then consumes the touch. The
				// cleared text fires afterTextChanged, which hides the icon and reloads the list.
				if (event.getX() > v.getWidth() - 38) {
					if (!TextUtils.isEmpty(seacheditext.getText())) {
						seacheditext.setText("");
						consumed = true;
					}
				}
				break;

			default:
				break;
			}
			return consumed;
		}

	};

	private AdapterView.OnItemClickListener smLvItemclickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes myList directly, which matches the adapter rows because both
			// hold the same list. The casts rely on the key types that getSMList writes.
			Map<String, Object> map = myList.get(position);
			int contact_id = (Integer) map.get("contact_id");
			String name = (String) map.get("name");
			int install = (Integer) map.get("install");
			int photo_flag = (Integer) map.get("photo_flag");
			Object photo = map.get("photo");
			toContact(contact_id, name, install, photo_flag, photo);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chedan);
		Resources resIcon = getResources();
		Drawable drawableLeft = resIcon.getDrawable(R.drawable.search_category);
		Drawable drawableRight = resIcon.getDrawable(R.drawable.clean_all);
		lvSM = (ListView) findViewById(R.id.mysmlv);
		// The first load uses an empty filter string; later loads follow the search text.
		myList = getSMList("");
		// Binds each map key to the view id at the same index, e.g. "count" fills c_phoneCount and
		// "imgbtndelet" fills c_imgbtndelet.
		smAdapter = new IssmAdapter(this, myList, R.layout.issmlistitem,
				new String[] { "name", "show_phone", "photo", "install",
						"count", "imgbtndelet" }, new int[] {
						R.id.c_names, R.id.c_phones, R.id.c_contactPhoto,
						R.id.c_contactInstall, R.id.c_phoneCount,
						R.id.c_imgbtndelet });
		lvSM.setAdapter(smAdapter);

		seacheditext = (EditText) findViewById(R.id.addet);
		btnupdatepsw = (Button) findViewById(R.id.myimgbtn01);
		btnupdatepsw.setOnClickListener(new ButtonListener());
		seacheditext.setOnTouchListener(searchtouchlistener);
		seacheditext.setCompoundDrawablesWithIntrinsicBounds(drawableLeft,
				null, null, null);
		seacheditext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon appears only while the field has text. Each edit then rebuilds
				// the rows from the cached contacts using the new text.
				if (TextUtils.isEmpty(s)) {
					seacheditext.setCompoundDrawablesWithIntrinsicBounds(
							drawableLeft, null, null, null);
				} else {
					seacheditext.setCompoundDrawablesWithIntrinsicBounds(
							drawableLeft, null, drawableRight, null);
				}
				updateSMlist(s.toString());
			}
		});
		lvSM.setOnItemClickListener(smLvItemclickListener);
		imgbtnAddSM = (ImageButton) findViewById(R.id.addsmnumber);
		imgbtnAddSM.setOnClickListener(new ButtonListener());
		btnSMorSafe = (Button) findViewById(R.id.myimgbtn02);
		btnSMorSafe.setOnClickListener(new ButtonListener());
		// The label is set from the static flag on every creation, so a new instance shows the
		// mode chosen earlier in the process.
		if (safeMode) {
			btnSMorSafe.setText("隐私模式");
		} else {
			btnSMorSafe.setText("安全模式");
		}
	}

	/**
	 * Type 1 marks the phones as private and type 0 unmarks them. Callers treat a returned id
	 * greater than 0 as success.
	 */
	private long updatePhone2Sm(String[] phones, int Type) {
		long id = MyDbFactory.getDBAdapter(this).UpdatePhoneSm(phones, this, Type);
		if (Type == 0) {// 移出私密：私密短信移回系统短信
			MyDbFactory.getDBAdapter(this).MoveSmMessage(phones);
		}
		return id;
	}

	/**
	 * One listener class serves the three buttons; each button gets its own instance, and the view
	 * id picks the action.
	 */
	public class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.myimgbtn01:
				// The password screen opens only when a non-empty private password is stored;
				// otherwise the click does nothing.
				if (!MyDbFactory.getDBAdapter(IschedanING.this)
						.getPrivatePassword().equals("")) {
					Intent updatePswIntent = new Intent(IschedanING.this,
							IschedanChange.class);
					startActivityForResult(updatePswIntent, UPDATEPSW);
				}
				break;

			case R.id.myimgbtn02:
				// safeMode is static, so the chosen mode lasts across instances of this activity
				// for the life of the process. It is changed only when the dialog is confirmed.
				if (!safeMode) {
					AlertDialog.Builder myab = new AlertDialog.Builder(
							IschedanING.this);
					myab.setMessage("你将进入安全模式,查看私密短信将不再输入密码!");
					myab.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									safeMode = true;
									btnSMorSafe.setText("隐私模式");
								}
							});
					myab.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					myab.create();
					myab.show();
				} else {
					AlertDialog.Builder myab02 = new AlertDialog.Builder(
							IschedanING.this);
					myab02.setMessage("您将进入隐私模式，个人密码为您保障信息安全!");
					myab02.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									safeMode = false;
									btnSMorSafe.setText("安全模式");
								}
							});
					myab02.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					myab02.create();
					myab02.show();
				}
				break;

			// Opens the contact picker; the chosen contact ids come back in onActivityResult under
			// ADDSMCONTACT.
			case R.id.addsmnumber:
				Intent lauitIntent = new Intent(IschedanING.this,
						ZndxContactDialog.class);
				startActivityForResult(lauitIntent, ADDSMCONTACT);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reads the row position from the clicked view's tag, which must parse as an int. The
	 * confirmation dialog then removes that row's contact from the private set.
	 */
	public void bbb(View v) {

		final int pos = Integer.parseInt(v.getTag().toString());
		AlertDialog.Builder isal = new AlertDialog.Builder(this);
		isal.setTitle("确定移除该私密联系人吗?");
		isal.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position is read from myList when the dialog is confirmed. The contact is
				// then found by id in the cache's contactIndex so that all of its phone numbers
				// are unmarked.
				int contactId = (Integer) myList.get(pos).get("contact_id");
				ContactClass isconcc = MessageUtility
						.getContactsList(IschedanING.this).contactIndex
						.get(contactId);
				ArrayList<String> phones = isconcc.phoneNumbers;
				String[] isphones = phones.toArray(new String[phones.size()]);
				long updateId = updatePhone2Sm(isphones, 0);
				if (updateId > 0) {
					Toast.makeText(IschedanING.this, "移除成功!", Toast.LENGTH_SHORT)
							.show();
					// Reloads the shared contact cache before rebuilding, so the rebuilt rows use
					// refreshed contact data. The rows are rebuilt with an empty filter whatever
					// the search field holds.
					MessageUtility.getContactsList(IschedanING.this)
							.getContactsList();
					updateSMlist("");
				} else {
					Toast.makeText(IschedanING.this, "移除失败!", Toast.LENGTH_LONG).show();
				}
			}
		});
		isal.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		isal.create();
		isal.show();

	}

	/**
	 * Clears and refills myList rather than assigning a new list, because the adapter keeps its
	 * own reference to the original object.
	 */
	private void updateSMlist(String str) {
		List<Map<String, Object>> container = getSMList(str);
		myList.clear();
		myList.addAll(container);
		smAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a phone array with the chosen number first, followed by the contact's other numbers
	 * in their stored order. With numbers [A, B, C] and phone B, the loop writes B at 0, then A at
	 * 1. When it meets B it steps i back, so C goes to 2, giving [B, A, C].
	 */
	private void toSendMessage(String phone) {
		if (phone == null) {
			phone = mycc.phoneNumbers.get(0);
		}
		Long noReplyThreadKey = System.currentTimeMillis();
		Intent sendIntent = new Intent(IschedanING.this, ZndxMessages.class);

		Bundle bundle = new Bundle();
		bundle.putString("contactIds", String.valueOf(mycc.contactId));
		bundle.putString("name", mycc.contactName);
		bundle.putInt("photoFlag", mycc.photoId);
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		}
		String[] phones = new String[mycc.phoneNumbers.size()];
		phones[0] = phone;
		int j = 0;
		for (int i = 1; i < phones.length; i++) {
			if (mycc.phoneNumbers.get(j).equals(phone)) {
				i--;
			} else {
				phones[i] = mycc.phoneNumbers.get(j);
			}
			j++;
		}
		// For private phones, only thread ids above 200000000 are collected. They are stored in
		// the bundle together with the reordered phone array.
		if (MyDbFactory.getDBAdapter(IschedanING.this).IsSmPhone(phones,
				IschedanING.this) > -1) {
			ArrayList<Integer> threadIds = new ArrayList<Integer>();
			for (int i = 0; i < phones.length; i++) {
				int threadid = MyDbFactory.getDBAdapter(IschedanING.this)
						.getS_ThreadId_BYPhoneNumber(mycc.phoneNumbers.get(i));
				if (threadid > 200000000)
				{
					threadIds.add(threadid);
				}
			}
			int[] threads = new int[threadIds.size()];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = threadIds.get(i);
			}
			bundle.putIntArray("threadIdsfromprivte", threads);
			bundle.putStringArray("phonenumberfromprivate", phones);
		}

	}

	/**
	 * The photo travels as an int resource id when photoFlag is 0 and as a string otherwise,
	 * matching how getSMList stores it.
	 */
	private void toContact(int contactId, String name, int install,
			int photoFlag, Object photo) {
		Intent intent = new Intent(IschedanING.this,
				ZndxContactInformation.class);
		Bundle bundle = new Bundle();
		bundle.putInt("contactId", contactId);
		bundle.putString("name", name);
		bundle.putInt("install", install);
		bundle.putInt("photoFlag", photoFlag);
		if (photoFlag == 0) {
			bundle.putInt("photo", (Integer) photo);
		} else {
			bundle.putString("photo", String.valueOf(photo));
		}
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * Keeps each cached contact that passes SearchUtil's filter and has a non-empty isSmContent,
	 * and turns it into one row map.
	 */
	private List<Map<String, Object>> getSMList(String filterString) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<ContactClass> mysource = MessageUtility
				.getContactsList(IschedanING.this).list;
		for (int i = 0; i < mysource.size(); i++) {
			ContactClass isTempCc = mysource.get(i);
			// 根据检索字符检索条目
			// 首先根据高级搜索做一次条目筛选
			if (SearchUtil.isSearched(filterString, isTempCc.searchString)) {
				if (!isTempCc.isSmContent.equals("")) {

					Map<String, Object> ismap = new HashMap<String, Object>();
					ismap.put("contact_id", isTempCc.contactId); // 联系人id
					ismap.put("search", isTempCc.searchString); // 检索字符
					ismap.put("name", isTempCc.contactName);
					ismap.put("photo_flag", isTempCc.photoId);
					ismap.put("imgbtndelet", R.drawable.clean_all);
					// A contact with a photo id above 0 gets its photo URI as a string; otherwise
					// the default portrait resource id is used.
					if (isTempCc.photoId > 0) {// 联系人有头像
						ismap.put(
								"photo",
								GetContactHead(isTempCc.contactId, this)
										.toString());
					} else {// 默认头像
						ismap.put("photo", R.drawable.portrait);
					}
					// 联系人是否有安装标记
					ismap.put("install", isTempCc.installedFlag > 0 ? R.drawable.instrall_0
							: 0);
					// "count" stays null for a single number. For more numbers, e.g. three, it
					// becomes "(3)" and show_phone becomes the first number followed by ",……". A
					// contact with no numbers reaches get(0) in the default branch and throws.
					ismap.put("count", null);
					int phones_count = isTempCc.phoneNumbers.size();
					switch (phones_count) {
					case 1:
						ismap.put("show_phone", isTempCc.phoneNumbers.get(0));
						break;
					default:
						ismap.put("count", "(" + phones_count + ")");
						ismap.put("show_phone", isTempCc.phoneNumbers.get(0)
								+ ",……");
						break;
					}
					list.add(ismap);
				}
			}
		}
		return list;

	}

	/**
	 * Builds the contact's photo sub-URI, e.g. id 42 gives the Contacts content URI with
	 * "/42/photo" appended.
	 */
	public Uri GetContactHead(int contactid, Context Tag) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactid);
		return Uri.withAppendedPath(uri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Copies each message into the private store under the private thread for Phone, then deletes
	 * the given original threads. A spinner is shown only when there are more than 10 messages.
	 */
	private void insertSMMessage(MessageList messageList, String Phone,
			ArrayList<Integer> threadids) {
		List<SmsMmsIMMessage> listSms = messageList.list;
		int count = listSms.size();
		if (count > 10) {
			if (isproDialog == null) {
				isproDialog = new ProgressDialog(IschedanING.this);
			}
			isproDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			isproDialog.setMessage("正在转移数据，请稍后...");
			isproDialog.show();

		}
		// 同 ZndxGroups.insertSMMessage：短信复制到私密库，再删除原会话
		for (int i = count - 1; i >= 0; i--) {
			int tempType = -1;
			SmsMmsIMMessage sim = listSms.get(i);
			if (sim.content != null) {
				// Type mapping: messsageType 0 gives 0. For types 1 or 2, an attachment with no
				// content type gives 1, both give 3, and a content type without an attachment
				// gives 2. Every other case keeps -1.
				if (sim.messsageType == 0) {
					tempType = 0;
				} else if (sim.messsageType == 1 || sim.messsageType == 2) {
					if (sim.contentType == null && sim.hasAttachment) {
						tempType = 1;
					} else if (sim.contentType != null && sim.hasAttachment) {
						tempType = 3;
					} else if (sim.contentType != null && !sim.hasAttachment) {
						tempType = 2;
					}
				}
				MyDbAdapter db = MyDbFactory.getDBAdapter(IschedanING.this);
				db.InsertTextMessage2Sm(db.checkSThread(Phone, IschedanING.this), IschedanING.this,
						sim.contactAddress, sim.content[0], sim.messageStatus, sim.otherMessageId, tempType, sim.timestamp);
			}
		}
		int[] ids = new int[threadids.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = threadids.get(i);
		}
		// The original threads are deleted only after every message in the list has been copied.
		ServiceTransaction.deleteThreadByIds(IschedanING.this, ids);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Activity.RESULT_OK == resultCode) {

			if (requestCode == UPDATEPSW) {
				// A setkey value of "-1" reports a failed change. Any other value shows the newly
				// stored password.
				String newkey = data.getExtras().getString("setkey");
				if ("-1".equals(newkey)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							IschedanING.this);
					builder.setTitle("修改密码失败");
					builder.setNegativeButton("确定", null);
					builder.create();
					builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							IschedanING.this);
					builder.setTitle("修改新密码成功");
					String[] items = new String[] { "新密码为："
							+ MyDbFactory.getDBAdapter(IschedanING.this)
									.getPrivatePassword() };
					builder.setItems(items, null);
					builder.setNegativeButton("确定", null);
					builder.create();
					builder.show();
				}
			} else if (requestCode == ADDSMCONTACT) {
				// Posting to the handler runs the work on this activity's thread after
				// onActivityResult returns.
				isHandler.post(new Runnable() {

					@Override
					public void run() {
						int[] ids = data.getIntArrayExtra("result_ids");
						if (ids == null || ids.length == 0)
							return;
						long resultId;
						// For each picked contact id, marks all its numbers private first. If the
						// thread cache holds an entry keyed by the id as a string, its messages
						// are then moved.
						for (int i = 0; i < ids.length; i++) {
							ContactClass iscc = MessageUtility
									.getContactsList(IschedanING.this)
									.getContactByContactId(ids[i]);
							ArrayList<String> phones = iscc.phoneNumbers;
							String[] isphones = phones.toArray(new String[phones
									.size()]);
							resultId = updatePhone2Sm(isphones, 1);
							ThreadClass tempTc = MessageUtility
									.getThreadsList(IschedanING.this).idx_list
									.get(String.valueOf(ids[i]));
							if (tempTc != null) {
								ArrayList<Integer> threadids = tempTc.threadId;
								int[] threads = new int[threadids.size()];
								for (int z = 0; z < threads.length; z++) {
									threads[z] = threadids.get(z);
								}
								MessageList messagelist = MessageUtility
										.getMessageList(IschedanING.this,
												ids[i], threads);
								// All of the contact's messages go under the private thread of its
								// first phone number.
								insertSMMessage(messagelist, isphones[0],
										threadids);
							}
							// The cached contact list is reloaded before filtering so the list
							// shows the new isSmContent values. The progress dialog, if one was
							// created, is dismissed here whatever the update returned.
							if (isproDialog != null) {
								isproDialog.dismiss();
							}
							if (resultId > 0) {
								MessageUtility.getContactsList(IschedanING.this)
										.getContactsList();
								updateSMlist("");
								Toast.makeText(IschedanING.this,
										"添加到私密联系人成功", Toast.LENGTH_SHORT).show();
							}
						}

					}
				});
			}
		}

	}

	/**
	 * Runnable that marks the given phones as private by calling updatePhone2Sm with type 1 and
	 * ignoring the result.
	 */
	private class ThreadSM implements Runnable {
		String[] isphones;

		public ThreadSM(String[] isphones) {
			this.isphones = isphones;
		}

		@Override
		public void run() {

			updatePhone2Sm(isphones, 1);

		}
	}
}
