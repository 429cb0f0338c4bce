package com.calvivio.zndx;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.utils.BitmapUtil;
import com.calvivio.zndx.utils.PinyinUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZndxGroups extends ZndxActivity
{
	public static List<Map<String, Object>> contactList;
	static int whatContactsType;
	private char FirstChar;
	View TempLong;
	private ImageView cardPhoto;
	private ImageView changImage;
	private TextView change_textview1;
	private float charHeight;
	public ZndxAdapter contactAdapter;
	private byte currentViewId;
	private Bitmap defaultContactBitmap;
	ImageView iv;
	private ListView lstContact;
	private ScrollLayout mainGroups;
	private ImageView newMessageCon;
	public ZndxAdapter threadAdapter;
	TranslateAnimation ta = new TranslateAnimation(0.0F, 0.0F, 3.0F, -3.0F);
	private WindowManager wm = null;
	private Handler mHandler = new Handler();//handler
	private boolean refreshFlag;
	public static boolean isSave;  //判断短消息集合list 是否改变
	private boolean isfrontFlag; //在短消息列表主界面（不含子界面）
	private static final char[] english = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
			'j', 'k', 'l', 'm', 'n', 'o','p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
	public static List<Map<String, Object>> threadList; //短消息队列
	private GroupReceiver mGroupReceiver; //广播接收器
	
	/**
	 * 将联系人列表滚动到所选字母对应的位置
	 */
	private int[] save = new int[26];
	/**
	 * Maps a picked letter to a row in lstContact using save[], which holds one start row per
	 * letter a-z; a value of 0 is treated as "letter has no contacts".
	 */
	private void  changeContactToWhere(char ch){
		for (int i = 0; i < english.length; i++) {
			if(ch == english[i]){
				int x =  save[i];
				System.out.println("save  "+(char)(i+'a')+"  "+ x);
				// Only letters after FirstChar are searched forward; FirstChar and earlier letters
				// jump straight to row 0, the top of the list.
				if(ch>FirstChar){
					// Walks forward from the picked letter until a letter with a non-zero start
					// row is found; if every later letter is 0, x stays 0 and the list goes to the
					// top.
					while(true){//将索引改为最接近的一个
						if(x==0&&i<english.length-1){
							// The post-increment checks save[i] and then advances i, so save[i-1]
							// is the entry that was just tested.
							if(save[i++]!=0){
								x = save[i-1];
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
	public  void  initChangeTextView(){
		change_textview1.setOnTouchListener(new View.OnTouchListener() {
			int touchState = 4;
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int index;
				char i;  int position;
				// Set so the next onScroll caused by the setSelection below skips recomputing the
				// highlighted letter from the list position.
				isClickOnTextView = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					change_textview1.setBackgroundColor(Color.GRAY);
					touchState = 2;
					// Maps the touch height to one of 26 equal bands, e.g. y=150 on a 520px strip
					// gives 150*26/520 = 7, the letter 'h'; a finger dragged above or below the
					// strip gives an out-of-range index, hence the clamp.
					index = (int) (event.getY()*26/change_textview1.getHeight());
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
					changeContactToWhere(i);					
					position = select(i);
					changeTextColor(position, position+1);
					break;
				case MotionEvent.ACTION_UP:
					change_textview1.setBackgroundColor(Color.WHITE);
					changImage.setVisibility(View.GONE);
					touchState = 6;
					mHandler.postDelayed(new Runnable() {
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
					// Unlike ACTION_MOVE, this index is not clamped, so it relies on a down event
					// always landing inside the strip's height.
					index = (int) (event.getY()*26/change_textview1.getHeight());
					i = english[index];
					BitmapUtil.drawTextOnBitmap(defaultContactBitmap,i);//设置所选的索引字母
					changImage.setVisibility(View.VISIBLE);
					changImage.setImageBitmap(defaultContactBitmap);
					changeContactToWhere(i);					
					position = select(i);
					changeTextColor(position, position+1);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					changImage.setVisibility(View.GONE);
					touchState = 4;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(touchState != 0&&touchState ==2);
						}
					}, 1000);
					change_textview1.setBackgroundColor(Color.WHITE);
					break;
				default:
					touchState = 4;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Hides the letter label a second after the gesture ends, unless a new
							// touch (state 0) or drag (state 2) started within that second.
							if(touchState != 0&&touchState !=2){
								changImage.setVisibility(View.GONE);
							}
						}
					}, 1000);
					change_textview1.setBackgroundColor(Color.WHITE);
					break;
				}
				return true;
			}
		});
	}
	
	private int lstContactScrollX;
	private boolean isClickOnTextView = false;
	@Override
	public void onStart()
	{
		super.onStart();
		changImage.setVisibility(View.GONE);//将索引的label 设为隐藏
		
		ListView lstThread = (ListView)findViewById(R.id.lstThread);
		// threadList and contactList are static and replaced on every onStart, so other code
		// holding them must re-read the fields rather than keep the old lists.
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
		
		updateThreads( "" );
		updateContacts( "", whatContactsType );
		//读取未读短消息数量
		int result = MyDbFactory.getDBAdapter(this).getUnReadPrivateMessages();
		if(result>0){
			newMessageCon.setVisibility(View.VISIBLE);
			newMessageCon.startAnimation(ta);
		}else {
			ta.cancel();
			newMessageCon.clearAnimation();
			newMessageCon.setVisibility(View.INVISIBLE);
		}
		ListView lstMore= (ListView)this.findViewById(R.id.lstMore);	
		ZndxAdapter MoreAdapter=new ZndxAdapter(this,
				getMoreList(), R.layout.more_item, new String[] {"item_name"}, new int[]{R.id.moreItem});
		lstMore.setAdapter(MoreAdapter);
		lstMore.setOnItemClickListener( groupOnItemClickListener );
		
		MessageUtility.getContactsList(this).getContactsList();
		// 上下滑动事件
		lstContact.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scollState;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lstContactScrollX = lstContact.getScrollX();
				this.scollState = scrollState;
				// A floating view added through wm is torn down on any scroll, and TempLong is
				// shown again in its place; both references are cleared so this runs only once.
				if(wm!=null&&iv!=null){
					TempLong.setVisibility(View.VISIBLE);
					wm.removeView(iv);
					iv = null;
					wm = null;
					return ;
				}
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://状态停止时
						// The label is hidden only if the list is still idle one second later, so
						// a scroll that restarts in the meantime keeps it on screen.
						mHandler.postDelayed(new Runnable() {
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
					TempLong.setVisibility(View.VISIBLE);
					wm.removeView(iv);
					iv = null;
					wm = null;
					return ;
				}
				
				if(isClickOnTextView){
					isClickOnTextView = false;
					return;
				}
				
				// The letter is taken from the row in the middle of the visible range, e.g.
				// first=10 with 8 visible rows uses row 14.
				int firstVisibleTem = firstVisibleItem + visibleItemCount / 2;
				
				if(contactList.size()==0){
					change_textview1.setVisibility(View.GONE);
					
				}
				// Guards against a list shorter than the middle row, including an empty list,
				// which also hides the letter strip above.
				if (contactList.size() > firstVisibleTem) {
					char i= contactList.get( firstVisibleTem ).get("name").toString().charAt(0);
					//首字母
					BitmapUtil.drawTextOnBitmap(defaultContactBitmap,i);
					// The name's first character is turned into its pinyin initial, so a name
					// starting with a Chinese character highlights its Latin letter.
					char  c = PinyinUtil.toPinYin(i);//首字母拼音
					int position = select(c);
					changeTextColor(position, position+1);
				}
			}
		});
		// 上下滑动事件结束
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Another screen asks, through this flag, for view 3 to be shown on return; the flag is
		// cleared so this happens only once.
		if(ZndxMessages.is_tz){
			this.changeMainView((byte)3);
			mainGroups.setToScreen(currentViewId);
			ZndxMessages.is_tz = false;
		}
		
		charHeight=change_textview1.getHeight();
    	ZndxGroups.isSave = false;
    	changImage.setVisibility(View.GONE);
    	
    	// The receiver is registered only once per activity instance and is unregistered in
    	// onDestroy, not onPause, so broadcasts still arrive while the screen is in the
    	// background.
    	if ( mGroupReceiver == null ){
    		IntentFilter filter = new IntentFilter(); 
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
    	File fileheader = new File(MessageUtility.getFileDirectory()
				+ "/myhead.jpg");
    	if(fileheader.exists()){
    		try {
    			is = this.getContentResolver()
    			.openInputStream(Uri.fromFile(fileheader));
				// The stream is closed right after decoding because only the decoded bitmap is
				// needed from here on.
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
    			// The source bitmap is recycled only after getRCB has produced the rounded copy
    			// that the ImageView now shows.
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
    	
    	// A refresh that was deferred while the screen was not in front is replayed here by
    	// re-sending the send-message broadcast.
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
	public void onDestroy(){
		super.onDestroy();
		System.out.println( "-------------------注销中-------------------" );
		unregisterReceiver(mGroupReceiver);
	}

}
