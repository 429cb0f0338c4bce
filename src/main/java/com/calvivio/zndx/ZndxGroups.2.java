package com.calvivio.zndx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.ZndxMessageService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZndxGroups extends ZndxActivity {
	
	ArrayList<Integer> idTemp = new ArrayList<Integer>();
	private ScrollLayout mainGroups;
	// 主页界面按钮
	private ImageButton btnMycard;
	private ImageButton btnMore;
	private ImageButton btnContacts;
	private ImageButton btnThreads;
	private ImageButton btnNewContact;
	private ImageButton btnInviteFriends;
	private LinearLayout layoutContactLeft;
	private ListView lstContact;
	private EditText searchThread;
	private EditText searchContact;
	private TextView allContacts;
	private TextView allThreads;
	private byte currentViewId;
	public static boolean isSave = false;
	// 菜单界面引用
	private ImageView changImage;

	private ImageView cardPhoto;
	private TextView cardName;
	private TextView cardSex;
	private TextView cardPhone;
	private TextView cardEmail;

	private boolean checkAllContact = false;
	private boolean checkAllThread = false;
	private boolean notRegister = false;

	private MyCard card;
	static int whatContactsType = 0;
	private int contactCheckCount;
	private int threadCheckCount;
	private int contactSize;
	private int threadSize;

	public static List<Map<String, Object>> contactList;
	public static List<Map<String, Object>> threadList;

	private ArrayList<String> contactSysGroupList;
	private ArrayList<String> contactNomGroupList;
	private ArrayList<String> contactGroupList = new ArrayList<String>();
	public ZndxAdapter contactAdapter;
	public ZndxAdapter threadAdapter;

	int isbefor = 0;
	//多条菜单和单条菜单控制
	private boolean multipleThread;
	private boolean multipleContact;
	//监听器
	private AdapterView.OnItemLongClickListener groupOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		//设置长按列表事件监听器
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.lstContact:
				// In multi-select mode a long press does nothing here. It still returns true so
				// that no normal click follows.
				if (!multipleContact) {
					contactLongClick(contactList.get(position), position, view);
				}
				break;
			case R.id.lstThread:
				if (!multipleThread) {
					Map<String, Object> map = threadList.get(position);
					String contactIds = (String) map.get("contact_id");
					final int cid[];
					// A thread can hold several ids separated by ";" or by a space, and ";" wins
					// when both occur. For example, "12;+8613800000000" gives {12, -1}.
					if (contactIds.contains(";") || contactIds.contains(" ")) {
						String tempIds[] = null;
						if (contactIds.contains(";")) {
							tempIds = contactIds.split("\\;");
						} else if (contactIds.contains(" ")) {
							tempIds = contactIds.split("\\ ");
						}
						cid = new int[tempIds.length];
						for (int i = 0; i < tempIds.length; i++) {
							// Entries with "+" or more than 8 characters are kept as -1, so each
							// one keeps its slot in the dialog. Those are also the entries that
							// would not parse as int.
							if (tempIds[i].contains("+") || tempIds[i].length() > 8) {
								cid[i] = -1;
							} else {
								cid[i] = Integer.parseInt(tempIds[i]);
							}
						}
						tempIds = null;
					} else if (contactIds.startsWith("+")) {
						cid = new int[] {-1};
					} else if (contactIds.contains("#9")) {
						cid = new int[] {-1};
					} else {
						cid = new int[] {Integer.parseInt(contactIds)};
					}
					String name = (String) map.get("name");
					// With one id the single-contact menu opens directly. With several, the user
					// first picks which member to act on.
					if (cid.length == 1) {
						threadLongClick(cid[0], name, position);
					} else {
						final int pos = position;
						// The name is split on commas so that each member gets one dialog item.
						// "删除" is appended as the last item, so item i lines up with cid[i] only
						// if the name holds exactly one comma-separated part per id.
						final String[] shows = new StringBuilder(String.valueOf(name)).append(",删除").toString().split("\\,");
						AlertDialog.Builder Dialbuilder = new AlertDialog.Builder(ZndxGroups.this);
						Dialbuilder.setTitle("请选择:");
						Dialbuilder.setItems(shows, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The last item is always the appended delete entry. Every earlier
								// index is passed to cid.
								if (which == shows.length - 1) {
									deleteThread(pos);
								} else {
									threadLongClick(cid[which], shows[which], pos);
								}
							}
						});
						Dialbuilder.create();
						Dialbuilder.show();
					}
				}
				break;
			}
			return true;
		}
	};

	private View.OnClickListener groupOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			System.out.println("---------------------groupOnClickListener--------------------");
			switch (v.getId()) {
			case R.id.btnNewContact:
				CreateNewContact();
				isSave = false;
				System.out.println("------------------------添加联系人----------------------");
				break;
			case R.id.btnInviteFriends:
				Intent it = new Intent(ZndxGroups.this, ZndxContactDialog.class);
				it.putExtra("invite", true);
				startActivityForResult(it, 7);
				break;
			case R.id.btnThreads:
				// Each tab button sets currentViewId through changeMainView before the layout
				// scrolls to that screen, so the order of these two calls matters.
				changeMainView((byte) 0);
				mainGroups.setToScreen(currentViewId);
				break;
			case R.id.btnContacts:
				changeMainView((byte) 1);
				mainGroups.setToScreen(currentViewId);
				changImage.setVisibility(View.GONE);
				break;
			case R.id.btnMycard:
				changeMainView((byte) 2);
				mainGroups.setToScreen(currentViewId);
				break;
			case R.id.btnMore:
				changeMainView((byte) 3);
				mainGroups.setToScreen(currentViewId);
				break;
			case R.id.btnMessageStation:
				toActivity(MessageStationActivity.class);
				break;
			case R.id.btnNewMessage:
				toActivity(ZndxNewMessage.class);
				break;
			case R.id.deleteContacts:
				normalContacts(true);
				break;
			case R.id.deleteThreads:
				normalThreads(true);
				break;
			case R.id.backToNormalContact:
				normalContacts(false);
				break;
			case R.id.contactsToNewMessage:
				// A null result means nothing is checked. In that case selection mode stays on and
				// no message screen opens.
				int sendList[] = getSendContacts();
				if (sendList == null) {
					Toast.makeText(ZndxGroups.this, "未选择联系人", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ZndxGroups.this, ZndxNewMessage.class);
					intent.putExtra("send_ids", sendList);
					startActivity(intent);
					// Selection mode ends only after the intent carrying the chosen ids has been
					// started.
					normalContacts(false);
				}
				break;
			case R.id.backToNormalThread:
				normalThreads(false);
				break;
			case R.id.cardPhone:
				// This only acts while notRegister is set. Online flag 1 starts registration and
				// clears the field and its listener, so the request cannot be sent twice.
				if (notRegister) {
					if (ZndxMessageService.myOnlineFlag == 1) {
						cardPhone.setText("");
						cardPhone.setOnClickListener(null);
						ServiceTransaction.askForRegister();
					} else {
						new AlertDialog.Builder(ZndxGroups.this).setMessage("没有检测到网络，请查看网络连接后重试。")
								.setPositiveButton(R.string.i_know, null).show();
					}
				}
				break;
			case R.id.allContacts:
				// This toggles between selecting all and selecting none. The counter is set
				// straight to contactSize or 0 rather than being counted, so it relies on
				// contactSize matching contactList.
				checkAllContact = !checkAllContact;
				for (int i = 0; i < contactSize; i++) {
					// 设置contact的选中状态
					Map<String, Object> map = contactList.get(i);
					map.put("check", checkAllContact);
				}
				contactAdapter.notifyDataSetChanged();
				if (checkAllContact) {
					contactCheckCount = contactSize;
					allContacts.setText(R.string.select_none);
				} else {
					contactCheckCount = 0;
					allContacts.setText(R.string.select_all);
				}
				break;
			case R.id.allThreads:
				// Same toggle for threads. threadCheckCount relies on threadSize matching
				// threadList.
				checkAllThread = !checkAllThread;
				for (int i = 0; i < threadSize; i++) {
					// 设置threadlist的选中状态
					Map<String, Object> map = threadList.get(i);
					map.put("check", checkAllThread);
				}
				threadAdapter.notifyDataSetChanged();
				if (checkAllThread) {
					threadCheckCount = threadSize;
					allThreads.setText(R.string.select_none);
				} else {
					threadCheckCount = 0;
					allThreads.setText(R.string.select_all);
				}
				break;
			case R.id.cardName:
				createNameCardDialog(cardName, R.string.changname, "请输入姓名", card.name, 0);
				break;
			case R.id.cardSex:
				AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
				builder.setTitle("请选择性别");
				builder.setItems(new String[] { "男", "女" }, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case 0:
							card.sex = "男";
							// Both choices start the message service with code 176 before the card
							// is saved below. Choosing no item leaves card.sex unchanged but still
							// saves the card.
							Intent intent = new Intent(ZndxGroups.this, ZndxMessageService.class);
							intent.putExtra("zndx.from", 176);
							startService(intent);
							break;
						case 1:
							card.sex = "女";
							Intent intent1 = new Intent(ZndxGroups.this, ZndxMessageService.class);
							intent1.putExtra("zndx.from", 176);
							startService(intent1);
							break;
						default:
							break;
						}
						cardSex.setText(card.sex);
						MyDbFactory.getDBAdapter(ZndxGroups.this).putMyCard(card);
					}
				});
				builder.show();
				break;
			case R.id.cardEmail:
				createNameCardDialog(cardEmail, R.string.changeemial, "请输入邮箱地址", card.email, 1);
				break;
			case R.id.cardPhoto:
				showCardPhotoType();
				break;
			}
			// Any click on these views hides changImage.
			changImage.setVisibility(View.GONE);
			return;
		}
	};

	private View.OnTouchListener searchOnTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.searchContact:
				// A touch within the rightmost 38 pixels of a non-empty search box clears it and
				// consumes the event. Any other touch falls through so the box behaves normally.
				if (event.getX() > v.getWidth() - 38) {
					if (!TextUtils.isEmpty(searchContact.getText())) {
						searchContact.setText("");
						return true;
					}
				}
				break;
			case R.id.searchThread:
				if (event.getX() > v.getWidth() - 38) {
					if (!TextUtils.isEmpty(searchThread.getText())) {
						searchThread.setText("");
						return true;
					}
				}
				break;
			}
			changImage.setVisibility(View.GONE);
			return false;
		}

	};
	
	// 长按自定义分组，可改名或解散
	private View.OnLongClickListener leftOnLongClickListener = new View.OnLongClickListener() {
		
		public boolean onLongClick(View v) {
			System.out.println("-----------------onLongClick----------------");
			// Only the entry that is currently selected reacts to a long press. Long presses on
			// other entries are ignored but still consumed.
			if (v == layoutContactLeft.getChildAt(whatContactsType)) {
				// The left column holds 4 fixed entries, then the system groups, then the custom
				// groups. Only the custom groups can be edited. For example, with 2 system groups,
				// index 7 is custom group 7-4-2 = 1, and it is item 3 of contactGroupList.
				if (whatContactsType > (contactSysGroupList.size() + 3)) {
					AlertDialog.Builder Dialbuilder = new AlertDialog.Builder(ZndxGroups.this);
					Dialbuilder.setTitle(R.string.makechoose);
					Dialbuilder.setItems(R.array.contact_left_long, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 改变组名
								final AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
								builder.setMessage("请分组名称:");
								builder.setTitle("提示");
								final EditText et = new EditText(ZndxGroups.this);
								// The input filter already caps the name at 4 characters. The
								// check below also rejects a name that is empty after trimming.
								et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
								builder.setView(et);
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										if (et.getText().toString().trim().length() > 4) {
											Toast.makeText(ZndxGroups.this, "分组名称不能超过4个字符", Toast.LENGTH_SHORT).show();
										} else if (et.getText().toString().trim().length() > 0) {
											// The name must be unique across all groups. On a
											// duplicate the dialog gives a toast and the rename is
											// not performed.
											if (!contactGroupList.contains(et.getText().toString().trim())) {
												String value = et.getText().toString().trim();
												int Result = MessageUtility.getContactsList(ZndxGroups.this).updateGroupName(
														value, idTemp);
												// The label, both name lists and the contact list
												// are updated only when the database reports changed
												// rows. The dialog is dismissed either way.
												if (Result > 0) {
													layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
													TextView name = (TextView) layoutContactLeft.getChildAt(whatContactsType).findViewById(R.id.select);
													name.setText(et.getText().toString());
													// Both lists use the same index scheme as the check
													// above: minus 4, and for the custom list also minus
													// the system group count.
													contactGroupList.set(whatContactsType - 4, et.getText().toString());
													contactNomGroupList.set(whatContactsType - 4- contactSysGroupList.size(), et.getText().toString());
													contactList.clear();
													contactList.addAll(getContactList("", whatContactsType));
													contactAdapter.notifyDataSetChanged();
													Toast.makeText(ZndxGroups.this, "修改分组成功", Toast.LENGTH_SHORT).show();
												}
												arg0.dismiss();
											} else {
												Toast.makeText(ZndxGroups.this, "已包含该分组", Toast.LENGTH_SHORT).show();
											}
										} else {
											Toast.makeText(ZndxGroups.this, "分组名称不能为空", Toast.LENGTH_SHORT).show();
										}
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}

								});
								builder.show();
								break;
							case 1:
								// 解散群组
								int Result = MessageUtility.getContactsList(ZndxGroups.this).deleteGroup(idTemp);
								if (Result > 0) {
									layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
									contactGroupList.remove(whatContactsType - 4);
									contactNomGroupList.remove(whatContactsType - 4- contactSysGroupList.size());
									layoutContactLeft.removeViewAt(whatContactsType);
									changeLeftState(0, true);
									// whatContactsType and isbefor are both reset so that they
									// match the entry that is now selected.
									ZndxGroups.whatContactsType = 0;
									isbefor = 0;
									contactList.clear();
									contactList.addAll(getContactList("", 0));
									contactAdapter.notifyDataSetChanged();
									changeLeftState(0, true);
									// The left column scrolls back to the top so that the newly
									// selected entry 0 is visible.
									ScrollView v = (ScrollView) findViewById(R.id.scroll_left);
									v.scrollTo(0, 0);
									Toast.makeText(ZndxGroups.this, "解散分组成功", Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					});
					Dialbuilder.create();
					Dialbuilder.show();
				} else {
					// System groups and the 4 fixed entries cannot be renamed or dissolved.
					Toast.makeText(ZndxGroups.this, "不能对系统分组进行编辑", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	};
	
}
