/*
 * Live search over messages. onResume loads a snapshot list from MessageUtility.getSearchList, and
 * every edit of the search box rebuilds the row maps through getList and refreshes the adapter.
 * Tapping a row looks up its thread in tId2Class. If the thread is gone it shows a toast;
 * otherwise it opens ZndxMessages with the thread's contact details and the message id.
 */
package com.calvivio.zndx;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.SearchMessage;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.utils.TimeChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZndxSearchMessages extends ZndxActivity{
	
	/**
	 * Reloaded on each onResume; getList reads only this snapshot, so results reflect the last
	 * resume.
	 */
	ArrayList<SearchMessage> searchMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_message);
		
		// The left icon always shows; the clear icon on the right appears only while the box has
		// text.
		final Drawable draLeft = getResources().getDrawable(R.drawable.search_category);
		final Drawable draRight = getResources().getDrawable(R.drawable.clean_all);

		final EditText etxSearchMessage = (EditText) findViewById(R.id.etxSearchMessage);
		ListView lstSearchMessage = (ListView) findViewById(R.id.lstSearchMessage);
		
		// The adapter and the watcher share this one list, which is cleared and refilled in place
		// so the adapter keeps seeing the same object.
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		final ZndxAdapter adapter = new ZndxAdapter(this, list,
				R.layout.search_message_item, new String[] { "name", "text",
						"time" }, new int[] { R.id.search_names,
						R.id.search_texts, R.id.search_times });
		lstSearchMessage.setAdapter(adapter);
		
		etxSearchMessage.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(s))
					etxSearchMessage.setCompoundDrawablesWithIntrinsicBounds(
	            			draLeft, null, null, null);
				else
					etxSearchMessage.setCompoundDrawablesWithIntrinsicBounds(
	            			draLeft, null, draRight, null);
				
				list.clear();
				list.addAll(getList(s.toString()));
				adapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			
		});
		
		lstSearchMessage.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Map<String, Object> map = list.get(position);
				// Unboxing depends on getList having stored these two keys as integers.
				int messageId = (Integer) map.get("message_id");
				int threadId = (Integer) map.get("thread_id");
				ThreadClass tempTc = MessageUtility.getThreadsList(ZndxSearchMessages.this).tId2Class.get(threadId);
				// The thread may have gone since the snapshot was taken.
				if(tempTc == null){//不存在的信息
					Toast.makeText(ZndxSearchMessages.this, "此条信息已被删除",Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(ZndxSearchMessages.this,ZndxMessages.class);                  
				Bundle bundle = new Bundle();
				bundle.putString("contactIds", tempTc.contactIds);
				bundle.putIntegerArrayList("threadIds", tempTc.threadId);
				bundle.putInt("message_id", messageId);
				bundle.putString("name", tempTc.contactName);
				bundle.putInt("install", tempTc.installedFlag);
				bundle.putInt("photoFlag", tempTc.photoId);
				// The "photo" key holds either a drawable resource id as an int or a contact photo
				// URI as a string, chosen by whether photoId is 0.
				if (tempTc.photoId == 0) {
					bundle.putInt("photo", R.drawable.portrait);
				} else {
					Uri ids = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(tempTc.contactIds));
					Uri photo = Uri
							.withAppendedPath(
									ids,
									android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					bundle.putString("photo", photo.toString());
				}
				intent.putExtras(bundle);
				startActivity(intent);                                                          
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		searchMessage = MessageUtility.getSearchList(this);
	}
	
	/**
	 * An empty filter returns no rows, so clearing the box empties the list. Matching is a plain
	 * substring test, so "abc" matches "xabcx". Rows keep the snapshot's order, with the name
	 * found by phone after filter86phone and the date made by TimeChange.toDateString.
	 */
	private List<Map<String, Object>> getList(String filterString) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int len = searchMessage.size();
		if(!TextUtils.isEmpty(filterString)){
			for(int i = 0; i  < len; i++){
				SearchMessage tempSm = searchMessage.get(i);
				if(tempSm.message.contains(filterString)){
					Map<String, Object> map = new HashMap<String, Object>();
					String sDateTime = TimeChange.toDateString(tempSm.date);
					String name = MessageUtility.getContactsList(this).getNameByPhone(
							MessageUtility.filter86phone(tempSm.address));
					map.put("message_id", tempSm.messageId);
					map.put("thread_id", tempSm.threadId);
					map.put("name", name);
					map.put("text", tempSm.message);
					map.put("time", sDateTime);
					listItems.add(map);
				}
			}
		}
		return listItems;
	}
}
