/*
 * Loads and caches GIF frames for display, decoding on a single background thread and delivering
 * results on the main thread. getInstance must run before the other methods: it sets the shared
 * context and the main-thread Handler, copies the bundled GIFs into the gif directory, and then
 * scans that directory to cache each file's frame 0 and frame count. loadGifFrame builds a key
 * from the path, "&&" and the frame index. It answers from gifmap when a usable bitmap is cached;
 * otherwise it queues the callback in waitingCallbacks, so requests for the same key share one
 * decode.
 */
package com.calvivio.zndx;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.calvivio.zndx.data.GifModel;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.transaction.FileFilter;
import com.calvivio.zndx.transaction.HttpUtils;
import com.calvivio.zndx.utils.gifOpenHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class myGIFHelp {
	//初始化Handler
	private static Handler mHandler;
	//初始化ExecutorService
	private static ExecutorService executorService = Executors.newFixedThreadPool(1);
	//单例myGIFHelp
	public static myGIFHelp gifHelp;
	//缓存gif帧，key为 路径&&帧序号
	public static HashMap<String, GifModel> gifmap;
	//存入 gifInfo
	public static HashMap<String, gifInfo> gifInfos = new HashMap<String, gifInfo>();
	//默认的bitmap
	public static Bitmap defaultBitmap;
	
	/**
	 * Holds the callbacks waiting on a decode, by frame key. A key is present only while its
	 * decode is pending, and the main-thread post that delivers the bitmap removes it.
	 */
	private HashMap<String, ArrayList<GIFCallback>> waitingCallbacks = new HashMap<String, ArrayList<GIFCallback>>();
	
	private ContentResolver mContentResolver;
	
	private Resources mResources;
	
	/**
	 * Set by the private constructor and read by the static startup helpers and by the decode
	 * tasks.
	 */
	private static Context context;
	
	static{
		if(gifmap == null){
			gifmap = new HashMap<String, GifModel>();
		}
	}
	
	public class gifInfo{
		public int width;
		public int height;
		public int count;
	}
	
	private myGIFHelp(Context mcontext) {
		super();
		myGIFHelp.context = mcontext;
	}
	public static myGIFHelp getInstance(Context context){
		synchronized (myGIFHelp.class) {
			if(gifHelp==null){
				gifHelp = new myGIFHelp(context);
				// The Handler is bound to the main looper, so every post in this class runs its
				// callbacks on the UI thread.
				mHandler = new Handler(context.getMainLooper());
				// Order matters here. The copy fills the gif directory before the scan reads it,
				// and gifHelp is already assigned, which the scan needs to create gifInfo inner
				// objects.
				copyRawGif();
				getGifFileToList();
			}
			return gifHelp;
		}
	}
	//根据Path和Index获取当前图片
	public void loadGifFrame(final String path,final GIFCallback callback,int frame){
		// The path must have been registered by the startup scan, since count is read directly
		// from gifInfos.
		int frameCount = gifInfos.get(path).count;
		int frameIndex = 0;
		// Negative frame numbers map to frame 0, and larger ones wrap around. For example, frame=7
		// with 5 frames gives frame 2.
		if(frame<0)frameIndex = 0;else
			frameIndex = frame%frameCount;
		final String key = path + "&&" + frameIndex;
		if(gifmap.containsKey(key)){
			final Bitmap bitmap = gifmap.get(key).current_bitmap;
			final int delay = gifmap.get(key).delay;
			// A cached entry with no usable bitmap (null, or recycled by a user) is decoded again
			// from the file, and the delay already stored in the entry is reused.
			if(bitmap == null || bitmap.isRecycled()){
				if(waitingCallbacks.containsKey(key)){
					//已经有人请求了
					waitingCallbacks.get(key).add(callback);
				}else{
					ArrayList<GIFCallback> gifCallback = new ArrayList<GIFCallback>();
					gifCallback.add(callback);
					waitingCallbacks.put(key, gifCallback);
					final int frameToLoad = frameIndex;
					// The pool has one thread, so decodes run one after another in the order they
					// are submitted.
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							// 异步请求图片
							try {
								FileInputStream fis = new FileInputStream(new File(path));
								BufferedInputStream bis = new BufferedInputStream(fis);
								gifOpenHelper gHelper = new gifOpenHelper();
								gHelper.read(bis);
								final Bitmap bit = gHelper.getFrameOut(frameToLoad);
								//全局缓存
								gifmap.get(key).current_bitmap = bit;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										//通知各个调用的类
										for(GIFCallback callback:waitingCallbacks.get(key)){
											callback.callback(bit,path,delay);
										}
										//请求完毕去除标识
										waitingCallbacks.remove(key);
									}
								});
								try {
									fis.close();
									bis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								gHelper.clear();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								forgetRequest(key);
							}
						}
					});
				}
			}else{
				// A cached hit is also delivered through the Handler, so the callback runs on the
				// main thread after this method returns.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.callback(bitmap,path,delay);
					}
				});
			}
		}else{
			// Reached for keys that were never cached; the startup scan stores only frame 0, so
			// every other frame takes this path. The frame is decoded and its delay is read from
			// the file.
			if(waitingCallbacks.containsKey(key)){
				//已经有人请求了
				waitingCallbacks.get(key).add(callback);
			}else{
				ArrayList<GIFCallback> gifCallback = new ArrayList<GIFCallback>();
				gifCallback.add(callback);
				waitingCallbacks.put(key, gifCallback);
				final int frameToLoad = frameIndex;
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// 异步请求图片
						try {
							InputStream is;
							is = context.getContentResolver().openInputStream(Uri.fromFile(new File(path)));
							BufferedInputStream bis = new BufferedInputStream(is);
							gifOpenHelper gHelper = new gifOpenHelper();
							gHelper.read(bis);
							final Bitmap bit = gHelper.getFrameOut(frameToLoad);
							final GifModel mGifModel = new GifModel();
							mGifModel.delay = gHelper.getDelay(frameToLoad);
							mGifModel.current_bitmap = bit;
							// Every callback queued for this key while the decode ran receives the
							// same bitmap and delay.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									//通知各个调用的类
									for(GIFCallback callback:waitingCallbacks.get(key)){
										callback.callback(bit,path,mGifModel.delay);
									}
									//请求完毕去除标识
									waitingCallbacks.remove(key);
								}
							});
							try {
								bis.close();
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							forgetRequest(key);
						}
					}
				});
			}
		}
	}
	
	/**
	 * For a frame whose file is gone: the request mark is taken off on the main thread, where the
	 * callbacks are read, so a later request tries again.
	 */
	private void forgetRequest(final String key) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				waitingCallbacks.remove(key);
			}
		});
	}
	
	public class callbackModel{
		private String path;
		private int what;
	}
	
	//回调
	public interface GIFCallback {
		public void callback(Bitmap bitmap,String path,int delay);
	}
	
	//加载所有Bitmap
	public interface GIFCallBackAll {
		public void callback(Bitmap bitmap);
	}
	
	//预先缓存第一帧
	public void loadGIFFirstAll(GIFCallback callback){
		// Only keys for frame 0 are requested, which after the startup scan means one per GIF
		// file. Example: key "/a/gif/gif3.gif&&0" splits into the path "/a/gif/gif3.gif" and frame
		// 0.
		Set<String> keys= gifmap.keySet();
		for(String values : keys){
			String str[] = values.split("&&");
			String path = str[0];
			int frame = new Integer(str[1]);
			if(frame == 0)
				loadGifFrame(path,callback,frame);
		}
	}
	
	//加载所有Bitmap
	public void loadGIFALL(final GIFCallBackAll callback,final String path){
		// Unlike loadGifFrame, this decodes every frame and calls the callback on the executor
		// thread, not the main thread, once per frame in order. A missing or unreadable file
		// produces no callbacks.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// 异步请求图片
				try {
					FileInputStream fis;
					fis = new FileInputStream(new File(path));
					BufferedInputStream bis = new BufferedInputStream(fis);
					gifOpenHelper gHelper = new gifOpenHelper();
					gHelper.read(bis);
					//加载所有帧
					int size = gHelper.getFrameCount();
					for(int i=0;i<size;i++){
						callback.callback(gHelper.getFrameOut(i));
					}
					fis.close();
					bis.close();
					gHelper.clear();
				} catch (FileNotFoundException e) {
				}catch (IOException e) {
				}
			}
		});
	}
		
	//第一次使用时把自带的 gif 表情放进 gif 目录
	private static void copyRawGif(){
		// The fourteen bundled resources are written as gif1.gif through gif14.gif, with index i
		// giving the name gif(i+1).
		int[] raws = {R.raw.gif1, R.raw.gif2, R.raw.gif3, R.raw.gif4, R.raw.gif5, R.raw.gif6, R.raw.gif7,
				R.raw.gif8, R.raw.gif9, R.raw.gif10, R.raw.gif11, R.raw.gif12, R.raw.gif13, R.raw.gif14};
		File dir = new File(MessageUtility.getFileDirectory()+"/"+"gif");
		dir.mkdirs();
		for (int i = 0; i < raws.length; i++) {
			File f = new File(dir, "gif"+(i+1)+".gif");
			// Existing files are kept, so only files not yet present are copied.
			if(f.exists())continue;
			try {
				InputStream is = context.getResources().openRawResource(raws[i]);
				FileOutputStream os = new FileOutputStream(f);
				HttpUtils.copy(is, os);
				os.close();
				is.close();
			} catch (IOException e) {
				// A failed copy removes the partial file, so the exists check lets the next
				// startup try it again.
				f.delete();
			}
		}
	}
	
	//初始化先缓存所有GIF第一帧
	private static void getGifFileToList(){
		// Nothing is scanned unless external storage is mounted; in that case gifmap and gifInfos
		// stay empty.
		if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
			File f = new File(MessageUtility.getFileDirectory()+"/"+"gif");
			FileFilter fFilter = new FileFilter(".gif");
			File filearray[] = f.listFiles(fFilter);
			if(filearray != null){
				for (int i = 0; i < filearray.length; i++) {
					try {
						InputStream is;
						is = context.getContentResolver().openInputStream(Uri.fromFile(new File(filearray[i].getPath())));
						BufferedInputStream bis = new BufferedInputStream(is);
						gifOpenHelper gHelper = new gifOpenHelper();
						gHelper.read(bis);
						Bitmap btmp = gHelper.getFrameOut(0);
						// The key uses the full file path, the same form that callers of
						// loadGifFrame must pass for the gifInfos lookup to succeed.
						String key = filearray[i].getPath()+"&&"+"0";
						GifModel mGifModel = new GifModel();
						mGifModel.current_bitmap = btmp;
						mGifModel.delay = gHelper.getDelay(0);
						gifmap.put(key, mGifModel);
						
						// Records the frame count used for wrapping frame indexes in
						// loadGifFrame.
						gifInfo mgifInfo = gifHelp.new gifInfo();
						mgifInfo.count = gHelper.getFrameCount();
						mgifInfo.height = gHelper.getHeight();
						mgifInfo.width = gHelper.getWidth();
						gifInfos.put(filearray[i].getPath(), mgifInfo);
						
						is.close();
						bis.close();
						gHelper.clear();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
