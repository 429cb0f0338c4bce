package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.VersionUpdata;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.BitmapUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZndxGroups extends ZndxActivity
{
	private boolean notRegister;
	private ScrollLayout mainGroups;
	private ImageButton btnThreads;
	private ImageButton btnContacts;
	private ImageButton btnMycard;
	private ImageButton btnMore;
	private TableLayout topFor;
	private ImageView newMessageCon;
	private LinearLayout layoutSearchThread;
	private TableLayout normalThreadBottom;
	private TableLayout multipleThreadBottom;
	private TextView allThreads;
	private EditText searchThread;
	private int threadCheckCount;
	private boolean checkAllThread;
	private ImageButton btnNewContact;
	private ImageButton btnInviteFriends;
	private ImageView cardPhoto;
	private TextView cardName;
	private TextView cardSex;
	private TextView cardPhone;
	private TextView cardEmail;
	private MyCard card;
	private static final char[] english = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
	private int contactCheckCount;
	private boolean checkAllContact;
	private TableLayout multipleContactBottom;
	private TableLayout normalContactBottom;
	private TextView allContacts;
	private LinearLayout layoutContactLeft;
	private LinearLayout layoutSearchContact;
	public static List<Map<String, Object>> contactList;
	static int whatContactsType;
	private EditText searchContact;
	private Bitmap defaultContactBitmap;
	private TextView change_textview1;
	private ImageView changImage;
	private ScrollView scrollView;
	private float backY;
	private float charHeight;
	private ArrayList<String> contactSysGroupList;
	private ArrayList<String> contactNomGroupList;
	private ArrayList<String> contactGroupList = new ArrayList<String>();
	String beforeStr;
	boolean[] AllSelectGroup;
	private boolean refreshFlag;
	private String text;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);

		scrollView = ((ScrollView) findViewById(R.id.scrollView));
		
		// One shared bitmap is drawn over on every touch and reused for changImage, rather than a
		// new bitmap per letter.
		defaultContactBitmap = BitmapUtil.createDefaultBitmap(this);
		changImage = (ImageView) findViewById(R.id.change_image);
		changImage.setImageBitmap(defaultContactBitmap);

		change_textview1 = ((TextView) findViewById(R.id.change_textview1));
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				change_textview1.setBackgroundColor(Color.GRAY);
				// Maps the touch height onto the 26 letters. For example, with a view height of
				// 520 and a touch at y = 130, 130 * 26 / 520 = 6, which is 'g'. A drag can leave
				// the view, so the result is clamped to 0..25 below.
				int index = (int) (event.getY() * 26 / change_textview1.getHeight());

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

				changeContactToWhere(newChar);

				// In text every letter is followed by a newline, so letter k sits at position 2k
				// ('c' is at 4). If the letter is not found, select returns 0 and 'a' is
				// highlighted.
				int p = select(newChar);
				// Highlights exactly one character, the letter under the finger.
				changeTextColor(p, p + 1);
				// The scroll direction follows the finger's movement since the previous event. A
				// downward drag scrolls charHeight past the finger, and an upward drag scrolls
				// charHeight before it.
				if (event.getY() > backY)
				{
					scrollView.scrollTo(0, (int) (event.getY() + charHeight));
				}
				else
				{
					scrollView.scrollTo(0, (int) (event.getY() - charHeight));
				}
				// Must be stored after the comparison above, or every move would compare against
				// itself.
				backY = event.getY();
				// The letter highlight and popup are still redrawn for the up event before they
				// are hidden.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (change_textview1 != null)
						change_textview1.setBackgroundColor(Color.WHITE);

					if (changImage != null)
					{
						try
						{
							// This listener runs on the UI thread, so the letter popup stays
							// visible for this one second and the screen does not respond
							// meanwhile.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						changImage.setVisibility(View.GONE);
					}
				}

				return true;
			}

		});

		Drawable drawableLeft = this.getResources().getDrawable(R.drawable.search_category);
		Drawable drawableRight = this.getResources().getDrawable(R.drawable.clean_all);

		LayoutInflater factory = LayoutInflater.from(this);
		updataView = factory.inflate(R.layout.for_update, null);
		btn_sureUpdata = (Button) updataView.findViewById(R.id.btnsureupdata);
		btn_cancelUpdata = (Button) updataView.findViewById(R.id.btncancelupdata);
		tv_dialog = (TextView) updataView.findViewById(R.id.tvupdata);
		cb_chicktoupdata = (CheckBox) updataView.findViewById(R.id.checkboxnotic);
		cb_chicktoupdata.setOnCheckedChangeListener(mOnCheckedChangeListener);
		btn_sureUpdata.setOnClickListener(btn_supdata);
		btn_cancelUpdata.setOnClickListener(btn_cUpdata);

		updatadialog = new AlertDialog.Builder(ZndxGroups.this).setTitle(R.string.zndxsoftupdata).setView(updataView).create();

		// 标题栏
		mainGroups = (ScrollLayout) findViewById(R.id.mainGroups);
		btnThreads = (ImageButton) findViewById(R.id.btnThreads);
		btnContacts = (ImageButton) findViewById(R.id.btnContacts);
		btnMycard = (ImageButton) findViewById(R.id.btnMycard);
		btnMore = (ImageButton) findViewById(R.id.btnMore);
		btnThreads.setOnClickListener(groupOnClickListener);
		btnContacts.setOnClickListener(groupOnClickListener);
		btnMycard.setOnClickListener(groupOnClickListener);
		btnMore.setOnClickListener(groupOnClickListener);
		// The scroll layout gets a reference back to this activity.
		mainGroups.setGroup(this);
		// 短信列表
		topFor = (TableLayout) findViewById(R.id.top);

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
				// An empty field shows only the search icon. Any text adds the clear icon on the
				// right.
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
				// Every edit, including a programmatic setText, reruns the thread search.
				updateThreads(s.toString());
			}
		});
		deleteThreads.setOnClickListener(groupOnClickListener);
		backToNormalThread.setOnClickListener(groupOnClickListener);
		allThreads.setOnClickListener(groupOnClickListener);
		// A repeat count of -1 with REVERSE makes the animation swing up and down forever between
		// y offsets 3 and -3, taking 300 ms each way.
		ta.setRepeatCount(-1);
		ta.setRepeatMode(Animation.REVERSE);
		ta.setDuration(300);
		// 通讯录列表
		contactCheckCount = 0;
		checkAllContact = false;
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

		setZXHelp();

		layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
		// The order of these four entries fixes the indexes that whatContactsType is tested
		// against. 2 is the assistant and 3 is the private entry, and contact groups start at
		// index 4.
		addLeftContact("联系人", true);
		addLeftContact("智信好友", false);
		addLeftContact("智信助手", false);
		addLeftContact("私密", false);
		isexist = MyDbFactory.getDBAdapter(this).isexistspn();
		if (isexist)
		{
			MessageUtility.getContactsList(this).getContactsList();
			// Both branches hide child 3, the private entry. Only the contact-list load depends on
			// isexist.
			layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
		}
		else
		{
			layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
		}
		contactSysGroupList = MessageUtility.getContactsList(this).getContactsGroups(true);
		contactNomGroupList = MessageUtility.getContactsList(this).getContactsGroups(false);
		// System groups are added first, then normal groups. Their left-panel order follows this.
		contactGroupList.addAll(contactSysGroupList);
		contactGroupList.addAll(contactNomGroupList);
		for (int i = 0; i < contactGroupList.size(); i++)
		{
			addLeftContact(contactGroupList.get(i), false);
		}
		// Holds one slot per contact group plus two more.
		AllSelectGroup = new boolean[contactGroupList.size() + 2];
		btnNewContact.setOnClickListener(groupOnClickListener);
		btnInviteFriends.setOnClickListener(groupOnClickListener);
		searchContact.setOnTouchListener(searchOnTouchListener);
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
				// Filters within the category currently selected in the left panel.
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
		// A card is always read for index 0. Its phoneFlag decides the registered state below.
		card = ZndxMessageService.getMyCard(this, 0);
		cardPhoto.setOnClickListener(groupOnClickListener);
		cardName.setOnClickListener(groupOnClickListener);
		cardSex.setOnClickListener(groupOnClickListener);
		cardPhone.setOnClickListener(groupOnClickListener);
		cardEmail.setOnClickListener(groupOnClickListener);

		cardName.setText(card.name);// 设置姓名
		cardSex.setText(card.sex);// 设置性别
		cardEmail.setText(card.email);// 设置邮箱
		// A phoneFlag other than 0 or 1 leaves registerFlag and notRegister untouched, and leaves
		// the phone field with no text.
		switch (card.phoneFlag)
		{
			case 0:
				// 0 means no phone number is registered, so the field shows the register prompt
				// instead of a number.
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
		refreshFlag = true;

		//检测客户端更新信息
		VersionUpdata Vu = MyDbFactory.getDBAdapter(this).getVersionUpdata();
		// A whentoUpdata of zero or less means no update prompt is shown.
		if(Vu.whentoUpdata>0)
		{
			softToupdata(Vu.version,Vu.whentoUpdata,Vu.updataTime,Vu.updatainterdaction,Vu.loadAddress);
		}
		// On a first launch the user is asked whether to create a desktop shortcut. Otherwise the
		// first screen is shown and the letter popup is hidden.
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
			// show() builds the dialog itself, so this create() result is not used.
			builder.create();
			builder.show();
		}
		else
		{
			mainGroups.setToScreen(0);
			changImage.setVisibility(View.GONE);
		}

		refresh();
		initChangeTextView();

		// Assigned near the end of onCreate. select and changeTextColor read it, so touches can
		// only arrive after it is set.
		text = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\nn\no\np\nq\nr\ns\nt\nu\nv\nw\nx\ny\nz";

		MyRunnable myRunnable = new MyRunnable();
		new Thread(myRunnable).start();
	}

	/**
	 * Returns the first position of c in text, or 0 when c is absent.
	 */
	private int select(char c)
	{
		int position = 0;
		for (int i = 0, length = text.length(); i < length; i++)
		{
			if (c == text.charAt(i))
			{
				position = i;
				break;
			}
		}
		return position;
	}

	private void changeTextColor(int start, int end)
	{
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// Guards the span start against the text length. select only returns positions inside
		// text, so this holds for any letter.
		if (start < text.length())
		{
			// 设置指定位置文字的背景色
			style.setSpan(new BackgroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			change_textview1.setText(style);
		}
	}

	private View.OnClickListener leftOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			System.out.println("-------------------onClick---------------");
			// A click on the category that is already selected does nothing, so the list and
			// search are not reset.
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

					// The assistant category leaves multi-select mode.
					if (whatContactsType == 2)
					{
						System.out.println("如果左侧点击的为智信助手，就将选择状态置于normal状态（屏蔽多选状态）");
						normalContactsView();
					}

					TextView text = (TextView) v.findViewById(R.id.select);
					String str = text.getText().toString();
					// whatContactsType has already been set to 3 when this returns.
					// changeLeftState is not called here, so the highlight stays where it was
					// until the result for request 35 comes back.
					if (whatContactsType == 3 && str != null && str.equals("私密"))
					{
						System.out.println("私密");
						TextView txt = (TextView) v.findViewById(R.id.select);
						beforeStr = txt.getText().toString();
						isbefor = whatContactsType;
						Intent intent = new Intent(ZndxGroups.this, RegisterView.class);
						ZndxGroups.this.startActivityForResult(intent, 35);
						return;
					}

					// Clearing and then restoring the search text fires afterTextChanged twice,
					// with the new whatContactsType. This reloads the list for the chosen category
					// but keeps the user's filter.
					String key = searchContact.getText().toString();
					searchContact.setText("");

					TextView count = (TextView) v.findViewById(R.id.count);
					if (contactList != null)
					{
						System.out.println("contactList != null");
						// This count is read between the two updates, so it reflects the list
						// after the empty-search update.
						count.setText(contactList.size() + "");
					}
					searchContact.setText(key);
					TextView txt = (TextView) v.findViewById(R.id.select);
					beforeStr = txt.getText().toString();
					isbefor = whatContactsType;
					// Only the clicked child is set to the selected state. Every other child is
					// cleared in the else branch.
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

	private WindowManager wm = null;
	int index = 0;
	int isbefor = 0;
	boolean isdialog = false;
	boolean ismyDialog = false;

	// 每秒检查一次 isRun，需要时通知界面隐藏字母提示图
	class MyRunnable implements Runnable
	{
		/**
		 * This thread never ends. It wakes every second and, when isRun is set, asks the UI thread
		 * to hide the letter popup.
		 */
		public void run()
		{
			while (true)
			{
				if (isRun)
				{
					// The view must be changed on the UI thread, so the request goes through
					// runHandler instead of touching changImage here.
					Message msg = runHandler.obtainMessage();
					msg.what = 100;
					msg.sendToTarget();
					// Cleared after sending, so each time isRun is set produces a single hide
					// message.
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

	Handler runHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 100 is the hide-popup message sent by MyRunnable.
			if (msg.what == 100)
			{
				changImage.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * Built at field initialisation, so it exists before onCreate sets its repeat and duration.
	 */
	TranslateAnimation ta = new TranslateAnimation(0, 0, 3, -3);
	Dialog updatadialog;
	View updataView;
	Button btn_sureUpdata;
	Button btn_cancelUpdata;
	TextView tv_dialog;
	CheckBox cb_chicktoupdata;

	/**
	 * 版本更新取消事件
	 */
	private View.OnClickListener btn_cUpdata = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Records the cancel in the version-check time, then closes the update dialog.
			MyDbFactory.getDBAdapter(ZndxGroups.this).updateVersionCheckTime(2);
			updatadialog.dismiss();
		}
	};

	boolean isexist = false;
}
