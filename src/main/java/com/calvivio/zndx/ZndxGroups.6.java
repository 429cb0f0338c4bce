package com.calvivio.zndx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.SearchUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZndxGroups extends ZndxActivity {

    public ZndxAdapter threadAdapter;
    public ZndxAdapter contactAdapter;
    // 多选标志(是否为多选)
    private boolean multipleThread;
    private boolean multipleContact;
    // 会话列表,联系人列表,会话数量
    public static List<Map<String, Object>> threadList;
    public static List<Map<String, Object>> contactList;

    private int threadSize;

    private boolean isfrontFlag;
    // 待刷新标志
    private boolean refreshFlag;

    private ImageButton btnThreads;
    private ImageButton btnContacts;
    private ImageButton btnMycard;
    private ImageButton btnMore;
    private ScrollLayout mainGroups;
    private ImageView changImage;
    private TextView contactCount;
    private LinearLayout layoutContactLeft;
    // 当前显示的View
    private byte currentViewId;

    // 关于覆盖更新
    public ProgressDialog pBar;

    Dialog updatadialog;
    TextView tv_dialog;
    private int add;

    static int whatContactsType;
    public static boolean isSave;
    private ArrayList<String> contactNomGroupList;
    private EditText searchThread;
    private EditText searchContact;
    private ArrayList<String> contactGroupList = new ArrayList<String>();

    private Handler handler = new Handler();

    View TempLong;
    ImageView iv;
    private long keyDownTime;
    private WindowManager wm = null;

    /**
     * 处理键盘事件
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_HOME && wm != null
                && iv != null) {
            TempLong.setVisibility(View.VISIBLE);
            wm.removeView(iv);
            iv = null;
            wm = null;
            result = false;
        } else {
            switch (keyCode) {

            // 如果在多选状态，切换成单选状态
            case KeyEvent.KEYCODE_BACK:
                MessageUtility.getContactsList(this).getContactsList();
                updateContacts("", whatContactsType);

                if (wm != null && iv != null) {

                    TempLong.setVisibility(View.VISIBLE);
                    wm.removeView(iv);
                    iv = null;
                    wm = null;
                }
                if (event.getRepeatCount() == 0) {
                    if (multipleThread && currentViewId == 0) {
                        normalThreads(false);
                        break;
                    } else if (multipleContact && currentViewId == 1) {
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
                result = multipleThread && currentViewId == 0
                        || multipleContact && currentViewId == 1;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // 移除以前添加的Menu
        menu.clear();

        // 根据当前所在View创建Menu
        switch (currentViewId) {
        case 0:
            menu.add(0, 1, 0, R.string.check_more).setIcon(
                    R.drawable.menu_check);
            menu.add(0, 2, 0, R.string.search_message).setIcon(
                    R.drawable.menu_search);
            menu.add(0, 3, 0, R.string.setting).setIcon(
                    R.drawable.menu_setting);
            break;
        case 1:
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
        case 0:
            switch (item.getItemId()) {
            case 1:
                multipleThreads();
                return true;
            case 2:
                toActivity(ZndxSearchMessages.class);
                return true;
            case 3:
                mainGroups.setToScreen(3);
                changImage.setVisibility(View.GONE);
                return true;
            }
            break;
        case 1:
            switch (item.getItemId()) {
            case 1:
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
        if (isfrontFlag) {
            ServiceTransaction.refreshThread(this);
        } else {
            refreshFlag = true;
        }

    }

    // 创建快捷方式
    private void setShortcut() {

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
        if (!TextUtils.isEmpty(ZndxMessageService.version) &&
                ZndxMessageService.version.compareTo(zxnew_version) < 0) {
            switch (whento_updata) {
            case 1:
                tv_dialog.setText(
                        getString(R.string.newversiontoupdatanotic) + "\n" + getString(R.string.versionnumber)
                                + zxnew_version + "\n" + getString(R.string.updatacontent) + content);
                updatadialog.show();
                break;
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

    private void downFile(final String url) {
        pBar.show();
        // 在新线程中下载安装包到SD卡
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
                        File file = new File(Environment.getExternalStorageDirectory(), "zndx.apk");
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (!pBar.isShowing()) {
                                return;
                            }
                            pBar.setProgress(count);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    down();
                } catch (ClientProtocolException e) {
                    notnetworkBroadcast();
                } catch (IOException e) {
                    notnetworkBroadcast();
                }
            }
        }.start();

    }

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
    private void down() {
        handler.post(new Runnable() {
            public void run() {
                pBar.cancel();
                update();
            }
        });
    }

    private void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File("/sdcard/zndx.apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // 新建联系人方式
    private void CreateNewContact() {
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
                            isSave = false;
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
                                                    MessageUtility.getContactsList(ZndxGroups.this).insertGroup(value);
                                                    addLeftContact(value, true);
                                                    changeLeftState(whatContactsType, false);
                                                    contactCount.setText(String.valueOf(0));
                                                    contactGroupList.add(value);
                                                    whatContactsType = contactGroupList.size() - 1 + 4;
                                                    contactNomGroupList.add(value);
                                                    // 刷新联系人列表
                                                    contactList.clear();
                                                    MessageUtility.getContactsList(
                                                            ZndxGroups.this).getContactsList();
                                                    contactList.addAll(getContactList("", whatContactsType));
                                                    contactAdapter.notifyDataSetChanged();
                                                    ScrollView v = (ScrollView) findViewById(R.id.scroll_left);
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
                            startActivityForResult(it, 34);
                            break;
                        }
                    }
                });
        Dialbuilder.create();
        Dialbuilder.show();

    }

    public void scrollToBottom(final View scroll, final View inner) {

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
        case 0:
            btnThreads.setEnabled(enable);
            break;
        case 1:
            btnContacts.setEnabled(enable);
            break;
        case 2:
            btnMycard.setEnabled(enable);
            break;
        case 3:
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
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<ThreadClass> srcous = MessageUtility.getThreadsList(this).list;
        ThreadClass tempTc;
        for (int i = 0; i < srcous.size(); i++) {
            tempTc = srcous.get(i);
            if (tempTc.timestamp > 0) {
                if (SearchUtil.isSearched(filterString, tempTc.searchString)) {
                    Map<String, Object> map = new HashMap<String, Object>();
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
                    if (date.length() > 8)
                        date = date.substring(0, 6);
                    map.put("time", date); // 显示消息的时间
                    map.put("contact_id", tempTc.contactIds); // 联系人id
                    map.put("thread_id", tempTc.threadId); // 会话id
                    map.put("search", tempTc.searchString); // 搜索用的字符串
                    map.put("photo_flag", tempTc.photoId);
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

                    map.put("unread_count", tempTc.unreadCount > 0 ? tempTc.unreadCount : null); // 未读数量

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
        threadList.clear();
        List<Map<String, Object>> container = getThreadList(str);
        threadList.addAll(container);
        threadSize = threadList.size();
        threadAdapter.notifyDataSetChanged();
    }
}
