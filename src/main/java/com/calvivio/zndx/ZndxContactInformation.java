/*
 * Shows one contact's detail screen with its name, photo and one row per phone number, plus
 * actions to call, message, invite, edit, delete and replace the photo. onCreate reads contactId,
 * name, install and the photo extras from the launching intent and loads the ContactClass record
 * that the later handlers use. A new photo goes from the camera or album picker, through the
 * system crop step, into onActivityResult, which stores it as myhead.jpg or in the contacts
 * provider. ContentPhotoReceiver lives from onCreate to onDestroy and reloads the photo when a
 * contactChangeReceive broadcast arrives.
 */
package com.calvivio.zndx;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivio.zndx.data.ContactClass;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZndxContactInformation extends ZndxActivity {
	/**
	 * Contact record loaded in onCreate; its phoneNumbers list drives the number rows, the invite
	 * dialog and the message extras.
	 */
	private ContactClass cc;
	private int contactId;
	private String name;
	private String defaultPhone;
	/**
	 * Comes from the extras; 0 sends the message button down the invite path, any other value is
	 * shown as an image resource id.
	 */
	private int install;
	/**
	 * Target file for the camera; set in getPicFromCamera, kept across recreation by
	 * onSaveInstanceState and read when the camera result arrives.
	 */
	File mCurrentPhotoFile;  
	  
	ImageView contact_photo;  
	/*存放相片的目录*/
	File PHOTO_DIR;  
	/**
	 * String form of the photo URI; set from the extras, replaced by the receiver, and passed on
	 * by toSendMessage when the contact has a photo.
	 */
	String PhotoUri;
	/*从相册得到返回图片*/
	private final int REQUEST_POHOT_ALBUM = 16;
	/*从照相机得到返回图片*/
	private final int REQUEST_POHOT_CAMERA = 32;
	/**
	 * Held in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	ContentPhotoReceiver photoReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 相机开着时本界面可能被重建, 拍的照片文件要跟过来
		if (savedInstanceState != null)
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photofile");
		setContentView(R.layout.contact_information);
		contact_photo=(ImageView)findViewById(R.id.contact_photo);
		PHOTO_DIR= new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
		ImageView contact_install=(ImageView)findViewById(R.id.contact_install);
		TextView contact_name=(TextView)findViewById(R.id.contact_name);
		ImageButton contact_edit=(ImageButton)findViewById(R.id.contact_edit);
		ImageButton contact_delete=(ImageButton)findViewById(R.id.contact_delete);
		Button contact_send_message=(Button)findViewById(R.id.contact_send_message);
		LinearLayout phoneNumbersLayout=(LinearLayout)findViewById(R.id.phoneNumbersLayout);
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// getExtras must not be null here; int extras that are absent read as 0.
		contactId=bundle.getInt("contactId");
		name=bundle.getString("name");
		install=bundle.getInt("install");
		cc=MessageUtility.getContactsList(this).getContactByContactId(contactId);
		final ArrayList<String> phones =cc.phoneNumbers;
		final int photoFlag = bundle.getInt("photoFlag");//0未设置头像
		if (photoFlag > 0) {//设置了头像
			PhotoUri = bundle.getString("photo");
			if (PhotoUri.startsWith("content://")) { 
				Uri uri=Uri.parse(PhotoUri);
				try {
					InputStream contactPhotoStream =
							getContentResolver().openInputStream(uri);
					Bitmap bitmap =BitmapFactory.decodeStream(contactPhotoStream);
					try {
						contactPhotoStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					contact_photo.setImageBitmap(BitmapUtil.getRCB(bitmap));
				    if (bitmap != null && !bitmap.isRecycled()){
				    	bitmap.recycle();
				    }/*if end*/
				} catch (FileNotFoundException e) {
					contact_photo.setBackgroundResource(R.drawable.portrait);
					e.printStackTrace();
				} 
			
			}/*if end*/
		} else {//无头像
			contact_photo.setImageResource(R.drawable.portrait);
		}
		IntentFilter filter=new IntentFilter();
		filter.setPriority(30);
		filter.addAction("com.calvivio.zndx.contactChangeReceive");
		photoReceiver=new ContentPhotoReceiver();
		registerReceiver(photoReceiver,filter);
		// A nonzero install value is used directly as a drawable id for the status icon.
		if(install>0){
			contact_install.setImageResource(install);
			contact_send_message.setText("发送智信");
		}
		contact_name.setText(name);
		contact_photo.setOnClickListener(informationOnClickListener);
		contact_edit.setOnClickListener(informationOnClickListener);
		contact_delete.setOnClickListener(informationOnClickListener);
		contact_send_message.setOnClickListener(informationOnClickListener);
		if(phones!=null){
			for(int i=0;i<phones.size();i++){
				final String phone=phones.get(i);
				View view=LayoutInflater.from(this).inflate(R.layout.contact_info_item,null);
				final ImageView mImageView=(ImageView)view.findViewById(R.id.message);
				final TextView mTextView=(TextView)view.findViewById(R.id.phone);
				mTextView.setText(phone);
				OnClickListener mOnClickListener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// One listener serves both views of a row: the message icon opens the
						// conversation for that number, while tapping the number asks to dial it.
						if(v==mImageView){
							toSendMessage(phone);
						}else if(v==mTextView){
							// Stored in a field because the shared callOnClickListener reads it
							// when the user confirms the dial dialog.
							defaultPhone=phone;
							AlertDialog.Builder Dialbuilder=new AlertDialog.Builder(ZndxContactInformation.this);
							Dialbuilder.setTitle(getString(R.string.confirediale)+defaultPhone);
							Dialbuilder.setPositiveButton(R.string.make_sure,callOnClickListener);
							Dialbuilder.setNegativeButton(R.string.cancel,null);
							Dialbuilder.create();
							Dialbuilder.show();
						}
					}
				};
				mImageView.setOnClickListener(mOnClickListener);
				mTextView.setOnClickListener(mOnClickListener);
				phoneNumbersLayout.addView(view);
			}
		}
	}
	
	
	/**
	 * Shared by every number's dial dialog; dials whatever defaultPhone held when the dialog was
	 * last opened. ACTION_CALL places the call directly and needs the CALL_PHONE permission.
	 */
	DialogInterface.OnClickListener callOnClickListener=new  DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri.parse("tel:" + defaultPhone);  
            Intent it = new Intent(Intent.ACTION_CALL, uri);  
            startActivity(it); 
            
		}
		
		
	};
	
	OnClickListener informationOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.contact_photo:
				doChangeContactPhoto();
				break;
			case R.id.contact_edit:
				// Opens the system contact editor; request code 100 has no case in
				// onActivityResult, so its result is ignored.
				Intent intent=new Intent(Intent.ACTION_EDIT);
				Uri uri=ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contactId);
				intent.setData(uri);
				startActivityForResult(intent,100);
				break;
			case R.id.contact_delete:
				AlertDialog.Builder builder=new AlertDialog.Builder(ZndxContactInformation.this);
				builder.setTitle(getString(R.string.deletcontact)+name+"？");
				builder.setPositiveButton(R.string.make_sure,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the contact with that id. The caller_is_syncadapter flag asks the
						// provider to delete the row outright instead of only marking it as
						// deleted.
						Uri deleteUri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId);
						Uri.Builder b=deleteUri.buildUpon();
						b.appendQueryParameter("caller_is_syncadapter", "true");
						deleteUri=b.build();
						getContentResolver().delete(deleteUri, null, null);
						finish();
						ZndxGroups.lettersIndexed=false;
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create();
				builder.show();
				break;
			case R.id.contact_send_message:
				// When install is 0 the contact is invited; otherwise toSendMessage(null) opens
				// the conversation with the first stored number.
				if(install==0){//邀请
					AlertDialog.Builder invite=new AlertDialog.Builder(ZndxContactInformation.this);
					invite.setTitle(getString(R.string.invite_ok)+name+getString(R.string.what));
					invite.setPositiveButton(R.string.make_sure,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ArrayList<String> phones =cc.phoneNumbers;
							// One number is invited at once; with several, a list dialog is shown
							// and its which index selects the same position in ph.
							if(phones.size()==1){
								invite(phones.get(0));
							}else{
								AlertDialog.Builder please=new AlertDialog.Builder(ZndxContactInformation.this);
								please.setTitle(R.string.invite_number);
								final String[] ph=phones.toArray(new String[phones.size()]);
								please.setItems(ph,new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										invite(ph[which]);
									}
								});
								please.create();
								please.show();
							}
						}
					});
					invite.setNegativeButton(R.string.cancel, null);
					invite.create();
					invite.show();
				}else{//发信息
					toSendMessage(null);
				}
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    // Any result other than RESULT_OK, such as a cancelled camera or picker, is dropped.
	    if(resultCode==RESULT_OK){
	      switch(requestCode){  
	      // Both the album picker and the crop step return under this request code. Either way,
	      // the 80x80 cropped bitmap arrives in the "data" extra because return-data is true; a
	      // picker that ignores that returns only the picked image, which then goes through the
	      // crop step as a camera photo does.
	      case REQUEST_POHOT_ALBUM:
	    	
	    	/*处理裁剪后的图片*/
	    	Bitmap bitmap = data.getParcelableExtra("data");
	    	// With no bitmap but a data URI the picked image is sent to the crop step; with
	    	// neither, nothing changes.
	    	if(bitmap==null){
	    		if(data.getData()!=null){
	    			doCropPhoto(data.getData());
	    		}
	    		break;
	    	}
	    	contact_photo.setImageBitmap(bitmap);
	    	byte[] bytes =bitmapToBytes(bitmap);
	    	// If the contact holds the device's own number, the PNG bytes replace myhead.jpg in
	    	// the app's file directory; otherwise they become the contact's photo in the provider.
	    	if(isUserphone()){
	    		File myAvatar=new File(MessageUtility.getFileDirectory()+"/myhead.jpg");
	    		if(myAvatar.exists()){
	    			myAvatar.delete();
	    		}
	    		myAvatar.getParentFile().mkdirs();
				try {
					FileOutputStream fos=new FileOutputStream(myAvatar);
					try {
						fos.write(bytes);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	    	}else{
	    		/*更新联系人照片*/
		    	ContentResolver res= getContentResolver();
		    	setContactPhoto(res, bytes, contactId);
	    	}
	    	break; 
	      case REQUEST_POHOT_CAMERA:
	    	/*发送裁剪图片*/
	    	doCropPhoto(Uri.fromFile(mCurrentPhotoFile));
	      	break; 
	      } 
	    }
	}
	
	private boolean isUserphone(){
		ArrayList<String> phones;
		// Reloads cc when it is null so the number list is available.
		if(cc!=null){
			phones =cc.phoneNumbers;
		}else{
			cc=MessageUtility.getContactsList(this).getContactByContactId(contactId);
			phones =cc.phoneNumbers;
		}
		// Returns true only when one of the contact's numbers is the device's own number.
		String userphone=getUserPhone();
		if(userphone!=null){
			for(String p:phones){
				// PhoneNumberUtils.compare matches numbers while ignoring separators such as
				// spaces and dashes.
				if(PhoneNumberUtils.compare(userphone, p)){
					return true;
				}
			}
		}
		return false;
		
	}
	
	private byte[] bitmapToBytes(Bitmap bitmap){
		byte[] b = null;
		// A null bitmap gives null bytes. The caller only passes the bitmap a picker sent back.
		if(bitmap==null){
			return null;
		}else{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			b = os.toByteArray();
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return b;
		}
		
	}
	
	/**
     * 更新联系人照片
     */
    private void setContactPhoto(ContentResolver c, byte[] bytes, long personId) {        
        ContentValues values = new ContentValues();
        // -1 marks that no photo data row exists yet, which leads to an insert below.
        int photoRow = -1;
        // 照片行挂在该联系人的原始联系人上
        Cursor raw = c.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
            ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(personId) }, null);
        // personId changes from the contact id to its first raw contact id, because photo rows
        // belong to raw contacts; with no raw contact it keeps the contact id.
        if (raw.moveToFirst()) {
            personId = raw.getLong(0);
        }
        raw.close();
        String where = ContactsContract.Data.RAW_CONTACT_ID +" = "+ personId 
            + " AND " + ContactsContract.Data.MIMETYPE + "=='"
            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = c.query(ContactsContract.Data.CONTENT_URI,
            null, where, null, null);
        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
        
        // The first photo row found is updated in place; when there is none a new row is inserted.
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, personId); 
        // IS_SUPER_PRIMARY set to 1 makes this photo the contact's primary one.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
        values.put(ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        if (photoRow >= 0) {
        	
            c.update(ContactsContract.Data.CONTENT_URI, values,ContactsContract.Data._ID + " = " + photoRow, null); 
        } else {    	
            c.insert(ContactsContract.Data.CONTENT_URI, values); 
        }
    }	
	/*裁剪头像的绘制 */
	protected void doCropPhoto(Uri uri)
	{
	try{
		// A non-null URI yields a crop intent; a missing crop activity throws, which the catch
		// turns into a toast.
		Intent intent = getPhotoPickIntent(uri);
		startActivityForResult(intent,REQUEST_POHOT_ALBUM); 	
	}catch(Exception e){
		Toast.makeText(this,"失败",Toast.LENGTH_LONG).show();
	}
	
	
	}/*doCropPhoto end*/
	/**
	 * 发送短信
	 */
	private void toSendMessage(String phone){
		if(phone==null){
			// A null phone means the first stored number is used.
			phone=cc.phoneNumbers.get(0);
		}
		final Long threadId = System.currentTimeMillis(); 
		Intent intent =new Intent(ZndxContactInformation.this,ZndxMessages.class);
		Bundle bundle =new Bundle();		
		bundle.putString("contactIds", String.valueOf(cc.contactId));
		
		bundle.putString("name", cc.contactName);
		final int photo_flag=cc.photoId;
		
		bundle.putInt("photoFlag", photo_flag);
		//根据电话号码查找私聊、群聊
		if(phone.startsWith("+86")){
			phone = phone.substring(3);
		}	
		// Builds the number array with the chosen number first and the others after it in stored
		// order, skipping the chosen one. For numbers [A, B, C] and phone B: phones[0]=B; j=0 puts
		// A at 1; j=1 matches B, so i steps back; j=2 puts C at 2, giving [B, A, C].
		String phones[] = new String[cc.phoneNumbers.size()];	
			phones[0] = phone;
			for (int i = 1, j = 0; i < phones.length; i++,j++) {
				if(cc.phoneNumbers.get(j).equals(phone)){
					i--;
				}else{
					phones[i] = cc.phoneNumbers.get(j);
				}
				
			}
	
		int t =MyDbFactory.getDBAdapter(ZndxContactInformation.this).IsSmPhone(phones,this);
		if (t > -1) {	
		        ArrayList<Integer> threadIds = new ArrayList<Integer>();
		        int threadid;
		        for (int i = 0; i < phones.length; i++) {
		        	// Thread ids are looked up per stored number in the contact's own order, not
		        	// the reordered array, and only ids above the threshold are collected.
		        	threadid=MyDbFactory.getDBAdapter(ZndxContactInformation.this).getS_ThreadId_BYPhoneNumber(cc.phoneNumbers.get(i));
		        	if(threadid>200000000){
		        		threadIds.add(threadid);
		        	}
				}		
		        int[] threads = new int[threadIds.size()];
		        for (int i = 0; i < threads.length ; i++) {
					threads[i] = threadIds.get(i);
				}
		bundle.putIntArray("threadIdsfromprivte", threads);
		bundle.putStringArray("phonenumberfromprivate", phones);
		}
		// The photo extra is an int 0 when there is no photo and the URI string otherwise, so the
		// receiving screen sees either type under one key.
		if (photo_flag == 0) {
			bundle.putInt("photo", 0);
		} else {
			bundle.putString("photo", PhotoUri);
		}
		bundle.putInt("install", cc.installedFlag);
		bundle.putString("default", phone);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	public class ContentPhotoReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the contactChangeReceive action is handled; the photo id is read again from the
			// provider each time.
			if(intent.getAction().equals("com.calvivio.zndx.contactChangeReceive")){
				int photoId=0;
				/*每次都应该获得该联系人的photo_id（及photoRes）的值，
				 * 不能只改变contact_photo的uri，这样做有时会有问题，图片没有更新*/
				ContentResolver resolver=getContentResolver();
				// Takes PHOTO_ID from the first Data row of this contact; with no rows photoId
				// stays 0 and the default portrait is shown.
				Cursor cursor =resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.PHOTO_ID},ContactsContract.Data.CONTACT_ID + "=" + contactId,null,null); 
				if(cursor.moveToFirst()){
					int photoIdCol=cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
					photoId=cursor.getInt(photoIdCol);
				}
				if(photoId>0){	
					Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					  
					  PhotoUri=photoUri.toString();
				      // Clearing the URI first makes ImageView reload even when the photo URI
				      // string has not changed.
				      contact_photo.setImageURI(null);	
					  contact_photo.setImageURI(photoUri); 
					  // Updating cc.photoId keeps the flag passed by toSendMessage in step with
					  // the displayed photo.
					  cc.photoId=photoId;
				}else{
					contact_photo.setImageResource(R.drawable.portrait);
					cc.photoId=photoId;
				}
				cursor.close();
			}
		}
		
	}
	
	  
	  
	/**
	 * 相片选择对话框 
	 */
	private void doChangeContactPhoto() {
		new AlertDialog.Builder(this) 
		.setTitle("选择相片")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setItems(new String[] { "拍照选取","相册选取" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 takes a new picture with the camera; item 1 picks from the album.
				switch (which) {
				case 0:	
					getPicFromCamera();
					break;
				case 1:	
					getPicFromAlbum();
				    break;	
				}
			}
		})
		.setNegativeButton("取消", null).show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Needed because the camera activity may cause this screen to be recreated before its
		// result arrives.
		outState.putSerializable("photofile", mCurrentPhotoFile);
	}

	@Override
	protected void onDestroy(){
		// Pairs with the registration in onCreate; leaving it out would leak the receiver.
		unregisterReceiver(photoReceiver);
		super.onDestroy();
	}
	  
	/**
	 * 从相册得到图片 
	 */
	private void getPicFromAlbum() {
		try{
		// A null URI gives a GET_CONTENT image picker carrying the crop extras.
		Intent intent = getPhotoPickIntent(null);
		startActivityForResult(intent,REQUEST_POHOT_ALBUM); 	
		}catch(Exception e){
			Toast.makeText(this,"错误",Toast.LENGTH_LONG).show();
		}
		

	}
	  
	/**
	 * 从照相机得到照相片  
	 */
	private void getPicFromCamera() {
		if (Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED)) {
		  
		    // mkdir creates only the last directory level of PHOTO_DIR.
		    PHOTO_DIR.mkdir();  
		  
		    Date date = new Date(System.currentTimeMillis());
		  
		    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");	
		  
		    String FileName = dateFormat.format(date)+".jpg";
		    mCurrentPhotoFile = new File(PHOTO_DIR, FileName);  
		  
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  
		    /*这里表示拍照之后将图从原路返回*/ 
		  
		    intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mCurrentPhotoFile)); 
		  	
		    startActivityForResult(intent, REQUEST_POHOT_CAMERA);
		}else{
		     Toast.makeText(ZndxContactInformation.this, "没有sd卡",Toast.LENGTH_LONG).show();
		}
	}
	/** 
	 * 调用系统自带的裁图
	 * @param photoUri
	 * @return
	 */
	public Intent getPhotoPickIntent(Uri photoUri){
		Intent intent;
		// A null URI means picking from the album; otherwise the given image is handed to the
		// com.android.camera.action.CROP activity.
		if(photoUri==null){
			intent= new Intent(Intent.ACTION_GET_CONTENT,null);		
			intent.setType("image/*");
		}else{
			intent= new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(photoUri, "image/*");
		}
        // Requests a square 1:1 crop scaled to 80 by 80 pixels; return-data asks for the bitmap
        // itself in the "data" extra instead of a file.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 80);
        intent.putExtra("outputY", 80);
        intent.putExtra("return-data", true);
        /*返回缩略图*/
	    return intent;
	}
	private void invite(String phone){
		// Sends the notice string as a text message to the one chosen number.
		ServiceTransaction.sendTextMessage(this,phone,new String[]{phone},getString(R.string.notice),0,0);
	}
	/**
	 * 得到本机号码
	 */
	private String getUserPhone(){
		 TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
	     // getLine1Number may return null or an empty string when the SIM does not store the
	     // number.
	     return tm.getLine1Number();
	}
}
