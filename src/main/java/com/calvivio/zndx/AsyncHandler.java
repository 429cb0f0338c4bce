/*
 * Loads bitmaps on one background looper shared by every instance and posts each result back to
 * the handler that asked for it. doWork packs the request id, image id, mode and a prefixed source
 * string into a message for the worker. The worker picks a loader from the four-character prefix
 * and shrinks the bitmap unless the source ends in a Friend segment. It replies with code 16 or
 * 17, which handleMessage passes to onCompleteWork for subclasses to override.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;

public class AsyncHandler extends Handler{
	protected final class WorkerArgs {
		Handler handler;
	}
	
	public class WorkerHandler extends Handler {
		protected WorkerHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
	
			WorkerArgs args = (WorkerArgs) msg.obj;
			String data =msg.getData().getString("src");
			// Replies go to the AsyncHandler that queued the request, so they run on the looper of
			// the thread that constructed it.
			Message result = args.handler.obtainMessage();
			// The source must be at least four characters long; an unknown prefix leaves the
			// bitmap null.
			String type =data.substring(0,4);
			String body =data.substring(4);
			Bitmap bt=null;
			if(type.equals("mms:")){
				bt =DataProcess.getPartBitmap(context, body);
			}else if(type.equals("msv:")){
				bt=DataProcess.getVideoThumbnail(context, body);
	        }else if(type.equals("liv:")){
	        	bt =DataProcess.createVideoThumbnail(context, body);
	        }else if(type.equals("lim:")){
	        	bt=getBitmap(body);
	        }
			String[] contents= body.split("\\[tymx.zndx]");
			if(!contents[contents.length-1].startsWith("Friend:")){
				if(bt!=null){
					int bw=bt.getWidth();
					int bh=bt.getHeight();
					Matrix m = new Matrix();  
					float ch;
					// Scales the longer side to ten font heights: with fontHeight 20, a 400x300
					// bitmap gets factor 200/400 = 0.5 and becomes 200x150.
					if(bw<bh){
						ch=(float)(ZndxTextView.fontHeight*(10))/bh;
					}else{
						ch=(float)(ZndxTextView.fontHeight*(10))/bw;
					}
					m.postScale(ch, ch); 
					bt=Bitmap.createBitmap(bt, 0, 0, bw, bh, m, true);
				}
			}
			result.what = msg.what;
			result.arg1 = msg.arg1;
			// 0 = preview, 1 = full size
			switch(msg.arg2){
			case 1:
				result.arg2 = EVENT_FULL_WORK;
				break;
			case 0:
				result.arg2 = EVENT_ARG_WORK;
				break;
			}
			result.obj = bt;
			
			result.sendToTarget();
		}
	}
	
	private static final int EVENT_ARG_WORK = 16;
	private static final int EVENT_FULL_WORK = 17;
	
	private WorkerHandler mWorkerHandler;
	private static Looper sLooper = null;
	private Context context;
	
	public AsyncHandler(Context context) {
		// Only the first instance starts the thread, so requests from all instances run one at a
		// time in queue order.
		synchronized (AsyncHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("BitmapHandler");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		this.context =context;
		mWorkerHandler = new WorkerHandler(sLooper);
	}
	
	protected void onCompleteWork(Message msg){}
	
	public void doWork(int messageId, int imgId, String source,int isFullMode) {
		Message msg = mWorkerHandler.obtainMessage();
		WorkerArgs workArgs = new WorkerArgs();
		workArgs.handler = this;
		msg.what = messageId;
		msg.obj = workArgs;
		msg.arg1 = imgId;
		msg.arg2 = isFullMode ;
		Bundle data = new Bundle();
		data.putString("src", source);
		msg.setData(data);
		mWorkerHandler.sendMessage(msg);
	}
	
	/**
	 * Only drops requests still queued; one already being loaded still delivers its result.
	 */
	public void cancelWork(int messageId) {
		if (mWorkerHandler.hasMessages(messageId)) {
			mWorkerHandler.removeMessages(messageId);
		}
	}
	
	public void handleMessage(Message msg){
		switch (msg.arg2){
		case EVENT_ARG_WORK:
		case EVENT_FULL_WORK:
			onCompleteWork(msg);
		}
	}
	 private Bitmap getBitmap(String uri){
	    	Bitmap pic = null;
	    	
	    	// A source whose last marker-separated segment starts with Friend is read through
	    	// MessageView; anything else is a file path, and a missing file or decode failure
	    	// returns null.
	    	if(uri.contains("[tymx.zndx]")){
	    		String[] message = uri.split("\\[tymx.zndx]");
		    	if(message[message.length-1].startsWith("Friend")){
		    		return MessageView.getBitmapFromMessage(uri,null,null);
		    	}
	    	}
	    	
	    	File file =new File(uri);
        	try{
        		pic=BitmapFactory.decodeStream(MessageView.ctt.getContentResolver().openInputStream(Uri.fromFile(file)),null, null);
        	}catch(FileNotFoundException e){
        	}catch (RuntimeException e){
        	}
        	return pic;
	    }
}
