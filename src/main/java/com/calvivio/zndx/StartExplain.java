/*
 * Runs a paged introduction inside a ScrollLayout01 container, moved by per-page previous and next
 * buttons and by a shared skip listener. A preference flag read in onCreate, and cleared once
 * activation runs, picks the mode. On a first run the user can set a name, sex and head photo and
 * then activate. On later runs the activity either shows the pages with the setcard layout hidden,
 * when the launching intent carries "come", or starts ZndxGroups at once and finishes. A head
 * photo goes from a camera capture or album pick through a crop request into onActivityResult,
 * which saves the 80x80 thumbnail, points the database card at it and starts ZndxMessageService;
 * mCurrentPhotoFile links the camera launch to its result.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvivio.zndx.ScrollLayout01.OnScrollToScreenListener;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyCard;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.ZndxMessageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartExplain extends Activity implements OnScrollToScreenListener,OnClickListener{	
	private ScrollLayout01 viewContainer;//滚动容器的引用。
	/**
	 * Previous and next buttons, one pair per page, all handled by this activity's onClick.
	 */
	ImageButton IB_last_01,IB_next_01,IB_last_02,IB_next_02,IB_last_03,IB_next_03,IB_last_04,IB_next_04;
	ImageButton IB_last_05,IB_next_05,IB_last_06,IB_next_06;
	ImageButton IB_skip01,IB_skip02,IB_skip03,IB_skip04,IB_skip05,IB_skip06;//下面的跳过按钮；
	private Button jihuo;
	private EditText et;
	/**
	 * Comes from this activity's private preferences and defaults to true. The field is never
	 * reset after activation, so within one run it keeps its starting value.
	 */
	private boolean isfirst;
	private ImageView imgLoginHead;
	/**
	 * Loaded in onCreate; the name dialog writes it back to the database at once, and activation
	 * fills in name, sex and phone.
	 */
	private MyCard card;
	/**
	 * Crop results also come back under this code, because doCropPhoto reuses it.
	 */
	private static final int REQUEST_POHOT_ALBUM = 32;// 相册
	/**
	 * Set only in getPicFromCamera and read only for REQUEST_POHOT_CAMERA results.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片
	private static final int REQUEST_POHOT_CAMERA = 33;// 相机
	private RadioButton radionan;
	private InputMethodManager imm;
	private SkipOnClickListener itemListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explain);
		// 相机开着时本界面可能被重建, 拍的照片文件要跟过来
		if (savedInstanceState != null)
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photofile");
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);//初始化输入法管理器。
		IB_skip01 = (ImageButton)findViewById(R.id.skip01);
    	IB_skip02 = (ImageButton)findViewById(R.id.skip02);
    	IB_skip03 = (ImageButton)findViewById(R.id.skip03);
    	IB_skip04 = (ImageButton)findViewById(R.id.skip04);
    	IB_skip05 = (ImageButton)findViewById(R.id.skip05);
    	IB_skip06 = (ImageButton)findViewById(R.id.skip06);
    	itemListener = new SkipOnClickListener();//跳过按钮共用的监听器
    	//设置底部跳过按钮的监听方法；
    	IB_skip01.setOnClickListener(itemListener);
        IB_skip02.setOnClickListener(itemListener);
        IB_skip03.setOnClickListener(itemListener);
        IB_skip04.setOnClickListener(itemListener);
        IB_skip05.setOnClickListener(itemListener);
        IB_skip06.setOnClickListener(itemListener);
    	//前向按钮
    	IB_last_01 = (ImageButton)findViewById(R.id.last01);
    	IB_last_02 = (ImageButton)findViewById(R.id.last02);
    	IB_last_03 = (ImageButton)findViewById(R.id.last03);
    	IB_last_04 = (ImageButton)findViewById(R.id.last04);
    	IB_last_05 = (ImageButton)findViewById(R.id.last05);
    	IB_last_06 = (ImageButton)findViewById(R.id.last06);
    	IB_last_01.setOnClickListener(this);
        IB_last_02.setOnClickListener(this);
        IB_last_03.setOnClickListener(this);
        IB_last_04.setOnClickListener(this);
        IB_last_05.setOnClickListener(this);
        IB_last_06.setOnClickListener(this);
        //后向按钮
    	IB_next_01 = (ImageButton)findViewById(R.id.next01);
    	IB_next_02 = (ImageButton)findViewById(R.id.next02);
    	IB_next_03 = (ImageButton)findViewById(R.id.next03);
    	IB_next_04 = (ImageButton)findViewById(R.id.next04);
    	IB_next_05 = (ImageButton)findViewById(R.id.next05);
    	IB_next_06 = (ImageButton)findViewById(R.id.next06);
    	IB_next_01.setOnClickListener(this);
        IB_next_02.setOnClickListener(this);
        IB_next_03.setOnClickListener(this);
        IB_next_04.setOnClickListener(this);
        IB_next_05.setOnClickListener(this);
        IB_next_06.setOnClickListener(this);
   	    // True until the activation button commits false under the same key, so each launch before
   	    // activation takes the first-run branch.
   	    isfirst = getPreferences(Context.MODE_PRIVATE).getBoolean("isfirst",true);
   	    viewContainer = (ScrollLayout01)findViewById(R.id.ScrollLayoutTest);
   	    viewContainer.setOnScrollToScreen(this);//设置监听返回触发的方法。
   	    viewContainer.setDefaultScreen(0);
   	    jihuo = (Button)findViewById(R.id.btnJiHuo);
   	    et = (EditText)findViewById(R.id.etnc);
   	    imgLoginHead = (ImageView) findViewById(R.id.imguserhead);
   	    card  = MyDbFactory.getDBAdapter(this).getCard();
   	    radionan = (RadioButton)findViewById(R.id.radionan);
   	    // Keeps the soft keyboard from opening on et; the name is entered through
   	    // createNameCardDialog instead.
   	    et.setInputType(InputType.TYPE_NULL);// 屏蔽输入法 
		if(isfirst){
			et.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN opens the dialog, so one touch gives one dialog; the
					// listener consumes every event, so et never takes focus from a touch.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						createNameCardDialog(et,R.string.changname,"请输入姓名",card.name,0);
					}
					return true;//后面的事件不执行
				}
			});
			imgLoginHead.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showCardPhotoType();
				}});
			jihuo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// A leading "+86" is stripped: "+8613812345678" becomes "13812345678", 11
					// characters, and takes the phone branch. A null number or any other length,
					// such as an empty string, goes to the else branch.
					TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);  
					String phoneId = tm.getLine1Number();
					if(phoneId != null && phoneId.startsWith("+86"))
						phoneId = phoneId.substring(3);
					if(phoneId != null && (phoneId.length() == 14 || phoneId.length() == 11)){
						card.name = et.getText().toString();
						card.phoneFlag = 1;
						card.phone = phoneId;
						// The checked state of radionan picks one of the two sex labels; any other
						// state gives the other label.
						if(radionan.isChecked())
						card.sex = "男";
					else
						card.sex = "女";
						card.phone = phoneId;
						// Activation passes 1 with the phone number here and 0 with an empty
						// number in the else branch; name and sex are sent either way.
						ServiceTransaction.activate(1, phoneId, card.name, card.sex); 
						// Committed before leaving, so the next launch skips setup.
						// startMainActivity still receives the field, which is true here, so
						// ZndxGroups gets isFirst true.
						getPreferences(Context.MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
						startMainActivity(isfirst);
						finish();
					}else{
					card.name = et.getText().toString();
					if(radionan.isChecked())
						card.sex = "男";
					else
						card.sex = "女";
					ServiceTransaction.activate(0, "", card.name, card.sex);
					getPreferences(Context.MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
					startMainActivity(isfirst);
					finish();
					}
				}
			});
		}else{
			// A "come" extra keeps the user on the intro pages, with the setcard layout hidden and
			// 5 passed to setRightScreen. Without it, the Weibo data fetch is started and the main
			// screen opens at once.
			if(getIntent().getStringExtra("come") !=null){
				RelativeLayout rv = (RelativeLayout)findViewById(R.id.setcard);
				rv.setVisibility(View.GONE);
				viewContainer.setRightScreen(5);
			}else{
				AsyncWeiBoLogin.getWeiboData(this);
				startMainActivity(isfirst);
				finish();
			}
		}
	}
	
	/**
	 * Starts ZndxGroups with the "isFirst" extra and finishes this activity; callers also call
	 * finish afterwards.
	 */
	private void startMainActivity(boolean isfirst){
		Intent intent = new Intent(this, ZndxGroups.class);
		intent.putExtra("isFirst", isfirst);
		startActivity(intent);
		finish();
	}

	/**
	 * 为底部跳过按钮设置的监听类
	 *
	 */
	public class SkipOnClickListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Uses the same three-way choice as next06: jump to screen 6 on a first run, close
			// when opened with "come", otherwise open the main screen.
			if(isfirst){
        		viewContainer.setToScreen(6);
			}else if(getIntent().getStringExtra("come") != null){
				// 从"更多"进来的, 回到已开着的主界面
				finish();
			}else{
				startMainActivity(isfirst);
				finish();
        	}
		}
	}
	
	/**
	 * 滚动到某一屏时触发的回调。
	 */
	@Override
	public void doAction(int whichScreen) {
		// Acts only on a first run and only for screen 5, which it passes to setLeftScreen; other
		// screens and later runs change nothing.
		if(isfirst){
			if(whichScreen == 5)
				viewContainer.setLeftScreen(5);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null when no photo was taken; onCreate reads it back only when a saved bundle
		// exists.
		outState.putSerializable("photofile", mCurrentPhotoFile);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		jihuo = null;
		et = null;
	    card = null;
	    imgLoginHead = null;
	    mCurrentPhotoFile = null;
	    radionan = null;
	    itemListener = null;
	}
	
	/**
	 * 显示选择头像菜单
	 */
	private void showCardPhotoType() {
		// Item 0 opens the camera and item 1 the album; the cancel button has no listener, so it
		// only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle("选择相片").setIcon(
				android.R.drawable.ic_dialog_info).setItems(
				new String[] { "拍照选取", "相册选取" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							getPicFromCamera();
							break;
						case 1:
							getPicFromAlbum();
							break;
						default:
							break;
						}
					}
				}).setNegativeButton("取消", null).show();// 启动带监听器对话框
	}

	/**
	 * 打开相机
	 */
	private void getPicFromCamera() {
		// 判断SD卡是否存在
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			// mkdir creates only the last directory level, and its result is ignored.
			File PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Camera");
			PHOTO_DIR.mkdir();// 创建照片的存储目录
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmss");
			// The quoted 'IMG' is a literal, so names take the form IMG_ plus the yyyyMMdd_HHmmss
			// time plus ".jpg".
			String FileName = dateFormat.format(date) + ".jpg";// 用当前时间给取得的图片命名
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to this file, so the result is
			// found through the field and not through the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(mCurrentPhotoFile));
			// mCurrentPhotoFile must survive until onActivityResult, because the camera result is
			// located only through this field; onSaveInstanceState keeps it if the activity is
			// recreated meanwhile.
			startActivityForResult(intent, REQUEST_POHOT_CAMERA);
		} else {
			// Without mounted external storage no file is prepared and the camera is not started.
			Toast.makeText(StartExplain.this, "没有sd卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 相册
	 */
	private void getPicFromAlbum() {
		try {
			// A null uri asks for the album picker rather than a crop.
			Intent intent = getPhotoPickIntent(null);
			startActivityForResult(intent, REQUEST_POHOT_ALBUM);
		} catch (Exception e) {
			Toast.makeText(StartExplain.this, "错误", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 更新数据库名片，让名片的头像号指向自己的头像库
	 * @param key 头像的主键
	 * @return
	 */
	private int UpdateMyCard(int key) {
		return MyDbFactory.getDBAdapter(this).UpdateMyCardPhoto(key);
	}
	/**
	 * 生成选取或截取图片的意图
	 * @param uri:要截取的图片，为null时从相册选取
	 */
	public Intent getPhotoPickIntent(Uri uri) {
		Intent intent = null;
		if (uri == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT,null);
			intent.setType("image/*");
		}else{
			intent = new Intent("com.android.camera.action.CROP"); // 图片截图
			intent.setDataAndType(uri, "image/*");
		}
		// Both the picker and the crop intent ask for a square 80x80 crop whose bitmap comes back
		// in the "data" extra.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 处理相册和相机返回的结果
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Bitmap thumb = null;
		// A cancelled or failed result leaves the card, the head image and any camera file
		// untouched.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_POHOT_ALBUM:// 相册
			// Both album picks and crops of camera photos arrive here, because doCropPhoto reuses
			// REQUEST_POHOT_ALBUM; the 80x80 crop comes back in the "data" extra. A picker that
			// ignores the crop extras returns only the picked image, which then goes through the
			// crop step as a camera photo does.
			if (data.getExtras() == null || data.getExtras().get("data") == null) {
				if (data.getData() != null) {
					doCropPhoto(data.getData());
				}
				// A result with neither a bitmap nor a uri does nothing.
				break;
			}
			thumb = (Bitmap) data.getExtras().get("data");
			imgLoginHead.setImageBitmap(thumb);// 显示图片
			// There is one fixed head file, so each new head replaces the last one.
			String path = MessageUtility.getFileDirectory()+"/myhead" + ".jpg";
			// A file that could not be written leaves the card as it was, as on the main screen.
			if (writeMyheadFile(thumb, path) == null) {
				break;
			}
			//在myphoto表中插入自己的头像数据，并且更改我的名片
			int PhotoId = InsertMyPhoto();
			UpdateMyCard(PhotoId);
			UpdataMyCardFlag(1);// 1为有头像标志位
			Intent intent = new Intent(this, ZndxMessageService.class);// 图片上传
			intent.putExtra("zndx.from", 176);
			startService(intent);
			break;
		case REQUEST_POHOT_CAMERA:// 从相机拍照的结果返回
			// The crop result returns under REQUEST_POHOT_ALBUM, so it reaches the bitmap branch
			// above.
			doCropPhoto(Uri.fromFile(mCurrentPhotoFile));
			break;
		}
		
	}
	
	/**
	 * 在头像库中插入自己的头像
	 * @return 头像的主键
	 */
	private int InsertMyPhoto() {
		return MyDbFactory.getDBAdapter(this).InsertIntoMyPhotos();
	}
	/**
	 * 更新数据库名片，让名片的Flag指向自己的头像（其实该数值为1时表示有正常的头像）
	 * @param key
	 * @return
	 */
	private int UpdataMyCardFlag(int key) {
		return MyDbFactory.getDBAdapter(this).UpdateMyCardPhotoFlag(key);
	}

	/**
	 * 写自己头像到文件
	 * @param thumb : 需要写入的图片
	 * @param path : 图片存放的路径
	 * @return
	 */
	private String writeMyheadFile(Bitmap thumb, String path) {
		/* 定义File类对象 */
        File f = new File(path);
        // getParentFile is non-null here because path always contains a "/".
        f.getParentFile().mkdirs();// 第一次用时还没有 zndx 目录
        /* 创建文件 */
        try {
			// A failure here is only logged; the FileOutputStream below opens the file anyway, and
			// only its failure returns null.
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        FileOutputStream fOut = null;
        try {
             fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
               e.printStackTrace();
               return null;// 打不开就不写
         }
        /* 格式为 JPG */
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        // Errors from flush and close are only logged; the path is still returned, so the caller
        // treats the file as written.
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
		return path;
	}
	
	/**
	 * 生成剪切图片的intent
	 * @param uri : the camera photo file, or the image an album pick returned
	 */
	protected void doCropPhoto(Uri uri) {
		try {
			Intent intent = getPhotoPickIntent(uri);
			// A failure to start the crop shows a toast, and the photo is not used.
			startActivityForResult(intent, REQUEST_POHOT_ALBUM);
		} catch (Exception e) {
			Toast.makeText(StartExplain.this, "失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 创建修改名片信息的对话框 为向自己名片写入的资料
	 */
	private void createNameCardDialog(final EditText tv,int title,String hint,String message,final int type){
		//加载渲染器
		View view = LayoutInflater.from(this).inflate(R.layout.namecard_edit,null);
		// The field starts as message; OK copies the text into tv and into the card field picked
		// by type, 0 for name and 1 for email, then saves the card. Other types update only tv.
		// Cancel only hides the keyboard.
		final EditText nameEditText = (EditText)view.findViewById(R.id.namecard_edit);
		nameEditText.setHint(hint);
		nameEditText.setText(message);
		nameEditText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {	
				// Returning false lets the EditText keep its normal touch handling after the
				// keyboard is requested.
				imm.showSoftInputFromInputMethod(nameEditText.getWindowToken(), 0);
				return false;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setView(view);
		//按钮
		builder.setPositiveButton(R.string.make_sure,
				new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);	
						String result = nameEditText.getText().toString();
						tv.setText(result);
						switch(type){
						case 0://用户名
							card.name = result;
							break;
						case 1://邮箱
							card.email = result;
							break;
						}
						MyDbFactory.getDBAdapter(StartExplain.this).putMyCard(card);
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
				}
		}).show();
		// Posted 10 ms after show() on the calling thread's looper, so the keyboard is requested
		// once the dialog is up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(StartExplain.this, nameEditText);
			}
		}, 10);
	}
	
	/**
	 * 显示输入法
	 * @param context : 上下文
	 * @param view : 对哪个输入框
	 */
	public final static void showKeyboard(Context context, View view) {
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(INPUT_METHOD_SERVICE);
		// Flags 0 asks for the keyboard without forcing it.
		inputMgr.showSoftInput(view, 0);
	}

	public void onChildTitleChanged(CharSequence title) {
        super.onChildTitleChanged(null, title);
	}

	@Override
	public void onClick(View arg0) {
		// Screens are zero-based, so page NN is screen NN-1: nextNN goes to screen NN and lastNN
		// to screen NN-2. For example, next03 goes to 3 and last03 to 1. last01 has no earlier
		// page and only shows a toast.
		switch (arg0.getId()){
		case R.id.last01:
			Toast.makeText(this, "已经是第一页！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.next01:
			viewContainer.setToScreen(1);
			break;
		case R.id.last02:
			viewContainer.setToScreen(0);
			break;
		case R.id.next02:
			viewContainer.setToScreen(2);
			break;
		case R.id.last03:
			viewContainer.setToScreen(1);
			break;
		case R.id.next03:
			viewContainer.setToScreen(3);
			break;
		case R.id.last04:
			viewContainer.setToScreen(2);
			break;
		case R.id.next04:
			viewContainer.setToScreen(4);
			break;
		case R.id.last05:
			viewContainer.setToScreen(3);
			break;
		case R.id.next05:
			viewContainer.setToScreen(5);
			break;
		case R.id.last06:
			viewContainer.setToScreen(4);
			break;
		case R.id.next06:
			// Matches SkipOnClickListener, so the last next button and every skip button end the
			// intro the same way.
			if(isfirst)
    			viewContainer.setToScreen(6);
    		else if(getIntent().getStringExtra("come") != null)
    			finish();
    		else{
    			startMainActivity(isfirst);
    			finish();
    		}
			break;
		}
	}
	
}
