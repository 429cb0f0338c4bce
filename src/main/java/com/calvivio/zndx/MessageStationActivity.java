/*
 * Shows the favourites screen. The left column lists "全部收藏", each user folder with its message
 * count, and a "私密信息" entry. The right column lists the selected folder, or, after the private
 * password screen accepts, the private conversations. Both lists hold rows as maps with a "check"
 * flag. current() picks the list that matches stationId, and chosen() filters it by that flag, so
 * select-all, the count, delete and move all work on the list being shown. Every change ends in
 * choose(), which resets multi-select and rebuilds both columns through showStations and then
 * showList.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.PrivateMessageAdapter;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.utils.TimeChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏: 左侧收藏夹(全部收藏、用户的收藏夹、私密信息)及条数, 右侧所选收藏夹的信息;
 * 私密信息须先过私密密码(RegisterView). 多选下移动或删除.
 */
public class MessageStationActivity extends Activity {
	/**
	 * Sentinel stationId for the private entry; folder ids read from the database are compared
	 * against it, so a folder with this id would be taken as private.
	 */
	private static final int PRIVATE = -1; // 私密信息
	private MyMsgStation station;
	private MyDbAdapter db;
	private LinearLayout stationLeft;
	private TextView txtCollTitle, messageCount;
	private View CollMenu, Layout_Bu, StationChan;
	private CheckBox cbxChooseAll;
	private ListView CollList;
	/**
	 * Rows for collected messages; they are refilled on every showList while the list object stays
	 * the same one bound to collAdapter.
	 */
	private List<Map<String, Object>> collList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> privateList = new ArrayList<Map<String, Object>>();
	private ZndxAdapter collAdapter;
	private PrivateMessageAdapter privateAdapter;
	private int allId; // 全部收藏
	/**
	 * Starts as allId and is changed only through choose, which always refreshes the screen after
	 * setting it.
	 */
	private int stationId; // 当前收藏夹
	private String stationName;
	/**
	 * True while multi-select is active; showList reads it to show the bottom bar and to seed each
	 * row's "check" value.
	 */
	private boolean multiple;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagestation);
		station = MyMsgStation.getInstence(this);
		db = MyDbFactory.getDBAdapter(this);
		// Finds the all-favourites folder by name and creates it when missing, so allId is valid
		// from the first launch.
		allId = station.SelectStationIdByNameAndCreate("全部收藏");
		stationId = allId;
		stationLeft = (LinearLayout) findViewById(R.id.stationLeft);
		txtCollTitle = (TextView) findViewById(R.id.txtCollTitle);
		messageCount = (TextView) findViewById(R.id.messageCount);
		CollMenu = findViewById(R.id.CollMenu);
		Layout_Bu = findViewById(R.id.Layout_Bu);
		StationChan = findViewById(R.id.StationChan);
		cbxChooseAll = (CheckBox) findViewById(R.id.cbxChooseAll);
		CollList = (ListView) findViewById(R.id.CollList);
		collAdapter = new ZndxAdapter(this, collList, R.layout.draftd_list,
				new String[] { "name", "time", "text", "check" },
				new int[] { R.id.ContentName, R.id.msgstaTime, R.id.MessageInfo, R.id.deletCheck });
		privateAdapter = new PrivateMessageAdapter(this, R.layout.thread_item, privateList);

		// 私密会话的行自己处理点击, 这里只有收藏的信息
		CollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = collList.get(position);
				if (multiple) {
					// The value is always a Boolean in multi-select, because showList seeds
					// "check" with false whenever multiple is set.
					map.put("check", !(Boolean) map.get("check"));
					collAdapter.notifyDataSetChanged();
					showChosenCount();
				} else {
					Intent intent = new Intent(MessageStationActivity.this, MessageStationFullActivity.class);
					intent.putExtra("Message", (String) map.get("message"));
					intent.putExtra("ContentName", (String) map.get("name"));
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.MutiMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				multiple = true;
				showList();
			}
		});
		findViewById(R.id.btnChooseCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				multiple = false;
				showList();
			}
		});
		cbxChooseAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the box's new state to every row of the list on screen, then notifies
				// whichever adapter is attached.
				for (Map<String, Object> map : current()) {
					map.put("check", cbxChooseAll.isChecked());
				}
				((BaseAdapter) CollList.getAdapter()).notifyDataSetChanged();
				showChosenCount();
			}
		});
		findViewById(R.id.btnChooseDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// chosen() builds a new list on each call, so the count shown in the prompt is
				// read again when the dialog opens.
				if (chosen().size() > 0) {
					confirm("确定删除所选的" + chosen().size() + "条吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteChosen();
						}
					});
				}
			}
		});
		StationChan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chosen().size() > 0) {
					moveChosen();
				}
			}
		});
		CollMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stationMenu();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts and rows are reloaded on every resume, so changes made in other screens show up
		// when the user returns.
		showStations();
		showList();
	}

	// 私密密码通过才显示私密会话
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterView reports a passed password through the "isin" extra; any other result keeps
		// the current folder.
		if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("isin", false)) {
			choose(PRIVATE);
		}
	}

	/** 多选时更新已选条数, 全选框随之 */
	public void showChosenCount() {
		int n = chosen().size();
		messageCount.setText("已选" + n + "条");
		// Select-all is checked only when every row is chosen; 3 of 3 checks it, while 0 of 0
		// leaves it unchecked.
		cbxChooseAll.setChecked(n > 0 && n == current().size());
	}

	private List<Map<String, Object>> current() {
		return stationId == PRIVATE ? privateList : collList;
	}

	private List<Map<String, Object>> chosen() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : current()) {
			// Comparing with Boolean.TRUE treats the null "check" that rows get outside
			// multi-select as unchecked.
			if (Boolean.TRUE.equals(map.get("check"))) {
				list.add(map);
			}
		}
		return list;
	}

	private void choose(int id) {
		stationId = id;
		// Any change of folder, and every reload after an edit, leaves multi-select.
		multiple = false;
		showStations();
		showList();
	}

	// 左侧: 全部收藏, 用户的收藏夹, 私密信息
	private void showStations() {
		// The column is rebuilt from scratch each time; addLeft also sets stationName for the
		// selected entry, so this must run before showList.
		stationLeft.removeAllViews();
		addLeft(allId, "全部收藏", db.selectAllCollectionCount());
		for (Map<String, Object> map : station.getAllStationInfo()) {
			int id = (Integer) map.get("id");
			// The all-favourites folder was already added at the top with the total count, so it
			// is skipped here to avoid listing it twice.
			if (id != allId) {
				Cursor cursor = db.selectCollectionByStationId(id, false);
				addLeft(id, (String) map.get("name"), cursor.getCount());
				cursor.close();
			}
		}
		// A count of -1 makes addLeft show an empty count, so the private entry has no number.
		addLeft(PRIVATE, "私密信息", -1);
	}

	private void addLeft(final int id, String name, int count) {
		View view = LayoutInflater.from(this).inflate(R.layout.stationleft, null);
		TextView select = (TextView) view.findViewById(R.id.station_select);
		select.setText(name);
		((TextView) view.findViewById(R.id.station_count)).setText(count < 0 ? "" : "" + count);
		if (id == stationId) {
			stationName = name;
			select.setBackgroundResource(R.drawable.contact_left_select_1);
			select.setTextColor(0xff000000);
		} else {
			select.setBackgroundResource(R.drawable.contact_left_select_0);
			select.setTextColor(0xff5e5e5e);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (id == PRIVATE) {
					// The private entry is not opened here; it waits for onActivityResult to
					// report a passed password.
					startActivityForResult(new Intent(MessageStationActivity.this, RegisterView.class), 1);
				} else {
					choose(id);
				}
			}
		});
		stationLeft.addView(view);
	}

	// 右侧: 所选收藏夹的信息(全部收藏为所有信息), 或私密会话
	private void showList() {
		txtCollTitle.setText(stationName);
		Layout_Bu.setVisibility(multiple ? View.VISIBLE : View.GONE);
		// Folder editing and moving do not apply to private conversations, so both controls are
		// hidden there.
		CollMenu.setVisibility(stationId == PRIVATE ? View.GONE : View.VISIBLE);
		StationChan.setVisibility(stationId == PRIVATE ? View.GONE : View.VISIBLE);
		if (stationId == PRIVATE) {
			privateList.clear();
			for (ThreadClass tc : db.selectS_Messages()) {
				privateList.add(privateMap(tc));
			}
			privateAdapter.setMultiple(multiple);
			CollList.setAdapter(privateAdapter);
		} else {
			collList.clear();
			// The all-favourites folder reads every collection row, and any other folder reads
			// only its own rows.
			Cursor cursor = stationId == allId ? db.selectAllCollection(true) : db.selectCollectionByStationId(stationId, true);
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String message = cursor.getString(cursor.getColumnIndex("message"));
				map.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
				map.put("message", message);
				map.put("text", MyMsgStation.ExtractionTxt(message));
				map.put("name", cursor.getString(cursor.getColumnIndex("data2")));
				map.put("phone", cursor.getString(cursor.getColumnIndex("data1")));
				map.put("time", TimeChange.toDateString(cursor.getLong(cursor.getColumnIndex("date"))));
				map.put("hasAttachment", cursor.getInt(cursor.getColumnIndex("hasAttachment")));
				map.put("attachType", cursor.getInt(cursor.getColumnIndex("attachType")));
				// Seeded as false in multi-select and null outside it, so toggling a row only
				// happens on a Boolean.
				map.put("check", multiple ? false : null);
				collList.add(map);
			}
			cursor.close();
			CollList.setAdapter(collAdapter);
		}
		showChosenCount();
	}

	// PrivateMessageAdapter 的行
	private Map<String, Object> privateMap(ThreadClass tc) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", tc.contactName);
		map.put("message", MyMsgStation.ExtractionTxt(tc.content));
		map.put("time", tc.datestr);
		map.put("count", "(" + tc.overallCount + ")");
		map.put("contact_id", tc.contactIds);
		map.put("thread_id", tc.threadId);
		map.put("photo_flag", tc.photoId);
		if (tc.photoId > 0) {
			// Photo rows build the contact photo URI from the contact id; other rows use the
			// default portrait resource.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(tc.contactIds));
			map.put("photo", Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
		} else {
			map.put("photo", R.drawable.portrait);
		}
		map.put("install", tc.installedFlag > 0 ? R.drawable.instrall_0 : 0);
		map.put("unread_count", tc.unreadCount);
		// Private rows always start unchecked, so chosen() and select-all work the same on them as
		// on collection rows.
		map.put("check", false);
		return map;
	}

	private void deleteChosen() {
		for (Map<String, Object> map : chosen()) {
			if (stationId == PRIVATE) {
				// A private row may stand for several threads, and every thread id in its list is
				// deleted.
				for (Integer threadId : (ArrayList<Integer>) map.get("thread_id")) {
					db.deleteMessagesByThread(threadId, this);
				}
			} else {
				db.deleteCollection((Integer) map.get("id"));
			}
		}
		// Reselecting the same folder reloads the counts and rows after the deletion and leaves
		// multi-select.
		choose(stationId);
	}

	// 移到选中的收藏夹
	private void moveChosen() {
		final List<Map<String, Object>> stations = station.getAllStationInfo();
		String[] names = new String[stations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) stations.get(i).get("name");
		}
		new AlertDialog.Builder(this).setTitle("移动到").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each chosen row is written back with its own stored fields and only the folder
				// id changed to the picked one.
				int to = (Integer) stations.get(which).get("id");
				for (Map<String, Object> map : chosen()) {
					db.updateCollection((Integer) map.get("id"), (String) map.get("message"),
							(Integer) map.get("hasAttachment"), (Integer) map.get("attachType"), to, (String) map.get("phone"));
				}
				choose(stationId);
			}
		}).show();
	}

	// 新建、重命名、删除收藏夹; 全部收藏不能改
	private void stationMenu() {
		new AlertDialog.Builder(this).setItems(new String[] { "新建收藏夹", "重命名", "删除收藏夹" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					nameDialog(false, "");
				} else if (stationId == allId) {
					Toast.makeText(MessageStationActivity.this, "全部收藏不能修改", Toast.LENGTH_SHORT).show();
				} else if (which == 1) {
					nameDialog(true, stationName);
				} else {
					confirm("删除收藏夹" + stationName + "？其中的信息仍在全部收藏中", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							db.deleteStation(stationId);
							// After the deletion the screen falls back to the all-favourites
							// folder, since the current folder no longer exists.
							choose(allId);
						}
					});
				}
			}
		}).show();
	}

	private void nameDialog(final boolean rename, String name) {
		View view = LayoutInflater.from(this).inflate(R.layout.addstationdialog, null);
		final EditText edit = (EditText) view.findViewById(R.id.EditStation);
		edit.setText(name);
		new AlertDialog.Builder(this).setTitle(rename ? "重命名" : "新建收藏夹").setView(view)
				.setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						// A blank or whitespace-only name closes the dialog with no change.
						if (name.length() == 0) {
							return;
						}
						if (rename) {
							station.UpdateStationName(stationId, name);
							choose(stationId);
						} else {
							// Looks up the folder by name and creates it when missing, then shows
							// it; entering an existing name just selects that folder.
							choose(station.SelectStationIdByNameAndCreate(name));
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void confirm(String message, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.make_sure, ok)
				.setNegativeButton(R.string.cancel, null).show();
	}
}
