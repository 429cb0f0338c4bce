package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataProcess {

	public static Bitmap getPartBitmap(Context context, String partId) {
		  Uri partURI = Uri.parse("content://mms/part/" + partId);
		  Bitmap bt = null;
		  BitmapFactory.Options op = new BitmapFactory.Options();   
		  // The first decode reads only the dimensions into op.outWidth and op.outHeight and
		  // returns no pixels.
		  op.inJustDecodeBounds = true;   
		  DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)context.  
			getSystemService(Context.WINDOW_SERVICE); 
			windowManager.getDefaultDisplay().getMetrics(metrics); 

			int dw = metrics.widthPixels; 

			int dh = metrics.heightPixels; 

		  try (InputStream is = context.getContentResolver().openInputStream(partURI)) {
		   bt = BitmapFactory.decodeStream(is, null, op);
		  } catch (IOException e) {
		   e.printStackTrace();
		  }   
		  float wRatio = (float)op.outWidth/dw;
		  float hRatio = (float)op.outHeight/dh;
		  // Scaling applies only when the image is larger than the screen in both directions.
		  // Example: 2000x1600 on a 480x800 screen gives ratios of about 4.17 and 2.0, which round
		  // up to 5 and 2, so inSampleSize is 7.
		  if ((int)Math.ceil(wRatio) > 1 && (int)Math.ceil(hRatio) > 1) { 

		         op.inSampleSize = (int)Math.ceil(wRatio) + (int)Math.ceil(hRatio); 
		     } 
		  // The second decode loads the real pixels from a freshly opened stream; a runtime error
		  // here leaves bt null.
		  op.inJustDecodeBounds = false;   

		  try (InputStream is = context.getContentResolver().openInputStream(partURI)) {
		   bt = BitmapFactory.decodeStream(is, null, op);
		  } catch (IOException e) {
		   e.printStackTrace();
		  } catch (RuntimeException e) {

		  }   
		  
		return bt;
		} 
	
	public static String getImagePath(Context context, String partId) {

	  File destDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"zndx");   
	  if(!destDir.exists()){
	   destDir.mkdirs();
	  }   
	  // Example: part id "42" maps to zndx/img42.jpg under external storage.
	  File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"zndx/img" + partId + ".jpg");   
	  if (!out.exists()) {

	   Uri partURI = Uri.parse("content://mms/part/" + partId);
	   InputStream is = null;
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   try {
	    is = context.getContentResolver().openInputStream(partURI);
	    byte[] buffer = new byte[256];
	    // Copies in 256-byte chunks until read returns -1 at the end of the stream.
	    int len = is.read(buffer);
	    while (len >= 0) {
	     baos.write(buffer, 0, len);
	     baos.flush();
	     len =is.read(buffer);
	    }
	   } catch (IOException e) {

	   } finally {
	    if (is != null) {
	     try {
	      is.close();
	     } catch (IOException e) {
	     }
	    }
	   }

	   // Whatever was buffered is still written, so a failed read leaves an empty or partial file
	   // that later calls will reuse.
	   try {
	    FileOutputStream fos = new FileOutputStream(out.getPath());
	    fos.write(baos.toByteArray());
	    fos.flush();
	    fos.close();
	   } catch (FileNotFoundException e) {
	    e.printStackTrace();
	   } catch (IOException e) {
	    e.printStackTrace();
	   }

	  }

	  return out.getPath();
	 }

	public static String getAudioPath(Context context, String partId) {
		  String path;
		  // Example: part id "42" maps to zndx/audio42.amr.
		  File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"zndx/audio" + partId + ".amr");
		  if (out.exists()) {
		   path = out.getPath();
		  } else {
		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   Uri partURI = Uri.parse("content://mms/part/" + partId);
		   try {
		    InputStream is = context.getContentResolver().openInputStream(partURI);
		    byte[] buffer = new byte[256];
		    int len = is.read(buffer);
		    while (len >= 0) {
		     baos.write(buffer, 0, len);
		     baos.flush();
		     len = is.read(buffer);
		    }
		    FileOutputStream fos = new FileOutputStream(out.getPath());
		    fos.write(baos.toByteArray());
		    fos.flush();
		    fos.close();
		    is.close();
		    baos.close();
		   } catch (FileNotFoundException e) {
		   } catch (IOException e) {
		   }
		   // The path is returned even when the copy failed.
		   path = out.getPath();
		  }
		  return path;
		

		  }
	
	public static String getVideoPath(Context context, String partId) {
		  // Example: part id "42" maps to zndx/video42.3gp.
		  File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"zndx/video" + partId + ".3gp");
		  if (!out.exists()) {
		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   Uri partURI = Uri.parse("content://mms/part/" + partId);
		   try {
		    InputStream is = context.getContentResolver().openInputStream(partURI);
		    byte[] buffer = new byte[256];
		    int len = is.read(buffer);
		    while (len >= 0) {
		     baos.write(buffer, 0, len);
		     baos.flush();
		     len = is.read(buffer);
		    }
		    FileOutputStream fos = new FileOutputStream(out.getPath());
		    fos.write(baos.toByteArray());
		    fos.flush();
		    fos.close();
		    is.close();
		    baos.close();
		   } catch (FileNotFoundException e) {
		   } catch (IOException e) {
		   }
		  }
		  return out.getPath();
		  
	}

	public static Bitmap getVideoThumbnail(Context context, String partId) {
		 
		// The thumbnail is read from the cached file, so the first call also copies the whole
		// video out of the MMS store.
		return createVideoThumbnail(context, getVideoPath(context, partId));
	}
	
	/**
	 * Returns null if the source cannot be read or yields no frame, and the retriever is released
	 * on every path.
	 */
	private static Bitmap createVideoThumbnail(Context context, Uri uri) {   
		Bitmap bitmap = null;   
		// getFrameAtTime returns null on any runtime error.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();   
		try {    
			retriever.setDataSource(context, uri);   
			bitmap = retriever.getFrameAtTime();   
		} catch (RuntimeException ex) {   
			   
		} finally {   
			try {   
				retriever.release();   
			} catch (Exception ex) {   
				   
			}   
		}   
		return bitmap;   
	}  
	
	public static Bitmap createVideoThumbnail(Context context, String path) {   
		
		 // Turns the file path into a file Uri for the private overload.
		 return createVideoThumbnail(context,Uri.fromFile(new File(path)));	   
	}   
}
