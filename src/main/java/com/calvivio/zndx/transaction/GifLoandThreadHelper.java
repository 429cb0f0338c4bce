package com.calvivio.zndx.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calvivio.zndx.utils.gifOpenHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * gif加载辅助类，用来完成本地gif文件读取完回调显示处理
 * 
 */
public class GifLoandThreadHelper {
	/**
	 * Queue, callbacks, index and wait flag are shared with the loader thread under the loader
	 * thread's monitor, which its waits and wake-ups also use.
	 */
	private Context context;// activity的上下文
	private ContentResolver cr;
	public ArrayList<String> pathQueue;// 等待加载的地址队列
	public int queueIndex;// 当前加载到地址队列的位置
	public boolean isrun;// 线程是否继续运行
	private gifLoadThread thread;// 加载地址队列使用的线程
	private boolean iswait;// 当前队列加载完毕后，线程是否进入等待状态
	private HashMap<String, ArrayList<GifCallBack>> callback_queue;// 回调队列

	// 初始化
	public GifLoandThreadHelper(Context context) {
		this.context = context;
		cr = context.getContentResolver();
		isrun = true;
		pathQueue = new ArrayList<String>();
		callback_queue = new HashMap<String, ArrayList<GifCallBack>>();
		thread = new gifLoadThread();
		thread.start();
	}

	/**
	 * 加载地址队列使用的线程
	 */
	private class gifLoadThread extends Thread {
		public void run() {
			while (isrun) {
				if (queueIndex < pathQueue.size()) {
					// Saved so a stopLoading call during decoding can be detected afterwards.
					int index = queueIndex;
					try {
						InputStream is;
						// The queue keeps the request's key; the file is the part before "&&".
						synchronized (this) {
							is = cr.openInputStream(Uri.fromFile(new File(
									pathQueue.get(queueIndex).split("&&")[0])));
						}
						BufferedInputStream bis = new BufferedInputStream(is);
						gifOpenHelper mgifOpenHelper = new gifOpenHelper();
						mgifOpenHelper.read(bis);
						// If the index moved while reading, the result is dropped and pending
						// callbacks are cleared.
						if (queueIndex == index) {
							ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
							for (int i = 0; i < mgifOpenHelper.getFrameCount(); i++) {
								frames.add(mgifOpenHelper.getFrameOut(i));
							}
							// A stopLoading during the frames has already dropped the callbacks
							// and moved the index to the end, where it stays.
							synchronized (this) {
								String path = pathQueue.get(index);
								if (callback_queue.containsKey(path)) {
									for (GifCallBack callback : callback_queue
											.get(path)) {
										callback.callBack(frames);
									}
									// Removed so a later request for the same path can queue it again.
									callback_queue.remove(path);
								}
								if (queueIndex == index) {
									queueIndex++;
								}
							}
						} else {
							try {
								is.close();
								bis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							mgifOpenHelper.clear();
							// Waits on the thread object, which is what startloadGif notifies, unless
							// a request came in meanwhile or the helper was stopped for good.
							synchronized (thread) {
								callback_queue.clear();
								iswait = true;
								try {
									if (isrun && queueIndex >= pathQueue.size())
										thread.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						synchronized (this) {
							try {
								is.close();
								bis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						mgifOpenHelper.clear();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A missing file is skipped, so the entries after it still load.
						synchronized (this) {
							if (queueIndex == index) {
								queueIndex++;
							}
						}
					}

				} else {
					// 等待新事件激活; the flag is set and the queue checked under the monitor that
					// startloadGif takes, so a request cannot slip in before the wait.
					synchronized (this) {
						iswait = true;
						try {
							if (isrun && queueIndex >= pathQueue.size())
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * 启动地址队列的加载
	 * 
	 * @param path
	 *            地址
	 * @param callback
	 *            回调函数，一定不为空
	 */
	public void startloadGif(String path, GifCallBack callback) {
		synchronized (thread) {
			if (!callback_queue.containsKey(path)) {
				ArrayList<GifCallBack> callback_list = new ArrayList<GifCallBack>();
				callback_list.add(callback);
				callback_queue.put(path, callback_list);
				pathQueue.add(path);
				if (iswait) {
					// The loader wakes once this caller has left the monitor, as in stopLoading.
					iswait = false;
					thread.notify();
				}
			}
		}
	}

	/**
	 * 停止加载队列中剩余的内容
	 */
	public void stopLoading() {
		// Skips remaining entries by moving the index to the end; the list itself is kept. Their
		// callbacks are dropped, so later requests for the same paths load again, and the loader
		// is woken, so it ends if isrun was cleared.
		synchronized (thread) {
			queueIndex = pathQueue.size();
			callback_queue.clear();
			thread.notify();
		}
	}

	/**
	 * 回调函数
	 * 
	 */
	public interface GifCallBack {
		public void callBack(ArrayList<Bitmap> bitmaps);
	}

}
