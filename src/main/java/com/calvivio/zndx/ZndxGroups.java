/*
 * Runs the app's main screen. It has four pages: message threads, contacts, the user's own card
 * and a "more" menu, held in one ScrollLayout and switched by the bottom buttons through
 * changeMainView and setToScreen. Thread and contact rows are built as maps from the
 * MessageUtility caches and shown through ZndxAdapter, while search fields, multi-select mode and
 * the left category column decide which rows appear. onCreate wires the views, onStart creates the
 * lists and adapters, and onResume registers GroupReceiver, whose broadcasts drive later
 * refreshes. A letter strip, a drag-to-group gesture and the version-update dialogs share many
 * fields, including the static whatContactsType and lettersIndexed.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.data.VersionUpdata;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.BitmapUtil;
import com.calvivio.zndx.utils.PinyinUtil;
import com.calvivio.zndx.utils.SearchUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Overrides changeMainView(byte) from ZndxActivity. Nearly all listeners are anonymous instances
 * held in fields. The state they share therefore lives in fields rather than locals: the current
 * category, selection counts and drag state.
 */
public class ZndxGroups extends ZndxActivity {

	/**
	 * Non-null only while a dragged contact row floats above the screen. contactLongClick sets it
	 * together with iv. Every teardown removes iv through it, shows draggedRow again and sets both
	 * back to null.
	 */
	private WindowManager wm = null;

	/**
	 * Download progress dialog, created anew by sureUpdateListener. The download thread in
	 * downFile polls isShowing() on it, so dismissing the dialog is what cancels a running
	 * download.
	 */
	public ProgressDialog pBar;
	/**
	 * Read and cleared by LetterPopupWatcher. When it is true, the watcher queues message 100 on
	 * runHandler, which hides the letter popup, and then sets the flag back to false.
	 */
	public static boolean isRun;
	/**
	 * When false, the next updateContacts rebuilds letterFirstRow and FirstChar from the new
	 * contactList and then sets it true. Code that adds, edits or deletes contacts sets it false,
	 * and so does onResume, so the letter index follows the list.
	 */
	public static boolean lettersIndexed = false;
	// 确定是全局变量
	public static boolean startLetterSet = false;

	/**
	 * Two fixed rows built by setZXHelp. For category 2, getContactList returns this very list,
	 * and positions below its size are these rows. They carry only "name" and "photo" and no
	 * "contact_id", so click handlers test the position before reading ids.
	 */
	List<Map<String, Object>> ZXHelpContactList;
	// 定义四个显示图标id
	private static final byte MAIN_THREADS_ID = 0x00;

	/**
	 * Together with MAIN_THREADS_ID above, these are the screen indices 0 to 3, in the order of
	 * the bottom buttons. They are kept in currentViewId, passed to mainGroups.setToScreen and
	 * mapped back to buttons by changeButtonEnableState.
	 */
	private static final byte MAIN_CONTACTS_ID = 0x01;

	private static final byte MAIN_MY_CARD_ID = 0x02;

	private static final byte MAIN_MORE_ID = 0x03;

	private static final String NULL_STRING = "";

	/**
	 * Rows of the thread list. threadAdapter is built over this exact list object in onStart, so
	 * later updates clear and refill it in place; a newly assigned list would not reach the
	 * adapter. Keys follow getThreadList.
	 */
	public static List<Map<String, Object>> threadList;

	public ZndxAdapter threadAdapter;

	/**
	 * Rows of the contact list, bound to contactAdapter in onStart the same way threadList is. It
	 * is therefore changed only by clear, addAll and remove. Keys follow getContactList, and
	 * whatContactsType decides which contacts it holds.
	 */
	public static List<Map<String, Object>> contactList;

	public ZndxAdapter contactAdapter;

	/**
	 * Row count after the last updateContacts. Select-all sets contactCheckCount to it, and single
	 * taps compare the check count with it to switch the select-all label.
	 */
	private int contactSize;

	/**
	 * Row count after the last updateThreads. It plays the same role for threads that contactSize
	 * plays for contacts.
	 */
	private int threadSize;

	private TableLayout multipleThreadBottom;

	private TableLayout multipleContactBottom;

	private TableLayout topFor;

	private TableLayout normalThreadBottom;

	private TableLayout normalContactBottom;

	/**
	 * Number of rows checked in contact multi-select. Taps and select-all keep it in step, and
	 * normalContacts resets it to 0 when it leaves the mode.
	 */
	private int contactCheckCount;

	private int threadCheckCount;

	/**
	 * True while the thread select-all label reads "select none". It flips when allThreads is
	 * tapped, or when single taps make the check count reach threadSize or drop below it.
	 */
	private boolean checkAllThread;

	private boolean checkAllContact;

	/**
	 * Contact multi-select mode. While true, getContactList gives each row a "check" flag instead
	 * of the "c_imgbtn" icon. Taps toggle that flag instead of opening the contact, and long
	 * presses start no drag.
	 */
	private boolean multipleContact;

	private boolean multipleThread;

	/**
	 * Set when refresh() is called while the activity is not in front, and in onCreate. onResume
	 * clears it and broadcasts sendMessageReceive. GroupReceiver handles that broadcast by calling
	 * refresh again, now with the activity in front.
	 */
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

	/**
	 * Request codes for startActivityForResult, sorted out again in onActivityResult. The album
	 * code serves both the gallery pick and every crop step, so its branch receives both kinds of
	 * result.
	 */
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

	/**
	 * Opens ZndxContactDialog with "invite" set; the picked ids come back under REQUEST_INVITE.
	 */
	private ImageButton btnInviteFriends;

	/**
	 * Created and registered once in onResume, behind the null check there, and unregistered in
	 * onDestroy. It stays registered across pause and resume.
	 */
	private GroupReceiver mGroupReceiver;

	/**
	 * Lowercase letters a to z, in order; 26 entries, the same length as letterFirstRow.
	 */
	private static final char[] english = { 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * Static layout parameters of the floating drag image. contactLongClick fills them and adds
	 * the image. onTouchEvent changes x and y and pushes them through wm.updateViewLayout.
	 */
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();

	/**
	 * Set true when a long press starts a drag in contactLongClick. Each drop path in onTouchEvent
	 * and its dialogs sets it back to false.
	 */
	public static boolean isMove = false;

	private static View vi = null;

	boolean[] AllSelectGroup;

	/**
	 * Mirrors the "do not remind" checkbox of the update dialog. While it is true, the confirm
	 * button records the reminder setting instead of starting a download.
	 */
	static boolean isbool_checktoUpdata = false;

	/**
	 * Folder for camera captures under the external storage root. getPicFromCamera creates it with
	 * mkdir, one level only, before each capture.
	 */
	private static final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ "/DCIM/Camera");

	/**
	 * File the camera was told to write to. It is saved in onSaveInstanceState, so the
	 * REQUEST_POHOT_CAMERA result can still find the photo if the activity was recreated while the
	 * camera ran.
	 */
	File mCurrentPhotoFile;

	/**
	 * One shared bitmap for the letter popup. Each letter change draws the new letter onto it and
	 * sets it on changImage again, so no new bitmap is made per touch.
	 */
	private Bitmap defaultContactBitmap;

	private ImageView cardPhoto;

	private TextView cardName;

	private TextView cardPhone;

	private TextView cardEmail;

	private TextView cardSex;

	private MyCard card;

	/**
	 * Popup image showing the current letter while the strip is touched or the contact list
	 * scrolls. It is hidden again on most other interactions and after the delayed checks.
	 */
	private ImageView changImage;

	/**
	 * Vertical a-to-z strip beside the contact list. A touch's Y position picks a letter, and
	 * changeTextColor replaces the strip's text with a copy of letterStripText in which that
	 * letter has a blue background.
	 */
	private TextView change_textview1;

	/**
	 * Letter just before the first letter slot that holds a row, set by updateContacts; it is 'a'
	 * when no slot does. scrollContactsToLetter sends every letter up to and including it to row
	 * 0.
	 */
	private char FirstChar;

	/**
	 * Position, in the list of selectedContactsType, of the row that was long-pressed. The drop
	 * dialogs look the contact up again by this position.
	 */
	private int draggedPosition;

	View draggedRow;

	private int add;

	/**
	 * Initial of the previous contact while the letter index is rebuilt, used to detect skipped
	 * letters.
	 */
	private char lastInitial;

	/**
	 * Y of the previous touch on scrollView, so the next touch can tell whether the finger moved
	 * down or up.
	 */
	private float backY;

	/**
	 * Text of the left entry last chosen. A drop on an entry whose text equals it is answered with
	 * the "already in this group" dialog.
	 */
	String selectedGroupName;

	/**
	 * Height of the letter strip, read in onResume. scrollView's listener uses it as the scroll
	 * step around the touch point.
	 */
	private float charHeight;

	/**
	 * Groups from getContactsGroups(false). contactGroupList holds the system groups followed by
	 * these. Left entry i (from 4 on) is therefore contactGroupList[i-4], and for these groups it
	 * is also this list's entry i-4-contactSysGroupList.size().
	 */
	private ArrayList<String> contactNomGroupList;

	/**
	 * Groups from getContactsGroups(true). Their left entries sit at indices 4 to size+3, and the
	 * long-press menu refuses to rename or dissolve them.
	 */
	private ArrayList<String> contactSysGroupList;

	/**
	 * Text of the left entry currently under the finger during a drag.
	 */
	String groupName;

	/**
	 * Set by aaa to true when any phone of the contact is in the private store (IsSmPhone > 0). It
	 * picks the menu array and decides whether "remove" takes the contact out of a group or out of
	 * the private list.
	 */
	boolean isSMorNo;

	/**
	 * True between onResume and onPause. refresh() uses it to choose between refreshing now and
	 * setting refreshFlag.
	 */
	private boolean isfrontFlag;

	int isvalue;

	ImageView iv;

	private boolean notRegister;

	/**
	 * Slot in letterFirstRow for nextLetter during the rebuild: 0 is 'a' and 25 is 'z'.
	 */
	private int nextSlot;

	/**
	 * Shared spinner for the version check and for copying messages into the private store;
	 * InsertSmMessageHandler and GroupReceiver dismiss it. Some handlers declare a local
	 * ProgressDialog with the same name, and those are separate dialogs.
	 */
	ProgressDialog progressDialog;

	private float startX;

	private float startY;

	/**
	 * Plain text of the letter strip: 26 letters with a newline between each pair, 51 characters
	 * in all. 'z' therefore sits at index 50.
	 */
	private String letterStripText;

	float value1;

	float value2;

	private float x;

	private float y;

	private int myAAA = 0;

	/**
	 * Ids of the group last loaded through getConGroup, filled by FillSameNameGroupId. The rename,
	 * dissolve, add-member and remove-member calls all act on these ids, so they reach whichever
	 * group getContactList read last.
	 */
	ArrayList<Integer> idTemp = new ArrayList<Integer>();

	/**
	 * Bounce shown on newMessageCon while there are unread private messages. onStart and
	 * GroupReceiver start and cancel it.
	 */
	TranslateAnimation newMessageBounce = new TranslateAnimation(0.0F, 0.0F, 3.0F, -3.0F);

	private ArrayList<String> contactGroupList = new ArrayList<String>();

	/**
	 * Bound to the main thread. Runnables posted to it run there after the current click handler
	 * returns, so a progress dialog shown just before posting appears first.
	 */
	private Handler handler = new Handler();

	/**
	 * Carries the delayed hide checks for the letter popup, posted by the strip and list scroll
	 * listeners.
	 */
	private Handler letterPopupHandler = new Handler();

	/**
	 * Result of hasPrivateContact, read in onCreate and again after a contact is moved into the
	 * private list.
	 */
	boolean isexist = false;

	// 过滤联系人类型
	static int whatContactsType;

	// 判断是否点击在Textview.
	private boolean isClickOnTextView = false;

	/**
	 * Receives message 0 from the copy thread in insertSMMessage once all messages are copied. The
	 * spinner dismissal and the contact cache reload therefore happen on the main thread.
	 */
	private InsertSmMessageHandler insertSmHandler = new InsertSmMessageHandler();

	int pendingContactPosition = 0;

	View isView = null;

	/**
	 * One slot per letter a to z, holding the contactList row of the first contact with that
	 * initial; 0 means no row is recorded. updateContacts fills it and scrollContactsToLetter
	 * reads it.
	 */
	private int[] letterFirstRow = new int[english.length];

	/**
	 * While the letter index is rebuilt, the letter whose first row is recorded next; 97 is the
	 * char code of 'a', so 97 + i is the letter at english[i].
	 */
	private int nextLetter = 97;

	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there. Message 0 is the only one acted on.
	 */
	public class InsertSmMessageHandler extends Handler {
		// 对于UI控件的更新只能由主线程(UI线程)负责，其他线程则不允许
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The spinner may never have been made, or may already be closed; only a showing
				// dialog is cancelled.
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

    /**
     * View inflated from for_update in onCreate and set into updatadialog. That dialog is built
     * once and reused by softToupdata and initUpdateNotice.
     */
    View updataView;

	TextView tv_dialog;

	CheckBox cb_chicktoupdata;

	Button btn_sureUpdata;

	Button btn_cancelUpdata;

	/**
	 * Confirm button of the update dialog. With the box unticked, it closes the dialog and
	 * downloads from the address stored in the database. With the box ticked, it stores 2, which
	 * softToupdata treats as the weekly reminder, and only closes.
	 */
	private View.OnClickListener sureUpdateListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if (!isbool_checktoUpdata) {
				updatadialog.dismiss();
				// The horizontal style lets downFile show bytes read against the content length.
				pBar = new ProgressDialog(ZndxGroups.this);
				pBar.setTitle(R.string.downloading);
				pBar.setMessage(getString(R.string.please_wait));

				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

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
	 * Stores 2, the value softToupdata handles as a weekly reminder, then closes the dialog.
	 */
	private View.OnClickListener cancelUpdateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyDbFactory.getDBAdapter(ZndxGroups.this).updateVersionCheckTime(2);
			updatadialog.dismiss();
		}
	};

	/**
	 * Ticking stores 0, which makes onCreate skip softToupdata altogether. Unticking stores 1,
	 * which softToupdata shows on every start.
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
	 * Shared by the thread, contact and more lists; the list's view id picks the branch.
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
					// In multi-select, a tap toggles the row's check. For example, with threadSize
					// 5 and all rows checked, unchecking one leaves the count at 4, which equals
					// threadSize - 1, so the label returns to "select all". Checking the last
					// unchecked row of 5 switches it to "select none".
					if (multipleThread) {
						boolean isCheck = (Boolean) map.get("check");
						if (isCheck) {
							threadCheckCount--;
						} else {
							threadCheckCount++;
						}
						map.put("check", !isCheck);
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
						// Opens the conversation. photo_flag 0 means "photo" holds a drawable id,
						// passed as an int. Any other flag means it holds a photo URI string or
						// another value turned into text, passed as a string under the same key.
						Intent intent = new Intent(ZndxGroups.this,
								ZndxMessages.class);
						Bundle bundle = new Bundle();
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
						// The helper rows have no "check" entry, so taps on them are ignored in
						// multi-select.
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
						// A tap can arrive while a drag image from a long press still floats. The
						// image is removed and the hidden row shown again before the tap is
						// handled.
						if (wm != null && iv != null) {
							draggedRow.setVisibility(View.VISIBLE);
							wm.removeView(iv);
							iv = null;
							wm = null;
							
						}
						// The helper rows open a conversation directly. Positions 0 and 1 match
						// the order in which setZXHelp adds them, and each gets its own fixed
						// contactIds token. This branch must come before the "contact_id" lookup
						// below, which these rows lack.
						if (whatContactsType == 2) {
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
								break;
							}
						}
						Map<String, Object> map1 = contactList.get(position);
						// The tapped position is kept for the result of the password screen.
						pendingContactPosition = position;
						// The contact's numbers are checked against the private store. A private
						// contact opened outside category 3 goes through RegisterView first. That
						// result returns as REBACKTOCONTACT and opens the row at
						// pendingContactPosition. Category 3 asked for the password when it was
						// entered, so it opens directly.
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
				// Positions follow the order of getMoreList: settings, privacy, feedback, update
				// check, about, help.
				case R.id.lstMore :
					switch (position) {
						case 0 :
							toActivity(ZndxSettings.class);
							break;
						case 1 :
							toActivity(PrivacyActivity.class);
							break;
						case 2 :
							// Feedback and the update check need myOnlineFlag to be 1; otherwise a
							// "no network" message is shown.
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
												if (result.equals("")) {
													Toast.makeText(
															ZndxGroups.this,
															"您填写的内容不能为空",
															Toast.LENGTH_SHORT)
															.show();

												} else {
													// The feedback text goes to ZndxMessageService with
													// zndx.from set to 192 and the text under "message".
													// An empty text only shows a toast and sends
													// nothing.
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
									// Update-check dialog. The radio buttons are preset from the
									// stored setting before the change listener is attached, so
									// presetting writes nothing back. A stored 1 leaves all three
									// unchecked.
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
									checkUpdateDialog.show();
									VersionUpdata vu = MyDbFactory
											.getDBAdapter(ZndxGroups.this)
											.getVersionUpdata();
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
									// Each change is saved at once: weekly stores 2, monthly 3,
									// off 0, and anything else 1.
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
															whenToUpdate = 1;
															break;
													}
													MyDbFactory
															.getDBAdapter(ZndxGroups.this)
															.updateVersionCheckTime(
																	whenToUpdate);

												}
											});
									// Starts a server version check. The answer arrives as the
									// update or update_undo broadcast, and GroupReceiver dismisses
									// this progressDialog in both cases.
									btn_checkVersion
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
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


	int selectedContactsType = 0;
	//监听器
	private AdapterView.OnItemLongClickListener groupOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		//设置长按列表事件监听器
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returns true in every case, so the long press is consumed.
			switch (parent.getId()) {
			case R.id.lstContact:
				// In multi-select, long presses on contacts are ignored; otherwise
				// contactLongClick may start a drag.
				if (!multipleContact) {
					contactLongClick(contactList.get(position), position, view);
				}
				break;
			case R.id.lstThread:
				if (!multipleThread) {
					Map<String, Object> map = threadList.get(position);
					// The contact_id of a thread row may hold several ids separated by ";" or by a
					// space. A part containing "+", or longer than 8 characters, becomes -1. For
					// example, "12;+100" gives {12, -1}. A single value that is empty, starts with
					// "+", is over 8 characters or holds "#9" also maps to -1.
					String contactIds = (String) map.get("contact_id");
					final int cid[];
					if (contactIds.contains(";") || contactIds.contains(" ")) {
						String tempIds[] = null;
						if (contactIds.contains(";")) {
							tempIds = contactIds.split("\\;");
						} else if (contactIds.contains(" ")) {
							tempIds = contactIds.split("\\ ");
						}
						cid = new int[tempIds.length];
						for (int i = 0; i < tempIds.length; i++) {
							if (tempIds[i].contains("+") || tempIds[i].length() > 8) {
								cid[i] = -1;
							} else {
								cid[i] = Integer.parseInt(tempIds[i]);
							}
						}
						tempIds = null;
					} else if (contactIds.length() == 0 || contactIds.startsWith("+") || contactIds.length() > 8) {
						// As above: a number kept in place of an id, which would not parse as int
						cid = new int[] {-1};
					} else if (contactIds.contains("#9")) {
						cid = new int[] {-1};
					} else {
						cid = new int[] {Integer.parseInt(contactIds)};
					}
					String name = (String) map.get("name");
					// One participant goes straight to threadLongClick; several get a picker
					// first, whose last item deletes the thread.
					if (cid.length == 1) {
						threadLongClick(cid[0], name, position);
					} else {
						final int pos = position;
						// The name is split on commas so that each member gets one dialog item,
						// into no more parts than ids (the rest of the name, commas and all,
						// stays in the last part), and "删除" is appended as the last item, so
						// every earlier item i has its cid[i].
						final String[] names = String.valueOf(name).split("\\,", cid.length);
						final String[] shows = Arrays.copyOf(names, names.length + 1);
						shows[names.length] = "删除";
						AlertDialog.Builder Dialbuilder = new AlertDialog.Builder(ZndxGroups.this);
						Dialbuilder.setTitle("请选择:");
						Dialbuilder.setItems(shows, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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
		// One listener serves all buttons and card fields. After any branch, the letter popup is
		// hidden.
		public void onClick(View v) {
			System.out.println("---------------------groupOnClickListener--------------------");
			switch (v.getId()) {
			case R.id.btnNewContact:
				// A new contact or group changes the contact list, so the letter index is marked
				// for rebuilding.
				CreateNewContact();
				lettersIndexed = false;
				System.out.println("------------------------添加联系人----------------------");
				break;
			case R.id.btnInviteFriends:
				Intent it = new Intent(ZndxGroups.this, ZndxContactDialog.class);
				it.putExtra("invite", true);
				startActivityForResult(it, REQUEST_INVITE);
				break;
			case R.id.btnThreads:
				// changeMainView updates currentViewId and the button states before the page is
				// scrolled to that id.
				changeMainView(MAIN_THREADS_ID);
				mainGroups.setToScreen(currentViewId);
				break;
			case R.id.btnContacts:
				changeMainView(MAIN_CONTACTS_ID);
				mainGroups.setToScreen(currentViewId);
				changImage.setVisibility(View.GONE);
				break;
			case R.id.btnMycard:
				changeMainView(MAIN_MY_CARD_ID);
				mainGroups.setToScreen(currentViewId);
				break;
			case R.id.btnMore:
				changeMainView(MAIN_MORE_ID);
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
				// getSendContacts returns null when nothing is checked, so no empty send screen
				// opens.
				int sendList[] = getSendContacts();
				if (sendList == null) {
					Toast.makeText(ZndxGroups.this, "未选择联系人", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ZndxGroups.this, ZndxNewMessage.class);
					intent.putExtra("send_ids", sendList);
					startActivity(intent);
					normalContacts(false);
				}
				break;
			case R.id.backToNormalThread:
				normalThreads(false);
				break;
			case R.id.cardPhone:
				// Acts only when the card has no registered number. The text and the listener are
				// cleared so repeated taps do not send repeated requests. The register broadcast
				// later puts the number in.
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
				// Select-all sets every row's check to the new state, and the count jumps to
				// contactSize or 0 to match.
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
				// Either choice stores the sex on the card and starts ZndxMessageService with
				// zndx.from 176, as the name, e-mail and photo changes do. The card is then saved.
				builder.setItems(new String[] { "男", "女" }, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case 0:
							card.sex = "男";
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
			changImage.setVisibility(View.GONE);
			return;
		}
	};

	private View.OnTouchListener searchOnTouchListener = new View.OnTouchListener() {

		// The clear icon sits at the right edge. A touch within its 38 pixels clears non-empty
		// text and is consumed; other touches fall through to the EditText.
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.searchContact:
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
		
		// Acts only on the entry already selected. Entries after the system groups, at an index
		// greater than contactSysGroupList.size() + 3, can be renamed or dissolved; with 2 system
		// groups that is index 6 onward. idTemp holds the ids getConGroup found when this entry's
		// members were last loaded.
		public boolean onLongClick(View v) {
			System.out.println("-----------------onLongClick----------------");
			if (v == layoutContactLeft.getChildAt(whatContactsType)) {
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
								et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
								builder.setView(et);
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										// The new name is trimmed. An empty name, or a name
										// already in contactGroupList, is refused, and the input
										// filter caps typing at 4 characters.
										if (et.getText().toString().trim().length() > 4) {
											Toast.makeText(ZndxGroups.this, "分组名称不能超过4个字符", Toast.LENGTH_SHORT).show();
										} else if (et.getText().toString().trim().length() > 0) {
											if (!contactGroupList.contains(et.getText().toString().trim())) {
												String value = et.getText().toString().trim();
												int Result = MessageUtility.getContactsList(ZndxGroups.this).updateGroupName(
														value, idTemp);
												if (Result > 0) {
													layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
													TextView name = (TextView) layoutContactLeft.getChildAt(whatContactsType).findViewById(R.id.select);
													name.setText(et.getText().toString());
													// Both name lists change at the group's index. For
													// example, with 2 system groups and whatContactsType
													// 7, contactGroupList[3] and contactNomGroupList[1]
													// are set.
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
									// whatContactsType and selectedContactsType are both reset so that they
									// match the entry that is now selected.
									ZndxGroups.whatContactsType = 0;
									selectedContactsType = 0;
									contactList.clear();
									contactList.addAll(getContactList("", 0));
									contactAdapter.notifyDataSetChanged();
									changeLeftState(0, true);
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
					Toast.makeText(ZndxGroups.this, "不能对系统分组进行编辑", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		// 相机开着时本界面可能被重建, 拍的照片文件要跟过来
		if (savedInstanceState != null)
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photofile");

		scrollView = ((ScrollView) findViewById(R.id.scrollView));
		
		// Default bitmap for the letter popup; letters are drawn onto it later.
		defaultContactBitmap = BitmapUtil.createDefaultBitmap(this);
		changImage = (ImageView) findViewById(R.id.change_image);
		changImage.setImageBitmap(defaultContactBitmap);

		change_textview1 = ((TextView) findViewById(R.id.change_textview1));
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				change_textview1.setBackgroundColor(Color.GRAY);
				// Y maps to a letter by proportion: index = y × 26 / strip height, clamped to
				// 0..25. With a 520-pixel strip, y = 110 gives 5.5, which is cut to 5, the letter
				// 'f'.
				int index = (int) (event.getY() * english.length / change_textview1.getHeight());

				if (index >= english.length)
				{
					index = english.length - 1;
				}
				if (index < 0)
				{
					index = 0;
				}

				char newChar = english[index];

				BitmapUtil.drawTextOnBitmap(defaultContactBitmap, newChar);
				changImage.setVisibility(View.VISIBLE);
				changImage.setImageBitmap(defaultContactBitmap);

				scrollContactsToLetter(newChar);

				// In letterStripText every letter is followed by a newline, so letter k sits at
				// position 2k ('c' is at 4). If the letter is not found, letterPosition returns 0 and
				// 'a' is highlighted.
				int p = letterPosition(newChar);
				changeTextColor(p, p + 1);
				// Scrolls to the touch Y plus charHeight when the finger moved down since the last
				// event, and to Y minus charHeight when it moved up.
				if (event.getY() > backY)
				{
					scrollView.scrollTo(0, (int) (event.getY() + charHeight));
				}
				else
				{
					scrollView.scrollTo(0, (int) (event.getY() - charHeight));
				}
				backY = event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (change_textview1 != null)
						change_textview1.setBackgroundColor(Color.WHITE);

					if (changImage != null)
					{
						// This listener runs on the UI thread, so it does not wait here: the
						// letter popup stays one second, then runHandler hides it.
						runHandler.sendEmptyMessageDelayed(100, 1000);
					}
				}

				return true;
			}

		});

		Drawable drawableLeft = this.getResources().getDrawable(R.drawable.search_category);
		Drawable drawableRight = this.getResources().getDrawable(R.drawable.clean_all);

		LayoutInflater factory = LayoutInflater.from(this);
		// The update dialog's view and buttons are wired once here. The dialog is built below and
		// only shown later.
		updataView = factory.inflate(R.layout.for_update, null);
		btn_sureUpdata = (Button) updataView.findViewById(R.id.btnsureupdata);
		btn_cancelUpdata = (Button) updataView.findViewById(R.id.btncancelupdata);
		tv_dialog = (TextView) updataView.findViewById(R.id.tvupdata);
		cb_chicktoupdata = (CheckBox) updataView.findViewById(R.id.checkboxnotic);
		cb_chicktoupdata.setOnCheckedChangeListener(mOnCheckedChangeListener);
		btn_sureUpdata.setOnClickListener(sureUpdateListener);
		btn_cancelUpdata.setOnClickListener(cancelUpdateListener);

		updatadialog = new AlertDialog.Builder(ZndxGroups.this).setTitle(R.string.zndxsoftupdata).setView(updataView).create();

		// 标题栏
		mainGroups = (ScrollLayout) findViewById(R.id.mainGroups);
		// All four bottom buttons share groupOnClickListener.
		btnThreads = (ImageButton) findViewById(R.id.btnThreads);
		btnContacts = (ImageButton) findViewById(R.id.btnContacts);
		btnMycard = (ImageButton) findViewById(R.id.btnMycard);
		btnMore = (ImageButton) findViewById(R.id.btnMore);
		btnThreads.setOnClickListener(groupOnClickListener);
		btnContacts.setOnClickListener(groupOnClickListener);
		btnMycard.setOnClickListener(groupOnClickListener);
		btnMore.setOnClickListener(groupOnClickListener);
		mainGroups.setGroup(this);
		// 短信列表
		topFor = (TableLayout) findViewById(R.id.top);

		// The thread list starts in normal mode with nothing checked.
		threadCheckCount = 0;
		checkAllThread = false;

		normalThreadBottom = (TableLayout) findViewById(R.id.normalThreadBottom);
		multipleThreadBottom = (TableLayout) findViewById(R.id.multipleThreadBottom);
		layoutSearchThread = (LinearLayout) findViewById(R.id.layoutSearchThread);
		multipleThreadBottom.setVisibility(View.GONE);
		TextView deleteThreads = (TextView) findViewById(R.id.deleteThreads);
		TextView backToNormalThread = (TextView) findViewById(R.id.backToNormalThread);
		allThreads = (TextView) findViewById(R.id.allThreads);
		searchThread = (EditText) findViewById(R.id.searchThread);
		ImageButton btnNewMessage = (ImageButton) findViewById(R.id.btnNewMessage);
		ImageButton btnMessageStation = (ImageButton) findViewById(R.id.btnMessageStation);
		newMessageCon = (ImageView) findViewById(R.id.isNewMessage);
		btnNewMessage.setOnClickListener(groupOnClickListener);
		btnMessageStation.setOnClickListener(groupOnClickListener);
		searchThread.setOnTouchListener(searchOnTouchListener);
		// Each text change refreshes the thread list through updateThreads and shows the clear
		// icon only while there is text. multipleThreads and GroupReceiver rely on setText
		// triggering it.
		searchThread.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				System.out.println("afterTextChanged");
				System.out.println("s:" + s);
				if (TextUtils.isEmpty(s))
				{
					System.out.println("-------空------------");
					searchThread.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
				}
				else
				{
					System.out.println("-------不空------------");
					searchThread.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
				}
				System.out.println("updateThreads(s.toString());");
				updateThreads(s.toString());
			}
		});
		deleteThreads.setOnClickListener(groupOnClickListener);
		backToNormalThread.setOnClickListener(groupOnClickListener);
		allThreads.setOnClickListener(groupOnClickListener);
		// An INFINITE repeat count with REVERSE makes the animation swing up and down forever between
		// y offsets 3 and -3, taking 300 ms each way.
		newMessageBounce.setRepeatCount(Animation.INFINITE);
		newMessageBounce.setRepeatMode(Animation.REVERSE);
		newMessageBounce.setDuration(300);
		// 通讯录列表
		contactCheckCount = 0;
		checkAllContact = false;
		// Category picked in the left column, which is also that entry's child index: 0 all
		// contacts, 1 contacts with installedFlag set, 2 the two helper rows, 3 private contacts
		// (non-empty isSmContent), 4 and up the groups in contactGroupList order.
		whatContactsType = 0;
		multipleContactBottom = (TableLayout) findViewById(R.id.multipleContactBottom);
		multipleContactBottom.setVisibility(View.GONE);
		normalContactBottom = (TableLayout) findViewById(R.id.normalContactBottom);
		TextView contactsToNewMessage = (TextView) findViewById(R.id.contactsToNewMessage);
		TextView deleteContacts = (TextView) findViewById(R.id.deleteContacts);
		TextView backToNormalContact = (TextView) findViewById(R.id.backToNormalContact);
		allContacts = (TextView) findViewById(R.id.allContacts);
		btnNewContact = (ImageButton) findViewById(R.id.btnNewContact);
		btnInviteFriends = (ImageButton) findViewById(R.id.btnInviteFriends);
		layoutSearchContact = (LinearLayout) findViewById(R.id.layoutSearchContact);
		searchContact = (EditText) findViewById(R.id.searchContact);

		// Builds the helper rows before any list can ask for category 2.
		setZXHelp();

		// Left column: four fixed entries at 0 to 3, then one per group. The first entry is
		// created selected, which also makes its count view contactCount.
		layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
		addLeftContact("联系人", true);
		addLeftContact("智信好友", false);
		addLeftContact("智信助手", false);
		addLeftContact("私密", false);
		isexist = MyDbFactory.getDBAdapter(this).hasPrivateContact();
		if (isexist)
		{
			MessageUtility.getContactsList(this).getContactsList();
			layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
		}
		else
		{
			layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
		}
		// System groups come first in contactGroupList, then the others, the same order as their
		// left entries.
		contactSysGroupList = MessageUtility.getContactsList(this).getContactsGroups(true);
		contactNomGroupList = MessageUtility.getContactsList(this).getContactsGroups(false);
		contactGroupList.addAll(contactSysGroupList);
		contactGroupList.addAll(contactNomGroupList);
		for (int i = 0; i < contactGroupList.size(); i++)
		{
			addLeftContact(contactGroupList.get(i), false);
		}
		AllSelectGroup = new boolean[contactGroupList.size() + 2];
		btnNewContact.setOnClickListener(groupOnClickListener);
		btnInviteFriends.setOnClickListener(groupOnClickListener);
		searchContact.setOnTouchListener(searchOnTouchListener);
		// Text changes rebuild the contact list for the current category. leftOnClickListener and
		// multipleContacts use setText to trigger this.
		searchContact.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				System.out.println("afterTextChanged");
				if (TextUtils.isEmpty(s))
				{
					searchContact.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
				}
				else
				{
					searchContact.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
				}
				System.out.println("s:" + s.toString());
				System.out.println("w:" + whatContactsType);
				updateContacts(s.toString(), whatContactsType);
			}
		});
		contactsToNewMessage.setOnClickListener(groupOnClickListener);
		deleteContacts.setOnClickListener(groupOnClickListener);
		backToNormalContact.setOnClickListener(groupOnClickListener);
		allContacts.setOnClickListener(groupOnClickListener);
		// 名片
		cardPhoto = (ImageView) findViewById(R.id.cardPhoto);
		cardName = (TextView) findViewById(R.id.cardName);
		cardSex = (TextView) findViewById(R.id.cardSex);
		cardPhone = (TextView) findViewById(R.id.cardPhone);
		cardEmail = (TextView) findViewById(R.id.cardEmail);
		// getMyCard(this, 0) supplies the card. phoneFlag 0 marks an unregistered card: the phone
		// field shows the register prompt, and a tap starts registration. phoneFlag 1 shows the
		// stored number.
		card = ZndxMessageService.getMyCard(this, 0);
		cardPhoto.setOnClickListener(groupOnClickListener);
		cardName.setOnClickListener(groupOnClickListener);
		cardSex.setOnClickListener(groupOnClickListener);
		cardPhone.setOnClickListener(groupOnClickListener);
		cardEmail.setOnClickListener(groupOnClickListener);

		cardName.setText(card.name);// 设置姓名
		cardSex.setText(card.sex);// 设置性别
		cardEmail.setText(card.email);// 设置邮箱
		switch (card.phoneFlag)
		{
			case 0:
				ZndxMessageService.registerFlag = 0;
				notRegister = true;
				cardPhone.setText(R.string.card_register);
				break;
			case 1:
				ZndxMessageService.registerFlag = 1;
				notRegister = false;
				cardPhone.setText(card.phone);
				break;
		}
		// Makes the first onResume send the sendMessageReceive broadcast.
		refreshFlag = true;

		//检测客户端更新信息
		VersionUpdata Vu = MyDbFactory.getDBAdapter(this).getVersionUpdata();
		// Only a stored setting above 0 reaches softToupdata, which then checks the version and
		// the elapsed time.
		if(Vu.whentoUpdata>0)
		{
			softToupdata(Vu.version,Vu.whentoUpdata,Vu.updataTime,Vu.updatainterdaction,Vu.loadAddress);
		}
		// On the first start, offers a home-screen shortcut; otherwise the threads page is shown.
		if (getIntent().getBooleanExtra("isFirst", false))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("是否要创建桌面快捷方式？");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					setShortcut();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create();
			builder.show();
		}
		else
		{
			mainGroups.setToScreen(MAIN_THREADS_ID);
			changImage.setVisibility(View.GONE);
		}

		// isfrontFlag is still false here, so this call only sets refreshFlag again.
		refresh();
		initChangeTextView();

		// Assigned near the end of onCreate. letterPosition and changeTextColor read it, so touches
		// can only arrive after it is set.
		letterStripText = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\nn\no\np\nq\nr\ns\nt\nu\nv\nw\nx\ny\nz";

		// The watcher thread ends once onDestroy sets destroyed.
		new Thread(new LetterPopupWatcher()).start();
	}

	/**
	 * Returns the first position of c in letterStripText, or 0 when c is absent.
	 */
	private int letterPosition(char c)
	{
		// Linear search from the start. A character not in letterStripText, such as a digit, gives
		// 0, the position of 'a'.
		int position = 0;
		for (int i = 0, length = letterStripText.length(); i < length; i++)
		{
			if (c == letterStripText.charAt(i))
			{
				position = i;
				break;
			}
		}
		return position;
	}

	private void changeTextColor(int start, int end)
	{
		// A fresh builder on each call, so the previous highlight disappears and only [start, end)
		// is marked.
		SpannableStringBuilder style = new SpannableStringBuilder(letterStripText);
		// Guards the span start against the text length. letterPosition only returns positions
		// inside letterStripText, so this holds for any letter.
		if (start < letterStripText.length())
		{
			// 设置指定位置文字的背景色
			style.setSpan(new BackgroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			change_textview1.setText(style);
		}
	}

	private View.OnClickListener leftOnClickListener = new View.OnClickListener()
	{
		// A tap on the entry already selected does nothing. Otherwise the tapped entry is selected
		// and every other entry is deselected as the loop reaches it.
		public void onClick(View v)
		{
			System.out.println("-------------------onClick---------------");
			if (v == layoutContactLeft.getChildAt(whatContactsType))
			{
				return;
			}
			allContacts.setText("全选");
			System.out.println("----------------全选-----------------");
			for (int i = 0; i < layoutContactLeft.getChildCount(); i++)
			{
				System.out.println("i:" + i);
				if (layoutContactLeft.getChildAt(i) == v)
				{
					System.out.println("i=" + i);
					whatContactsType = i;
					System.out.println("whatContactsType:" + whatContactsType);

					// Category 2 cannot be multi-selected, so multi-select is ended first.
					if (whatContactsType == 2)
					{
						System.out.println("如果左侧点击的为智信助手，就将选择状态置于normal状态（屏蔽多选状态）");
						normalContactsView();
					}

					TextView text = (TextView) v.findViewById(R.id.select);
					String str = text.getText().toString();
					// whatContactsType has already been set to 3 when this returns.
					// changeLeftState is not called here, so the highlight stays where it was
					// until the result for RESULTFORPRIVATEMESSAGE comes back.
					if (whatContactsType == 3 && str != null && str.equals("私密"))
					{
						System.out.println("私密");
						TextView txt = (TextView) v.findViewById(R.id.select);
						selectedGroupName = txt.getText().toString();
						selectedContactsType = whatContactsType;
						Intent intent = new Intent(ZndxGroups.this, RegisterView.class);
						ZndxGroups.this.startActivityForResult(intent, RESULTFORPRIVATEMESSAGE);
						return;
					}

					// Clearing and then restoring the search text runs the watcher twice with the
					// new whatContactsType: once unfiltered, then with the old key. The count is
					// set between the two, so it shows the unfiltered size of the new category.
					String key = searchContact.getText().toString();
					searchContact.setText("");

					TextView count = (TextView) v.findViewById(R.id.count);
					if (contactList != null)
					{
						System.out.println("contactList != null");
						count.setText(contactList.size() + "");
					}
					searchContact.setText(key);
					TextView txt = (TextView) v.findViewById(R.id.select);
					selectedGroupName = txt.getText().toString();
					selectedContactsType = whatContactsType;
					// Selecting the entry also makes its count view the new contactCount.
					changeLeftState(i, true);
				}
				else
				{
					System.out.println("changeLeftState(i, false);");
					changeLeftState(i, false);
				}
			}
		}
	};
	/**
	 * Left entry last hit during a drag; the drop dialogs use it.
	 */
	int index = 0;
	/**
	 * True while the finger is over a left entry. onTouchEvent acts on a drop only when it is
	 * true.
	 */
	boolean overGroupRow = false;
	boolean ismyDialog = false;
	// 界面已销毁, LetterPopupWatcher 随之结束
	private volatile boolean destroyed = false;

	// 每秒检查一次 isRun，需要时通知界面隐藏字母提示图
	class LetterPopupWatcher implements Runnable
	{
		/**
		 * This thread runs until the activity is destroyed. It wakes every second and, when isRun
		 * is set, asks the UI thread to hide the letter popup.
		 */
		public void run()
		{
			// Wakes once a second, so a set isRun is noticed within about a second.
			while (!destroyed)
			{
				if (isRun)
				{
					Message msg = runHandler.obtainMessage();
					msg.what = 100;
					msg.sendToTarget();
					isRun = false;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created as a field on the main thread, so messages sent from the watcher thread are handled
	 * there.
	 */
	Handler runHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 100 is the hide-popup message sent by LetterPopupWatcher, or a second after a lift on the
			// letter strip.
			if (msg.what == 100)
			{
				changImage.setVisibility(View.GONE);
			}

		}
	};
	/**
	 * Maps a picked letter to a row in lstContact using letterFirstRow[], which holds one start row per
	 * letter a-z; a value of 0 is treated as "letter has no contacts".
	 */
	private void  scrollContactsToLetter(char ch){
		// Finds the letter's slot; characters outside a to z change nothing.
		for (int i = 0; i < english.length; i++) {
			if(ch == english[i]){
				int x =  letterFirstRow[i];
				System.out.println("save  "+(char)(i+'a')+"  "+ x);
				// Letters after FirstChar use their own slot, or walk forward to the next slot
				// that holds a row. For example, if 'd' and 'e' hold 0 and 'f' holds 12, picking
				// 'd' scrolls to row 12. Letters up to FirstChar go to row 0. If the walk finds
				// nothing, x stays 0 and the list goes to the top.
				if(ch>FirstChar){
					while(true){//将索引改为最接近的一个
						if(x==0&&i<english.length-1){
							// The post-increment checks letterFirstRow[i] and then advances i, so
							// letterFirstRow[i-1] is the entry that was just tested.
							if(letterFirstRow[i++]!=0){
								x = letterFirstRow[i-1];
								break;
							}
						}else {
							break;
						}
					}
				}else {
					x = 0;
				}
				lstContact.setSelection(x);//选择对应的索引
				break;
			}
		}
	} 
	/**
	 * Touch handling for the strip itself. DOWN and MOVE pick a letter by the same Y proportion as
	 * scrollView's listener, show it in the popup, scroll the list and highlight the letter.
	 * touchState records the last action (0 down, 2 move, 6 up, 4 other) for the delayed checks.
	 */
	public  void  initChangeTextView(){
		change_textview1.setOnTouchListener(new View.OnTouchListener() {
			int touchState = 4;
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int index;
				char i;  int position;
				// Tells the next onScroll of the contact list that the strip caused the scroll, so
				// it skips recomputing the highlight.
				isClickOnTextView = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					change_textview1.setBackgroundColor(Color.GRAY);
					touchState = 2;
					index = (int) (event.getY()*english.length/change_textview1.getHeight());
					if(index>=english.length){
						index = english.length - 1;
					}
					if(index<0){
						index = 0;
					}
					
					i = english[index];
					BitmapUtil.drawTextOnBitmap(defaultContactBitmap,i);
					changImage.setVisibility(View.VISIBLE);
					changImage.setImageBitmap(defaultContactBitmap);
					scrollContactsToLetter(i);					
					position = letterPosition(i);
					changeTextColor(position, position+1);
					break;
				// Lifting the finger hides the popup at once.
				case MotionEvent.ACTION_UP:
					change_textview1.setBackgroundColor(Color.WHITE);
					changImage.setVisibility(View.GONE);
					touchState = 6;
					letterPopupHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(touchState != 0&&touchState ==2);
						}
					}, 1000);
					change_textview1.setBackgroundColor(Color.WHITE);

					break;
				case MotionEvent.ACTION_DOWN:
					change_textview1.setBackgroundColor(Color.GRAY);
					touchState = 0;
					index = (int) (event.getY()*english.length/change_textview1.getHeight());
					i = english[index];
					BitmapUtil.drawTextOnBitmap(defaultContactBitmap,i);//设置所选的索引字母
					changImage.setVisibility(View.VISIBLE);
					changImage.setImageBitmap(defaultContactBitmap);
					scrollContactsToLetter(i);					
					position = letterPosition(i);
					changeTextColor(position, position+1);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					changImage.setVisibility(View.GONE);
					touchState = 4;
					letterPopupHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(touchState != 0&&touchState ==2);
						}
					}, 1000);
					change_textview1.setBackgroundColor(Color.WHITE);
					break;
				default:
					// Hides the popup a second later unless a DOWN or MOVE came in the meantime.
					// The runnable reads touchState when it runs, not when it is posted.
					touchState = 4;
					letterPopupHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(touchState != 0&&touchState !=2){
								changImage.setVisibility(View.GONE);
							}
						}
					}, 1000);
					change_textview1.setBackgroundColor(Color.WHITE);
					break;
				}
				// Returns true so the strip receives the rest of the gesture.
				return true;
			}
		});
	}
	@Override
	public void onStart()
	{
		super.onStart();
		changImage.setVisibility(View.GONE);//将索引的label 设为隐藏
		
		ListView lstThread = (ListView)findViewById(R.id.lstThread);
		// New lists and adapters are made on each start. The static threadList and contactList are
		// replaced, and their earlier rows are dropped.
		threadList = new ArrayList<Map<String,Object>>();
		threadAdapter = new ZndxAdapter(this, threadList, R.layout.thread_item, 
				new String[] {"name", "message", "time", "photo", "install", "count", "unread_count", "check", "right" }, 
				new int[] {R.id.t_names, R.id.t_texts, R.id.t_times, R.id.t_contactPhoto, R.id.t_contactInstall, R.id.t_messageCount, R.id.t_unreadCount ,R.id.t_check, R.id.t_right });
		lstThread.setAdapter(threadAdapter);
		lstThread.setOnItemClickListener(groupOnItemClickListener);
		lstThread.setOnItemLongClickListener(groupOnItemLongClickListener);
		
		lstContact = (ListView)findViewById(R.id.lstContact);
		contactList = new ArrayList<Map<String,Object>>();
		contactAdapter = new ZndxAdapter(this, contactList, R.layout.contact_item, 
				new String[] {"name", "show_phone", "photo", "install", "count",  "check", "c_imgbtn"  }, 
				new int[] {R.id.c_names, R.id.c_phones, R.id.c_contactPhoto, R.id.c_contactInstall, R.id.c_phoneCount, R.id.c_check,R.id.c_imgbtn });
		lstContact.setAdapter(contactAdapter); 
		lstContact.setOnItemClickListener(groupOnItemClickListener);
		lstContact.setOnItemLongClickListener(groupOnItemLongClickListener);
		
		// Both lists start unfiltered here, while whatContactsType keeps the category chosen
		// before.
		updateThreads( "" );
		updateContacts( "", whatContactsType );
		//读取未读短消息数量
		int result = MyDbFactory.getDBAdapter(this).getUnReadPrivateMessages();
		// Any unread private message shows the bouncing icon; none hides it and stops the
		// animation.
		if(result>0){
			newMessageCon.setVisibility(View.VISIBLE);
			newMessageCon.startAnimation(newMessageBounce);
		}else {
			newMessageBounce.cancel();
			newMessageCon.clearAnimation();
			newMessageCon.setVisibility(View.INVISIBLE);
		}
		// The More list is rebuilt with its six fixed items on each start.
		ListView lstMore= (ListView)this.findViewById(R.id.lstMore);	
		ZndxAdapter MoreAdapter=new ZndxAdapter(this,
				getMoreList(), R.layout.more_item, new String[] {"item_name"}, new int[]{R.id.moreItem});
		lstMore.setAdapter(MoreAdapter);
		lstMore.setOnItemClickListener( groupOnItemClickListener );
		
		// Reloads the contact cache after the list above was built from it.
		MessageUtility.getContactsList(this).getContactsList();
		// 上下滑动事件
		lstContact.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last scroll state, read again by the delayed hide so the popup is only hidden if the
			// list is still idle.
			private int scollState;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lstContactScrollX = lstContact.getScrollX();
				this.scollState = scrollState;
				// A floating view added through wm is torn down on any scroll, and draggedRow is
				// shown again in its place; both references are cleared so this runs only once.
				if(wm!=null&&iv!=null){
					draggedRow.setVisibility(View.VISIBLE);
					wm.removeView(iv);
					iv = null;
					wm = null;
					return ;
				}
				// While the list scrolls, the popup is shown. One second after scrolling stops, it
				// is hidden if no new scroll has begun.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://状态停止时
						letterPopupHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(scollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
								{	
									changImage.setVisibility(View.GONE);
								}
							}
						}, 1000);
						break;
					default :
						changImage.setVisibility(View.VISIBLE);
				} 
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(wm!=null&&iv!=null){
					draggedRow.setVisibility(View.VISIBLE);
					wm.removeView(iv);
					iv = null;
					wm = null;
					return ;
				}
				
				if(isClickOnTextView){
					isClickOnTextView = false;
					return;
				}
				
				// The row in the middle of the visible range picks the letter: with
				// firstVisibleItem 10 and 7 rows visible, it is row 13. Its name's first character
				// goes onto the popup bitmap, and that character's PinyinUtil letter is
				// highlighted in the strip.
				int firstVisibleTem = firstVisibleItem + visibleItemCount / 2;
				
				// An empty list hides the strip.
				if(contactList.size()==0){
					change_textview1.setVisibility(View.GONE);
					
				}
				if (contactList.size() > firstVisibleTem) {
					char i= contactList.get( firstVisibleTem ).get("name").toString().charAt(0);
					//首字母
					BitmapUtil.drawTextOnBitmap(defaultContactBitmap,i);
					char  c = PinyinUtil.toPinYin(i);//首字母拼音
					int position = letterPosition(c);
					changeTextColor(position, position+1);
				}
			}
		});
		// 上下滑动事件结束
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// ZndxMessages sets showMoreOnReturn to ask for the More page on return; the flag is
		// cleared after use.
		if(ZndxMessages.showMoreOnReturn){
			this.changeMainView(MAIN_MORE_ID);
			mainGroups.setToScreen(currentViewId);
			ZndxMessages.showMoreOnReturn = false;
		}
		
		charHeight=change_textview1.getHeight();
    	// The contact list may have changed while the activity was away, so the letter index is
    	// rebuilt on the next update.
    	ZndxGroups.lettersIndexed = false;
    	changImage.setVisibility(View.GONE);
    	
    	if ( mGroupReceiver == null ){
    		IntentFilter filter = new IntentFilter(); 
        	// Priority 30 orders this receiver among others for ordered broadcasts. For msgReceive
        	// and create it calls abortBroadcast, so lower-priority receivers do not get them.
        	filter.setPriority(30);
        	filter.addAction("com.calvivio.zndx.msgReceive"); 
        	filter.addAction("com.calvivio.zndx.contactChangeReceive"); 
        	filter.addAction("com.calvivio.zndx.sendMessageReceive"); 
        	filter.addAction("com.calvivio.zndx.threadRefresh");
        	filter.addAction("com.calvivio.zndx.create");
        	filter.addAction("com.calvivio.zndx.register");
        	filter.addAction("com.calvivio.zndx.update");
        	filter.addAction("com.calvivio.zndx.update_undo");
        	filter.addAction("notnetwork");
        	mGroupReceiver = new GroupReceiver();
        	this.registerReceiver(mGroupReceiver, filter);
    	}
    	InputStream is = null;
    	// The card photo lives in myhead.jpg under the app's file directory. writeMyheadFile
    	// writes it and deleteHeadToDefault deletes it.
    	File fileheader = new File(MessageUtility.getFileDirectory()
				+ "/myhead.jpg");
    	if(fileheader.exists()){
    		try {
    			is = this.getContentResolver()
    			.openInputStream(Uri.fromFile(fileheader));
				// The decoded bitmap goes through getRCB, and either the result or the default
				// avatar is shown. The decoded bm is recycled afterwards.
				Bitmap bm= BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap mRCB = BitmapUtil.getRCB(bm);
    			if(mRCB!=null){
    				cardPhoto.setImageBitmap(mRCB);
    			}else {
    				cardPhoto.setImageResource(R.drawable.card_avatar);
    			}
    			if (bm != null && !bm.isRecycled()) {
    				bm.recycle();
    			}
				
			} catch (FileNotFoundException e) {
				cardPhoto.setBackgroundResource(R.drawable.card_avatar);
				e.printStackTrace();
			}
    	}else{
    		cardPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_avatar));
    	}
    	isfrontFlag = true;
    	
    	// A refresh requested while away is carried out now by broadcasting sendMessageReceive to
    	// this activity's own receiver.
    	if(refreshFlag){
    		refreshFlag = false;
    		Intent intent = new Intent();
             intent.setAction("com.calvivio.zndx.sendMessageReceive");
             sendBroadcast(intent);
    	}
	}
	@Override
	public void onPause(){
		super.onPause();
		isfrontFlag = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the camera target file across recreation; onCreate reads it back.
		super.onSaveInstanceState(outState);
		outState.putSerializable("photofile", mCurrentPhotoFile);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops LetterPopupWatcher within about a second.
		destroyed = true;
		System.out.println( "-------------------注销中-------------------" );
		unregisterReceiver(mGroupReceiver);
	}

	// 显示上下文菜单---------------------------------------------------------------------------------------
	public void aaa(View v) {

		// Opens the menu for a contact row. The row position comes from the view's tag as an
		// integer, and helper rows in category 2 get no menu.
		System.out.println("----------------------aaa------------------");
		isView = v;
		final int pos = Integer.parseInt(v.getTag().toString()); // 获取tag的值 为整形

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
		int smid = MyDbFactory.getDBAdapter(this).IsSmPhone(str, this);
		
		if (smid > 0) {
			isSMorNo = true;
		} else {
			isSMorNo = false;
		}

		// The menu array depends on the category, the private status and whether a private
		// password exists. Categories 0 and 1 use contact_long_8 for private contacts, _3 with no
		// password and _1 otherwise. Category 3 uses _2. Other categories use _2, _7 or _10 in the
		// same order.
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

		final int _id = id;
		Dialbuilder.setItems(id, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen entry is matched by its text, so the labels in these arrays must
				// equal the strings compared below.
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
					bundle.putInt("photoFlag", photo_flag);
					if (photo_flag == 0) {
						bundle.putInt("photo", (Integer) map.get("photo"));
					} else {
						bundle.putString("photo", (String) map.get("photo"));
					}
					bundle.putInt("install", (Integer) map.get("install"));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (Value.equals("拨号")) {
					// One number is dialed at once; several open a picker.
					ArrayList<String> phones = MessageUtility
							.getContactsList(ZndxGroups.this)
							.getPhonesByContactId(
									(Integer) map.get("contact_id"));
					if (phones.size() == 1) {
						call(phones.get(0));
					} else {
						chooseWhichToCall(phones.toArray(new String[phones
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
					 // Opens the system editor on the contact's URI and marks the letter index for
					 // rebuilding.
					 Intent Edit=new Intent(Intent.ACTION_EDIT);
			         Edit.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (Integer) map.get("contact_id")));
					 startActivity(Edit);
					 lettersIndexed=false; //标识为可以修改
				} else if (Value.equals("添加到私密联系人")) {
					// Moving into the private list: updatePhone2Sm with type 1 marks the numbers.
					// If the contact has threads, their messages are copied into the private store
					// under the first number. The cache and the list are then reloaded.
					final ProgressDialog progressDialog = ProgressDialog.show(ZndxGroups.this, "数据转移中...", "请 等待...", true, false);
					handler.post(new Runnable() {
						public void run(){
							int contactId = (Integer) map.get("contact_id");
							ContactClass isconcc = MessageUtility.getContactsList(
									ZndxGroups.this).contactIndex.get(contactId);
							ArrayList<String> phones = isconcc.phoneNumbers;
							String[] isphones = phones.toArray(new String[phones
									.size()]);
							if (updatePhone2Sm(isphones, 1) <= 0) {
								Toast.makeText(ZndxGroups.this, "添加私密联系人失败",
										Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							} else {
								ThreadClass tempTc = MessageUtility
										.getThreadsList(ZndxGroups.this).idx_list
										.get(String.valueOf(contactId));
								if (tempTc != null) {
									ArrayList<Integer> threadids = tempTc.threadId;
									int[] threads = new int[threadids.size()];
									for (int i = 0; i < threads.length; i++) {
										threads[i] = threadids.get(i);
									}
									MessageList messageList = MessageUtility
											.getMessageList(ZndxGroups.this,
													contactId, threads);
									insertSMMessage(messageList, isphones[0], threadids);
									refresh();
								}

								MessageUtility.getContactsList(ZndxGroups.this)
										.getContactsList();
								updateContacts("", whatContactsType);
								layoutContactLeft.getChildAt(3).setVisibility(
										View.GONE);

								progressDialog.dismiss();
								Toast.makeText(ZndxGroups.this, "添加私密联系人成功",
										Toast.LENGTH_LONG).show();
								lettersIndexed = false;
							}
						}
					});
				} else if (Value.equals("删除")) {

					// Deleting asks first. On confirm, delContactByIds removes the contact in the
					// background, the row at pos is dropped, and deleteContacts removes the cache
					// entry and the data rows.
					AlertDialog.Builder Deletebuilder = new AlertDialog.Builder(
							ZndxGroups.this);
						Deletebuilder
						.setTitle(getString(R.string.make_sure_delete) + map.get("name") + getString(R.string.what));
						Deletebuilder.setPositiveButton(R.string.make_sure,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									int id = (Integer) contactList.get(pos).get("contact_id");
									
									delContactByIds(id);
									contactList.remove(pos);

									deleteContacts(id);
									contactAdapter.notifyDataSetChanged();
										
								}
							});
					Deletebuilder.setNegativeButton(R.string.cancel, null);	
					Deletebuilder.create();
					Deletebuilder.show();
					lettersIndexed=false;
				} else if (Value.equals("移出分组")) { //把联系人从分组移除
					// Outside the private list, "remove" takes the contact out of the group whose
					// ids are in idTemp and lowers the count when the result is non-zero. For a
					// private contact, updatePhone2Sm with type 0 unmarks the numbers and moves
					// their messages back.
					if (!isSMorNo) {
						int contact_id = (Integer) map.get("contact_id");
						if (idTemp.size() > 0) {
							if (MessageUtility.getContactsList(ZndxGroups.this).RemoveContactInGroup(contact_id, idTemp) != 0) {
								
								contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString())-1));
								Toast.makeText(ZndxGroups.this,"移出成功", Toast.LENGTH_LONG).show();
								lettersIndexed = false;
							}
						}
					} else {  // 把这个从私密联系人移除,
						int contactId = (Integer) map.get("contact_id");
						ArrayList<String> phones = MessageUtility.getContactsList(ZndxGroups.this).contactIndex.get(contactId).phoneNumbers;
						String[] isphones = phones.toArray(new String[phones.size()]);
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
							lettersIndexed = false;
						} else {
							Toast.makeText(ZndxGroups.this, "移出失败",
									Toast.LENGTH_LONG).show();
						}
					}

				}else if(Value.equals("设置私密短信密码")){
					// With the password screen done, the result returns under
					// REQUESTSETPRIVATEKEY.
					Intent intent=new Intent(ZndxGroups.this,IntoPasswordActivity.class);
					startActivityForResult(intent, REQUESTSETPRIVATEKEY);
					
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
	
		// Only RESULT_OK results are handled; any other result does nothing.
		if (resultCode == Activity.RESULT_OK) {
	
				if (requestCode == REQUEST_INVITE) {
					// Invitations. Ids of 0 or less are skipped, and the names are joined with
					// commas for the title. On confirm, each contact with one number is invited at
					// once; a contact with several numbers gets its own picker.
					final int[] ids = data
							.getIntArrayExtra("result_ids");
					if (ids == null || ids.length == 0) {
						return;
					}
					final ArrayList<ContactClass> contacts = new ArrayList<ContactClass>();
					StringBuilder sbName = new StringBuilder();
					for (int i = 0; i < ids.length; i++) {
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
				} else if (requestCode == REQUEST_POHOT_ALBUM) {
					Bundle extras = data.getExtras();
					// The camera result comes back as a bitmap under "data". It is passed through
					// getRCB before it is shown and saved. A picker that ignores the crop extras
					// returns only the picked image, which then goes through the crop step as a
					// camera photo does.
					if (extras == null || extras.get("data") == null) {
						if (data.getData() != null) {
							doCropPhoto(data.getData());
						}
						return;
					}
					Bitmap reback = BitmapUtil.getRCB((Bitmap) extras.get("data"));
	
					cardPhoto.setImageBitmap(reback);
					// The file is written before InsertMyPhoto, and the returned photo id is
					// stored on the card before the card flag is set to 1. A file that could not
					// be written leaves the card as it was.
					if (writeMyheadFile(reback, MessageUtility
							.getFileDirectory()
							+ "/myhead" + ".jpg") == null) {
						return;
					}
	
					// The photo row is inserted and its id is stored on the card; only then is the
					// card's photo flag set.
					int PhotoId = InsertMyPhoto();
	
					updateMyCardPhoto(PhotoId);
	
					updateMyCardPhotoFlag(1);
					// 启动上传的Service
					Intent intent = new Intent(this, ZndxMessageService.class);
					intent.putExtra("zndx.from", 176);
					startService(intent);
				} else if (requestCode == REQUEST_POHOT_CAMERA) {
	
					// The full photo was written to mCurrentPhotoFile and now goes through the
					// crop step. The crop result returns as REQUEST_POHOT_ALBUM.
					doCropPhoto(Uri.fromFile(mCurrentPhotoFile));
				} else if (requestCode == REQUEST_ADD_CONTACT) { // 返回来的
					// Adding members. add starts at the number of ids and drops by one for each id
					// already listed, so the count grows by the new ones only: 3 ids with one
					// already listed add 2. In category 3, each contact is moved into the private
					// list instead, with its messages copied.
					final int[] ids = data
							.getIntArrayExtra("result_ids");
					if (ids == null || ids.length == 0) {
						return;
					}
					boolean onAddContact = false;
					int add=ids.length;
					for (int i = 0; i < ids.length; i++) {
						ContactClass cc = MessageUtility.getContactsList(this)
								.getContactByContactId(ids[i]);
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
								for (j = 0; j < contactList.size(); j++) { // 待判重
									int keyid = (Integer) contactList.get(j).get(
											"contact_id");
									if (keyid == ids[i]) {
										add--;
										break;
									}
								}
								if (j == contactList.size()) {
									// insertContactsInGroup returns 0 on success. idTemp holds the
									// group being viewed.
									if (MessageUtility.getContactsList(this)
											.insertContactsInGroup(idTemp, ids[i]) == 0) {
										onAddContact = true;
									}
								}
							}
						}
					}
					// After private moves, threads are refreshed and the contact cache is
					// reloaded.
					if (whatContactsType == 3) {
						refresh();
						MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
					}
					
					if (onAddContact) {
						Toast.makeText(this, "添加分组成员成功", Toast.LENGTH_SHORT).show();
					}
					contactCount.setText(String.valueOf(Integer.parseInt(contactCount
								.getText().toString())+ add));
				} else if (requestCode == REBACKTOCONTACT) {//输入私密联系人密码成功后跳转
					boolean te = data.getBooleanExtra("isin", false);
					if (te) {
						// pendingContactPosition is the position of the row tapped before the password
						// screen opened. The list must not change in between.
						Map<String, Object> map = contactList.get(pendingContactPosition);
						toContact((Integer) map.get("contact_id"),
								(String) map.get("name"),
								(Integer) map.get("install"),
								(Integer) map.get("photo_flag"), map.get("photo")); // 跳转到联系人界面
					} else {
						Toast.makeText(this, "密码输入错误不能进入", Toast.LENGTH_LONG)
								.show();
					}
				} else if (requestCode == RESULTFORPRIVATEMESSAGE) {

					// Password result for the private category. On success, category 3 is loaded,
					// and the search text is cleared and restored so the list is also refiltered
					// with it. Entry 3 is selected and every other entry deselected. On failure,
					// entry 0 is selected the same way.
					boolean te = data.getBooleanExtra("isin", false);
					if (te) {
						MessageUtility.getContactsList(this).getContactsList();
						whatContactsType = 3;
						View v = layoutContactLeft.getChildAt(whatContactsType);
						String search = searchContact.getText().toString();
						searchContact.setText(""); // 清除掉搜索关键字
						TextView count = (TextView) v.findViewById(R.id.count);
						
						if (whatContactsType == 3) {
							MessageUtility.getContactsList(this).getContactsList();
							updateContacts("", whatContactsType);
						}
						count.setText("" + contactList.size());
	
						searchContact.setText(search); // 置上搜索关键字
						changeLeftState(3, true); // 设置此状态是被选中的
						for (int i = 0; i < layoutContactLeft.getChildCount(); i++) {
							if (i == 3) {
								changeLeftState(i, true);
							} else {
								changeLeftState(i, false);
							}
						}
					} else { // 如果密码没输对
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
					}else if (requestCode == REQUESTSETPRIVATEKEY) {
						// A setkey value of "-1" means setting the password failed. Any other value
						// is the new password and is shown to the user.
						String keyset=data.getExtras().getString("setkey");
						if("-1".equals(keyset)){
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

    /**
     * 处理键盘事件
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // true means the key is consumed.
        boolean result = true;
        // HOME during a drag removes the floating image, and the key is left unconsumed.
        if (keyCode == KeyEvent.KEYCODE_HOME && wm != null
                && iv != null) {
            draggedRow.setVisibility(View.VISIBLE);
            wm.removeView(iv);
            iv = null;
            wm = null;
            result = false;
        } else {
            switch (keyCode) {

            // 如果在多选状态，切换成单选状态
            case KeyEvent.KEYCODE_BACK:
                // BACK reloads the contact cache and list on every press, then tears down any
                // drag.
                MessageUtility.getContactsList(this).getContactsList();
                updateContacts("", whatContactsType);

                if (wm != null && iv != null) {

                    draggedRow.setVisibility(View.VISIBLE);
                    wm.removeView(iv);
                    iv = null;
                    wm = null;
                }
                // Only the first event of a held key acts. Multi-select is left first. Otherwise a
                // second press within 2300 ms finishes: a press at 5000 ms stores the time, and a
                // press at 6500 ms comes 1500 ms later and exits.
                if (event.getRepeatCount() == 0) {
                    if (multipleThread && currentViewId == MAIN_THREADS_ID) {
                        normalThreads(false);
                        break;
                    } else if (multipleContact && currentViewId == MAIN_CONTACTS_ID) {
                        normalContacts(false);
                        break;
                    } else {
                        long time = event.getEventTime();
                        if (time - keyDownTime < 2300) {
                            finish();
                        } else {
                            keyDownTime = time;
                            Toast.makeText(this, R.string.exit_launcher,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // 多选状态下屏蔽menu键
            case KeyEvent.KEYCODE_MENU:
                // MENU returns true only in multi-select on its own page; otherwise it returns
                // false without calling super.
                result = multipleThread && currentViewId == MAIN_THREADS_ID
                        || multipleContact && currentViewId == MAIN_CONTACTS_ID;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;

    }

    /**
     * The menu is rebuilt on every opening from the current page. Item ids start at 1 on each
     * page, so onOptionsItemSelected switches on currentViewId before the id. The card and More
     * pages get an empty menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // 移除以前添加的Menu
        menu.clear();

        // 根据当前所在View创建Menu
        switch (currentViewId) {
        case MAIN_THREADS_ID:
            menu.add(0, 1, 0, R.string.check_more).setIcon(
                    R.drawable.menu_check);
            menu.add(0, 2, 0, R.string.search_message).setIcon(
                    R.drawable.menu_search);
            menu.add(0, 3, 0, R.string.setting).setIcon(
                    R.drawable.menu_setting);
            break;
        case MAIN_CONTACTS_ID:
            menu.add(0, 1, 0, R.string.check_more).setIcon(
                    R.drawable.menu_check);
            menu.add(0, 2, 0, R.string.setting).setIcon(
                    R.drawable.menu_setting);
            break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (currentViewId) {
        case MAIN_THREADS_ID:
            switch (item.getItemId()) {
            case 1:
                multipleThreads();
                return true;
            case 2:
                toActivity(ZndxSearchMessages.class);
                return true;
            case 3:
                // Only mainGroups moves to the More page here; currentViewId and the buttons stay
                // as they were.
                mainGroups.setToScreen(MAIN_MORE_ID);
                changImage.setVisibility(View.GONE);
                return true;
            }
            break;
        case MAIN_CONTACTS_ID:
            switch (item.getItemId()) {
            case 1:
                // Category 2 cannot enter multi-select.
                if (whatContactsType != 2) {
                    multipleContacts();
                } else {
                    Toast.makeText(this, "不能对小助手进行多选", Toast.LENGTH_LONG).show();
                }
                return true;
            case 2:
                toActivity(ZndxSettings.class);
                return true;
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 在前台时直接刷新会话，否则标记为待刷新
    private void refresh() {
        // In front, threads are refreshed now; otherwise onResume does it later through
        // refreshFlag.
        if (isfrontFlag) {
            ServiceTransaction.refreshThread(this);
        } else {
            refreshFlag = true;
        }

    }

    // 创建快捷方式
    private void setShortcut() {

        // A launcher broadcast asks for a home-screen icon that starts Start with ACTION_MAIN.
        // "duplicate" false asks the launcher not to add a second icon.
        Intent shortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");// 发送广播
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));// 获取快捷键的名称
        shortcutIntent.putExtra("duplicate", false); // 不允许重复创建
        ComponentName comp = new ComponentName(this, Start.class);
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.setComponent(comp);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.icon));

        sendBroadcast(shortcutIntent);// 发送广播。OK

    }

    // 有新版本时提示更新
    public void softToupdata(String zxnew_version, int whento_updata, long whattime, String content,
            final String adress) {
        // Versions are compared with String.compareTo, character by character, so "1.2" is below
        // "1.3". Nothing shows when the service's version is empty. Value 1 shows at once. Value 3
        // waits 2592000000 ms (30 × 86400000) and then falls into 2. Value 2 shows once 604800000
        // ms (7 days) have passed since whattime. Other values show nothing.
        if (!TextUtils.isEmpty(ZndxMessageService.version) &&
                ZndxMessageService.version.compareTo(zxnew_version) < 0) {
            switch (whento_updata) {
            case 1:
                tv_dialog.setText(
                        getString(R.string.newversiontoupdatanotic) + "\n" + getString(R.string.versionnumber)
                                + zxnew_version + "\n" + getString(R.string.updatacontent) + content);
                updatadialog.show();
                break;
            case 3:
                // 距上次提示未满30天; 满30天也就满了7天, 照 2 提示
                if (System.currentTimeMillis() - whattime < 2592000000L) {
                    break;
                }
            case 2:
                long timeOther = System.currentTimeMillis();
                // 距上次提示已满7天
                if (timeOther - whattime >= 604800000L) {
                    tv_dialog.setText(getString(R.string.newversiontoupdatanotic) + "\n"
                            + getString(R.string.versionnumber)
                            + zxnew_version + "\n" + getString(R.string.updatacontent)
                            + content);
                    updatadialog.show();
                }
                break;
            }
        }
    }

    /**
     * Background download with DefaultHttpClient. The content length becomes the progress maximum,
     * and data is copied in 1024-byte chunks into zndx.apk in the app's file directory. Network
     * errors send the notnetwork broadcast; success posts downloadDone to the main thread.
     */
    private void downFile(final String url) {
        pBar.show();
        // 在新线程中下载安装包到本应用的文件目录 (别的应用改不了它, 安装器可读)
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet getif = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(getif);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    pBar.setMax((int) length);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        fileOutputStream = openFileOutput("zndx.apk", MODE_WORLD_READABLE);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (!pBar.isShowing()) {
                                // 取消了下载: 关掉文件与连接, 删掉下了一半的包
                                fileOutputStream.close();
                                getif.abort();
                                deleteFile("zndx.apk");
                                return;
                            }
                            pBar.setProgress(count);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    downloadDone();
                } catch (ClientProtocolException e) {
                    notnetworkBroadcast();
                } catch (IOException e) {
                    notnetworkBroadcast();
                }
            }
        }.start();

    }

    /**
     * The download thread reports errors through this broadcast. GroupReceiver then runs
     * notnetwork on the main thread, which dismisses pBar and shows a toast.
     */
    private void notnetworkBroadcast() {
        Intent intent = new Intent();
        intent.setAction("notnetwork");
        sendBroadcast(intent);
    }

    private void notnetwork() {
        pBar.dismiss();
        Toast.makeText(this, "网络状态不稳定，请在网络情况良好时重试。", Toast.LENGTH_SHORT).show();
    }

    // 这里不能直接调用关闭哦,这同过Handler来处理拉
    private void downloadDone() {
        handler.post(new Runnable() {
            public void run() {
                pBar.cancel();
                installApk();
            }
        });
    }

    /**
     * Opens the downloaded file with the package-archive MIME type. getFileStreamPath resolves the
     * same name that openFileOutput wrote.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getFileStreamPath("zndx.apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // 新建联系人方式
    private void CreateNewContact() {
        // Choices: 0 opens the system new-contact screen, 1 creates a group, 2 picks members to
        // add, which return as REQUEST_ADD_CONTACT. Categories 0 to 2 use contact_create_dig_sys,
        // and the others use contact_create_dig.
        System.out.println("--------------CreateNewContact-----------------");
        AlertDialog.Builder Dialbuilder = new AlertDialog.Builder(this);
        int str = 0;
        Dialbuilder.setTitle(R.string.makechoose);
        if (whatContactsType == 0 || whatContactsType == 1 || whatContactsType == 2) {
            str = R.array.contact_create_dig_sys;
        } else {
            str = R.array.contact_create_dig;
        }

        Dialbuilder.setItems(str,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            Uri insertUri = ContactsContract.Contacts.CONTENT_URI;
                            Intent insertIntent = new Intent(Intent.ACTION_INSERT, insertUri);
                            startActivity(insertIntent);
                            lettersIndexed = false;
                            break;
                        case 1:
                            System.out.println("-----------张三修改添加分组---------------");
                            AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
                            builder.setMessage("请输入分组名称:");
                            builder.setTitle("提示");
                            final EditText et = new EditText(ZndxGroups.this);
                            InputFilter[] filters = { new InputFilter.LengthFilter(4) };
                            et.setFilters(filters);
                            builder.setView(et);
                            builder.setPositiveButton(
                                    "确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            if (et.getText().toString().trim().length() > 4) {
                                                Toast.makeText(ZndxGroups.this, "名称不能超过4个字符", Toast.LENGTH_SHORT)
                                                        .show();
                                                return;
                                            } else if (et.getText().toString().trim().length() > 0) {
                                                String value = et.getText().toString().trim();
                                                if (!contactGroupList.contains(value)) {
                                                    // The new group is stored with insertGroup, added as
                                                    // a selected left entry, and the previous entry is
                                                    // deselected.
                                                    MessageUtility.getContactsList(ZndxGroups.this).insertGroup(value);
                                                    addLeftContact(value, true);
                                                    changeLeftState(whatContactsType, false);
                                                    contactCount.setText(String.valueOf(0));
                                                    contactGroupList.add(value);
                                                    // size - 1 + 4 is the new entry's index. With 3
                                                    // groups before, the list now has 4, and the new
                                                    // entry is child 7, after the four fixed entries and
                                                    // the 3 groups.
                                                    whatContactsType = contactGroupList.size() - 1 + 4;
                                                    contactNomGroupList.add(value);
                                                    // 刷新联系人列表
                                                    contactList.clear();
                                                    MessageUtility.getContactsList(
                                                            ZndxGroups.this).getContactsList();
                                                    contactList.addAll(getContactList("", whatContactsType));
                                                    contactAdapter.notifyDataSetChanged();
                                                    ScrollView v = (ScrollView) findViewById(R.id.scroll_left);
                                                    // Scrolls the left column so the new entry is
                                                    // visible.
                                                    scrollToBottom(v, layoutContactLeft);

                                                    contactCount
                                                            .setText(String.valueOf(0));

                                                    Toast.makeText(ZndxGroups.this, "添加分组成功", Toast.LENGTH_SHORT)
                                                            .show();
                                                    arg0.dismiss();
                                                    System.out.println("-----------------------没错----------------------");
                                                } else {
                                                    Toast.makeText(ZndxGroups.this, "已包含该分组", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                            } else {
                                                Toast.makeText(ZndxGroups.this, "分组名称不能为空", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                    });
                            builder.create();
                            builder.show();
                            break;
                        case 2:
                            Intent it = new Intent(ZndxGroups.this, ZndxContactDialog.class);
                            startActivityForResult(it, REQUEST_ADD_CONTACT);
                            break;
                        }
                    }
                });
        Dialbuilder.create();
        Dialbuilder.show();

    }

    public void scrollToBottom(final View scroll, final View inner) {

        // Posting delays the scroll until the new left entry has been measured. The offset is the
        // inner height minus the visible height, at least 0: 900 inside 600 gives 300.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }

                scroll.scrollTo(0, offset);

            }
        });

    }

    /**
     * 改变页面显示函数 changeLayout(根据传进参数改变相应页面显示)
     * 
     * @param id
     *            页面对应id
     */
    @Override
    protected void changeMainView(byte id) {
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard for both search fields, re-enables the old page's button and disables
        // the new one, so the current page's button cannot be pressed.
        imm.hideSoftInputFromWindow(searchThread.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(searchContact.getWindowToken(), 0);

        // 按钮设为可用状态
        changeButtonEnableState(currentViewId, true);
        // 更改当前所在View并根据其id改变相应按钮为不可用
        currentViewId = id;
        changeButtonEnableState(currentViewId, false);
    }

    /**
     * 根据当前所在View改变按钮状态
     * 
     * @param id
     *            当前所在Viewid
     * @param enable
     *            按钮可用状态
     */
    private void changeButtonEnableState(byte id, boolean enable) {
        switch (id) {
        case MAIN_THREADS_ID:
            btnThreads.setEnabled(enable);
            break;
        case MAIN_CONTACTS_ID:
            btnContacts.setEnabled(enable);
            break;
        case MAIN_MY_CARD_ID:
            btnMycard.setEnabled(enable);
            break;
        case MAIN_MORE_ID:
            btnMore.setEnabled(enable);
            break;
        }
    }

    private void toActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    private void toStartExplainActivity() {
        Intent intent = new Intent(this, StartExplain.class);
        intent.putExtra("come", "ZndxGroup");
        startActivity(intent);
    }

    // 打电话
    private void call(String phoneNumber) {
        // ACTION_CALL places the call directly, without stopping at a dial screen.
        Uri uri = Uri.parse("tel:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        startActivity(it);
    }

    // 打开联系人信息
    private void toContact(int contactId, String name, int install, int photoFlag, Object photo) {
        Intent intent = new Intent(this, ZndxContactInformation.class);
        Bundle bundle = new Bundle();
        bundle.putInt("contactId", contactId);
        bundle.putString("name", name);
        bundle.putInt("install", install);
        bundle.putInt("photoFlag", photoFlag);
        // The photo extra is an int resource id when photoFlag is 0 and a string otherwise.
        if (photoFlag == 0) {
            bundle.putInt("photo", (Integer) photo);
        } else {
            bundle.putString("photo", String.valueOf(photo));
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 获得所有线程
    public List<Map<String, Object>> getThreadList(String filterString) {
        // Only threads with a timestamp above 0 that match the filter appear. Marker texts in
        // content are swapped for labels, tested in order so the first match wins. Type 3 gets a
        // draft prefix and type 1 an MMS prefix.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<ThreadClass> threads = MessageUtility.getThreadsList(this).list;
        ThreadClass tempTc;
        for (int i = 0; i < threads.size(); i++) {
            tempTc = threads.get(i);
            if (tempTc.timestamp > 0) {
                if (SearchUtil.isSearched(filterString, tempTc.searchString)) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The two fixed tokens are shown under the same names setZXHelp uses.
                    if (tempTc.contactName.equals("#90@")) {
                        map.put("name", "智信小秘书");
                    } else if (tempTc.contactName.equals("#91@")) {
                        map.put("name", "好友推荐小助手");
                    } else {
                        map.put("name", tempTc.contactName);
                    }

                    int messageType = tempTc.messageType;
                    String content = tempTc.content;
                    if (content.startsWith("audio:"))
                        content = "免费语音";
                    else if (content.contains("Friend:0"))
                        content = "好友推荐信息";
                    else if (content.contains("Friend:1"))
                        content = "好友申请信息,需要您的验证";
                    else if (content.contains("Friend:2"))
                        content = "您已经成功添加" + tempTc.contactName + "为您的好友";
                    else if (content.startsWith("video:"))
                        content = "免费视频";
                    else if (content.contains("[tymx.zndx]"))
                        content = "免费彩信";
                    if (messageType == 3)
                        content = "(草稿):" + content;
                    else if (messageType == 1)
                        content = "(彩信):" + content;
                    map.put("message", content);

                    String date = tempTc.datestr;
                    // Dates longer than 8 characters keep only their first 6.
                    if (date.length() > 8)
                        date = date.substring(0, 6);
                    map.put("time", date); // 显示消息的时间
                    map.put("contact_id", tempTc.contactIds); // 联系人id
                    map.put("thread_id", tempTc.threadId); // 会话id
                    map.put("search", tempTc.searchString); // 搜索用的字符串
                    map.put("photo_flag", tempTc.photoId);
                    // With a photo id above 0, the row shows the contact photo URI, taking
                    // contactIds as a single integer id.
                    if (tempTc.photoId > 0) {
                        map.put("photo", GetContactHead(Integer.parseInt(tempTc.contactIds), this).toString());
                    } else {
                        if (tempTc.contactName.equals("#90@"))
                            map.put("photo", R.drawable.head_around_ass);
                        else if (tempTc.contactName.equals("#91@"))
                            map.put("photo", R.drawable.friend_help);
                        else
                            map.put("photo", R.drawable.portrait);
                    }
                    map.put("install", tempTc.installedFlag > 0 ? R.drawable.instrall_0 : 0); // 安装标志
                    map.put("count", "(" + tempTc.overallCount + ")"); // 会话数量

                    // A count of 0 is stored as null, so the unread badge gets no value.
                    map.put("unread_count", tempTc.unreadCount > 0 ? tempTc.unreadCount : null); // 未读数量

                    // Multi-select rows get "check"; normal rows get the arrow under "right".
                    if (multipleThread) {
                        map.put("check", false);
                    } else {
                        map.put("right", R.drawable.thread_item_right);
                    }
                    list.add(map);
                }
            }
        }
        return list;
    }

    // 按照给出的数据搜索之后更新会话列表
    public void updateThreads(String str) {
        // Refills the adapter's list in place and records its size for the select-all logic.
        threadList.clear();
        threadList.addAll(getThreadList(str));
        threadSize = threadList.size();
        threadAdapter.notifyDataSetChanged();
    }
	
	private void multipleThreads()
	{
		// multipleThread is set before the search text is cleared, so the rows rebuilt by the
		// watcher already carry "check" = false.
		multipleThread = true;
		searchThread.setText("");
		layoutSearchThread.setVisibility(View.GONE);
		normalThreadBottom.setVisibility(View.GONE);
		multipleThreadBottom.setVisibility(View.VISIBLE);
		threadAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches the views and the flag only; rows keep their keys until normalThreads or a rebuild.
	 */
	private void normalThreadsView()
	{
		multipleThread = false;
		layoutSearchThread.setVisibility(View.VISIBLE);
		allThreads.setText(R.string.select_all);
		normalThreadBottom.setVisibility(View.VISIBLE);
		multipleThreadBottom.setVisibility(View.GONE);
	}

	private void normalThreads(boolean delete)
	{
		normalThreadsView();
		ArrayList<Integer> delIds = null;
		if (delete) delIds = new ArrayList<Integer>();
		// Walks backwards, so removing a row does not shift rows not yet visited. Every row gets
		// its arrow back. When deleting, checked rows are collected and removed, and the others
		// lose "check".
		for (int i = threadList.size() - 1; i >= 0; i--) {
			Map<String, Object> map = threadList.get(i);
			map.put("right", R.drawable.thread_item_right);
			if (delete) {
				if ((Boolean)map.get("check")) {
					ArrayList<Integer> ids = (ArrayList<Integer>)map.get("thread_id");
					delIds.addAll(ids);
					threadList.remove(i);
				}
				else {
					map.remove("check");
				}
			}
			else
				map.remove("check");
		}
		if (delete) {
			delThreadByIds(delIds);
		}
		threadCheckCount = 0;
		threadAdapter.notifyDataSetChanged();
	}
	private void delThreadByIds(ArrayList<Integer> al)
	{
		// Copies the ids into an int array for ServiceTransaction.deleteThreadByIds.
		int[] ids = new int[al.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = al.get(i);
		}
		ServiceTransaction.deleteThreadByIds(ZndxGroups.this, ids);
	}

	public void threadLongClick(final int contactId, final String phone, final int position)
	{
		final ContactClass tempCc = MessageUtility.getContactsList(ZndxGroups.this).contactIndex.get(contactId);
		int items;
		final String[] phones;
		// For -1, a number without a contact, phone is the only number and the contact lookup is
		// not used. Menus: thread_long_3 or _0 for numbers, _4 or _1 for contacts, the first of
		// each pair when no private password is set. Items by position: 0 call, 1 add or open the
		// contact, 2 move to private, 3 delete.
		if (contactId == -1) {	//陌生号码
			phones = new String[] {phone};
			if(MyDbFactory.getDBAdapter(ZndxGroups.this).getPrivatePassword().equals("")){
				items = R.array.thread_long_3;
			}else{
				items = R.array.thread_long_0;
			}
		} else {
			phones = tempCc.phoneNumbers.toArray(new String[ tempCc.phoneNumbers.size()]);
			if(MyDbFactory.getDBAdapter(ZndxGroups.this).getPrivatePassword().equals("")){
				items = R.array.thread_long_4;
			}else{
				items = R.array.thread_long_1;
			}
			
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
		builder.setTitle(R.string.choose);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
									switch (which) {
				case 0:
					if (phones.length == 1) {
						call(phones[0]);
					} 
					else {
						chooseWhichToCall(phones);
					}
					break;
				case 1:
					if(contactId == -1){
						insertOrEditContact(phones[0]); // 添加新联系人
					}else{
						toContact(contactId,tempCc.contactName, tempCc.installedFlag > 0 ? R.drawable.instrall_0 : 0,tempCc.photoId,
								tempCc.photoId > 0 ? GetContactHead(contactId, ZndxGroups.this).toString() : (Object) tempCc.photoId);
					}
					break;
				case 2:
					MyDbAdapter dbdapter;
					dbdapter=MyDbFactory.getDBAdapter(ZndxGroups.this);
					if(dbdapter.getPrivatePassword().equals("")){
						// With no private password set, the user is sent to set one, and the
						// result comes back with REQUESTSETPRIVATEKEY. The contact is not moved in this
						// case.
						Intent intent = new Intent(ZndxGroups.this,IntoPasswordActivity.class);
						startActivityForResult(intent, REQUESTSETPRIVATEKEY);
					}else{
						final ProgressDialog progressDialog=ProgressDialog.show(ZndxGroups.this, "数据转移中...", "请 等待...", true,false);
						handler.post(new Runnable() {
							public void run(){
								// The row's contact_id finds its ThreadClass, whose messages are
								// copied under the first number, and the row is removed. The cache
								// and the contact list are reloaded afterwards.
								long no_res= updatePhone2Sm(phones,1);
								if(no_res<=0L){
									progressDialog.dismiss();
									Toast.makeText(ZndxGroups.this,"添加私密联系人失败",Toast.LENGTH_SHORT).show();
								}else{
									String thread_id2 = (String)threadList.get(position).get("contact_id");
									ThreadClass tempTc = MessageUtility.getThreadsList(ZndxGroups.this).idx_list.get(thread_id2);
									if(tempTc != null){
										ArrayList<Integer> threadids = tempTc.threadId;
										int[] threads = new int[threadids.size()];
										for(int i = 0; i < threads.length; i++){
											threads[i] = threadids.get(i);
										}
										MessageList messageList = MessageUtility.getMessageList(ZndxGroups.this, contactId, threads);
										insertSMMessage(messageList,phones[0], threadids);
										
										threadList.remove(position);
										threadAdapter.notifyDataSetChanged();
						
									}
									
									MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
									updateContacts("", whatContactsType);
									
									isexist=MyDbFactory.getDBAdapter(ZndxGroups.this).hasPrivateContact();
									if(isexist){
										layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
									}else{
										layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
									}
									progressDialog.dismiss();
									Toast.makeText(ZndxGroups.this, "添加私密联系人成功", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					break;
				case 3:
					deleteThread(position);
					break;

				}
			}
		});
		builder.create();
		builder.show();
	}
	/**
	 * Type 1 marks the numbers private. Type 0 unmarks them and also moves their private messages
	 * back with MoveSmMessage. Callers treat a result of 0 or less as failure.
	 */
	private long updatePhone2Sm(final String[] phones, int Type) {
		long id = MyDbFactory.getDBAdapter(this).UpdatePhoneSm(phones,ZndxGroups.this,Type);
		if (Type == 0) {// 移出私密：私密短信移回系统短信
			MyDbFactory.getDBAdapter(this).MoveSmMessage(phones);
		}
		return (id);
	}

	private void insertSMMessage(MessageList messageList,final String Phone,final ArrayList<Integer> threadids) {
		final List<SmsMmsIMMessage> listSms = messageList.list;
		// More than 10 messages show the shared spinner while copying.
		if(listSms.size() > 10){
			if(progressDialog == null)
				progressDialog = new ProgressDialog(ZndxGroups.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在转移数据，请稍后...");
			progressDialog.show();
		}
		
		new Thread(){
			@Override
			public void run()
	         {
				// Copies from the last list entry to the first and skips messages without content.
				// Type 0 stays 0. For types 1 and 2, an attachment without a content type gives 1,
				// both give 3, and a content type alone gives 2. Anything else stays -1. Each
				// message goes into the private thread of Phone with its first content part.
				for(int i = listSms.size()-1; i >= 0; i--){
					int tempType = -1;
					SmsMmsIMMessage sim = listSms.get(i);
					if(sim.content!= null){
						if(sim.messsageType == 0){
							tempType = 0;
						}else if(sim.messsageType == 1 || sim.messsageType == 2){
							if(sim.contentType == null && sim.hasAttachment){
								tempType = 1;
							}
							else if(sim.contentType != null && sim.hasAttachment){
								tempType = 3;
							}
							else if(sim.contentType != null && !sim.hasAttachment){
								tempType = 2;
							}
						}
						int Thread_id=	MyDbFactory.getDBAdapter(ZndxGroups.this).
								checkSThread(Phone,ZndxGroups.this);
					MyDbFactory.getDBAdapter(ZndxGroups.this).
					InsertTextMessage2Sm(Thread_id, ZndxGroups.this,sim.contactAddress, sim.content[0], sim.messageStatus, sim.otherMessageId, tempType, sim.timestamp);
					delThreadByIds(threadids);
					}
				}
				// Tells the main thread that copying is done.
				insertSmHandler.sendEmptyMessage(0);
	         }
		}.start();
	}

	private void chooseWhichToCall(final String[] phones) {
		AlertDialog.Builder Dialbuilder = new AlertDialog.Builder(ZndxGroups.this);
		Dialbuilder.setTitle(R.string.which_to_call);
		Dialbuilder.setItems(phones, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				call(phones[which]);
			}
		});
		Dialbuilder.create();
		Dialbuilder.show();	
	}

	private void insertOrEditContact(final String  phone)
	{
		AlertDialog.Builder addcontactbuilder = new AlertDialog.Builder(ZndxGroups.this);
		addcontactbuilder.setTitle(getString(R.string.stornumber)+ phone);
		addcontactbuilder.setItems(R.array.add_contact, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Item 0 inserts a new contact, and item 1 inserts into or edits an existing one;
				// the number goes in as the "phone" extra.
				Intent intent = null;
				switch (id) {
				case 0:
					intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					break;

				case 1:
					intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
					intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					break;
				}
				intent.putExtra("phone", phone);
				startActivity(intent);
			}
		});
		addcontactbuilder.create();
		addcontactbuilder.show();
	}
	
	private void deleteThread(final int position)
	{
		AlertDialog.Builder delete=new AlertDialog.Builder(this);
		delete.setTitle(R.string.deletaamassageforperson);
		delete.setMessage(R.string.confiredeletaamassageforperson);
		delete.setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The thread ids are read when the deletion is confirmed, from the row at the
				// captured position.
				ArrayList<Integer> al = (ArrayList<Integer>)threadList.get(position).get("thread_id");
				delThreadByIds(al);
				threadList.remove(position);
				threadAdapter.notifyDataSetChanged();
			}
		});
		delete.setNegativeButton(R.string.cancel, null);
		delete.create();
		delete.show();	
	}
	
	public  Uri  GetContactHead(int contactid, Context Tag){
		// Appends the id to the contacts URI, then the photo directory. It only builds the URI and
		// does not check that a photo exists.
		Uri ContactPhotoUri= ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,contactid);
        Uri photoUri = Uri.withAppendedPath(ContactPhotoUri,ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri;
	}


	private List<Map<String, Object>> getContactList(final String filterString, final int what)
	{
		// Category 2 returns ZXHelpContactList itself, building it first if needed; callers copy
		// its rows with addAll.
		if (what == 2) {
			if(ZXHelpContactList == null) setZXHelp();
			return ZXHelpContactList;
		}
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<ContactClass> contacts = MessageUtility.getContactsList(ZndxGroups.this).list;
		
		// Contacts are tested against the filter one by one. Categories 0 and 1 fall through to
		// the common row builder below, category 3 builds its own row, and groups return early.
		for (int i = 0; i < contacts.size(); i++) {
			ContactClass tempCc = contacts.get(i);
			if (SearchUtil.isSearched(filterString, tempCc.searchString)){
				
				
				switch (what) {
			      case 0:	//全部
					break;
				case 1: //已安装
					if (tempCc.installedFlag == 0) continue;
					break;
				case 3:
					if (tempCc.isSmContent.equals("")) continue;
						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("contact_id", tempCc.contactId);
						map1.put("search", tempCc.searchString);
						map1.put("name", tempCc.contactName);
						map1.put("photo_flag", tempCc.photoId);
						if(tempCc.photoId>0){
							map1.put("photo", GetContactHead(tempCc.contactId,this).toString());
						}
						else{
							map1.put("photo", R.drawable.portrait);
						}
						map1.put("install", tempCc.installedFlag > 0 ? R.drawable.instrall_0 : 0);
						final int phones_count1= tempCc.phoneNumbers.size();
						switch (phones_count1) {
						case 1:
							map1.put("count", null);
							map1.put("show_phone", tempCc.phoneNumbers.get(0));
							break;
						default:
							
							map1.put("count", "(" +phones_count1 +")");
							map1.put("show_phone", tempCc.phoneNumbers.get(0) + ",……");
							break;
						}	
						if(multipleContact){
							map1.put("check", false);
						}else{
							map1.put("c_imgbtn", R.drawable.mytt);
						}
						list.add(map1);
					continue;
				default:	
					// group filters start at index 4
					if(!( contactGroupList == null) && contactGroupList.size() > 0){
						// For a group, the first contact that passes the filter loads the whole
						// group through getConGroup, which also sets idTemp. The members are
						// filtered again and the method returns. If no contact passes, the result
						// is empty. Category 4 reads contactGroupList[0].
						String Value = contactGroupList.get(what-4);
						// 分组成员中只留下符合搜索的
						for (Map<String, Object> m : getConGroup(Value, new ArrayList<Map<String, Object>>())) {
							if (SearchUtil.isSearched(filterString, (String) m.get("search")))
								list.add(m);
						}
						return list;
					}
					continue;
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("contact_id", tempCc.contactId);
				map.put("search", tempCc.searchString);
				map.put("name", tempCc.contactName);
				map.put("photo_flag", tempCc.photoId);
				if(tempCc.photoId>0){
					map.put("photo", GetContactHead(tempCc.contactId,this).toString());
				}
				else{
					map.put("photo", R.drawable.portrait);
				}
				map.put("install", tempCc.installedFlag > 0 ? R.drawable.instrall_0 : 0);
				// One phone gives a null count and the number itself. Several give "(n)" and the
				// first number with an ellipsis, so 3 numbers show "(3)".
				final int phones_count = tempCc.phoneNumbers.size();
				switch (phones_count) {
				case 1:
					map.put("count", null);
					map.put("show_phone", tempCc.phoneNumbers.get(0));
					break;
				default:
					map.put("count", "(" + phones_count +")");
					map.put("show_phone", tempCc.phoneNumbers.get(0) + ",……");
					break;
				}		
				if(multipleContact){
					map.put("check", false);
				}else{
					map.put("c_imgbtn", R.drawable.mytt);
				}
				
				list.add(map);
			}
		}
		return list;
	}
	private List<Map<String, Object>> getConGroup( String Value,List<Map<String, Object>> list){
		// The group name becomes a selection, the ids of groups with that name go into idTemp, and
		// a cursor yields member rows. Members missing from the contact cache are skipped. The
		// rows are built like getContactList's and appended to the list passed in.
		String basewhere = MessageUtility.getContactsList(this).GetBaseWhere(Value);
    	idTemp = MessageUtility.getContactsList(this).FillSameNameGroupId(basewhere, idTemp);
    	Cursor  c = MessageUtility.getContactsList(this).GetGroupListCursor(idTemp);
    	// A null or empty cursor returns the list unchanged.
    	if(c !=null&&c.moveToFirst()){
    		int contactIdCol = c.getColumnIndex("contact_id");
    		do{
    			int contactId = c.getInt(contactIdCol);
    			ContactClass tempCc = MessageUtility.getContactsList(this).getContactByContactId(contactId);
    			if(tempCc != null){
    				Map<String, Object> map = new HashMap<String, Object>();
    				map.put("contact_id", tempCc.contactId);
    				map.put("search", tempCc.searchString);
    				map.put("name", tempCc.contactName);
    				map.put("photo_flag", tempCc.photoId);
    				if(tempCc.photoId>0){
    					map.put("photo", GetContactHead(tempCc.contactId,this).toString());
    				}
    				else{
    					map.put("photo", R.drawable.portrait);
    				}
    				map.put("install", tempCc.installedFlag > 0 ? R.drawable.instrall_0 : 0);
    				final int phones_count = tempCc.phoneNumbers.size();
    				switch (phones_count) {
    				case 1:
    					map.put("count", null);
    					map.put("show_phone", tempCc.phoneNumbers.get(0));
    					break;
    				default:
    					map.put("count", "(" + phones_count +")");
    					map.put("show_phone", tempCc.phoneNumbers.get(0) + ",……");
    					break;
    				}		
    				if(multipleContact){
    					map.put("check", false);
    				}else{
    					map.put("c_imgbtn", R.drawable.mytt);
    				}
    				list.add(map);
    			}
    		}while(c.moveToNext());
    		
    	}
    	if(c != null){
    		c.close();
    	}
		
		return list;
	}
	
	public void addLeftContact(String value, boolean on)
	{
		// Only the "联系人" entry gets a count at creation: the size of the contact cache. A selected
		// entry is black on the selected background, and its count becomes contactCount. Others
		// are grey with the count hidden.
		View view = LayoutInflater.from(this).inflate(R.layout.contact_left_item, null);
		TextView name = (TextView)view.findViewById(R.id.select);
		TextView count = (TextView)view.findViewById(R.id.count);
		name.setText(value);
		view.setOnClickListener(leftOnClickListener);
		view.setOnLongClickListener(leftOnLongClickListener);
		if(value.equals("联系人")){
			count.setText(""+MessageUtility.getContactsList(this).list.size());
		}
		if (on) {
			name.setBackgroundResource(R.drawable.contact_left_select_1);
			name.setTextColor(Color.BLACK);
			contactCount = count;
			count.setVisibility(View.VISIBLE);
		}
		else {
			name.setTextColor(0xff5e5e5e);
			name.setBackgroundResource(R.drawable.contact_left_select_0);
			count.setVisibility(View.GONE);
		}

	    layoutContactLeft.addView(view);
	}
	
	private void changeLeftState(int index, boolean on)
	{
		// Restyles an existing entry the same way addLeftContact styles a new one.
		View v = layoutContactLeft.getChildAt(index);
		TextView name = (TextView)v.findViewById(R.id.select);
		TextView count = (TextView)v.findViewById(R.id.count);
		if (on) {
			name.setBackgroundResource(R.drawable.contact_left_select_1);
			name.setTextColor(Color.BLACK);
			count.setVisibility(View.VISIBLE);
			contactCount = count;
		}
		else {
			name.setTextColor(0xff5e5e5e);
			name.setBackgroundResource(R.drawable.contact_left_select_0);
			count.setVisibility(View.GONE);
		}
	} 

    
    /**
     * Runs on its own thread, started by delContactByIds.
     */
    public class DeleteContactTask implements Runnable
    {
        int id;
        public DeleteContactTask(int id)
        {
            this.id = id;
        };
        @Override
        public void run() {
            // Deletes the contact with this id. Passing CALLER_IS_SYNCADAPTER=true makes the
            // contacts provider delete it outright instead of only flagging it as deleted.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
            uri = uriBuilder.build();
            getContentResolver().delete(uri,null,null);
        }
    }
    
    private void updateContacts(String str, int what) {
        System.out.println("updateContacts");
        // Only category 0 shows the letter strip.
        switch(what) {
        case 0:
            change_textview1.setVisibility(View.VISIBLE);
            break;
        default:
            change_textview1.setVisibility(View.GONE);
            break;
        }
        
        System.out.println("qqqqqqqqqqqqq");
        // Rows are built first and then copied into contactList, which stays the adapter's list.
        List<Map<String, Object>> container = getContactList(str, what);
        System.out.println("wwwwwwwwwwww");
        contactList.clear();
        System.out.println("eeeeeeeeeeee");
        contactList.addAll(container);
        System.out.println("rrrrrrrrrrrrrr");
        System.out.println("isSave:"+lettersIndexed);
        
        
        /**********删除掉从数据库中读取的 ZHAO MU LIN 联系人******/
        if(!lettersIndexed){
            // 重建字母表前清掉上次的起点与位置
            startLetterSet = false;
            // The slots are cleared first, so letters with no contacts now read 0.
            Arrays.fill(letterFirstRow, 0);
            for(int x=0;x<contactList.size();x++){
                System.out.println("for循环开始。。。 。。。");
                if(contactList.get(x).get("name").toString().equals("ZHAO MU LIN")){
                    contactList.remove(x);
                    System.out.println("删除ZHAO MU LIN");
                }
                /*
                 * 样例：abcdefghiklmn
                 * letterFirstRow数组中下标0~25代表26个字母，各标记对应字母在List中的下标，0说明List中没有该字母开头的联系人
                 */
                if (x < contactList.size()) {
                    // PinyinUtil gives the letter for the name's first character.
                    char initial = PinyinUtil.toPinYin(contactList.get(x).get("name").toString().charAt(0));
                    System.out.println("as:" + initial);
                    System.out.println("as:" + (int) initial);
                    if (initial == '\u81a9')       /* 该字符归入 'a' */
                    {
                        initial = 'a';
                        System.out.println("as:" + initial);
                    }
                    // The first contact of this rebuild gives the starting letter.
                    if (!startLetterSet) {
                        nextLetter = initial;
                        // nextSlot is the letter's offset from 'a', which has code 97. For example,
                        // 'c' (99) gives 2.
                        nextSlot = nextLetter - 97;
                        startLetterSet = true;
                        System.out.println("a:" + nextLetter);
                        System.out.println("num" + nextSlot);
                    }
                    /* 跳跃处理：某些字母开头的联系人为0 */
                    if (x > 0) {
                        // Letter-gap handling: when the current initial is two or more letters
                        // past the previous one, nextLetter and nextSlot are moved forward by the gap
                        // minus one. For example, lastInitial = 'c' and initial = 'f' gives a gap of
                        // 3, so both advance by 2 and the skipped letters keep their zero slots.
                        if (initial - lastInitial >= 2) {
                            nextLetter = nextLetter + initial - lastInitial - 1;
                            nextSlot = nextSlot + initial - lastInitial - 1;
                            System.out.println("a:" + nextLetter);
                            System.out.println("num" + nextSlot);
                        }
                    }
                    lastInitial = initial;
                    System.out.println("back:" + lastInitial);
                    System.out.println("a:" + nextLetter);
                    // An index is recorded only when the initial equals the expected letter
                    // nextLetter, which then moves on, so only the first contact for each letter is
                    // saved.
                    if (initial == nextLetter) {
                        nextLetter++;
                        if (nextSlot <= 25 && nextSlot >= 0) {
                            System.out.println("save   " + nextSlot + "  =   " + x);
                            // Slot nextSlot holds the list index of the first contact starting with
                            // that letter. The range check keeps nextSlot inside the 26-entry array.
                            letterFirstRow[nextSlot++] = x;
                        }
                    }
                }
            }
            lettersIndexed = true;
            // Find the first letter slot with a recorded index and take the letter just before it
            // as FirstChar. Slot 0 can never qualify, because an index of 0 is treated as "no
            // entry".
            int x;
            // For example, if the slots for 'a' and 'b' hold 0 and 'c' holds 4, x becomes 2 and
            // FirstChar becomes 'b'.
            for(x=0;x<letterFirstRow.length;x++){
                if(letterFirstRow[x]== 0){
                    continue;
                }
                else{
                    System.out.println("x-1:--------------------------:" + (x - 1));
                    if (x - 1 >= 0) {
                        FirstChar = english[x - 1];
                    }
                    System.out.println("FirstChar:" + FirstChar);
                    break;
                }
            }
            if (x == letterFirstRow.length)
                FirstChar = 'a';
        }
        
        
        System.out.println("aaaaaaaaaaaaaaaaaaaa");
        contactSize = contactList.size();
        System.out.println("bbbbbbbbbbbbbbbbbb");
        contactAdapter.notifyDataSetChanged();
        System.out.println("ccccccccccccccccccc");
        // contactCount is the count view of the selected left entry.
        contactCount.setText(contactSize + "");
        System.out.println("dddddddddddddddddd");
    }
    
    /**
     * switch to view of multiple contact
     */
    private void multipleContacts() {
        // Same order as multipleThreads: the flag is set before the text is cleared, so the
        // rebuilt rows carry "check".
        multipleContact = true;
        searchContact.setText("");
        layoutSearchContact.setVisibility(View.GONE);
        normalContactBottom.setVisibility(View.GONE);
        multipleContactBottom.setVisibility(View.VISIBLE);
        contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * switch to view of normal contact
     */
    private void normalContactsView() {
        // Switches the views and the flag only; rows are rebuilt later.
        multipleContact = false;
        layoutSearchContact.setVisibility(View.VISIBLE);
        allContacts.setText(R.string.select_all);
        normalContactBottom.setVisibility(View.VISIBLE);
        multipleContactBottom.setVisibility(View.GONE);
    }
    
    /**
     * contact_id array of the selected contacts, for group sending
     * @return int[]
     */
    private int[] getSendContacts() {
        // Walks from the last row to the first, so ids come out in reverse list order: rows 0 and
        // 2 checked give {id of row 2, id of row 0}. Every row needs a "check" value, which rows
        // have only in multi-select.
        ArrayList<Integer> sendIds = new ArrayList<Integer>();

        for (int i = contactList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = contactList.get(i);
            if ((Boolean) map.get("check")) {
                sendIds.add((Integer) map.get("contact_id"));
            }
        }
        
        int size = sendIds.size();
        if (size > 0) {
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = sendIds.get(i);
            }
            return ids;
        }
        
        return null;
    }
    
    /**
     * 从分组中删除联系人
     * @param delete 是否删除选中的联系人
     */
    private void normalContacts(boolean delete) {
        // Leaves multi-select and walks backwards, so removals keep unvisited indices valid.
        normalContactsView();
        
        ContactClass cc = null;
        for (int i = contactList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = contactList.get(i);
            if (delete) {
                if ((Boolean) map.get("check")) {
                    
                    int id = (Integer) map.get("contact_id");
                    // Per category: groups (above 1, other than 3) remove the contact from the
                    // group in idTemp and lower the count on success. Categories 0 and 1 delete
                    // the contact and its cache entry. Category 3 unmarks the numbers and keeps
                    // the row, since the list is rebuilt below.
                    if (whatContactsType != 3) {
                        if (whatContactsType > 1) {
                            if (idTemp.size() > 0) {
                                int result = MessageUtility.getContactsList(this).RemoveContactInGroup(id, idTemp);
                                if (result != 0) {
                                    contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString()) - 1));
                                }
                            }
                        } else {
                            delContactByIds(id);
                            // 同单个删除: 缓存里也去掉, 联系人表要等比对之后才变
                            deleteContacts(id);
                        }
                        contactList.remove(i);
                    } else {
                        
                        cc = MessageUtility.getContactsList(ZndxGroups.this).contactIndex.get(id);
                        ArrayList<String> l = cc.phoneNumbers;
                        String[] isPhones = l.toArray(new String[l.size()]);
                        updatePhone2Sm(isPhones, 0);
                    }
                } else {
                    map.remove("check");
                }
            } else {
                map.remove("check");
            }
        }
        
        //刷新联系人列表
        if (whatContactsType == 3) {
            MessageUtility.getContactsList(this).getContactsList();
            updateContacts("", whatContactsType);
            
            /*
             * 隐藏左侧列表中下标为3的分组条目
             */
            if (whatContactsType == 3 && Integer.parseInt(contactCount.getText().toString()) == 0) {
                layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
            } else {
                layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
            }
        }
        
        // The selection count is reset, the contact cache reloaded and the list rebuilt after any
        // removals. After deleting contacts the cache is not reloaded: the contact table still
        // holds them until the service has compared it with the phone's contacts.
        contactCheckCount = 0;
        if (!delete || whatContactsType > 1)
            MessageUtility.getContactsList(this).getContactsList();
        updateContacts("", whatContactsType);
        contactAdapter.notifyDataSetChanged();
    }
    
    /*  
     * 删除联系人
     */
    private void delContactByIds(int id) {
        // The provider delete runs on another thread, while the count drops at once.
        new Thread(new DeleteContactTask(id)).start();
        contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText()
                .toString()) - 1));
    }
    
    /*
     * 重写touch事件，当用户拖动条目时，对遮罩进行移动
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public  boolean onTouchEvent(MotionEvent event){
        
        // Raw screen coordinates, matching the screen position of the floating image.
        x = event.getRawX();                                                 /*触摸事件的坐标*/
        y = event.getRawY();                                       
        ScrollView view1=(ScrollView)findViewById(R.id.scroll);
        switch(event.getAction()){
            // DOWN has no break, so it also runs the MOVE handling.
            case MotionEvent.ACTION_DOWN:
                //按下事件，记录起始坐标，随后按移动事件处理
                if(wm!=null && iv!=null){
                    startX = event.getX()-vi.getWidth();                        /*按下事件的坐标*/
                    startY = event.getY()-vi.getHeight();
                }
            case MotionEvent.ACTION_MOVE:
                //移动事件，对选择条目的遮罩层进行移动
                if(wm!=null && iv!=null){
                    // The floating image follows the finger at fixed offsets.
                    params.x =(int)(x-76);                                   /*设置条目遮罩层的坐标*/
                    params.y =(int)(y-92);
                    wm.updateViewLayout(iv, params);
                    
                    /* 
                     *并在移动时。更新分组中contact_left布局中item的状态，完成移动过程中动画效果
                     */
                    ScrollView scrov=(ScrollView)findViewById(R.id.scroll_left);
                    // Each left entry is hit-tested against the finger using its position, the
                    // heights of the search bar and top bar, fixed margins and the left column's
                    // scroll. Entries 1 and 2 never show the hover mark.
                    for(int i=0;i<layoutContactLeft.getChildCount();i++){
                        View temp = layoutContactLeft.getChildAt(i);
                        
                        /*判断触摸矩形范围，获得接触的分组条目，并进行相对应的动画处理*/
                        if(x>=temp.getLeft() && x<=(temp.getLeft()+temp.getWidth()) && y>=temp.getTop()+layoutSearchContact.getHeight()+topFor.getHeight()-142-scrov.getScrollY()
                                && y<=temp.getTop()+layoutSearchContact.getHeight()+temp.getHeight()+topFor.getHeight()+71-scrov.getScrollY()){
                            index = i;
                            overGroupRow = true;
                            /*针对布局中条目接触动画，部分条目固定隐藏，其余条目变色*/
                            View v=layoutContactLeft.getChildAt(index);
                            if(v!=null){
                                ImageView temp1=(ImageView)v.findViewById(R.id.imggl);      //变背景色的布局item
                                       
                                if(index == 1 || index == 2){
                                    temp1.setVisibility(View.INVISIBLE);                 //下标1、2的条目固定隐藏
                                }else{
                                    temp1.setVisibility(View.VISIBLE);                    //逐条显示
                                }
                            }
                            
                            //获取显示的分组条目的名字，toString类型
                            TextView name=(TextView) temp.findViewById(R.id.select);
                            groupName = name.getText().toString();  
                            // The loop stops at the first row that is hit. Rows checked before it
                            // have already set overGroupRow to false, and the hit then sets it back to
                            // true.
                            break;
                        }else{
                            // If no row is hit, overGroupRow ends up false and the drop on release is
                            // ignored.
                            overGroupRow = false;
                            //一个布局未选中。隐藏选中效果
                            View v=layoutContactLeft.getChildAt(index);
                            if(v!=null){
                                ImageView temp1=(ImageView)v.findViewById(R.id.imggl);
                                temp1.setVisibility(View.INVISIBLE);
                            }
                            ismyDialog = true;
                            continue;
                            }
                    }                       
                }
                break;
            case MotionEvent.ACTION_UP:
                //松开事件，删除选择条目遮罩层，分组确认弹窗  ｛确认｝操作后更新分组状态
                if(wm!=null && iv!=null){
                    // The floating image goes away first. With no entry under the finger, the drop
                    // is ignored.
                    draggedRow.setVisibility(View.VISIBLE);                                            //中止移动后，原item选中项设置显示
                    wm.removeView(iv);
                    iv = null;
                    wm = null;
                    isMove = false;
                    if (overGroupRow) {
                          // Dropping on the entry the drag came from only shows a dialog and
                          // reloads that entry.
                          if(selectedGroupName.equals(groupName)){
                              //恢复选中分组
                              changeLeftState(index, true);
                              AlertDialog.Builder isbuilder = new AlertDialog.Builder(ZndxGroups.this);
                              isbuilder.setTitle("已在该分组..."); 
                              isbuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int arg1) {
                                      dialog.dismiss();
                                      /*获取分组中对应布局的item选项对象，设置隐藏*/
                                      View v=layoutContactLeft.getChildAt(index);
                                      ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                      temp.setVisibility(View.GONE);
                                      isMove = false;                //标记中止移动
                                      /*重新更新刷新一次分组数据，达到恢复分组状态效果*/
                                      whatContactsType = selectedContactsType;
                                      updateContacts("", whatContactsType);
                                      overGroupRow = false;
                                  }
                              });
                              isbuilder.create();
                              isbuilder.show();
                          }
                          else if(!groupName.equals("智信助手") && !groupName.equals("智信好友") && (selectedContactsType == 0 || !groupName.equals("联系人"))){
                          /*条目布局弹窗，建立弹窗对象与样式*/
                          AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
                          // draggedPosition is an index into the list of the group the drag started
                          // from. That list is re-read here, so it must still hold that entry.
                          Map<String, Object> map1 = getContactList("", selectedContactsType).get(draggedPosition);
                          // Allowed targets exclude the two app entries, and "联系人" is allowed only
                          // when dragging from category 0. The contact is looked up again in the
                          // source list by draggedPosition.
                          builder.setTitle("是否要将\""+map1.get("name")+"\"添加到 \""+groupName+"\" 组？");                       
                          
                          /*弹窗确认事件，确定后执行操作*/
                          builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int arg1) {
                                  boolean isInsert = false;
                                  boolean onAddContact = false;
                                  View v=layoutContactLeft.getChildAt(index);
                                  ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                  temp.setVisibility(View.GONE);
                                  dialog.dismiss();
                                  final Map<String, Object> map = getContactList("", selectedContactsType).get(draggedPosition);
                                  int id = (Integer) map.get("contact_id");
                                  ContactClass cc = null;
                                  /* 
                                   * 若添加到下标为3的分组中，更新号码，并将短信插入短信库中
                                   */
                                  cc = MessageUtility.getContactsList(ZndxGroups.this).getContactByContactId(id);
                                 
                                  // Dropping on entry 3 marks the contact's numbers private and
                                  // copies its messages.
                                  if(index == 3)
                                  {
                                      ArrayList<String> l = cc.phoneNumbers;
                                      String[] isPhones = l.toArray(new String[l.size()]);
                                      updatePhone2Sm(isPhones,1);
                                      ThreadClass tempTc= MessageUtility.getThreadsList(ZndxGroups.this).idx_list
                                              .get(String.valueOf(id));
                                      if(tempTc != null){
                                          ArrayList<Integer> threadids= tempTc.threadId;
                                          int [] threads=new int[threadids.size()];
                                          for(int z=0;z<threads.length;z++){
                                              threads[z]=threadids.get(z);
                                          }
                                          MessageList  messageList=MessageUtility.getMessageList(ZndxGroups.this,id,threads);
                                          insertSMMessage(messageList, isPhones[0],threadids);
                                          }
                                  }

                                  if (cc != null) {
                                      // For a group target, getContactList("", index) goes through
                                      // getConGroup and leaves the target's ids in idTemp; the
                                      // insert in the category 0 branch below relies on that. A
                                      // contact already in the target only gets a toast.
                                      for(int j=0;j<getContactList("", index).size();j++){
                                          int keyid=(Integer)getContactList("", index).get(j).get("contact_id");
                                          if(keyid==id){
                                              isInsert = true;
                                              break;
                                          }else{
                                              isInsert = false;
                                          }
                                           
                                       }
                                      if(!isInsert){

                                          if (selectedContactsType == 0) {/*从联系人到分组*/
                                              int result=MessageUtility.getContactsList(
                                                      ZndxGroups.this).insertContactsInGroup(idTemp, id);
                                              contactAdapter.notifyDataSetChanged();  
                                              if(result==0){
                                                  onAddContact = true;
                                              }
                                          }else{
                                              // From a group or the private list, the source
                                              // group's ids are resolved into idTemp again and the
                                              // contact is removed there; a private source has its
                                              // numbers unmarked instead. Then idTemp is resolved
                                              // for groupName and the contact is inserted.
                                              // insertContactsInGroup returns 0 on success.
                                              layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
                                               whatContactsType = selectedContactsType;
                                              View vvv=layoutContactLeft.getChildAt(whatContactsType);
                                              TextView txtselect=(TextView)vvv.findViewById(R.id.select);
                                              String str = txtselect.getText().toString();
                                             
                                              idTemp = MessageUtility.getContactsList(
                                                      ZndxGroups.this).FillSameNameGroupId(
                                                      MessageUtility.getContactsList(ZndxGroups.this).GetBaseWhere(str), idTemp);
                                              
                                              long result = 0;
                                              /* 分组到分组 */
                                              if(whatContactsType == 3)
                                              {
                                                  ArrayList<String> l = cc.phoneNumbers;
                                                  String[] isPhones = l.toArray(new String[l.size()]);
                                                  updatePhone2Sm(isPhones,0);
                                                  MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                                  updateContacts("", whatContactsType);
                                              }
                                              else
                                              {
                                                  result = MessageUtility.getContactsList(
                                                          ZndxGroups.this).RemoveContactInGroup(id,
                                                          idTemp);
                                              }

                                              if(idTemp.size()>0 && result!=-1){

                                                  changeLeftState(whatContactsType, true);
                                                  TextView count = (TextView)vvv.findViewById(R.id.count);
                                                  count.setText("");
                                                  MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                                  updateContacts("", whatContactsType);  
                                              }
                                              
                                              idTemp = MessageUtility.getContactsList(
                                                      ZndxGroups.this).FillSameNameGroupId(
                                                      MessageUtility.getContactsList(ZndxGroups.this).GetBaseWhere(groupName), idTemp);                                            
                                              int result1=MessageUtility.getContactsList(
                                                      ZndxGroups.this).insertContactsInGroup(idTemp, id);
                                              if(result1==0){
                                                  onAddContact = true;
                                              }

                                          }
                                      }else{
                                          Toast.makeText(ZndxGroups.this,"该组已有此人",Toast.LENGTH_LONG).show();
                                      }
                                  }
                                  if(whatContactsType == 3)
                                  {
                                      refresh();
                                      MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                  }
                                  if(onAddContact){
                                      Toast.makeText(ZndxGroups.this,"成功添加到"+groupName+"分组",Toast.LENGTH_SHORT).show();
                                  }
                                  // Whatever happened, the source category is restored and
                                  // reloaded.
                                  whatContactsType = selectedContactsType;
                                  updateContacts("", whatContactsType);
                                  isMove = false;

                                  overGroupRow = false;
                              }
                          });
                          /*
                           * 弹窗事件处理（取消）
                           */
                         builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                      int arg1) {
                                  dialog.dismiss();
                                  View v=layoutContactLeft.getChildAt(index);
                                  ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                  temp.setVisibility(View.GONE);
                                  /*恢复选中分组*/
                                  changeLeftState(selectedContactsType, true);
                                  // Cancelling restores the source entry and category and reloads
                                  // its list.
                                  whatContactsType = selectedContactsType;
                                  updateContacts("", whatContactsType);
                                  isMove = false;
                                  overGroupRow = false;
                              }
                              
                          });
                          /*弹窗显示*/
                          builder.create();
                          builder.show();
                    }
                    else{
                          // A forbidden target restores the source category and shows a toast.
                          whatContactsType = selectedContactsType;
                          changeLeftState(whatContactsType, true);
                          Toast.makeText(ZndxGroups.this,"不能移入该分组",Toast.LENGTH_LONG).show();
                          View v=layoutContactLeft.getChildAt(index);
                          ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                          temp.setVisibility(View.GONE);
                          isMove = false;
                          updateContacts("", whatContactsType);
                          overGroupRow = false;
                    }
                  }
                  }else{
                      View v=layoutContactLeft.getChildAt(index);
                      if(v!=null){
                          ImageView temp1=(ImageView)v.findViewById(R.id.imggl);
                          temp1.setVisibility(View.INVISIBLE);
                      }
                      isMove = false;
                      return super.onTouchEvent(event);
                      }
                break;
            }
        return true;
        }

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch views
	 * directly.
	 */
	public class GroupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.calvivio.zndx.msgReceive")) {
				// Stops lower-priority receivers, updates the unread bounce and refreshes threads.
				abortBroadcast();
				int result = MyDbFactory.getDBAdapter(context)
						.getUnReadPrivateMessages();
				if (result > 0) {
					newMessageCon.setVisibility(View.VISIBLE);
					newMessageCon.startAnimation(newMessageBounce);
				} else {
					newMessageBounce.cancel();
					newMessageCon.clearAnimation();
					newMessageCon.setVisibility(View.INVISIBLE);
				}
				refresh();
			} else if (intent.getAction().equals(
					"com.calvivio.zndx.contactChangeReceive")) {
				System.out
						.println("----------------ACTION_CONTACT_CHANGE_RECEIVER------------");
				refresh();
				// Contacts changed: the list is rebuilt with the current search and category, and
				// the letter index is marked for rebuilding.
				if (threadAdapter != null && contactAdapter != null) {
					threadAdapter.notifyDataSetChanged();
					// 联系人列表按当前分类与搜索重建, 字母表随之重建
					lettersIndexed = false;
					updateContacts(searchContact.getText().toString(), whatContactsType);
					threadAdapter.notifyDataChange();
				}

			} else if (intent.getAction().equals("com.calvivio.zndx.sendMessageReceive")) {
				// After sending, both lists leave multi-select and both searches are cleared; the
				// watchers reload the lists.
				System.out.println("------------ACTION_SEND_RECEIVER------------");
                refresh();

				if (multipleThread) {
					normalThreadsView();
				}
				searchThread.setText("");
				if (multipleContact) {
					normalContactsView();
				}
				searchContact.setText("");
				contactCount.setText(String.valueOf(contactSize));

			} else if (intent.getAction().equals("com.calvivio.zndx.threadRefresh")) {
				// A null filter is passed for the thread list.
				updateThreads(null);
			}

			else if (intent.getAction().equals("com.calvivio.zndx.register")) {

				// Registration finished: the card is reloaded and its number shown.
				card = ZndxMessageService.getMyCard(context, 0);
				cardPhone.setText(card.phone);
			}

			else if (intent.getAction().equals("com.calvivio.zndx.update")) {
				// A newer version exists; the notice appears only when the setting is 1.
				progressDialog.dismiss();
				initUpdateNotice();
			} else if (intent.getAction().equals("com.calvivio.zndx.update_undo")) {
				progressDialog.dismiss();
				AlertDialog.Builder latestVersion = new AlertDialog.Builder(
						ZndxGroups.this);
				latestVersion.setTitle("您安装的是最新版本！");
				latestVersion.setNegativeButton("确定", null);
				latestVersion.create();
				latestVersion.show();
			} else if (intent.getAction().equals("notnetwork")) {
				notnetwork();
			} else if (intent.getAction().equals("com.calvivio.zndx.create")) {
				// Only stops propagation to lower-priority receivers.
				abortBroadcast();
			}
		}
	}

	/**
	 * isMove is set true before the test. No drag starts in categories 1 and 2. The row is drawn
	 * into a bitmap and shown in a half-transparent window view that takes no focus or touches, so
	 * moves keep reaching the activity.
	 */
	private void contactLongClick(Map<String, Object> item, int position, View v) {
		isMove = true;
		if (isMove == true&&whatContactsType!=2&&whatContactsType!=1) {
			draggedRow = v;
			Bitmap bt = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bt);
			v.draw(c);

			iv = new ImageView(this);
			iv.setImageBitmap(bt);
			iv.setBackgroundColor(Color.WHITE);
			wm = (WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.x = v.getLeft()+ layoutContactLeft.getWidth();
			// x sits right of the row, offset by the left column's width. y = top + 1.5 × height,
			// so a row at 200 with height 60 gets 290.
			params.y = v.getTop()+ v.getHeight() + v.getHeight() / 2;
			// The original row stays invisible until other code shows it again; draggedPosition
			// remembers which position was lifted.
			v.setVisibility(View.INVISIBLE);
			params.alpha = 0.5f;
			wm.addView(iv, params);
            draggedPosition = position;
		}
	}

	private void invite(final String phone) {
		// Sends the notice text as a text message to that number through ServiceTransaction.
		ServiceTransaction.sendTextMessage(this, phone, new String[] { phone },
				this.getString(R.string.notice), 0, 0);
	}

	// type 0 edits the card's name, type 1 its e-mail
	private void createNameCardDialog(final TextView tv, int titleId,
			String hint, String text, final int type) {
		// The entered text replaces the view's text and, for type 0 or 1, the card field. The
		// service is started with zndx.from 176 and the card is saved. Empty text is accepted.
		View view = LayoutInflater.from(this).inflate(R.layout.namecard_edit,
				null);
		final EditText nameEditText = (EditText) view
				.findViewById(R.id.namecard_edit);
		nameEditText.setHint(hint);
		nameEditText.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setView(view);
		builder.setPositiveButton(R.string.make_sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String result = nameEditText.getText().toString();
						tv.setText(result);
						switch (type) {
						case 0: {
							card.name = result;
							Intent intent = new Intent(ZndxGroups.this,
									ZndxMessageService.class);
							intent.putExtra("zndx.from", 176);
							startService(intent);
							break;
						}
						case 1: {
							card.email = result;
							Intent intent = new Intent(ZndxGroups.this,
									ZndxMessageService.class);
							intent.putExtra("zndx.from", 176);
							startService(intent);
							break;
						}
						default:
							break;
						}
						MyDbFactory.getDBAdapter(ZndxGroups.this).putMyCard(
								card);
					}
				});
		builder.setNegativeButton(R.string.cancel, null).show();
	}

	private List<Map<String, Object>> getMoreList() {
		// The order must match the position switch for lstMore in groupOnItemClickListener.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		setListItem(list, getString(R.string.setting));
		setListItem(list, getString(R.string.privacy));
		setListItem(list, getString(R.string.feedback));
		setListItem(list, getString(R.string.check_for_update));
		setListItem(list, getString(R.string.about));
		setListItem(list, getString(R.string.help));
		return list;
	}

	private void setListItem(List<Map<String, Object>> list, String itemName) {
		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("item_name", itemName);
		list.add(itemMap);
	}

	public void initUpdateNotice() {
		VersionUpdata Vu = MyDbFactory.getDBAdapter(ZndxGroups.this)
				.getVersionUpdata();
		// The notice shows only when the stored setting is 1.
		if (Vu.whentoUpdata == 1) {
			tv_dialog.setText(getString(R.string.newversiontoupdatanotic)+"\n"+getString(R.string.versionnumber)+Vu.version+"\n"+getString(R.string.updatacontent)+Vu.updatainterdaction);
			updatadialog.show();
		}
	}

	private boolean checkInPrivate(String phone) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).checkInPrivate(phone);
	}

	private Drawable RefreshMyCardPhoto(String Path) {
		return Drawable.createFromPath(Path);
	}

	/**
	 * Item 0 takes a camera photo, item 1 picks from the album, item 2 restores the default
	 * avatar.
	 */
	private void showCardPhotoType() {
		new AlertDialog.Builder(this)
				.setTitle("选择相片")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(
						new String[] { "拍照选取", "相册选取",
								"删除头像" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									getPicFromCamera();
									break;
								case 1:
									getPicFromAlbum();
									break;
								case 2:
									deleteHeadToDefault();
									break;
								default:
									break;
								}

							}
						}).setNegativeButton("取消", null).show();
	}

	private void deleteHeadToDefault() {
		// Deletes the file, sets the photo flag to 0 and shows the default avatar; onResume also
		// finds no file afterwards.
		File myAvatar = new File(MessageUtility.getFileDirectory()
				+ "/myhead.jpg");
		if (myAvatar.exists()) {
			myAvatar.delete();
		}
		MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhotoFlag(0);
		cardPhoto.setImageDrawable(getResources().getDrawable(R.drawable.card_avatar));
	}

	private void getPicFromCamera() {
		String status = Environment.getExternalStorageState();
		// Runs only with external storage mounted.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			PHOTO_DIR.mkdir();
			Date date = new Date(System.currentTimeMillis());
			// The quoted 'IMG' is literal text, and the rest are date and time fields, so each
			// capture gets its own name.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmss");
			String FileName = dateFormat.format(date) + ".jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this file, so the result only starts the crop
			// step.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			// REQUEST_POHOT_CAMERA marks a camera capture; REQUEST_POHOT_ALBUM marks an album pick or crop.
			startActivityForResult(intent, REQUEST_POHOT_CAMERA);

		} else {
			Toast.makeText(this, "没有sd卡", Toast.LENGTH_LONG).show();
		}
	}

	private void getPicFromAlbum() {
		try {
			// A picker with the crop extras. Any exception, such as no matching activity, ends in
			// a toast.
			Intent intent = getPhotoPickIntent(null);
			startActivityForResult(intent, REQUEST_POHOT_ALBUM);
		} catch (Exception e) {
			Toast.makeText(this, "错误", Toast.LENGTH_LONG).show();
		}
	}

	private String writeMyheadFile(Bitmap bitmap, String Path) {
		File f = new File(Path);
		// Parent folders are created, and an existing file is deleted and created again. The
		// bitmap is written as JPEG at quality 100. Only a failure to open the stream returns
		// null; flush and close errors are logged and the path is still returned.
		f.getParentFile().mkdirs();// 第一次用时还没有 zndx 目录
		try {
			if (f.createNewFile() != true) {
				f.delete();
				f.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// 打不开文件就没有存下, 不返回路径
			return null;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Path;
	}

	private int updateMyCardPhoto(int id) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhoto(id);
	}

	public boolean deleteContacts(int Contact_id) {
		// Removes the first cache entry with this id, deletes the contact's data rows through the
		// resolver, and returns true in every case.
		List<ContactClass> contacts = MessageUtility.getContactsList(
				ZndxGroups.this).list;
		for (int i = 0; i < contacts.size(); i++) {
			ContactClass tempCc = contacts.get(i);
			if (tempCc.contactId == Contact_id) {
				MessageUtility.getContactsList(ZndxGroups.this).list.remove(i);
				break;
			}
		}
		ContentResolver resolver = getContentResolver();
		resolver.delete(ContactsContract.Data.CONTENT_URI,
				ContactsContract.Data.CONTACT_ID + "=?",
				new String[] { "" + Contact_id });
		return true;
	}

	private int updateMyCardPhotoFlag(int flag) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhotoFlag(
				flag);
	}


	protected void doCropPhoto(Uri uri) {
		try {
			// The crop result returns under REQUEST_POHOT_ALBUM.
			Intent intent = getPhotoPickIntent(uri);
			startActivityForResult(intent, REQUEST_POHOT_ALBUM);
		} catch (Exception e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
		}
	}

	public Intent getPhotoPickIntent(Uri Path) {
		Intent intent;
		if (Path == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
		} else {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Path, "image/*");
		}
		// Asks for a square 1:1 crop at 80×80, returned as a bitmap in the "data" extra that
		// onActivityResult reads.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("return-data", true);
		return intent;
	}

	private int InsertMyPhoto() {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).InsertIntoMyPhotos();
	}

	private void setZXHelp() {
		// Same names and icons that getThreadList uses for the two fixed-token threads; position 0
		// and 1 here are relied on by the click handler.
		ZXHelpContactList = new ArrayList<Map<String, Object>>();
		Map<String, Object> zxMap = new HashMap<String, Object>();
		zxMap.put("name", "智信小秘书");
		zxMap.put("photo", R.drawable.head_around_ass);
		ZXHelpContactList.add(zxMap);
		Map<String, Object> FriendMap = new HashMap<String, Object>();
		FriendMap.put("name", "好友推荐小助手");
		FriendMap.put("photo", R.drawable.friend_help);
		ZXHelpContactList.add(FriendMap);
	}

    public class RemoveFromGroupTask implements Runnable {
        int id;
        public RemoveFromGroupTask(int id){
            this.id=id;
        }

        @Override
        public void run() {
            // Removes the contact from the groups whose ids are in idTemp when run() executes, and
            // lowers the shown count when the result is non-zero.
            int result = MessageUtility.getContactsList(ZndxGroups.this)
                    .RemoveContactInGroup(id, idTemp);
            if(result != 0){
                contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString())-1));
            }
        }

    }
}
