package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.utils.SearchUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class  ZndxGroups extends ZndxActivity {

	private int                threadCheckCount;
	private LinearLayout       layoutContactLeft;
	private boolean			   multipleContact;
	private boolean            multipleThread;
	
	private LinearLayout       layoutSearchThread;
	private TableLayout        multipleThreadBottom, normalThreadBottom;
	private TextView           allThreads, contactCount;
	private Handler 		   handler = new Handler();
	ProgressDialog progressDialog;

	boolean isexist = false;

	public ZndxAdapter          threadAdapter;
	public static List<Map<String, Object>> threadList;

	private EditText           searchThread;
	static int whatContactsType;
	
	/**
	 * Enters multi-select mode and clears the search text first, so the search bar does not keep
	 * filtering the list while it is hidden.
	 */
	private void multipleThreads()
	{
		multipleThread = true;
		searchThread.setText("");
		layoutSearchThread.setVisibility(View.GONE);
		normalThreadBottom.setVisibility(View.GONE);
		multipleThreadBottom.setVisibility(View.VISIBLE);
		threadAdapter.notifyDataSetChanged();
	}

	private void normalThreadsView()
	{
		multipleThread = false;
		layoutSearchThread.setVisibility(View.VISIBLE);
		allThreads.setText(R.string.select_all);
		normalThreadBottom.setVisibility(View.VISIBLE);
		multipleThreadBottom.setVisibility(View.GONE);
	}

	/**
	 * Leaves multi-select mode. With delete true, it first removes every checked row and its
	 * threads; with false, it only drops the "check" flags.
	 */
	private void normalThreads(boolean delete)
	{
		normalThreadsView();
		ArrayList<Integer> delIds = null;
		if (delete) delIds = new ArrayList<Integer>();
		// Walks backwards so that threadList.remove(i) does not shift the rows that have not been
		// visited yet.
		for (int i = threadList.size() - 1; i >= 0; i--) {
			Map<String, Object> map = threadList.get(i);
			map.put("right", R.drawable.thread_item_right);
			if (delete) {
				// Every row must carry a "check" Boolean while in multi-select mode. A missing
				// entry here unboxes null and throws.
				if ((Boolean)map.get("check")) {
					// A row can stand for several threads, so all of its ids are collected and
					// then deleted in one call.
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
		// The check count goes back to zero whether or not anything was deleted.
		threadCheckCount = 0;
		threadAdapter.notifyDataSetChanged();
	}
	/**
	 * Unboxes the ids into an int array for ServiceTransaction. An empty list gives an empty
	 * array.
	 */
	private void delThreadByIds(ArrayList<Integer> al)
	{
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
		// A contactId of -1 marks a number with no saved contact. For that case only the passed
		// phone is offered, and the menu item at index 1 adds the number as a contact instead of
		// opening one. tempCc is only used on the non -1 path.
		if (contactId == -1) {	//陌生号码
			phones = new String[] {phone};
			// An empty private password picks a different menu array, so the same item index can
			// mean a different entry depending on whether the password is set.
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
						chooseWitchToCall(phones);
					}
					break;
				case 1:
					if(contactId == -1){
						insertOrEditContact(phones[0]); // 添加新联系人
					}else{
						toContact(contactId,tempCc.contactName, tempCc.installedFlag,tempCc.photoId,tempCc.photoId);
					}
					break;
				case 2:
					Long.valueOf(System.currentTimeMillis());
					MyDbFactory dbdapter;
					dbdapter=MyDbFactory.getDBAdapter(ZndxGroups.this);
					if(dbdapter.getPrivatePassword().equals("")){
						// With no private password set, the user is sent to set one, and the
						// result comes back with request code 36. The contact is not moved in this
						// case.
						Intent intent = new Intent(ZndxGroups.this,IntoPasswordActivity.class);
						startActivityForResult(intent, 36);
					}else{
						final ProgressDialog progressDialog=ProgressDialog.show(ZndxGroups.this, "数据转移中...", "请 等待...", true,false);
						// handler.post runs this Runnable on the thread that owns the handler,
						// which here is the UI thread. The transfer is therefore not moved off the
						// UI thread, but the progress dialog gets shown before the work starts.
						handler.post(new Runnable() {
							public void run(){
								long no_res= updatePhone2Sm(phones,1);
								// A result of 0 or less from UpdatePhoneSm counts as failure.
								// Nothing is moved and the list is left as it is.
								if(no_res<=0L){
									progressDialog.dismiss();
									Toast.makeText(ZndxGroups.this,"添加私密联系人失败",Toast.LENGTH_SHORT).show();
								}else{
									// The value under "contact_id" is cast to String and used as
									// the key into idx_list. If that entry is missing, the
									// messages are not moved and the row stays, but the contact
									// list is still refreshed and success is still reported.
									String thread_id2 = (String)threadList.get(position).get("contact_id");
									ThreadClass tempTc = MessageUtility.getThreadsList(ZndxGroups.this).idx_list.get(thread_id2);
									if(tempTc != null){
										ArrayList<Integer> threadids = tempTc.threadId;
										int[] threads = new int[threadids.size()];
										for(int i = 0; i < threads.length; i++){
											threads[i] = threadids.get(i);
										}
										MessageList messageList = MessageUtility.getMessageList(ZndxGroups.this, contactId, threads);
										// Runs once per message, so the source threads are deleted
										// again on every pass, and only for messages whose content
										// is non-null; a thread whose messages all have null
										// content is never deleted here.
										insertSMMessage(messageList,phones[0], threadids);
										
										// The row is removed by the position captured when the
										// dialog opened, so the list must not have been reordered
										// or shortened since then.
										threadList.remove(position);
										threadAdapter.notifyDataSetChanged();
						
									}
									
									MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
									updateContacts("", whatContactsType);
									
									isexist=MyDbFactory.getDBAdapter(ZndxGroups.this).isexistspn();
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
	private long updatePhone2Sm(final String[] phones, int Type) {
		long id = MyDbFactory.getDBAdapter(this).UpdatePhoneSm(phones,ZndxGroups.this,Type);
		return (id);
	}

	private void insertSMMessage(MessageList messageList,final String Phone,final ArrayList<Integer> threadids) {
		final List<SmsMmsIMMessage> listSms = messageList.list;
		// The spinner is only shown for more than 10 messages. For a short transfer nothing is
		// shown and the dialog is not created.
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
				// Walks the list from the last index down to 0. An empty message list skips
				// straight to the handler message, so the caller still hears that the transfer
				// finished.
				for(int i = listSms.size()-1; i >= 0; i--){
					// tempType stays -1 for a message type other than 0, 1 or 2, and for type 1 or
					// 2 with no content type and no attachment.
					int tempType = -1;
					SmsMmsIMMessage sim = (SmsMmsIMMessage)listSms.get(i);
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
				// Signals completion to the InsertSmMessageHandler, presumably on the UI thread,
				// since this run happens on a worker thread.
				IsH.sendEmptyMessage(0);
	         }
		}.start();
	}

	private void chooseWitchToCall(final String[] phones) {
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
			public void onClick(DialogInterface witch, int id)
			{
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
				// Only menu ids 0 and 1 are handled. Any other id leaves intent null, and this
				// line throws.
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
				// Reads the row at the position captured when the menu opened, at the time the
				// user confirms the delete.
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
		Uri ContactPhotoUri= ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,contactid);
        Uri photoUri = Uri.withAppendedPath(ContactPhotoUri,ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri;
	}
	
	
	private InsertSmMessageHandler IsH = new InsertSmMessageHandler();
	List<Map<String,Object>> ZXHelpContactList;


	/**
	 * Mode 2 returns the cached ZXHelpContactList, building it on first use. Mode 0 takes every
	 * contact that matches the filter, mode 1 only installed ones, and mode 3 only those with
	 * non-empty isSmContent. Modes 4 and up select a group.
	 */
	private List<Map<String, Object>> getContactList(final String filterString, final int what)
	{
		if (what == 2) {
			if(ZXHelpContactList == null) setZXHelp();
			return ZXHelpContactList;
		}
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<ContactClass> srcous = MessageUtility.getContactsList(ZndxGroups.this).list;
		
		for (int i = 0; i < srcous.size(); i++) {
			ContactClass tempCc = srcous.get(i);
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
						// A single number is shown as it is. Otherwise the first number is shown
						// with a trailing mark, and the count is shown in brackets, so 3 numbers
						// gives "(3)". A contact with no numbers would throw on get(0).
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
						String Value = contactGroupList.get(what-4);
						list = getConGroup(Value,list);
						return list;
					}
					// If there are no groups, every contact is skipped and the list comes back
					// empty.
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
	
	ArrayList<Integer> idTemp = new ArrayList<Integer>();
	private ArrayList<String> contactGroupList = new ArrayList<String>();
	private List<Map<String, Object>> getConGroup( String Value,List<Map<String, Object>> list){
		String basewhere = MessageUtility.getContactsList(this).GetBaseWhere(Value);
    	// idTemp is a field that is passed in and reassigned on every call, so ids may carry over
    	// from an earlier group lookup.
    	idTemp = MessageUtility.getContactsList(this).FillSameNameGroupId(basewhere, idTemp);
    	Cursor  c = MessageUtility.getContactsList(this).GetGroupListCursor(idTemp);
    	// A null or empty cursor returns the list unchanged. The cursor is only closed when it had
    	// at least one row.
    	if(c !=null&&c.moveToFirst()){
    		int ConTactId = c.getColumnIndex("contact_id");
    		do{
    			int ContTactId = c.getInt(ConTactId);
    			ContactClass tempCc = MessageUtility.getContactsList(this).getContactByContactId(ContTactId);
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
    		
    		c.close();
    		
    	}
		
		return list;
	}
	
	/**
	 * The row that is switched on becomes the target of contactCount. Only a row labelled "联系人"
	 * gets the total number of contacts filled in.
	 */
	public void addLeftContact(String value, boolean on)
	{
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
			name.setTextColor(0xff000000);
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
	
	/**
	 * The index refers to a child of layoutContactLeft in the order the rows were added, and it
	 * must be within range.
	 */
	private void changeLeftState(int index, boolean on)
	{
		View v = layoutContactLeft.getChildAt(index);
		TextView name = (TextView)v.findViewById(R.id.select);
		TextView count = (TextView)v.findViewById(R.id.count);
		if (on) {
			name.setBackgroundResource(R.drawable.contact_left_select_1);
			name.setTextColor(0xff000000);
			count.setVisibility(View.VISIBLE);
			contactCount = count;
		}
		else {
			name.setTextColor(0xff5e5e5e);
			name.setBackgroundResource(R.drawable.contact_left_select_0);
			count.setVisibility(View.GONE);
		}
	}

}
