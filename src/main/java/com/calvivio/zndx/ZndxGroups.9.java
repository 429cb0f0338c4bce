package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.VersionUpdata;
import com.calvivio.zndx.transaction.ZndxMessageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZndxGroups extends ZndxActivity {
	public ZndxAdapter contactAdapter;
	public ZndxAdapter threadAdapter;

	static int whatContactsType;

	public static boolean isRun;
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	public static boolean isMove = false;
	private int LongClick;
	View TempLong;
	private MyCard card;
	private TextView cardPhone;
	private ImageView cardPhoto;
	private TextView contactCount;
	private int contactSize;
	ImageView iv;
	private LinearLayout layoutContactLeft;
	private boolean multipleContact;
	private boolean multipleThread;
	private ImageView newMessageCon;
	ProgressDialog progressDialog;
	private EditText searchContact;
	private EditText searchThread;
	ArrayList<Integer> idTemp = new ArrayList<Integer>();
	TranslateAnimation ta = new TranslateAnimation(0.0F, 0.0F, 3.0F, -3.0F);
	private WindowManager wm = null;

	// Hides changImage when MyRunnable posts message 100
	Handler runHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				changImage.setVisibility(View.GONE);
			}
		}
	};

	public class GroupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.calvivio.zndx.msgReceive")) {
				// Ordered broadcast: aborting it stops lower-priority receivers from also handling
				// the incoming message.
				abortBroadcast();
				int result = MyDbFactory.getDBAdapter(context)
						.getUnReadPrivateMessages();
				// The bouncing icon is shown only while unread private messages exist; otherwise
				// the animation is cancelled and the icon hidden.
				if (result > 0) {
					newMessageCon.setVisibility(View.VISIBLE);
					newMessageCon.startAnimation(ta);
				} else {
					ta.cancel();
					newMessageCon.clearAnimation();
					newMessageCon.setVisibility(View.INVISIBLE);
				}
				refresh();
			} else if (intent.getAction().equals(
					"com.calvivio.zndx.contactChangeReceive")) {
				System.out
						.println("----------------ACTION_CONTACT_CHANGE_RECEIVER------------");
				refresh();
				// Both adapters are needed before notifying, since either may not be built yet.
				if (threadAdapter != null && contactAdapter != null) {
					threadAdapter.notifyDataSetChanged();
					contactAdapter.notifyDataSetChanged();
					threadAdapter.notifyDataChange();
				}

			} else if (intent.getAction().equals("com.calvivio.zndx.sendMessageReceive")) {
				System.out.println("------------ACTION_SEND_RECEIVER------------");
                refresh();

				// After a send, both lists leave multi-select mode and their search boxes are
				// cleared so the full lists show again.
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
				updateThreads(null);
			}

			else if (intent.getAction().equals("com.calvivio.zndx.register")) {

				card = ZndxMessageService.getMyCard(context, 0);
				cardPhone.setText(card.phone);
			}

			else if (intent.getAction().equals("com.calvivio.zndx.update")) {
				// The update-check dialog must already exist here; these actions arrive only after
				// a check that showed it.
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
				// Swallows the create broadcast so no other receiver handles it.
				abortBroadcast();
			}
		}
	}

	public class InsertSmMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// What 0 marks the end of the insert; the progress dialog, if showing, is closed
			// before the contact list reloads.
			if (msg.what == 0) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				MessageUtility.getContactsList(ZndxGroups.this)
						.getContactsList();
			}

			super.handleMessage(msg);
		}

	}

	private void contactLongClick(Map<String, Object> item, int position, View v) {
		isMove = true;
		// isMove is set just above, so only whatContactsType decides; types 1 and 2 get no drag
		// image.
		if (isMove == true&&whatContactsType!=2&&whatContactsType!=1) {
			TempLong = v;
			// Snapshot of the pressed row: the view is drawn into an ARGB_8888 bitmap of its own
			// size and shown in a floating window while the real row is hidden.
			Bitmap bt = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bt);
			v.draw(c);

			iv = new ImageView(this);
			iv.setImageBitmap(bt);
			iv.setBackgroundColor(Color.rgb(255, 255, 255));
			wm = (WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			// The floating copy is neither focusable nor touchable, so touches still reach the
			// list underneath.
			params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			// The left panel's width is added because the row's left edge is relative to its
			// parent, while the window is placed from the top-left of the screen.
			params.x = v.getLeft()+ layoutContactLeft.getWidth();
			// Placed one and a half row heights below the row's top; for a 60 px row at top 120
			// this gives y = 210.
			params.y = v.getTop()+ v.getHeight() + v.getHeight() / 2;
			// The original row stays invisible until other code shows it again; LongClick
			// remembers which position was lifted.
			v.setVisibility(View.INVISIBLE);
			params.alpha = (float) 0.5;
			wm.addView(iv, params);
            LongClick = position;
		}
	}

	private void invite(final String phone) {
		ServiceTransaction.sendTextMessage(this, phone, new String[] { phone },
				this.getString(R.string.notice), 0, 0);
	}

	// type 0 edits the card's name, type 1 its e-mail
	private void createNameCardDialog(final TextView tv, int titleId,
			String hint, String text, final int type) {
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
						// Both edits ask the service to act with code 176; the card is saved to
						// the database in every case, including an unknown type.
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

	Dialog updatadialog;
	TextView tv_dialog;

	public void initUpdateNotice() {
		VersionUpdata Vu = MyDbFactory.getDBAdapter(ZndxGroups.this)
				.getVersionUpdata();
		// Only a whentoUpdata of 1 shows the dialog; tv_dialog and updatadialog must be set up
		// before this is called.
		if (Vu.whentoUpdata == 1) {
			tv_dialog.setText(getString(R.string.newversiontoupdatanotic)+"\n"+getString(R.string.versionnumber)+Vu.version+"\n"+getString(R.string.updatacontent)+Vu.updatainterdaction);
			updatadialog.show();
		}
	}

	private boolean checkInPrivate(String phone) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).checkInPrivate(phone);
	}

	private Drawable RefreshMyCardPhoto(String Path) {
		Drawable Temp;
		// Returns null when the path cannot be decoded as an image.
		Temp = Drawable.createFromPath(Path);
		return Temp;
	}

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
		File myAvatar = new File(MessageUtility.getFileDirectory()
				+ "/myhead.jpg");
		// Removing the file and setting the photo flag to 0 puts the card back on the built-in
		// avatar.
		if (myAvatar.exists()) {
			myAvatar.delete();
		}
		MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhotoFlag(0);
		cardPhoto.setImageDrawable(getResources().getDrawable(R.drawable.card_avatar));
	}

	File mCurrentPhotoFile;
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	private void getPicFromCamera() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// mkdir creates only the last folder; if DCIM is missing it fails quietly and the
			// camera has nowhere to write.
			PHOTO_DIR.mkdir();
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmss");
			String FileName = dateFormat.format(date) + ".jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri Temp = Uri.fromFile(mCurrentPhotoFile);
			Temp.toString();
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			// Request code 0x21 marks a camera capture; 0x20 marks an album pick or crop.
			startActivityForResult(intent, 0x21);

		} else {
			Toast.makeText(this, "没有sd卡", 1).show();
		}
	}

	private void getPicFromAlbum() {
		try {
			Intent intent = getPhotoPickIntent(null);
			startActivityForResult(intent, 0x20);
		} catch (Exception e) {
			Toast.makeText(this, "错误", Toast.LENGTH_LONG).show();
		}
	}

	private String writeMyheadFile(Bitmap bitmap, String Path) {
		File f = new File(Path);
		try {
			// createNewFile returns false when the file already exists, so the old file is deleted
			// and recreated before writing.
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
		}
		// If opening the stream failed, fOut is null here and the compress call and close below
		// fail.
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

	private int UpdateMyCard(int id) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhoto(id);
	}

	/**
	 * Removes the contact from the cached list first (first match only), then deletes every data
	 * row with that contact id from the provider. Always returns true.
	 */
	public boolean deleteContacts(int Contact_id) {
		List<ContactClass> srcous = MessageUtility.getContactsList(
				ZndxGroups.this).list;
		for (int i = 0; i < srcous.size(); i++) {
			ContactClass tempCc = srcous.get(i);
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

	private int UpdataMyCardFlag(int flag) {
		return MyDbFactory.getDBAdapter(ZndxGroups.this).UpdateMyCardPhotoFlag(
				flag);
	}


	protected void doCropPhoto(File f) {
		try {
			Intent intent = getPhotoPickIntent(Uri.fromFile(f));
			startActivityForResult(intent, 0x20);
		} catch (Exception e) {
			Toast.makeText(this, "失败", 1).show();
		}
	}

	public Intent getPhotoPickIntent(Uri Path) {
		Intent intent;
		// Without a path the intent opens the gallery picker; with one it crops that file. Either
		// way the result is a square 80x80 bitmap returned in the intent data.
		if (Path == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
		} else {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Path, "image/*");
		}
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

	List<Map<String, Object>> ZXHelpContactList;

	private void setZXHelp() {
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

    public class MyDelet implements Runnable {
        int id;
        public MyDelet(int id){
            this.id=id;
        }

        @Override
        public void run() {
            // The shown count drops by one only when the group removal reports a change; the label
            // must hold a plain integer.
            int result = MessageUtility.getContactsList(ZndxGroups.this)
                    .RemoveContactInGroup(id, idTemp);
            if(result != 0){
                contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString())-1));
            }
        }

    }
    public class MyDelet2 implements Runnable {
        int id;
        public MyDelet2(int id){
            this.id=id;
        }

        @Override
        public void run() {
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.RawContacts.CONTENT_URI, id);
            Uri.Builder builder = uri.buildUpon();
            // Marking the caller as a sync adapter deletes the raw contact outright rather than
            // only flagging it for sync deletion.
            builder.appendQueryParameter("caller_is_syncadapter", "true");
            uri = builder.build();
            getContentResolver().delete(uri,
                    null, null);
        }

    }

    // Polls isRun once a second and asks runHandler to hide changImage
    class MyRunnable implements Runnable {
        @Override
        public void run() {
            // Runs forever; each second it checks isRun and, if set, posts message 100 once and
            // clears the flag. The flag is not synchronized, so a set between the check and the
            // reset can be lost.
            while (true) {
                if (isRun) {
                    Message msg = runHandler.obtainMessage();
                    msg.what = 100;
                    msg.sendToTarget();
                    isRun = false;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
