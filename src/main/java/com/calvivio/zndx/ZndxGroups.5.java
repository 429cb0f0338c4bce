package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZndxGroups extends ZndxActivity {

	public static List<Map<String, Object>> contactList = null;
	public static boolean isSave = false;
	static int whatContactsType=0; //联系人种类
	List<Map<String, Object>> ZXHelpContactList; // -----联系人属性
	private int add;
	private ImageView cardPhoto;
	public ZndxAdapter contactAdapter;
	private TextView contactCount;
	boolean isSMorNo;
	private LinearLayout layoutContactLeft;
	File mCurrentPhotoFile;
	ProgressDialog progressDialog;
	private EditText searchContact;
	ArrayList<Integer> idTemp = new ArrayList<Integer>();
	private Handler handler = new Handler();
	int temp = 0; // 联系人点击的位置实际一开始是0
	View isView = null;

	// 显示上下文菜单---------------------------------------------------------------------------------------
	public void aaa(View v) {

		System.out.println("----------------------aaa------------------");
		isView = v;
		// The view's tag holds the row's position in contactList as text, so it must be set to a
		// parseable integer when the row is bound.
		final int pos = Integer.parseInt(v.getTag().toString()); // 获取tag的值 为整形

		// In the type 2 list the ZXHelpContactList entries fill the first positions, so any
		// position below its size is one of them and gets no menu.
		if (pos < ZXHelpContactList.size()
				&& ZndxGroups.whatContactsType == 2){ // ZXHelper 列表中的项不弹出菜单
			return;
		}
		
		AlertDialog.Builder Dialbuilder;
		int id;
		Dialbuilder = new AlertDialog.Builder(this);
		Dialbuilder.setTitle(R.string.makechoose);
		final Map<String, Object> map = contactList.get(pos);
		int contactId = (Integer) map.get("contact_id");
		ArrayList<String> phones = MessageUtility.getContactsList(this)
				.getPhonesByContactId(contactId);
		String[] str = phones.toArray(new String[phones.size()]);
		// A positive result means at least one of the contact's numbers is stored as private, and
		// that decides which menu is offered.
		int smid = MyDbFactory.getDBAdapter(this).IsSmPhone(str, this);
		
		if (smid > 0) {
			isSMorNo = true;
		} else {
			isSMorNo = false;
		}

		// Types 0 and 1 and the fallback branch pick a menu by three cases: private contact, no
		// private password set yet, or password set. Type 3 always gets the same menu.
		if (whatContactsType == 0 || whatContactsType == 1) {
			if (isSMorNo) { //如果是私密联系人
				id = R.array.contact_long_8;
			} else if (MyDbFactory.getDBAdapter(this).getPrivatePassword()
					.equals("")) {
				id = R.array.contact_long_3;
			} else {
				id = R.array.contact_long_1;
			}
		} else if (whatContactsType == 3) { // 如果选择的是私密联系人
			id = R.array.contact_long_2;
		} else {
			if (isSMorNo) {
				id = R.array.contact_long_2;
			} else if (MyDbFactory.getDBAdapter(this).getPrivatePassword()
					.equals("")) {
				id = R.array.contact_long_7;
			} else {
				id = R.array.contact_long_10;
			}
		}

		// Copied into a final local so the click listener can read the same array it was built
		// from.
		final int _id = id;
		Dialbuilder.setItems(id, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// `which` indexes the array passed to setItems, and actions are chosen by
				// comparing the item text. The string arrays must therefore contain exactly the
				// literals tested below, or the tap does nothing.
				String[] temp = getResources().getStringArray(_id);
				String Value = temp[which];
				if (Value.equals("信息")) {
					Intent intent = new Intent(ZndxGroups.this,
							ZndxMessages.class);
					Bundle bundle = new Bundle();
					bundle.putString("contactIds", String.valueOf(map
							.get("contact_id")));
					bundle.putString("name", (String) map.get("name"));
					int photo_flag = (Integer) map.get("photo_flag");
					bundle.putInt("photo_flag", photo_flag);
					if (photo_flag == 0) {
						bundle.putInt("photo", (Integer) map.get("photo"));
					} else {
						bundle.putString("photo", (String) map.get("photo"));
					}
					bundle.putInt("install", (Integer) map.get("install"));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (Value.equals("拨号")) {
					ArrayList<String> phones = MessageUtility
							.getContactsList(ZndxGroups.this)
							.getPhonesByContactId(
									(Integer) map.get("contact_id"));
					if (phones.size() == 1) {
						call(phones.get(0));
					} else {
						chooseWitchToCall(phones.toArray(new String[phones
								.size()]));
					}
				} else if (Value.equals("分享联系人")) {
					Intent intent = new Intent(ZndxGroups.this,
							ZndxNewMessage.class);
					int[] shIds = new int[1];
					shIds[0] = (Integer) map.get("contact_id");
					intent.putExtra("share_ids", shIds);
					startActivity(intent);
				} else if (Value.equals("编辑")) {
					 new Intent();
					 Intent Edit=new Intent(Intent.ACTION_EDIT);
			         Edit.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (Integer) map.get("contact_id")));
					 startActivity(Edit);
					 isSave=false; //标识为可以修改
				} else if (Value.equals("添加到私密联系人")) {
					// The dialog is shown first. The work is posted to the main thread's queue, so
					// it runs after this click returns and the dialog can appear before the move
					// starts.
					final ProgressDialog progressDialog = ProgressDialog.show(ZndxGroups.this, "数据转移中...", "请 等待...", true, false);
					handler.post(new Runnable() {
						public void run(){
							int contactId = (Integer) map.get("contact_id");
							ContactClass isconcc = MessageUtility.getContactsList(
									ZndxGroups.this).contactIndex.get(contactId);
							ArrayList<String> phones = isconcc.phoneNumbers;
							String[] isphones = phones.toArray(new String[phones
									.size()]);
							// updatePhone2Sm returns how many numbers it changed; zero or less is
							// treated as failure and nothing else runs.
							if (updatePhone2Sm(isphones, 1) <= 0) {
								Toast.makeText(ZndxGroups.this, "添加私密联系人失败",
										Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							} else {
								ThreadClass tempTc = MessageUtility
										.getThreadsList(ZndxGroups.this).idx_list
										.get(String.valueOf(contactId));
								// The contact may have no message threads. Then only the contact
								// lists are reloaded and no messages are copied.
								if (tempTc != null) {
									ArrayList<Integer> threadids = tempTc.threadId;
									int[] threads = new int[threadids.size()];
									for (int i = 0; i < threads.length; i++) {
										threads[i] = threadids.get(i);
									}
									MessageList messageList = MessageUtility
											.getMessageList(ZndxGroups.this,
													contactId, threads);
									// Copied messages are filed under the contact's first phone
									// number.
									insertSMMessage(messageList, isphones[0], threadids);
									refresh();
								}

								// The cached contact list is reloaded before updateContacts so the
								// rebuilt view reflects the new private flag.
								MessageUtility.getContactsList(ZndxGroups.this)
										.getContactsList();
								updateContacts("", whatContactsType);
								layoutContactLeft.getChildAt(3).setVisibility(
										View.GONE);

								progressDialog.dismiss();
								Toast.makeText(ZndxGroups.this, "添加私密联系人成功",
										Toast.LENGTH_LONG).show();
								isSave = false;
							}
						}
					});
				} else if (Value.equals("删除")) {

					AlertDialog.Builder Deletebuilder = new AlertDialog.Builder(
							ZndxGroups.this);
						Deletebuilder
						.setTitle(getString(R.string.make_sure_delete) + map.get("name") + getString(R.string.what));
						Deletebuilder.setPositiveButton(R.string.make_sure,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The id is read again when the delete is confirmed, from the
									// position captured when the menu opened.
									int id = (Integer) contactList.get(pos).get("contact_id");
									
									delContactByIds(id);
									// The row is removed from contactList before
									// notifyDataSetChanged so the adapter redraws without it.
									contactList.remove(pos);

									deleteContacts(id);
									contactAdapter.notifyDataSetChanged();
										
								}
							});
					Deletebuilder.setNegativeButton(R.string.cancel, null);	
					Deletebuilder.create();
					Deletebuilder.show();
					isSave=false;
				} else if (Value.equals("移出分组")) { //把联系人从分组移除
					if (!isSMorNo) {
						int contact_id = (Integer) map.get("contact_id");
						// idTemp holds the ids of the selected group. When it is empty, no removal
						// is attempted and the count is left alone.
						if (idTemp.size() > 0) {
							if (MessageUtility.getContactsList(ZndxGroups.this).RemoveContactInGroup(contact_id, idTemp) != 0) {
								
								// The count is kept by editing the displayed number, so that text
								// must always be a plain integer.
								contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString())-1));
								Toast.makeText(ZndxGroups.this,"移出成功", Toast.LENGTH_LONG).show();
								isSave = false;
							}
						}
					} else {  // 把这个从私密联系人移除,
						int contactId = (Integer) map.get("contact_id");
						ArrayList<String> phones = MessageUtility.getContactsList(ZndxGroups.this).contactIndex.get(contactId).phoneNumbers;
						String[] isphones = phones.toArray(new String[phones.size()]);
						// Flag 0 clears the private mark that flag 1 sets in the add path.
						if (updatePhone2Sm(isphones, 0) > 0) {
							MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
							updateContacts("", whatContactsType);
							if (whatContactsType == 3
									&& Integer.parseInt(contactCount.getText()
											.toString()) == 0) {
								layoutContactLeft.getChildAt(3).setVisibility(
										View.GONE);
							} else {
								layoutContactLeft.getChildAt(3).setVisibility(
										View.GONE);
							}
							Toast.makeText(ZndxGroups.this, "移出成功",
									Toast.LENGTH_LONG).show();
							isSave = false;
						} else {
							Toast.makeText(ZndxGroups.this, "移出失败",
									Toast.LENGTH_LONG).show();
						}
					}

				}else if(Value.equals("设置私密短信密码")){
					Intent intent=new Intent(ZndxGroups.this,IntoPasswordActivity.class);
					startActivityForResult(intent, 36);
					
				}

			}
		});

		Dialbuilder.create();
		Dialbuilder.show();
	}

	/**
	 * 参数：requestCode是发起Intent时候的标识,一般是个int, resultCode是结束Intent时候的返回值
	 * 返回值：无
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		System.out.println("---------------onActivityResult---------------------");
	
		if (resultCode == Activity.RESULT_OK) {
	
				if (requestCode == 7) {
					final int[] ids = data
							.getIntArrayExtra("result_ids");
					// A canceled or empty pick ends here with no dialog.
					if (ids == null || ids.length == 0) {
						return;
					}
					final ArrayList<ContactClass> contacts = new ArrayList<ContactClass>();
					StringBuilder sbName = new StringBuilder();
					for (int i = 0; i < ids.length; i++) {
						// Ids of zero or less are skipped.
						if (ids[i] > 0) {
							ContactClass tempCc = MessageUtility.getContactsList(
									this).getContactByContactId(ids[i]);
							contacts.add(tempCc);
							sbName.append(tempCc.contactName);
							if (i < ids.length - 1) {
								sbName.append(',');
							}
						}
					}
					AlertDialog.Builder invite = new AlertDialog.Builder(this);
					invite.setTitle(getString(R.string.invite_ok) + sbName
							+ getString(R.string.what));
					invite.setPositiveButton(R.string.make_sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									for (int i = 0; i < contacts.size(); i++) {
										final ContactClass tempCc = contacts.get(i);
										ArrayList<String> phones = tempCc.phoneNumbers;
										// A contact with one number is invited at once. Otherwise
										// a separate chooser is opened for that contact, so
										// several dialogs can stack up.
										if (phones.size() == 1) {
											invite(phones.get(0));
										} else {
											final String[] numbers = phones
													.toArray(new String[phones.size()]);
											AlertDialog.Builder builder = new AlertDialog.Builder(
													ZndxGroups.this);
											builder.setTitle("请选择" + tempCc.contactName
													+ "的号码");
											builder.setItems(numbers,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															invite(numbers[which]);
														}
													});
											builder.create();
											builder.show();
										}
									}
								}
							});
					invite.setNegativeButton(R.string.cancel, null);
					invite.create();
					invite.show();
				} else if (requestCode == 32) {
					Bundle extras = data.getExtras();
					// The camera result comes back as a bitmap under "data". It is passed through
					// getRCB before it is shown and saved.
					Bitmap reback = BitmapUtil.getRCB((Bitmap) extras.get("data"));
	
					cardPhoto.setImageBitmap(reback);
					// The file is written before InsertMyPhoto, and the returned photo id is
					// stored on the card before the card flag is set to 1.
					writeMyheadFile(reback, MessageUtility
							.getFileDirectory()
							+ "/myhead" + ".jpg");
	
					int PhotoId = InsertMyPhoto();
	
					UpdateMyCard(PhotoId);
	
					UpdataMyCardFlag(1);
					// 启动上传的Service
					Intent intent = new Intent(this, ZndxMessageService.class);
					intent.putExtra("zndx.from", 176);
					startService(intent);
				} else if (requestCode == 33) {
	
					doCropPhoto(mCurrentPhotoFile);
				} else if (requestCode == 34) { // 返回来的
					final int[] ids = data
							.getIntArrayExtra("result_ids");
					if (ids == null || ids.length == 0) {
						return;
					}
					boolean onAddContact = false;
					// `add` starts at the number picked and drops by one for each contact already
					// in the list. For example, picking 3 where 1 is already present adds 2 to the
					// count.
					int add=ids.length;
					for (int i = 0; i < ids.length; i++) {
						ContactClass cc = MessageUtility.getContactsList(this)
								.getContactByContactId(ids[i]);
						// For the private list every pick is marked private and its messages are
						// copied. No duplicate check is made here.
						if (whatContactsType == 3) {
							ArrayList<String> phones = cc.phoneNumbers;
							String[] isphones = phones.toArray(new String[phones
									.size()]);
							updatePhone2Sm(isphones, 1);// /给私密联系人添加号码
							ThreadClass tempTc = MessageUtility.getThreadsList(this).idx_list
									.get(String.valueOf(ids[i]));
							if (tempTc != null) {
								ArrayList<Integer> threadids = tempTc.threadId;
								int[] threads = new int[threadids.size()];
								for (int z = 0; z < threads.length; z++) {
									threads[z] = threadids.get(z);
								}
								MessageList messageList = MessageUtility.getMessageList(this, ids[i], threads);
								insertSMMessage(messageList, isphones[0], threadids);
							}
						} else {
							if (cc != null) {
								int j;
								// Linear scan for duplicates. If the loop ends without a break, j
								// equals the list size and the contact is new.
								for (j = 0; j < contactList.size(); j++) { // 待判重
									int keyid = (Integer) contactList.get(j).get(
											"contact_id");
									if (keyid == ids[i]) {
										add--;
										break;
									}
								}
								if (j == contactList.size()) {
									if (MessageUtility.getContactsList(this)
											.insertContactsInGroup(idTemp, ids[i]) == 0) {
										onAddContact = true;
									}
								}
							}
						}
					}
					// The list is refreshed once after all picks rather than once per contact.
					if (whatContactsType == 3) {
						refresh();
						MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
					}
					
					if (onAddContact) {
						Toast.makeText(this, "添加分组成员成功", 0).show();
					}
					contactCount.setText(String.valueOf(Integer.parseInt(contactCount
								.getText().toString())+ add));
				} else if (requestCode == 37) {//输入私密联系人密码成功后跳转
					boolean te = data.getBooleanExtra("isin", false);
					if (te) {
						// `temp` is the position of the row tapped before the password screen
						// opened. The list must not change in between.
						Map<String, Object> map = contactList.get(temp);
						toContact((Integer) map.get("contact_id"),
								(String) map.get("name"),
								(Integer) map.get("install"),
								(Integer) map.get("photo_flag"), map.get("photo")); // 跳转到联系人界面
					} else {
						Toast.makeText(this, "密码输入错误不能进入", Toast.LENGTH_LONG)
								.show();
					}
				} else if (requestCode == 35) {

					boolean te = data.getBooleanExtra("isin", false);
					if (te) {
						MessageUtility.getContactsList(this).getContactsList();
						whatContactsType = 3;
						View v = layoutContactLeft.getChildAt(whatContactsType);
						String search = searchContact.getText().toString();
						// The keyword is cleared while the list is rebuilt and then put back, so
						// the user's search text survives the switch.
						searchContact.setText(""); // 清除掉搜索关键字
						TextView count = (TextView) v.findViewById(R.id.count);
						
						if (whatContactsType == 3) {
							MessageUtility.getContactsList(this).getContactsList();
							updateContacts("", whatContactsType);
						}
						count.setText("" + contactList.size());
	
						searchContact.setText(search); // 置上搜索关键字
						changeLeftState(3, true); // 设置此状态是被选中的
						// Only child 3 stays highlighted; every other side entry is cleared.
						for (int i = 0; i < layoutContactLeft.getChildCount(); i++) {
							if (i == 3) {
								changeLeftState(i, true);
							} else {
								changeLeftState(i, false);
							}
						}
					} else { // 如果密码没输对
						// On a wrong password the view falls back to type 0 and its side entry is
						// selected instead.
						whatContactsType = 0;
						View v = layoutContactLeft.getChildAt(whatContactsType);
						String search = searchContact.getText().toString();
						searchContact.setText(""); // 清除掉搜索关键字
						TextView count = (TextView) v.findViewById(R.id.count);
						
						if (contactList != null) {
							count.setText("" + contactList.size());
						}
						searchContact.setText(search); // 置上搜索关键字
						changeLeftState(0, true); // 设置此状态是被选中的
						for (int i = 0; i < layoutContactLeft.getChildCount(); i++) {
							if (i == 0) {
								changeLeftState(i, true);
							} else {
								changeLeftState(i, false);
							}
						}
					}
					}else if (requestCode == 36) {
						// A setkey value of -1 means setting the password failed. Any other value
						// is the new password and is shown to the user.
						int keyset=data.getExtras().getInt("setkey");
						if(keyset==-1){
							AlertDialog.Builder builder=new AlertDialog.Builder(this);
							builder.setTitle("设置密码失败");
							builder.setNegativeButton("确定", null);
							builder.create();
							builder.show();
						}else{
							AlertDialog.Builder builder=new AlertDialog.Builder(this);
							builder.setTitle("设置密码成功");
							builder.setItems(new String[]{"密码："+keyset}, null);
							builder.setNegativeButton("确定", null);
							builder.create();
							builder.show();
						}
					}

		}
	}

	@Override
	public void onAttachedToWindow() {
		this.getWindow().setType(2004);
		super.onAttachedToWindow();
	}


}
