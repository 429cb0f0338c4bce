/*
 * Binds conversation rows, one Map per conversation, to a list item layout and wires each row's
 * click and long-press actions. getView fills a cached ViewTarget holder from the row map and
 * takes the contact photo from the shared ZndxAdapterHelp cache or asks the loader for it. The
 * Ismultiple flag, set through setMultiple, switches rows between selection mode and normal mode.
 * In selection mode a click toggles the row's "check" value and reports to the hosting
 * MessageStationActivity. In normal mode a click opens ZndxMessages with the conversation's thread
 * ids and phone numbers, and a long press offers call, contact and delete actions, where delete
 * clears the threads through the database adapter and then drops the row from the shared list.
 */
package com.calvivio.zndx.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivio.zndx.MessageStationActivity;
import com.calvivio.zndx.R;
import com.calvivio.zndx.ZndxAdapterHelp;
import com.calvivio.zndx.ZndxContactInformation;
import com.calvivio.zndx.ZndxMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 短信会话显示列表适配器
 * 实现对短信会话显示列表的加载
 */
public class PrivateMessageAdapter extends ArrayAdapter<Map<String,Object>>{

	/**
	 * The same list object is handed to the ArrayAdapter superclass, so a remove here changes what
	 * the adapter shows once notifyDataSetChanged runs. Each row map must hold non-null values for
	 * the keys getView reads, since it calls toString and unboxes them directly.
	 */
	private List<Map<String,Object>> list;
	private int textViewResourceId;
	private Context context;
	private LayoutInflater inflater;
	private ZndxAdapterHelp imageLoader;
	/**
	 * Read both when a row is bound and again inside its click listeners, so a change affects
	 * clicks at once but checkbox visibility only after rows are bound again.
	 */
	private boolean Ismultiple;
	public PrivateMessageAdapter(Context context, int textViewResourceId,
			List<Map<String,Object>> list) {
		super(context, textViewResourceId, list);
		this.list = list;
		this.textViewResourceId = textViewResourceId;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ZndxAdapterHelp(context);
		Ismultiple = false;
	}
	
	public void onDestory(){
	}
	
	/**
	 * Does not refresh the list by itself; callers need notifyDataSetChanged for the checkboxes
	 * and arrows to switch.
	 */
	public void setMultiple(boolean Ismultiple){
		this.Ismultiple  = Ismultiple;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final ViewTarget target;
		// New rows look up their child views once and keep them in a ViewTarget tag; recycled rows
		// reuse that tag.
		if(convertView == null){
			view = inflater.inflate(textViewResourceId, null);
			target = new ViewTarget();
			target.t_contactPhoto = (ImageView)view.findViewById(R.id.t_contactPhoto);
			target.t_unreadCount = (TextView)view.findViewById(R.id.t_unreadCount);
			target.t_contactInstall = (ImageView)view.findViewById(R.id.t_contactInstall);
			target.t_check = (CheckBox)view.findViewById(R.id.t_check);
			target.t_names = (TextView)view.findViewById(R.id.t_names);
			target.t_times = (TextView)view.findViewById(R.id.t_times);
			target.t_messageCount = (TextView)view.findViewById(R.id.t_messageCount);
			target.t_texts = (TextView)view.findViewById(R.id.t_texts);
			target.t_right = (ImageView)view.findViewById(R.id.t_right);
			view.setTag(target);
		}else{
			view = convertView;
			target = (ViewTarget)view.getTag();
		}
		target.t_names.setText(list.get(position).get("name").toString());
		target.t_texts.setText(list.get(position).get("message").toString());
		target.t_times.setText(list.get(position).get("time").toString());
		target.t_messageCount.setText(list.get(position).get("count").toString());
		// The "#90@" and "#91@" names get fixed drawables instead of a contact photo lookup; a
		// photo the recycled view showed is cleared so it does not cover them.
		target.t_contactPhoto.setTag(R.id.photo, null);
		if(list.get(position).get("name").toString().equals("#90@")){
			target.t_contactPhoto.setImageDrawable(null);
			target.t_contactPhoto.setBackgroundResource(R.drawable.head_around_ass);
		}else if (list.get(position).get("name").toString().equals("#91@")) {
			target.t_contactPhoto.setImageDrawable(null);
			target.t_contactPhoto.setBackgroundResource(R.drawable.friend_help);
		}else {
			String Uri_path = list.get(position).get("photo").toString();
			if(Uri_path.startsWith("content://")){
				// A cached entry counts only while its get() still returns a bitmap; otherwise the
				// loader is asked for it.
				if(ZndxAdapterHelp.map.containsKey(Uri_path) && ZndxAdapterHelp.map.get(Uri_path).get() != null){
					target.t_contactPhoto.setImageBitmap(ZndxAdapterHelp.map.get(Uri_path).get());
				}else {
					// The callback sets the bitmap only while the view still shows this row's
					// photo; if the view was recycled meanwhile, its tag names another one.
					final ViewTarget boundTarget = target;
					target.t_contactPhoto.setTag(R.id.photo, Uri_path);
					imageLoader.LoadingBitmap(Uri_path, new ZndxAdapterHelp.BitmapCallback() {
						@Override
						public void callBack(Bitmap bit) {
							if (Uri_path.equals(boundTarget.t_contactPhoto.getTag(R.id.photo))) {
								boundTarget.t_contactPhoto.setImageBitmap(bit);
							}
						}
					});
				}
			}else {
				target.t_contactPhoto.setImageBitmap(ZndxAdapterHelp.defaultBitmap);
			}
		}
		
		// install and unread_count must be Integers; a value of 0 or less hides the badge, so a
		// recycled view never keeps an old one.
		if((Integer)list.get(position).get("install") > 0){
			target.t_contactInstall.setVisibility(View.VISIBLE);
			target.t_contactInstall.setBackgroundResource(R.drawable.instrall_0);
		}else{
			target.t_contactInstall.setVisibility(View.GONE);
		}
		if((Integer)list.get(position).get("unread_count") > 0){ //设置未读短信标志
			target.t_unreadCount.setVisibility(View.VISIBLE);
			target.t_unreadCount.setText(list.get(position).get("unread_count").toString());
		}
		else{
			target.t_unreadCount.setVisibility(View.GONE);
		}
		// The checkbox ignores taps so that only the row's click listener toggles the stored check
		// value, keeping map and box in step.
		target.t_check.setClickable(false);
		target.t_right.setBackgroundResource(R.drawable.item_right);
		// In selection mode the row's "check" value must be a Boolean; the arrow is hidden while
		// the checkbox shows.
		if(this.Ismultiple){
			target.t_check.setVisibility(View.VISIBLE);
			target.t_check.setChecked((Boolean)list.get(position).get("check"));
			target.t_right.setVisibility(View.GONE);
		}else{
			target.t_check.setVisibility(View.GONE);
			target.t_right.setVisibility(View.VISIBLE);
		}
		view.setBackgroundResource(R.drawable.list_selector);
		final ViewTarget boundTarget = target;
		view.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The thread_id list must hold at least one id, since the first one is used to
				// look up the phone number.
				if(!PrivateMessageAdapter.this.Ismultiple){
					
					Map<String,Object> map = list.get(position);
					Intent intent = new Intent(context,ZndxMessages.class);
					Bundle bundle = new Bundle();
					int photoFlag = (Integer)map.get("photo_flag");
					bundle.putString("contactIds", (String)map.get("contact_id"));
					// The stored ArrayList of thread ids is copied into an int array because
					// putIntArray takes int[].
					int[] threadids = new int[((ArrayList<Integer>)map.get("thread_id")).size()];
					for(int i=0;i<threadids.length;i++){
						threadids[i] =  ((ArrayList<Integer>)map.get("thread_id")).get(i);
					}
					bundle.putInt("threadIdsfromprivte", ((ArrayList<Integer>)map.get("thread_id")).get(0));
					String phone = MyDbFactory.getDBAdapter(context).getPhoneByS_Threads(threadids[0]);
					// A leading +86 is dropped before the contact lookup, e.g. "+861234" becomes
					// "1234".
					if(phone.startsWith("+86")){
						phone = phone.substring(3);
					}
					int contactid = MessageUtility.getContactsList(context).getContactIdByPhone(phone);
					// -1 means no contact owns the number; then only that number is passed,
					// otherwise every number of the contact.
					if(contactid != -1){
						ContactClass contact = MessageUtility.getContactsList(context).getContactByContactId(contactid);
						String[] phones = new String[contact.phoneNumbers.size()];
						for(int i=0;i<phones.length;i++){
							phones[i] = contact.phoneNumbers.get(i);
						}
						bundle.putStringArray("phonenumberfromprivate",phones);
					}else{
						bundle.putStringArray("phonenumberfromprivate", new String[]{phone});
					}
					bundle.putIntArray("threadIdsfromprivte", threadids);
					bundle.putString("name", (String)map.get("name"));
					bundle.putInt("install", (Integer)map.get("install"));
					bundle.putInt("photoFlag",photoFlag);
					// photo goes out as an int when photo_flag is 0 and as text otherwise,
					// matching how the row map stores it.
					if(photoFlag == 0){
						bundle.putInt("photo", (Integer)map.get("photo"));
					}else{
						bundle.putString("photo", String.valueOf(map.get("photo")));
					}
					intent.putExtras(bundle);
					context.startActivity(intent);
				}else{
					// The new value is the inverse of what the box shows; the box is then set from
					// the map so both agree, and the host, which must be a MessageStationActivity,
					// recounts the selection.
					PrivateMessageAdapter.this.list.get(position).put("check", !boundTarget.t_check.isChecked());
					boundTarget.t_check.setChecked((Boolean)PrivateMessageAdapter.this.list.get(position).get("check"));
					((MessageStationActivity)PrivateMessageAdapter.this.context).showChosenCount();
				}
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// Acts only outside selection mode and always returns true, so the press is
				// consumed either way.
				if(!PrivateMessageAdapter.this.Ismultiple){
					AlertDialog.Builder builder=new AlertDialog.Builder(PrivateMessageAdapter.this.context);
					ArrayList<Integer> threads   = (ArrayList<Integer>)PrivateMessageAdapter.this.list.get(position).get("thread_id");
					String rawNumber = MyDbFactory.getDBAdapter(context).getPhoneByS_Threads(threads.get(0).intValue());
					final String phoneNumber = rawNumber.startsWith("+86") ? rawNumber.substring(3) : rawNumber;
					// A null contact means the number matched no contact, which picks the item
					// list with the add-contact action instead of the contact-details one.
					final ContactClass contact = MessageUtility.getContactsList(PrivateMessageAdapter.this.context).getContactByPhone(phoneNumber);
					
					if(contact == null){
					    builder.setTitle("请选择");
						builder.setItems(R.array.private_thread_long_1, new DialogInterface.OnClickListener()
					    {
							@Override
							public void onClick(DialogInterface arg0, int which) 
							{
								switch(which){
								case 0 : processCallPhone(new String[]{phoneNumber});break;
								case 1 : insertOrEditContact(phoneNumber); break;
								// Messages of every thread id of the row are deleted before the
								// row is dropped; the notify makes the list bind its rows again,
								// which gives them listeners with fresh positions.
								case 2 : 
									    
									    ArrayList<Integer> threads = (ArrayList<Integer>)PrivateMessageAdapter.this.list.get(position).get("thread_id");
										for(Integer threadid : threads){
											MyDbFactory.getDBAdapter(context).deleteMessagesByThread(threadid, PrivateMessageAdapter.this.context);
									    }
										list.remove(position);
										notifyDataSetChanged();
									    break;
								}
							}
					    });
					}else {
						builder.setTitle("请选择");
						builder.setItems(R.array.private_thread_long_0, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int which) 
							{
								switch(which){
								case 0 : 
									     // Passing all the contact's numbers makes
									     // processCallPhone show a chooser when there are several.
									     String[] phoneNumbers = contact.phoneNumbers.toArray(new String[contact.phoneNumbers.size()]);
									     processCallPhone(phoneNumbers);break;
								case 1 : 
									 ArrayList<Integer> threads = (ArrayList<Integer>)PrivateMessageAdapter.this.list.get(position).get("thread_id");
									 String phoneNumber = MyDbFactory.getDBAdapter(context).getPhoneByS_Threads(threads.get(0).intValue());
									 if(phoneNumber != null){
										 if(phoneNumber.startsWith("+86")){
											 phoneNumber = phoneNumber.substring(3);
										 }
										 List<ContactClass> contacts = MessageUtility.getContactsList(PrivateMessageAdapter.this.context).list;
										 ContactClass matchedContact = null;
										// Linear scan over all contacts comparing numbers with +86
										// removed on both sides; setting i past the end and
										// breaking leaves both loops at the first match.
										for(int i=0;i<contacts.size();i++){
					      					  ArrayList<String> phones = contacts.get(i).phoneNumbers;
					      					  for(int j=0;j<phones.size();j++){
					      						  String phone = phones.get(j);
					      						  if(phone != null && phone.startsWith("+86")){
					      							   phone = phone.substring(3);
					      						  }
					      						  if(phone != null && phone.equals(phoneNumber)){
					      							  matchedContact = contacts.get(i);
					      							  i = contacts.size();
					      							  break;
					      						  }
					      					  }
					      				  }
										 if(matchedContact != null){
											Intent intent = new Intent(PrivateMessageAdapter.this.context,ZndxContactInformation.class);
							    			Bundle bundle = new Bundle();
							    			bundle.putInt("contactId", matchedContact.contactId);
							    			bundle.putString("name", matchedContact.contactName);
							    			// The install extra carries a drawable id, or 0 when
							    			// the contact's installedFlag is 0 or less.
							    			bundle.putInt("install", matchedContact.installedFlag > 0 ? R.drawable.instrall_0 : 0);
							    			bundle.putInt("photoFlag", (Integer)PrivateMessageAdapter.this.list.get(position).get("photo_flag"));
							    			if(((Integer)PrivateMessageAdapter.this.list.get(position).get("photo_flag")).intValue() == 0){
							    				bundle.putInt("photo", (Integer)PrivateMessageAdapter.this.list.get(position).get("photo"));
							    			}else{
							    				bundle.putString("photo", (String)PrivateMessageAdapter.this.list.get(position).get("photo"));
							    			}
							    			intent.putExtras(bundle);
							    			PrivateMessageAdapter.this.context.startActivity(intent);
										 }
									 }
									break;
								case 2 : 
									    
										for(Integer threadid : (ArrayList<Integer>)PrivateMessageAdapter.this.list.get(position).get("thread_id")){
											MyDbFactory.getDBAdapter(context).deleteMessagesByThread(threadid, PrivateMessageAdapter.this.context);
										}
										list.remove(position);
										notifyDataSetChanged();
									break;
								}
							}
						});
					}
					builder.show();
				}
				return true;
			}
		});
		return view;
	}
	
	/**
	 * Kept in each row view's tag so a recycled row skips findViewById.
	 */
	class ViewTarget {
		ImageView t_contactPhoto;
		TextView t_unreadCount;
		ImageView t_contactInstall;
		CheckBox  t_check;
		TextView t_names;
		TextView t_times;
		TextView t_messageCount;
		TextView t_texts;
		ImageView t_right;
	}
	
	/**
	 * Passes the thread id straight to the database adapter's updateS_Threads.
	 */
	public void updateThreads(int threadId)
	{
	    MyDbFactory.getDBAdapter(context).updateS_Threads(threadId);
	}
	/**
	 * One number is dialled at once with ACTION_CALL, which needs the call permission; several
	 * numbers open a dialog listing them, and picking index 1 of two dials phone[1].
	 */
	public void processCallPhone(final String[] phone) 
	{
		if(phone.length == 1){
			Uri uri = Uri.parse("tel:"+phone[0]);
		    Intent it = new Intent(Intent.ACTION_CALL,uri);
		    context.startActivity(it);
		}else{
			AlertDialog.Builder buidler = new AlertDialog.Builder(context);
			buidler.setTitle("请选择拨打的号码");
			buidler.setItems(phone, new DialogInterface.OnClickListener()
			{
			
				@Override
				public void onClick(DialogInterface arg0, int what) {
					Uri uri = Uri.parse("tel:"+phone[what]);
				    Intent it = new Intent(Intent.ACTION_CALL,uri);
				    context.startActivity(it);
				}
			});
			buidler.create();
			buidler.show();
		}
	    
	}
	
	/**
	 * Offers to create a new contact or add to an existing one, passing the number in the "phone"
	 * extra; the dialog title is the stornumber string followed by the number.
	 */
	private void insertOrEditContact(final String phone) {
		AlertDialog.Builder addcontactbuilder=new AlertDialog.Builder(context);
		addcontactbuilder.setTitle(new StringBuilder(
				context.getString(R.string.stornumber)).append(
						phone).toString());
		addcontactbuilder.setItems(R.array.add_contact,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent=null;
						switch(id) {
						case 0:
							intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
							break;
						case 1:
							intent = new Intent("android.intent.action.INSERT_OR_EDIT", ContactsContract.Contacts.CONTENT_URI);
							intent.setType("vnd.android.cursor.item/contact");
						    break;
						}
						intent.putExtra("phone",phone);

						context.startActivity(intent);

					}

				});
		addcontactbuilder.create();
		addcontactbuilder.show();
	}
}
