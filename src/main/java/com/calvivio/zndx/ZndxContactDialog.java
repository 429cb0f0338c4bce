/*
 * Runs a contact picker with a left column of categories and a checkable contact list on the
 * right. The left column holds all contacts, a second entry for contacts whose installedFlag is
 * set, then one entry per contacts group. Checked contact ids are kept in checks, seeded from the
 * "checked" int-array extra and returned as "result_ids" when the OK view is clicked.
 * whatContactsType is the index of the selected left entry, and getList rebuilds dialogList for
 * that index and the current search text. Every rebuild reads each row's check state back from
 * checks, while AllSelectGroup holds one select-all flag per left entry and drives the toggle
 * label.
 */
package com.calvivio.zndx;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.utils.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZndxContactDialog extends ZndxActivity {
	/**
	 * The same list object is cleared and refilled rather than replaced, so the adapter built on
	 * it in onCreate keeps showing current rows.
	 */
	private List<Map<String, Object>> dialogList;
	ZndxAdapter adapter;
	private int[] checkIds;
	/**
	 * Ids may be added by row clicks or select-all; a row is checked exactly when isChecked finds
	 * its id here.
	 */
	private List<Integer> checks;
	private boolean invite;
	private TextView contactCount;
	private LinearLayout layoutContactLeft;
	/**
	 * Starts at 0, the first entry added in onCreate, and is also the index into AllSelectGroup
	 * and the what argument of getList.
	 */
	private int whatContactsType;
	private ArrayList<String> contactSysGroupList;
	private ArrayList<String> contactNomGroupList;
	private ArrayList<String> contactGroupList = new ArrayList<String>();
	EditText dialog_search;
	TextView dialog_all;
	/**
	 * Indexed like the children of layoutContactLeft: slot 0 and 1 for the two fixed entries, slot
	 * n for group n-2. It is allocated only at the end of onCreate, before any click can reach it.
	 */
	boolean AllSelectGroup[];
	ArrayList<Integer> groupIds = new ArrayList<Integer>();
	boolean IsAll = false;
	private View.OnClickListener leftOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the already selected entry does nothing
			if (v == layoutContactLeft.getChildAt(whatContactsType)) {
				return;
			}
			// Every child is restyled, so exactly one entry ends up highlighted with its count
			// badge visible.
			for (int i = 0; i < layoutContactLeft.getChildCount(); i++) {
				if (v == layoutContactLeft.getChildAt(i)) {
					whatContactsType = i;
					// Clearing the search makes the watcher rebuild dialogList for the new type
					// with no filter, so the badge gets the unfiltered count; restoring the text
					// then rebuilds the filtered list.
					String searchStr = dialog_search.getText().toString();
					dialog_search.setText("");
					TextView count = (TextView) v.findViewById(R.id.count);
					count.setText(String.valueOf(dialogList.size()));
					dialog_search.setText(searchStr);
					changeLeftState(i, true);
				} else {
					changeLeftState(i, false);
				}
			}
			// The toggle label follows the flag of the newly selected entry, so switching entries
			// can flip it.
			if (AllSelectGroup[whatContactsType] == false) {
				dialog_all.setText("全选");
			} else {
				dialog_all.setText("全不选");
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_dialog);
		ListView lstContactDialog = (ListView) findViewById(R.id.lstContactDialog);
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_search = (EditText) findViewById(R.id.dialog_search);
		Intent intent = getIntent();
		layoutContactLeft = (LinearLayout) findViewById(R.id.new_contact_left);
		checkIds = intent.getIntArrayExtra("checked");
		invite = intent.getBooleanExtra("invite", false);
		checks = new ArrayList<Integer>();
		if (checkIds != null) {
			for (int i = 0; i < checkIds.length; i++) {
				checks.add(checkIds[i]);
			}
			checkIds = null;
		}
		if (invite) {
			dialog_title.setText("请选择想要邀请的联系人");
		} else {
			dialog_title.setText("请选择联系人");
		}

		// Built before the left entries are added, because the first entry's badge reads
		// dialogList.size().
		dialogList = getList(null, whatContactsType);

		adapter = new ZndxAdapter(this, dialogList,
				R.layout.contact_dialog_item, new String[] { "name",
						"show_phone", "photo", "install", "count", "check" },
				new int[] { R.id.dialog_names, R.id.dialog_phones,
						R.id.dialog_contactPhoto, R.id.dialog_contactInstall,
						R.id.dialog_phoneCount, R.id.dialog_check });
		lstContactDialog.setAdapter(adapter);

		TextView dialog_ok = (TextView) findViewById(R.id.dialog_ok);
		dialog_all = (TextView) findViewById(R.id.dialog_all);
		dialog_ok.setOnClickListener(mOnClickListener);
		dialog_all.setOnClickListener(mOnClickListener);
		// Each edit of the search text rebuilds the whole list for the current entry.
		dialog_search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				dialogList.clear();
				dialogList.addAll(getList(s.toString(), whatContactsType));
				adapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		lstContactDialog
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Map<String, Object> map = dialogList.get(position);
						// Flips the row's check state; the id is then added to or removed from
						// checks to match.
						boolean check = !((Boolean) map.get("check"));
						map.put("check", check);
						if (check) {
							checks.add((Integer) map.get("contact_id"));

							// Stops at the first unchecked entry
							int i = 0;
							while (i < dialogList.size()
									&& (Boolean) dialogList.get(i).get("check")) {
								i++;
							}
							// Reaching the end means every visible row is checked, so this entry
							// counts as fully selected.
							if (i == dialogList.size()) {
								AllSelectGroup[whatContactsType] = true;
								dialog_all.setText("全不选");
							}
						} else {
							// The Integer cast selects List.remove(Object), removing the id value
							// rather than the element at that index.
							checks.remove((Integer) map.get("contact_id"));
							AllSelectGroup[whatContactsType] = false;
							dialog_all.setText("全选");
						}
						adapter.notifyDataSetChanged();
					}
				});
		// The order of these calls fixes the child indices: 0 and 1 here, then system groups, then
		// other groups, which getList maps back with what minus 2.
		addLeftContact("联系人", true);
		addLeftContact("智信好友", false);
		contactSysGroupList = MessageUtility.getContactsList(
				ZndxContactDialog.this).getContactsGroups(true);
		contactNomGroupList = MessageUtility.getContactsList(
				ZndxContactDialog.this).getContactsGroups(false);
		contactGroupList.addAll(contactSysGroupList);
		contactGroupList.addAll(contactNomGroupList);
		for (int i = 0; i < contactGroupList.size(); i++) {
			addLeftContact(contactGroupList.get(i), false);
		}
		AllSelectGroup = new boolean[contactGroupList.size() + 2];
	}

	/**
	 * Only the entry added with focus true shows its count and becomes contactCount; the rest
	 * start grey with the badge hidden.
	 */
	public void addLeftContact(String text, boolean focus) {
		View contactItem = LayoutInflater.from(this).inflate(
				R.layout.contact_left_item, null);
		TextView select = (TextView) contactItem.findViewById(R.id.select);
		TextView count = (TextView) contactItem.findViewById(R.id.count);
		select.setText(text);
		contactItem.setOnClickListener(leftOnClickListener);
		if (focus) {
			select.setBackgroundResource(R.drawable.contact_left_select_1);
			select.setTextColor(Color.BLACK);
			count.setText(String.valueOf(dialogList.size()));
			contactCount = count;
			count.setVisibility(View.VISIBLE);
		} else {
			select.setTextColor(0xFF5E5E5E);
			select.setBackgroundResource(R.drawable.contact_left_select_0);
			count.setVisibility(View.GONE);
		}
		layoutContactLeft.addView(contactItem);
	}

	/**
	 * Restyles an existing entry but leaves its count text unchanged; the click listener sets it
	 * for the focused entry.
	 */
	private void changeLeftState(int index, boolean focus) {
		View contactItem = layoutContactLeft.getChildAt(index);
		TextView select = (TextView) contactItem.findViewById(R.id.select);
		TextView count = (TextView) contactItem.findViewById(R.id.count);
		if (focus) {
			select.setBackgroundResource(R.drawable.contact_left_select_1);
			select.setTextColor(Color.BLACK);
			contactCount = count;
			count.setVisibility(View.VISIBLE);
		} else {
			select.setTextColor(0xFF5E5E5E);
			select.setBackgroundResource(R.drawable.contact_left_select_0);
			count.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the photo sub-URI of the contact with this id under ContactsContract.Contacts; no
	 * query is made here.
	 */
	public Uri GetContactHead(int contID, Context cc) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contID);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri;
	}

	/**
	 * Rebuilds rows from the loaded contacts for entry what, keeping only those SearchUtil accepts
	 * for searchstring. Each row is a map keyed for the adapter plus contact_id and search.
	 */
	private List<Map<String, Object>> getList(String searchstring, int what) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<ContactClass> contacts = MessageUtility
				.getContactsList(ZndxContactDialog.this).list;
		for (int i = 0; i < contacts.size(); i++) {
			ContactClass tempCc = contacts.get(i);
			switch (what) {
			case 0:
				// In invite mode, contacts with installedFlag above 0 are left out of the first
				// entry.
				if (invite && tempCc.installedFlag > 0) {
				} else {
					if (!SearchUtil.isSearched(searchstring,
							tempCc.searchString)) {
						continue; // 查找不到去掉
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("contact_id", tempCc.contactId);
						map.put("search", tempCc.searchString);
						map.put("name", tempCc.contactName);
						map.put("photo_flag", tempCc.photoId);
						if (tempCc.photoId > 0) {
							map.put("photo", GetContactHead(tempCc.contactId,
									ZndxContactDialog.this));
						} else {
							map.put("photo", R.drawable.portrait);
						}
						map.put("install",
								tempCc.installedFlag > 0 ? R.drawable.instrall_0
										: 0);

						// One number shows it with no count; any other size, for example 3, gives
						// count "(3)" and the first number followed by ",……".
						int phones_count = tempCc.phoneNumbers.size();
						switch (phones_count) {
						case 1:
							map.put("count", null);
							map.put("show_phone", tempCc.phoneNumbers.get(0));
							break;
						default:
							map.put("count", "(" + phones_count + ")");
							map.put("show_phone", tempCc.phoneNumbers.get(0)
									+ ",……");
							break;
						}
						// Check state comes from checks, so a rebuild keeps the user's selection.
						map.put("check", isChecked(tempCc.contactId));
						list.add(map);
					}
				}
				break;

			case 1:
				// The second entry takes only contacts with nonzero installedFlag and stays empty
				// in invite mode.
				if (invite || tempCc.installedFlag == 0) {
				} else {
					if (!SearchUtil.isSearched(searchstring,
							tempCc.searchString)) {
						continue; // 查找不到去掉
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("contact_id", tempCc.contactId);
						map.put("search", tempCc.searchString);
						map.put("name", tempCc.contactName);
						map.put("photo_flag", tempCc.photoId);
						if (tempCc.photoId > 0) {
							map.put("photo", GetContactHead(tempCc.contactId,
									ZndxContactDialog.this));
						} else {
							map.put("photo", R.drawable.portrait);
						}
						map.put("install",
								tempCc.installedFlag > 0 ? R.drawable.instrall_0
										: 0);

						int phones_count = tempCc.phoneNumbers.size();
						switch (phones_count) {
						case 1:
							map.put("count", null);
							map.put("show_phone", tempCc.phoneNumbers.get(0));
							break;
						default:
							map.put("count", "(" + phones_count + ")");
							map.put("show_phone", tempCc.phoneNumbers.get(0)
									+ ",……");
							break;
						}
						map.put("check", isChecked(tempCc.contactId));
						list.add(map);
					}
				}
				break;
			default:
				if (contactGroupList != null) {
					if (contactGroupList.size() > 0) {
						// Index 2 maps to the first group, system groups coming before the others.
						String groupName = contactGroupList.get(what - 2);
						// Returns during the first loop iteration. A group list is therefore built
						// once from the group cursor, filtered by the search string, and does not
						// depend on the contact loop. If the contact list is empty, this branch
						// never runs and the result is empty.
						list = getConGroup(groupName, searchstring, list);
						return list;
					}
				}
				break;
			}
		}
		return list;
	}

	/**
	 * Resolves the group name to its ids, including same-named groups, reads member contact ids
	 * from the group cursor and appends matching rows to the given list. Invite mode filters rows
	 * as the first entry does.
	 */
	private List<Map<String, Object>> getConGroup(String groupName, String searchstring,
			List<Map<String, Object>> list) {
		String basewhere;
		basewhere = MessageUtility.getContactsList(ZndxContactDialog.this)
				.GetBaseWhere(groupName);
		groupIds = MessageUtility.getContactsList(ZndxContactDialog.this)
				.FillSameNameGroupId(basewhere, groupIds);
		Cursor c = MessageUtility.getContactsList(ZndxContactDialog.this)
				.GetGroupListCursor(groupIds);
		// With no cursor, or an empty one, the list comes back unchanged.
		if (c != null) {
			if (c.moveToFirst()) {
				int contactIdCol = c.getColumnIndex("contact_id");
				do {
					int contactId = c.getInt(contactIdCol);
					ContactClass tempCc = MessageUtility.getContactsList(
							ZndxContactDialog.this)
							.getContactByContactId(contactId);
					// Rows with no matching loaded contact, or that the search leaves out, are skipped.
					if (tempCc == null || !SearchUtil.isSearched(searchstring, tempCc.searchString)) {
					} else {
						if (invite && tempCc.installedFlag > 0) {
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("contact_id", tempCc.contactId);
							map.put("search", tempCc.searchString);
							map.put("name", tempCc.contactName);
							map.put("photo_flag", tempCc.photoId);
							if (tempCc.photoId > 0) {
								map.put(
										"photo",
										GetContactHead(tempCc.contactId,
												ZndxContactDialog.this)
												.toString());
							} else {
								map.put("photo", R.drawable.portrait);
							}
							map.put(
									"install",
									tempCc.installedFlag > 0 ? R.drawable.instrall_0
											: 0);

							int phones_count = tempCc.phoneNumbers.size();
							map.put("check", isChecked(tempCc.contactId));
							switch (phones_count) {
							case 1:
								map.put("count", null);
								map.put("show_phone",
										tempCc.phoneNumbers.get(0));
								break;
							default:
								map.put("count", "(" + phones_count + ")");
								map.put("show_phone", tempCc.phoneNumbers
										.get(0) + ",……");
								break;
							}
							list.add(map);
						}
					}
				} while (c.moveToNext());
			}
			// Closed after the loop so the cursor is released once all rows are read.
			c.close();
		}
		return list;
	}

	/**
	 * Linear scan over checks, comparing the unboxed ids.
	 */
	private boolean isChecked(int contactId) {
		if (checks.size() != 0) {
			for (int i = 0; i < checks.size(); i++) {
				if (contactId == checks.get(i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * rtIds stays null when nothing is checked, so the caller receives a null "result_ids" extra.
	 */
	private void dialogResult() {
		int[] rtIds = null;
		int size = checks.size();
		if (size > 0) {
			rtIds = new int[size];
			for (int i = 0; i < size; i++) {
				rtIds[i] = checks.get(i);
			}
		}
		checks.clear();
		// After this checks is null; mOnClickListener tests for null before select-all touches it.
		checks = null;
		Intent intent = new Intent();
		intent.putExtra("result_ids", rtIds);
		setResult(RESULT_OK, intent);
		finish();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok:
				dialogResult();
				break;
			case R.id.dialog_all:
				if (checks != null) {
					// Selecting all while on the first entry also sets the flag of every other
					// entry.
					if (AllSelectGroup[whatContactsType] == false) {
						if (whatContactsType == 0) {
							for (int i = 0; i < AllSelectGroup.length; i++) {
								AllSelectGroup[i] = true;
							}
						}
						// Adds each visible row's id once, skipping ids already in checks.
						for (int i = 0; i < dialogList.size(); i++) {
							int contactId = (Integer) dialogList.get(i).get(
									"contact_id");
							if (checks.contains(contactId) == false) {
								checks.add(contactId);
								Map<String, Object> map = dialogList.get(i);
								map.put("check", true);
							}
						}
						// The fresh rows from getList take their check state from checks, so the
						// selection shows even though the old maps are discarded.
						dialogList.clear();
						dialogList.addAll(getList(dialog_search.getText()
								.toString(), whatContactsType));
						adapter.notifyDataSetChanged();
						AllSelectGroup[whatContactsType] = true;
						dialog_all.setText("全不选");
					} else {
						// Clearing all while on the first entry also clears the flag of every
						// other entry.
						if (whatContactsType == 0) {
							for (int i = 0; i < AllSelectGroup.length; i++) {
								AllSelectGroup[i] = false;
							}
						}
						for (int i = 0; i < dialogList.size(); i++) {
							int contactId = (Integer) dialogList.get(i).get(
									"contact_id");
							Map<String, Object> map = dialogList.get(i);
							map.put("check", false);
							// Only ids of the visible rows are removed; ids checked under other
							// entries or hidden by the search stay in checks.
							checks.remove((Integer) contactId);
						}
						dialogList.clear();
						dialogList.addAll(getList(dialog_search.getText()
								.toString(), whatContactsType));
						adapter.notifyDataSetChanged();
						dialog_all.setText("全选");
						AllSelectGroup[whatContactsType] = false;
					}
				}
				break;
			}
		}
	};
}
