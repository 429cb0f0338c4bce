package com.calvivio.zndx;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageList;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.utils.PinyinUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面 显示联系人、群组
 */
public class ZndxGroups extends ZndxActivity {

    private static final char english[] = 
    { 
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' 
    }; 

    
    public class MyDelet2 implements Runnable
    {
        int id;
        public MyDelet2(int id)
        {
            this.id = id;
        };
        @Override
        public void run() {
            // Passing CALLER_IS_SYNCADAPTER=true makes the contacts provider delete the raw
            // contact row outright instead of only flagging it as deleted.
            Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
            uri = uriBuilder.build();
            getContentResolver().delete(uri,null,null);
        }
    }
    
    /**
     * what selects the list type. Only type 0 shows change_textview1.
     */
    private void updateContacts(String str, int what) {
        System.out.println("updateContacts");
        switch(what) {
        case 0:
            change_textview1.setVisibility(View.VISIBLE);
            break;
        default:
            change_textview1.setVisibility(View.GONE);
            break;
        }
        
        System.out.println("qqqqqqqqqqqqq");
        List<Map<String, Object>> container = getContactList(str, what);
        System.out.println("wwwwwwwwwwww");
        // The shared static list is cleared and refilled in place, so the adapter that holds it
        // sees the new data.
        contactList.clear();
        System.out.println("eeeeeeeeeeee");
        contactList.addAll(container);
        System.out.println("rrrrrrrrrrrrrr");
        System.out.println("isSave:"+isSave);
        
        
        /**********删除掉从数据库中读取的首个联系人******/
        if(!isSave){
            for(int x=0;x<contactList.size();x++){
                System.out.println("for循环开始。。。 。。。");
                if(contactList.get(x).get("name").toString().equals("ZHAO MU LIN")){
                    contactList.remove(0);
                    System.out.println("删除ZHAO MU LIN");
                }
                /*
                 * 样例：abcdefghiklmn
                 * save数组中下标0~25代表26个字母，各标记对应字母在List中的下标，0说明List中没有该字母开头的联系人
                 */
                if (x < contactList.size() - 1) {
                    char as = PinyinUtil.toPinYin(contactList.get(x).get("name").toString().charAt(0));
                    System.out.println("as:" + as);
                    System.out.println("as:" + (int) as);
                    if (as == '\u81a9')       /* 该字符归入 'a' */
                    {
                        as = 'a';
                        System.out.println("as:" + as);
                    }
                    // isS and isSave are static, so the starting letter and the save table are
                    // built only once per process and not on every refresh.
                    if (!isS) {
                        a = as;
                        // num is the letter's offset from 'a', which has code 97. For example, 'c'
                        // (99) gives 2.
                        num = a - 97;
                        isS = true;
                        System.out.println("a:" + a);
                        System.out.println("num" + num);
                    }
                    /* 跳跃处理：某些字母开头的联系人为0 */
                    if (x > 0) {
                        // Letter-gap handling: when the current initial is two or more letters
                        // past the previous one, a and num are moved forward by the gap minus one.
                        // For example, back = 'c' and as = 'f' gives a gap of 3, so both advance
                        // by 2 and the skipped letters keep their zero slots.
                        if (as - back >= 2) {
                            a = a + as - back - 1;
                            num = num + as - back - 1;
                            System.out.println("a:" + a);
                            System.out.println("num" + num);
                        }
                    }
                    back = as;
                    System.out.println("back:" + back);
                    System.out.println("a:" + a);
                    // An index is recorded only when the initial equals the expected letter a. a
                    // then moves on, so only the first contact for each letter is saved.
                    if (as == a) {
                        a++;
                        if (num <= 25 && num >= 0) {
                            System.out.println("save   " + num + "  =   " + x);
                            // Slot num holds the list index of the first contact starting with
                            // that letter. The range check keeps num inside the 26-entry array.
                            save[num++] = x;
                        }
                    }
                }
            }
            isSave = true;
            // Find the first letter slot with a recorded index and take the letter just before it
            // as FirstChar. Slot 0 can never qualify, because an index of 0 is treated as "no
            // entry". The return also skips the list refresh at the end of this method on this
            // pass.
            for(int x=0;x<save.length;x++){
                if(save[x]== 0){
                    continue;
                }
                else{
                    System.out.println("x-1:--------------------------:" + (x - 1));
                    if (x - 1 >= 0) {
                        FirstChar = english[x - 1];
                    }
                    System.out.println("FirstChar:" + FirstChar);
                    return;
                }
            }
            // If no slot holds an index, FirstChar falls back to 'a'.
            FirstChar = 'a';
        }
        
        
        System.out.println("aaaaaaaaaaaaaaaaaaaa");
        contactSize = contactList.size();
        System.out.println("bbbbbbbbbbbbbbbbbb");
        contactAdapter.notifyDataSetChanged();
        System.out.println("ccccccccccccccccccc");
        contactCount.setText(contactSize + "");
        System.out.println("dddddddddddddddddd");
    }
    
    /**
     * switch to view of multiple contact
     */
    private void multipleContacts() {
        // Entering multi-select clears the search text and hides the search bar, so the whole list
        // is on screen for selection.
        multipleContact = true;
        searchContact.setText("");
        layoutSearchContact.setVisibility(View.GONE);
        normalContactBottom.setVisibility(View.GONE);
        multipleContactBottom.setVisibility(View.VISIBLE);
        contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * switch to view of normal contact
     */
    private void normalContactsView() {
        multipleContact = false;
        layoutSearchContact.setVisibility(View.VISIBLE);
        allContacts.setText(R.string.select_all);
        normalContactBottom.setVisibility(View.VISIBLE);
        multipleContactBottom.setVisibility(View.GONE);
    }
    
    /**
     * contact_id array of the selected contacts, for group sending
     * @return int[]
     */
    private int[] getSendContacts() {
        ArrayList<Integer> sendIds = new ArrayList<Integer>();

        // Walking backwards means the returned ids come out in reverse list order.
        for (int i = contactList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = contactList.get(i);
            // Every entry must carry a Boolean "check"; a missing value fails when it is unboxed.
            if ((Boolean) map.get("check")) {
                sendIds.add((Integer) map.get("contact_id"));
            }
        }
        
        int size = sendIds.size();
        if (size > 0) {
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = sendIds.get(i);
            }
            return ids;
        }
        
        // Returns null, not an empty array, when nothing is selected, so callers must check for
        // null.
        return null;
    }
    
    /**
     * 从分组中删除联系人
     * @param delete 是否删除选中的联系人
     */
    private void normalContacts(boolean delete) {
        normalContactsView();
        
        ContactClass cc = null;
        // Walking backwards lets remove(i) run without shifting entries that have not been visited
        // yet.
        for (int i = contactList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = contactList.get(i);
            if (delete) {
                if ((Boolean) map.get("check")) {
                    
                    int id = (Integer) map.get("contact_id");
                    // Type 3 keeps the entry in the list and only updates its numbers. Types above
                    // 1 remove group membership, and only when idTemp is non-empty. Types 0 and 1
                    // delete the contact itself.
                    if (whatContactsType != 3) {
                        if (whatContactsType > 1) {
                            if (idTemp.size() > 0) {
                                int result = MessageUtility.getContactsList(this).RemoveContactInGroup(id, idTemp);
                                if (result != 0) {
                                    // The count drops only when RemoveContactInGroup returns a
                                    // non-zero result.
                                    contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText().toString()) - 1));
                                }
                            }
                        } else {
                            delContactByIds(id);
                        }
                        contactList.remove(i);
                    } else {
                        
                        cc = MessageUtility.getContactsList(ZndxGroups.this).contactIndex.get(id);
                        ArrayList<String> l = cc.phoneNumbers;
                        String[] isPhones = l.toArray(new String[l.size()]);
                        updatePhone2Sm(isPhones, 0);
                    }
                } else {
                    // Unchecked entries, or every entry when delete is false, lose their "check"
                    // key so the list leaves selection mode.
                    map.remove("check");
                }
            } else {
                map.remove("check");
            }
        }
        
        //刷新联系人列表
        if (whatContactsType == 3) {
            MessageUtility.getContactsList(this).getContactsList();
            updateContacts("", whatContactsType);
            
            /*
             * 隐藏左侧列表中下标为3的分组条目
             */
            if (whatContactsType == 3 && Integer.parseInt(contactCount.getText().toString()) == 0) {
                layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
            } else {
                layoutContactLeft.getChildAt(3).setVisibility(View.GONE);
            }
        }
        
        // The selection count is reset, the contact cache reloaded and the list rebuilt after any
        // removals.
        contactCheckCount = 0;
        MessageUtility.getContactsList(this).getContactsList();
        updateContacts("", whatContactsType);
        contactAdapter.notifyDataSetChanged();
    }
    
    /*  
     * 删除联系人
     */
    private void delContactByIds(int id) {
        // The delete runs on a separate thread, while the displayed count is lowered at once,
        // before the delete has finished.
        new Thread(new MyDelet2(id)).start();
        contactCount.setText(String.valueOf(Integer.parseInt(contactCount.getText()
                .toString()) - 1));
    }

    
    //Groups联系人
    static int whatContactsType;
    private LinearLayout layoutContactLeft;
    public static List<Map<String, Object>> contactList;
    public ZndxAdapter contactAdapter;
    
    private TextView contactCount;
    
    public static boolean isS=false;                                                   //判断是否执行首字母的记录
    public static boolean isSave=false;                                            //是否执行过首字母记录
    private char back;                                                                        
    private int contactSize;                                                                //联系人条数
    private char FirstChar;
    private int num;
    private int save[] = new int[26];
    private int a = 97;      
    private EditText searchContact;
    private TextView change_textview1;
    private TextView allContacts;
    private int contactCheckCount;
    private LinearLayout layoutSearchContact;
    private TableLayout normalContactBottom;
    private TableLayout multipleContactBottom;
    private TableLayout topFor;
    private boolean multipleContact = false;
    public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    public static boolean isMove=false;
    private float startX ;
    private float startY ;
    private float x,y;                      
    View TempLong;
    ImageView iv;
    private static View vi=null;
    private WindowManager wm=null;
    String groupName;
    ArrayList <Integer>idTemp = new ArrayList<Integer>();
    int temp = 0;
    private int LongClick;
    String beforeStr;
    
    /*
     * 拖动组时，不移到左侧正确分组时，恢复之前的分组之用
     */
    int index = 0;
    int isbefor = 0;
    
    /*
     * 分组移动时。设置确定，取消之后。状态的改变
     * 默认为false，当移至正确分组后，弹出dialog提示框时。改为true。再操作确定或取消后，状态为改为默认的false
     */
    boolean isdialog = false;
    boolean ismyDialog = false;
    
    /*
     * 重写touch事件，当用户拖动条目时，对遮罩进行移动
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public  boolean onTouchEvent(MotionEvent event){
        
        x = event.getRawX();                                                 /*触摸事件的坐标*/
        y = event.getRawY();                                       
        ScrollView view1=(ScrollView)findViewById(R.id.scroll);
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                //按下事件，记录起始坐标，随后按移动事件处理
                if(wm!=null && iv!=null){
                    startX = event.getX()-vi.getWidth();                        /*按下事件的坐标*/
                    startY = event.getY()-vi.getHeight();
                }
            // There is no break after ACTION_DOWN. A press falls through into the move handling,
            // so the overlay is placed at the first touch straight away.
            case MotionEvent.ACTION_MOVE:
                //移动事件，对选择条目的遮罩层进行移动
                if(wm!=null && iv!=null){
                    // The overlay is placed at fixed offsets from the raw screen coordinates.
                    // params is static and is shared with the code that adds the overlay.
                    params.x =(int)(x-76);                                   /*设置条目遮罩层的坐标*/
                    params.y =(int)(y-92);
                    wm.updateViewLayout(iv, params);
                    
                    /* 
                     *并在移动时。更新分组中contact_left布局中item的状态，完成移动过程中动画效果
                     */
                    ScrollView scrov=(ScrollView)findViewById(R.id.scroll_left);
                    for(int i=0;i<layoutContactLeft.getChildCount();i++){
                        View temp = layoutContactLeft.getChildAt(i);
                        
                        /*判断触摸矩形范围，获得接触的分组条目，并进行相对应的动画处理*/
                        if(x>=temp.getLeft() && x<=(temp.getLeft()+temp.getWidth()) && y>=temp.getTop()+layoutSearchContact.getHeight()+topFor.getHeight()-142-scrov.getScrollY()
                                && y<=temp.getTop()+layoutSearchContact.getHeight()+temp.getHeight()+topFor.getHeight()+71-scrov.getScrollY()){
                            index = i;
                            isdialog = true;
                            /*针对布局中条目接触动画，部分条目固定隐藏，其余条目变色*/
                            View v=layoutContactLeft.getChildAt(index);
                            if(v!=null){
                                ImageView temp1=(ImageView)v.findViewById(R.id.imggl);      //变背景色的布局item
                                       
                                if(index == 1 || index == 2){
                                    temp1.setVisibility(View.INVISIBLE);                 //下标1、2的条目固定隐藏
                                }else{
                                    temp1.setVisibility(View.VISIBLE);                    //逐条显示
                                }
                            }
                            
                            //获取显示的分组条目的名字，toString类型
                            TextView name=(TextView) temp.findViewById(R.id.select);
                            groupName = name.getText().toString();  
                            // The loop stops at the first row that is hit. Rows checked before it
                            // have already set isdialog to false, and the hit then sets it back to
                            // true.
                            break;
                        }else{
                            // If no row is hit, isdialog ends up false and the drop on release is
                            // ignored.
                            isdialog = false;
                            //一个布局未选中。隐藏选中效果
                            View v=layoutContactLeft.getChildAt(index);
                            if(v!=null){
                                ImageView temp1=(ImageView)v.findViewById(R.id.imggl);
                                temp1.setVisibility(View.INVISIBLE);
                            }
                            ismyDialog = true;
                            continue;
                            }
                    }                       
                }
                break;
            case MotionEvent.ACTION_UP:
                //松开事件，删除选择条目遮罩层，分组确认弹窗  ｛确认｝操作后更新分组状态
                if(wm!=null && iv!=null){
                    TempLong.setVisibility(View.VISIBLE);                                            //中止移动后，原item选中项设置显示
                    // The overlay is removed and wm and iv are cleared. Later events then take the
                    // else branch below instead of the drag handling.
                    wm.removeView(iv);
                    iv = null;
                    wm = null;
                    isMove = false;
                    if (isdialog) {
                          if(beforeStr == groupName){
                              //恢复选中分组
                              changeLeftState(index, true);
                              AlertDialog.Builder isbuilder = new AlertDialog.Builder(ZndxGroups.this);
                              isbuilder.setTitle("已在该分组..."); 
                              isbuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int arg1) {
                                      dialog.dismiss();
                                      /*获取分组中对应布局的item选项对象，设置隐藏*/
                                      View v=layoutContactLeft.getChildAt(index);
                                      ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                      temp.setVisibility(View.GONE);
                                      isMove = false;                //标记中止移动
                                      /*重新更新刷新一次分组数据，达到恢复分组状态效果*/
                                      whatContactsType = isbefor;
                                      updateContacts("", whatContactsType);
                                      isdialog = false;
                                  }
                              });
                              isbuilder.create();
                              isbuilder.show();
                          }
                          else if(!groupName.equals("智信助手") && !groupName.equals("智信好友") && (isbefor == 0 || !groupName.equals("联系人"))){
                          /*条目布局弹窗，建立弹窗对象与样式*/
                          AlertDialog.Builder builder = new AlertDialog.Builder(ZndxGroups.this);
                          // LongClick is an index into the list of the group the drag started
                          // from. That list is re-read here, so it must still hold that entry.
                          Map<String, Object> map1 = getContactList("", isbefor).get(LongClick);
                          builder.setTitle("是否要将\""+map1.get("name")+"\"添加到 \""+groupName+"\" 组？");                       
                          
                          /*弹窗确认事件，确定后执行操作*/
                          builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int arg1) {
                                  boolean isInsert = false;
                                  boolean onAddContact = false;
                                  View v=layoutContactLeft.getChildAt(index);
                                  ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                  temp.setVisibility(View.GONE);
                                  dialog.dismiss();
                                  final Map<String, Object> map = getContactList("", isbefor).get(LongClick);
                                  int id = (Integer) map.get("contact_id");
                                  ContactClass cc = null;
                                  /* 
                                   * 若添加到下标为3的分组中，更新号码，并将短信插入短信库中
                                   */
                                  cc = MessageUtility.getContactsList(ZndxGroups.this).getContactByContactId(id);
                                 
                                  // Dropping onto row 3 updates the contact's numbers through
                                  // updatePhone2Sm and copies its message threads. Only the first
                                  // phone number is passed along with them.
                                  if(index == 3)
                                  {
                                      ArrayList<String> l = cc.phoneNumbers;
                                      String[] isPhones = l.toArray(new String[l.size()]);
                                      updatePhone2Sm(isPhones,1);
                                      ThreadClass tempTc= MessageUtility.getThreadsList(ZndxGroups.this).idx_list
                                              .get(String.valueOf(id));
                                      // A contact with no thread entry gets its numbers updated,
                                      // but no messages are copied.
                                      if(tempTc != null){
                                          ArrayList<Integer> threadids= tempTc.threadId;
                                          int [] threads=new int[threadids.size()];
                                          for(int z=0;z<threads.length;z++){
                                              threads[z]=threadids.get(z);
                                          }
                                          MessageList  messageList=MessageUtility.getMessageList(ZndxGroups.this,id,threads);
                                          insertSMMessage(messageList, isPhones[0],threadids);
                                          }
                                  }

                                  if (cc != null) {
                                      // This scans the target group's list for the same
                                      // contact_id. It runs getContactList on every iteration, so
                                      // each step reloads the list.
                                      for(int j=0;j<getContactList("", index).size();j++){
                                          int keyid=(Integer)getContactList("", index).get(j).get("contact_id");
                                          if(keyid==id){
                                              isInsert = true;
                                              break;
                                          }else{
                                              isInsert = false;
                                          }
                                           
                                       }
                                      if(!isInsert){

                                          // When the drag starts from the full contact list (0),
                                          // the contact is only inserted into the target group.
                                          // insertContactsInGroup returning 0 counts as success.
                                          if (isbefor == 0) {/*从联系人到分组*/
                                              int result=MessageUtility.getContactsList(
                                                      ZndxGroups.this).insertContactsInGroup(idTemp, id);
                                              contactAdapter.notifyDataSetChanged();  
                                              if(result==0){
                                                  onAddContact = true;
                                              }
                                          }else{
                                              layoutContactLeft = (LinearLayout) findViewById(R.id.contact_left);
                                               whatContactsType = isbefor;
                                              View vvv=layoutContactLeft.getChildAt(whatContactsType);
                                              TextView txtselect=(TextView)vvv.findViewById(R.id.select);
                                              String str = txtselect.getText().toString();
                                             
                                              // idTemp is first filled with the ids of the source
                                              // group, which is found by its displayed name. The
                                              // contact is removed from there, and then idTemp is
                                              // refilled for the target group before the insert.
                                              idTemp = MessageUtility.getContactsList(
                                                      ZndxGroups.this).FillSameNameGroupId(
                                                      MessageUtility.getContactsList(ZndxGroups.this).GetBaseWhere(str), idTemp);
                                              
                                              long result = 0;
                                              /* 分组到分组 */
                                              if(whatContactsType == 3)
                                              {
                                                  ArrayList<String> l = cc.phoneNumbers;
                                                  String[] isPhones = l.toArray(new String[l.size()]);
                                                  updatePhone2Sm(isPhones,0);
                                                  MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                                  updateContacts("", whatContactsType);
                                              }
                                              else
                                              {
                                                  result = MessageUtility.getContactsList(
                                                          ZndxGroups.this).RemoveContactInGroup(id,
                                                          idTemp);
                                              }

                                              // result stays 0 when the source is row 3, so that
                                              // case passes this check as long as idTemp is not
                                              // empty.
                                              if(idTemp.size()>0 && result!=-1){

                                                  changeLeftState(whatContactsType, true);
                                                  TextView count = (TextView)vvv.findViewById(R.id.count);
                                                  count.setText("");
                                                  MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                                  updateContacts("", whatContactsType);  
                                              }
                                              
                                              idTemp = MessageUtility.getContactsList(
                                                      ZndxGroups.this).FillSameNameGroupId(
                                                      MessageUtility.getContactsList(ZndxGroups.this).GetBaseWhere(groupName), idTemp);                                            
                                              int result1=MessageUtility.getContactsList(
                                                      ZndxGroups.this).insertContactsInGroup(idTemp, id);
                                              if(result1==0){
                                                  onAddContact = true;
                                              }

                                          }
                                      }else{
                                          Toast.makeText(ZndxGroups.this,"该组已有此人",1).show();
                                      }
                                  }
                                  if(whatContactsType == 3)
                                  {
                                      refresh();
                                      MessageUtility.getContactsList(ZndxGroups.this).getContactsList();
                                  }
                                  if(onAddContact){
                                      Toast.makeText(ZndxGroups.this,"成功添加到"+groupName+"分组",Toast.LENGTH_SHORT).show();
                                  }
                                  // However the dialog ends, the view returns to the group the
                                  // drag started from.
                                  whatContactsType = isbefor;
                                  updateContacts("", whatContactsType);
                                  isMove = false;

                                  isdialog = false;
                              }
                          });
                          /*
                           * 弹窗事件处理（取消）
                           */
                         builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                      int arg1) {
                                  dialog.dismiss();
                                  View v=layoutContactLeft.getChildAt(index);
                                  ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                                  temp.setVisibility(View.GONE);
                                  /*恢复选中分组*/
                                  changeLeftState(isbefor, true);
                                  whatContactsType = isbefor;
                                  updateContacts("", whatContactsType);
                                  isMove = false;
                                  isdialog = false;
                              }
                              
                          });
                          /*弹窗显示*/
                          builder.create();
                          builder.show();
                    }
                    else{
                          whatContactsType = isbefor;
                          changeLeftState(whatContactsType, true);
                          Toast.makeText(ZndxGroups.this,"不能移入该分组",1).show();
                          View v=layoutContactLeft.getChildAt(index);
                          ImageView temp=(ImageView)v.findViewById(R.id.imggl);
                          temp.setVisibility(View.GONE);
                          isMove = false;
                          updateContacts("", whatContactsType);
                          isdialog = false;
                    }
                  }
                  }else{
                      View v=layoutContactLeft.getChildAt(index);
                      if(v!=null){
                          ImageView temp1=(ImageView)v.findViewById(R.id.imggl);
                          temp1.setVisibility(View.INVISIBLE);
                      }
                      // With no drag in progress, the event goes to the default handling.
                      return super.onTouchEvent(event);
                      }
                break;
            }
        return true;
        }
}
