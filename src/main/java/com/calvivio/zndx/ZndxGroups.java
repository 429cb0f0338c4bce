package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.VersionUpdata;
import com.calvivio.zndx.transaction.ZndxMessageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main tab screen that holds the conversation list, the contact list, the card view and the "more"
 * menu, plus the version-update dialogs.
 */
public class ZndxGroups extends ZndxActivity {

	private WindowManager wm = null;

	public ProgressDialog pBar;
	public static boolean isRun;
	public static boolean isSave = false;
	// 确定是全局变量
	public static boolean isS = false;

	List<Map<String, Object>> ZXHelpContactList;
	// 定义四个显示图标id
	private static final byte MAIN_THREADS_ID = 0x00;

	private static final byte MAIN_CANTACTS_ID = 0x01;

	private static final byte MAIN_MY_CARD_ID = 0x02;

	private static final byte MAIN_MORE_ID = 0x03;

	private static final String NULL_STRING = "";

	public static List<Map<String, Object>> threadList;

	public ZndxAdapter threadAdapter;

	public static List<Map<String, Object>> contactList;

	public ZndxAdapter contactAdapter;

	private int contactSize;

	private int threadSize;

	private TableLayout multipleThreadBottom;

	private TableLayout multipleContactBottom;

	private TableLayout topFor;

	private TableLayout normalThreadBottom;

	private TableLayout normalContactBottom;

	private int contactCheckCount;

	private int threadCheckCount;

	private boolean checkAllThread;

	private boolean checkAllContact;

	private boolean multipleContact;

	private boolean multipleThread;

	private boolean refreshFlag;

	private ImageView newMessageCon;

	private TextView allThreads;

	private TextView allContacts;

	private TextView contactCount;

	private LinearLayout layoutContactLeft;

	private LinearLayout layoutSearchThread;

	private LinearLayout layoutSearchContact;

	private EditText searchThread;

	private EditText searchContact;

	private ScrollLayout mainGroups;

	private ScrollView scrollView;

	private ListView lstContact;

	private int lstContactScrollX;

	// 滚动层
	private ScrollLayout01 viewContainer;

	private ScrollLayout01.OnScrollToScreenListener scrollListener;

	// 判断选择是否为当前视图
	private byte currentViewId;

	// 下面功能菜单
	private ImageButton btnThreads;

	private ImageButton btnContacts;

	private ImageButton btnMycard;

	private ImageButton btnMore;

	private static final int REQUEST_POHOT_ALBUM = 0x20;

	private static final int REQUEST_POHOT_CAMERA = 0x21;

	private static final int REQUEST_INVITE = 0x07;

	private static final int REQUEST_ADD_CONTACT = 0x22;

	private static final int RESULTFORPRIVATEMESSAGE = 0x23;

	private static final int REQUESTSETPRIVATEKEY = 0x24;
	
	private static final int REBACKTOCONTACT = 0x25;

	// 按返回键的时间
	private long keyDownTime;

	// 新建
	private ImageButton btnNewContact;

	private ImageButton btnInviteFriends;

	private GroupReceiver mGroupReceiver;

	/**
	 * Lowercase letters a to z, in order; 26 entries, the same length as save.
	 */
	private static final char[] english = { 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z' };

	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();

	public static boolean isMove = false;

	private static View vi = null;

	boolean[] AllSelectGroup;

	static boolean isbool_checktoUpdata = false;

	private static final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ "/DCIM/Camera");

	File mCurrentPhotoFile;

	private Bitmap defaultContactBitmap;

	private ImageView cardPhoto;

	private TextView cardName;

	private TextView cardPhone;

	private TextView cardEmail;

	private TextView cardSex;

	private MyCard card;

	private ImageView changImage;

	private TextView change_textview1;

	private char FirstChar;

	private int LongClick;

	View TempLong;

	private int add;

	private char back;

	private float backY;

	String beforeStr;

	private float charHeight;

	private ArrayList<String> contactNomGroupList;

	private ArrayList<String> contactSysGroupList;

	String groupName;

	boolean isSMorNo;

	private boolean isfrontFlag;

	int isvalue;

	ImageView iv;

	private boolean notRegister;

	private int num;

	ProgressDialog progressDialog;

	private float startX;

	private float startY;

	private String text;

	float value1;

	float value2;

	private float x;

	private float y;

	private int myAAA = 0;

	ArrayList<Integer> idTemp = new ArrayList<Integer>();

	TranslateAnimation ta = new TranslateAnimation(0.0F, 0.0F, 3.0F, -3.0F);

	private ArrayList<String> contactGroupList = new ArrayList<String>();

	private Handler handler = new Handler();

	private Handler mHandler = new Handler();

	boolean isexist = false;

	// 过滤联系人类型
	static int whatContactsType;

	// 判断是否点击在Textview.
	private boolean isClickOnTextView = false;

	private InsertSmMessageHandler IsH = new InsertSmMessageHandler();

	int temp = 0;

	View isView = null;

	/**
	 * One slot per letter of english, so index 0 is 'a' and index 25 is 'z'.
	 */
	private int[] save = new int[26];

	/**
	 * 97 is the char code of 'a', so a + i gives the letter at english[i].
	 */
	private int a = 97;

	/**
	 * Runs on the main thread so that the dialog and the contact list can be touched from work
	 * posted by other threads.
	 */
	public class InsertSmMessageHandler extends Handler {
		// 对于UI控件的更新只能由主线程(UI线程)负责，其他线程则不允许
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog may never have been shown or may already be closed, so it is
				// cancelled only while it is showing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				// 刷新联系人列表
				MessageUtility.getContactsList(ZndxGroups.this)
						.getContactsList();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	// 定义版本更新dialog
	Dialog updatadialog;

    View updataView;

	TextView tv_dialog;

	CheckBox cb_chicktoupdata;

	Button btn_sureUpdata;

	Button btn_cancelUpdata;

	/**
	 * Confirm button of the update dialog. When the "don't ask" box is unchecked it starts the
	 * download. When the box is checked it only stores check mode 2 and closes.
	 */
	private View.OnClickListener btn_supdata = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if (!isbool_checktoUpdata) {
				updatadialog.dismiss();
				// A new progress dialog is built on every confirm rather than reused. downFile is
				// expected to show and drive it.
				pBar = new ProgressDialog(ZndxGroups.this);
				pBar.setTitle(R.string.downloading);
				pBar.setMessage(getString(R.string.please_wait));

				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				// The download address is read fresh from the database on each click, not cached
				// on the screen.
				downFile(MyDbFactory.getDBAdapter(ZndxGroups.this)
						.getVersionUpdata().loadAddress);

			} else {
				MyDbFactory.getDBAdapter(ZndxGroups.this)
						.updateVersionCheckTime(2);
				updatadialog.dismiss();
			}

		}
	};

	/**
	 * Cancel also stores check mode 2, the same value the checked-box path of the confirm button
	 * writes.
	 */
	private View.OnClickListener btn_cUpdata = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyDbFactory.getDBAdapter(ZndxGroups.this).updateVersionCheckTime(2);
			updatadialog.dismiss();
		}
	};

	/**
	 * Keeps the static flag and the stored check mode in step: checked stores 0, unchecked stores
	 * 1. The confirm button reads the static flag, so both must change together.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.isChecked()) {
				isbool_checktoUpdata = true;
				MyDbFactory.getDBAdapter(ZndxGroups.this)
						.updateVersionCheckTime(0);

			} else {
				isbool_checktoUpdata = false;
				MyDbFactory.getDBAdapter(ZndxGroups.this)
						.updateVersionCheckTime(1);
			}
		}
	};

	/**
	 * One listener shared by the thread, contact and more lists; parent.getId() picks the branch.
	 */
	private AdapterView.OnItemClickListener groupOnItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out
					.println("----------------------框架加载所用方法--------------------------");
			switch (parent.getId()) {
				case R.id.lstThread :
					Map<String, Object> map = threadList.get(position);
					// In multi-select mode a tap only toggles the row's "check" entry and the
					// counter. The counter must move by exactly one per tap so that it can be
					// compared with threadSize.
					if (multipleThread) {
						boolean isCheck = (Boolean) map.get("check");
						if (isCheck) {
							threadCheckCount--;
						} else {
							threadCheckCount++;
						}
						map.put("check", !isCheck);
						// Select-all state flips at the edges. If all were checked, unchecking one
						// leaves size - 1 and the label returns to "select all". If the count
						// reaches size, the label becomes "select none". With 5 threads, going
						// from 5 checked to 4 clears checkAllThread.
						if (checkAllThread) {
							if (threadCheckCount == threadSize - 1) {
								checkAllThread = false;
								allThreads.setText(R.string.select_all);
							}
						} else {
							if (threadCheckCount == threadSize) {
								checkAllThread = true;
								allThreads.setText(R.string.select_none);
							}
						}
						threadAdapter.notifyDataSetChanged();
					} else {
						Intent intent = new Intent(ZndxGroups.this,
								ZndxMessages.class);
						Bundle bundle = new Bundle();
						// photo_flag 0 means "photo" holds an Integer resource id. Any other value
						// sends it on as a String, so the receiving screen must read it by the
						// same flag.
						int photoFlag = (Integer) map.get("photo_flag");
						bundle.putString("contactIds",
								(String) map.get("contact_id"));
						bundle.putIntegerArrayList("threadIds",
								(ArrayList<Integer>) map.get("thread_id"));
						bundle.putString("name", (String) map.get("name"));
						bundle.putInt("install", (Integer) map.get("install"));
						bundle.putInt("photoFlag", photoFlag);
						if (photoFlag == 0)
							bundle.putInt("photo", (Integer) map.get("photo"));
						else
							bundle.putString("photo", String.valueOf(map
									.get("photo")));
						intent.putExtras(bundle);
						ZndxGroups.this.startActivity(intent);
					}
					break;
				case R.id.lstContact :
					if (multipleContact) {
						// In contact type 2 the first ZXHelpContactList.size() rows are fixed
						// helper entries. They cannot be checked, so taps on them leave the
						// counters alone.
						if (whatContactsType == 2) {
							if (position < ZXHelpContactList.size())
								break;
						}
						Map<String, Object> mp = contactList.get(position);
						boolean isCheck = (Boolean) mp.get("check");
						if (isCheck) {
							contactCheckCount--;
						} else {
							contactCheckCount++;
						}
						mp.put("check", !isCheck);
						if (checkAllContact) {
							if (contactCheckCount == contactSize - 1) {
								checkAllContact = false;
								allContacts.setText(R.string.select_all);
							}
						} else {
							if (contactCheckCount == contactSize) {
								checkAllContact = true;
								allContacts.setText(R.string.select_none);
							}
						}
						contactAdapter.notifyDataSetChanged();
					} else {
						// A floating image added to the window manager during a drag is removed
						// before any navigation, and the hidden source row is shown again. Both
						// references are cleared so this runs once.
						if (wm != null && iv != null) {
							TempLong.setVisibility(view.VISIBLE);
							wm.removeView(iv);
							iv = null;
							wm = null;
							
						}
						if (whatContactsType == 2) {
							// Helper rows open a conversation directly. Row 0 and row 1 each get
							// their own fixed contactIds value. Other helper positions get no
							// contactIds.
							if (position < ZXHelpContactList.size()) {
								Map<String, Object> m = contactList
										.get(position);
								Intent intent = new Intent(ZndxGroups.this,
										ZndxMessages.class);
								Bundle bundle = new Bundle();
								if (position == 0) {
									bundle.putString("contactIds", "#90@");
								} else {
									if (position == 1) {
										bundle.putString("contactIds", "#91@");
									}
								}
								bundle.putString("name", (String) m.get("name"));
								bundle.putInt("install", 0);
								bundle.putInt("photoFlag", 0);
								bundle.putInt("photo", (Integer) m.get("photo"));
								intent.putExtras(bundle);
								ZndxGroups.this.startActivity(intent);
								// break leaves the switch, so helper rows never reach the normal
								// contact path below.
								break;
							}
						}
						Map<String, Object> map1 = contactList.get(position);
						// The tapped position is kept in the field temp. The local array declared
						// below hides that field inside this block.
						temp = position;
						int contactId = (Integer) map1.get("contact_id");
						ArrayList<String> phones = MessageUtility.getContactsList(
								ZndxGroups.this).getPhonesByContactId(
								contactId);
						String temp[] = phones.toArray(new String[phones.size()]);
						// 判断此联系人是否是智信用户
						if (MyDbFactory.getDBAdapter(ZndxGroups.this)
								.IsSmPhone(temp, ZndxGroups.this) > 0
								&& whatContactsType != 3) {
							Intent mIntent = new Intent(ZndxGroups.this,
									RegisterView.class);
							startActivityForResult(mIntent, REBACKTOCONTACT);
						} else {// 否则即不是已安装智信联系人
							toContact((Integer) map1.get("contact_id"),
									(String) map1.get("name"),
									(Integer) map1.get("install"),
									(Integer) map1.get("photo_flag"),
									map1.get("photo"));
						}
					}
					break;
				case R.id.lstMore :
					// Positions follow the order of the "more" list: settings, privacy, feedback,
					// update check, about, explanation. Reordering that list means changing these
					// cases.
					switch (position) {
						case 0 :
							toActivity(ZndxSettings.class);
							break;
						case 1 :
							toActivity(PrivacyActivity.class);
							break;
						case 2 :
							// Feedback and the update check need myOnlineFlag == 1. Otherwise only
							// a no-network notice is shown.
							if (ZndxMessageService.myOnlineFlag == 1) {
								View v = LayoutInflater.from(ZndxGroups.this)
										.inflate(R.layout.gather_information,
												null);
								final EditText etxGather = (EditText) v
										.findViewById(R.id.etxGather);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ZndxGroups.this);
								builder.setTitle("信息反馈");
								builder.setView(v);
								builder.setPositiveButton(R.string.make_sure,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												String result = etxGather
														.getText().toString();
												// Empty feedback is refused with a toast. Non-empty
												// text is handed to the message service with
												// zndx.from = 192 and no further check.
												if (result.equals("")) {
													Toast.makeText(
															ZndxGroups.this,
															"您填写的内容不能为空",
															Toast.LENGTH_SHORT)
															.show();

												} else {
													Intent intent = new Intent(
															ZndxGroups.this,
															ZndxMessageService.class);
													intent
															.putExtra(
																	"zndx.from",
																	192);
													intent
															.putExtra(
																	"message",
																	result);
													startService(intent);
													Toast
															.makeText(
																	ZndxGroups.this,
																	"感谢您向我们反馈信息，智信有您会更好",
																	Toast.LENGTH_SHORT)
															.show();

												}

											}
										});
								builder.setNegativeButton(R.string.cancel, null);
								builder.show();
							} else {
								new AlertDialog.Builder(ZndxGroups.this)
										.setMessage(
												"没有检测到网络，请查看网络连接后重试。")
										.setPositiveButton(R.string.i_know,
												null).show();
							}
							break;
						case 3 :
							if (ZndxMessageService.myOnlineFlag == 1) {
								{
									View updateCheckView = LayoutInflater.from(
											ZndxGroups.this).inflate(
											R.layout.check_for_update, null);
									final Dialog checkUpdateDialog = new AlertDialog.Builder(
											ZndxGroups.this).setTitle("检查更新")
											.setView(updateCheckView).create();

									final RadioGroup groupUpdate = (RadioGroup) updateCheckView
											.findViewById(R.id.groupUpdate);
									final RadioButton btnPerWeek = (RadioButton) updateCheckView
											.findViewById(R.id.btnPerWeek);
									final RadioButton btnPerMonth = (RadioButton) updateCheckView
											.findViewById(R.id.btnPerMonth);
									final RadioButton btnClose = (RadioButton) updateCheckView
											.findViewById(R.id.btnClose);
									final Button btn_checkVersion = (Button) updateCheckView
											.findViewById(R.id.checkVersion);
									final Button btn_updateCheckClose = (Button) updateCheckView
											.findViewById(R.id.btn_updateCheckClose);
									// The dialog is shown before the radio buttons are preset from
									// the stored mode. Setting a button here may already fire the
									// group listener and write the same value back.
									checkUpdateDialog.show();
									VersionUpdata vu = MyDbFactory
											.getDBAdapter(ZndxGroups.this)
											.getVersionUpdata();
									// Stored mode to button: 0 is close, 2 is weekly, 3 is
									// monthly. Mode 1 and any other value leave every button
									// unchecked.
									switch (vu.whentoUpdata) {
										case 0 :
											btnClose.setChecked(true);
											break;
										case 2 :
											btnPerWeek.setChecked(true);
											break;
										case 3 :
											btnPerMonth.setChecked(true);
											break;
										default :
											break;
									}
									btn_updateCheckClose
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													checkUpdateDialog
															.dismiss();

												}
											});
									groupUpdate
											.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														RadioGroup group,
														int checkedId) {
													int chId = group
															.getCheckedRadioButtonId();
													int whenToUpdate;
													switch (chId) {
														case R.id.btnPerWeek :
															whenToUpdate = 2;
															break;
														case R.id.btnPerMonth :
															whenToUpdate = 3;
															break;
														case R.id.btnClose :
															whenToUpdate = 0;
															break;
														default :
															// Any id outside the three buttons, such as a
															// cleared group reporting -1, stores mode 1.
															whenToUpdate = 1;
															break;
													}
													MyDbFactory
															.getDBAdapter(ZndxGroups.this)
															.updateVersionCheckTime(
																	whenToUpdate);

												}
											});
									btn_checkVersion
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The checking dialog goes into the shared
													// progressDialog field, so InsertSmMessageHandler
													// case 0 can close it.
													checkUpdateDialog.dismiss();
													progressDialog = new ProgressDialog(
															ZndxGroups.this);
													progressDialog
															.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													progressDialog
															.setMessage("正在检测服务器版本，请稍后...");
													progressDialog.show();
													ServiceTransaction
															.checkVersionRequest();
												}
											});
								}
							} else {
								new AlertDialog.Builder(ZndxGroups.this)
										.setMessage(
												"没有检测到网络，请查看网络连接后重试。")
										.setPositiveButton(R.string.i_know,
												null).show();
							}
							break;
						case 4 :
							toActivity(ZndxAbout.class);
							break;
						case 5 :
							toStartExplainActivity();
							break;
					}
					break;
			}
		}
	};

}
