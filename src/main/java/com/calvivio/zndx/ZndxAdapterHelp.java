/*
 * Loads contact portraits from content URIs on a pool of three threads, passes each through
 * BitmapUtil.getRCB, and keeps the results in a static soft-reference cache keyed by URI string.
 * LoadingBitmap answers from the cache, joins a load already in flight, or starts a new one.
 * Callbacks are delivered on the handler's thread, with the default portrait standing in when an
 * image cannot be opened or decoded. refresh re-reads every cached image on the pool and parks
 * requests made meanwhile, replaying them when it is done. onDestory replaces the pool, recycles
 * the cached bitmaps and empties the cache.
 */
package com.calvivio.zndx;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.calvivio.zndx.utils.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Func:处理联系人图像
 */
public class ZndxAdapterHelp {

	private Resources mResources;
	private ContentResolver mContentResolver;
	/**
	 * Static, so every instance shares it; onDestory swaps in a new pool.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	/** 图片缓存; filled on the handler's thread while a refresh walks it on a worker thread*/
	public static ConcurrentHashMap<String, SoftReference<Bitmap>> map = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/** 默认头像*/
	public static Bitmap defaultBitmap;
	private Context context;
	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that first
	 * initializes this class; results, loading and loadAfterRefreshed are all handled there.
	 */
	private static Handler mHandler = new Handler();
	/** 刷新数据标志*/
	private static boolean isRefreshing = false;
	/** 加载中的图片*/
	private HashMap<String, ArrayList<BitmapCallback>> loading = new HashMap<String, ArrayList<BitmapCallback>>();
	/** 刷新完毕后开始加载的图片*/
	private HashMap<String, BitmapCallback> loadAfterRefreshed = new HashMap<String, ZndxAdapterHelp.BitmapCallback>();

	public ZndxAdapterHelp(Context context)
	{
		this.context = context;
		mResources = context.getResources();
		mContentResolver = context.getContentResolver();
		// The field is static, so the portrait is decoded once and then shared by later instances.
		if(defaultBitmap == null)
		{
			defaultBitmap = BitmapFactory.decodeResource(mResources, R.drawable.portrait);
		}
		
	}
	
	/*
	 * Bitmap获取回调函数
	 */
	public interface BitmapCallback
	{
		public void callBack(final Bitmap bitmap);
	}
	
	public void LoadingBitmap(final String uri_path,final BitmapCallback callback)
	{
		// A null path or callback is dropped, and no callback ever runs for it.
		if (uri_path == null || callback == null)
		{
			return ;   
		}
		
		if(isRefreshing)
		{
			// Only one callback is parked per URI, so a second request for the same URI during a
			// refresh replaces the first, and the first caller gets no answer.
			loadAfterRefreshed.put(uri_path, callback);
		}
		else
		{
			// An entry whose soft reference the collector has cleared counts as a miss and leads
			// to a fresh load.
			if(map.containsKey(uri_path) && map.get(uri_path).get()!=null)
			{
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						callback.callBack(map.get(uri_path).get());
					}
				});
				
				return ;
			}
			else if(loading.containsKey(uri_path))
			{
				// A request for a URI already being decoded joins its list, so one decode answers
				// every waiting callback.
				loading.get(uri_path).add(callback);
			}
			else
			{
				ArrayList<BitmapCallback> list = new ArrayList<BitmapCallback>();
				list.add(callback);
				loading.put(uri_path, list);
				// Waiting callbacks get the default portrait, and nothing is cached.
				final Runnable answerDefault = new Runnable(){
					@Override
					public void run() {
						for(BitmapCallback call : loading.get(uri_path))
						{
							call.callBack(defaultBitmap);
						}
						loading.remove(uri_path);
					}
				};
				executorService.submit(new Runnable(){
					@Override
					public void run() {
							// A path such as a file path gets the default portrait without going
							// through the resolver; nothing is cached, so the next request for it
							// tries again.
							if(!uri_path.startsWith("content://"))
							{
								mHandler.post(answerDefault);
							}
							else
							{
								try {
									InputStream stream = mContentResolver.openInputStream(Uri.parse(uri_path));
									final Bitmap bitmap = BitmapFactory.decodeStream(stream);
									try {
										stream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The decoded bitmap is recycled once getRCB has used it, so
									// only the result stays in memory.
									final Bitmap callbackBitmap = BitmapUtil.getRCB(bitmap);
									if(bitmap != null && !bitmap.isRecycled())
									{
										bitmap.recycle();
									}
									if(callbackBitmap != null)
									{
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												// The cache write and the list walk run on the
												// handler's thread, the same thread that edits
												// loading.
												map.put(uri_path, new SoftReference<Bitmap>(callbackBitmap));
												for(BitmapCallback call : loading.get(uri_path))
												{
													call.callBack(callbackBitmap);
												}
												loading.remove(uri_path);
											}
										});
									}
									else
									{
										mHandler.post(answerDefault);
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									// An image that cannot be opened is answered like one that
									// does not decode.
									mHandler.post(answerDefault);
								}
								try {
									// Each content-URI task holds its pool thread for another 30
									// ms after posting its result.
									Thread.sleep(30);
									} catch (InterruptedException e) {
									e.printStackTrace();
									}
							}
					}
				});
			}
		}
	}
	
	//返回退出时销毁掉图像资源并销毁该线程池
	public static void onDestory()
	{
		// shutdown still lets queued tasks finish, and they go on posting results and writing the
		// cache.
		executorService.shutdown();
		// A screen opened later gets a fresh pool, which starts no thread until it is used.
		executorService = Executors.newFixedThreadPool(3);
		new Thread(new Runnable()
		{

			@Override
			public void run() {
				Set<String> set = map.keySet();
				Iterator<String> it = set.iterator(); 
				while(it.hasNext())
				{
					String uri_path = it.next();
					// Entries whose soft reference has been cleared are skipped.
					if(map.get(uri_path).get() != null)
					{
						map.get(uri_path).get().recycle();
					}
				}
				// Emptying the map makes later LoadingBitmap calls miss and load again.
				map.clear();
				try {
					Thread.sleep(300);
					} catch (InterruptedException e) {
					e.printStackTrace();
					}
			}
			
		}).start();
	}
	
	/*
	 * 刷新联系人图像
	 */
	public void refresh()
	{
		// Set before the task is queued, so every request from now until the worker clears the
		// flag is parked.
		isRefreshing = true;
			executorService.submit(new Runnable()
			{
				@Override
				public void run() {
					Set<String> set = map.keySet();
					Iterator<String> it = set.iterator(); 
					while(it.hasNext())
					{
						String uri_path = it.next();
						// The key "default" is never reloaded.
						if(!TextUtils.equals("default",uri_path))
						{
							try {
								InputStream stream = mContentResolver.openInputStream(Uri.parse(uri_path));
								Bitmap bitmap = BitmapFactory.decodeStream(stream);
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								Bitmap callbackBitmap = BitmapUtil.getRCB(bitmap);
								if(bitmap != null && !bitmap.isRecycled())
								{
									bitmap.recycle();
								}
								// If the cached bitmap is still alive, the new image is drawn into
								// it, so views already holding it show the update. Otherwise, or if
								// the new image does not decode, the new bitmap replaces the cache
								// entry (an empty one counts as a miss).
								if(callbackBitmap != null && map.get(uri_path).get() != null && !map.get(uri_path).get().isRecycled())
								{
									Canvas canvas = new Canvas(map.get(uri_path).get());
									// The source rectangle is the cached bitmap's bounds and the
									// destination is the new bitmap's bounds; when both are 96x96
									// the rectangles match and the pixels copy one to one.
									Rect rect1 = new Rect();
									rect1.left = 0;
									rect1.right = map.get(uri_path).get().getWidth();
									rect1.top = 0;
									rect1.bottom = map.get(uri_path).get().getHeight();
									Rect rect2 = new Rect();
									rect2.left = 0;
									rect2.right = callbackBitmap.getWidth();
									rect2.top = 0;
									rect2.bottom = callbackBitmap.getHeight();
									canvas.drawBitmap(callbackBitmap, rect1, rect2, null);
									if(callbackBitmap != null && !callbackBitmap.isRecycled())
									{
										callbackBitmap.recycle();
									}
								}
								else
								{
									// The stored reference can hold null, which LoadingBitmap then
									// treats as a miss.
									map.put(uri_path, new SoftReference<Bitmap>(callbackBitmap));
								}
							} catch (FileNotFoundException e) {
								// An entry whose image can no longer be opened keeps its old
								// bitmap.
								e.printStackTrace();
							}
						}
					}
					try {
						Thread.sleep(30);
						} catch (InterruptedException e) {
						e.printStackTrace();
						}
					// Parked requests are replayed on the handler's thread, where they were parked
					// and where loading is kept. The flag is cleared first, so they go through the
					// normal cache and loading path.
					isRefreshing = false;
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Set<String> keyset = loadAfterRefreshed.keySet();
							Iterator<String> iter = keyset.iterator();
							while(iter.hasNext())
							{
								String key = iter.next();
								// Each parked request goes through LoadingBitmap again, so it gets
								// either a cache hit or a fresh load.
								LoadingBitmap(key, loadAfterRefreshed.get(key));
							}
							// The map is cleared only after the loop, because removing entries
							// while iterating would break the iterator.
							loadAfterRefreshed.clear();
						}
					});
				}
			});
	}

}
