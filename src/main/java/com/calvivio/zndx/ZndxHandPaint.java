/*
 * Hosts two drawing surfaces, HandDraw for free painting and HandWrite for handwriting, and shows
 * only the one matching the static handMode. Toolbar buttons switch mode, open one of two picker
 * strips for color or stroke size, undo or redo, and load a gallery picture into the paint
 * surface. Mode, color index and size index are static, so onCreate reapplies them through
 * modeInit, checkColor and checkSize. Send exports the visible surface's bytes, writes them under
 * a "zndx" folder on external storage, and returns the bytes and file path to the caller through
 * setResult before finishing.
 */
package com.calvivio.zndx;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 手写画板
 *
 */
public class ZndxHandPaint extends ZndxActivity {
	
	private static final int PAINT_MODE = 0;
	private static final int WRITE_MODE = 1;
	/**
	 * Static so the chosen mode carries over to the next instance in the same process; onCreate
	 * reapplies it through modeInit.
	 */
	static int handMode = PAINT_MODE;
	/**
	 * Index into the three color arrays, so valid values are 0 to 11.
	 */
	static int chooseColor = 0;
	/**
	 * Index into the three size arrays, 0 to 5; the default 3 selects the hand_size_03 button.
	 */
	static int chooseSize = 3;//默认3
	
	/**
	 * Entry i here, in colorPressedIds and in ibnColorIds all describe the same swatch, so the
	 * three arrays must stay the same length and order.
	 */
	private static final int[] colorIds = {
		R.drawable.hand_color_00_0,	R.drawable.hand_color_01_0,	R.drawable.hand_color_02_0,
		R.drawable.hand_color_03_0,	R.drawable.hand_color_04_0,	R.drawable.hand_color_05_0,
		R.drawable.hand_color_06_0,	R.drawable.hand_color_07_0,	R.drawable.hand_color_08_0,
		R.drawable.hand_color_09_0,	R.drawable.hand_color_10_0,	R.drawable.hand_color_11_0
	};
	private static final int[] colorPressedIds = {
		R.drawable.hand_color_00_1,	R.drawable.hand_color_01_1,	R.drawable.hand_color_02_1,
		R.drawable.hand_color_03_1,	R.drawable.hand_color_04_1,	R.drawable.hand_color_05_1,
		R.drawable.hand_color_06_1,	R.drawable.hand_color_07_1,	R.drawable.hand_color_08_1,
		R.drawable.hand_color_09_1,	R.drawable.hand_color_10_1,	R.drawable.hand_color_11_1
	};
	private static final int[] ibnColorIds = {
		R.id.ibnPaintColor00,	R.id.ibnPaintColor01,	R.id.ibnPaintColor02,
		R.id.ibnPaintColor03,	R.id.ibnPaintColor04,	R.id.ibnPaintColor05,
		R.id.ibnPaintColor06,	R.id.ibnPaintColor07,	R.id.ibnPaintColor08,
		R.id.ibnPaintColor09,	R.id.ibnPaintColor10,	R.id.ibnPaintColor11
	};
	/**
	 * Entry i here, in sizePressedIds and in ibnSizeIds describe the same size button, so these
	 * arrays must also stay aligned.
	 */
	private static final int[] sizeIds = {
		R.drawable.hand_size_00_0,	R.drawable.hand_size_01_0,	R.drawable.hand_size_02_0,
		R.drawable.hand_size_03_0,	R.drawable.hand_size_04_0,	R.drawable.hand_size_05_0
	};
	private static final int[] sizePressedIds = {
		R.drawable.hand_size_00_1,	R.drawable.hand_size_01_1,	R.drawable.hand_size_02_1,
		R.drawable.hand_size_03_1,	R.drawable.hand_size_04_1,	R.drawable.hand_size_05_1
	};
	private static final int[] ibnSizeIds = {
		R.id.ibnPaintSize00,	R.id.ibnPaintSize01,	R.id.ibnPaintSize02,
		R.id.ibnPaintSize03,	R.id.ibnPaintSize04,	R.id.ibnPaintSize05
	};
	/**
	 * Refilled in each onCreate with the buttons of the newest instance; colorClick and sizeClick
	 * read them by index.
	 */
	private static final ImageButton[] ibnColors = new ImageButton[colorIds.length];
	private static final ImageButton[] ibnSizes = new ImageButton[sizeIds.length];
	
	
	ImageButton ibnPaintSize;
	ImageButton ibnPaintColor;
	ImageButton ibnHandWrite;
	ImageButton ibnHandDraw;
	ImageButton ibnPaintSend;
	ImageButton ibnPaintRedo;
	ImageButton ibnPaintCancel;
	ImageButton ibnPaintImage;
	
	HorizontalScrollView handChooseColor;
	HorizontalScrollView handChooseSize;
	HandDraw handDraw;
	HandWrite handWrite;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.hand_paint);
        
        //取到控件
        ibnPaintSize = (ImageButton)findViewById(R.id.ibnPaintSize);
        ibnPaintColor = (ImageButton)findViewById(R.id.ibnPaintColor);
        ibnHandWrite = (ImageButton)findViewById(R.id.ibnHandWrite);
        ibnHandDraw = (ImageButton)findViewById(R.id.ibnHandDraw);
        ibnPaintSend = (ImageButton)findViewById(R.id.ibnPaintSend);
        ibnPaintRedo = (ImageButton)findViewById(R.id.ibnPaintRedo);
        ibnPaintImage = (ImageButton)findViewById(R.id.ibnPaintImage);
        ibnPaintCancel = (ImageButton)findViewById(R.id.ibnPaintCancel);
 
        handChooseColor = (HorizontalScrollView)findViewById(R.id.handChooseColor);
        handChooseSize = (HorizontalScrollView)findViewById(R.id.handChooseSize);
        
        // Both surfaces must be found before modeInit, which reads their state and sets their
        // visibility.
        handDraw = (HandDraw)findViewById(R.id.hand_draw);
        handWrite = (HandWrite)findViewById(R.id.hand_write);
        
        //初始化模式
        modeInit();
        
        //设置handView的父容器
        handDraw.setHandPaint(this);
        // Hands this activity to both surfaces, which the surfaces hold as their parent.
        handWrite.setHandPaint(this);
        
        //隐藏颜色选择器
        handChooseColor.setVisibility(View.GONE);
        // Both picker strips start closed, matching the plain icons set on the two toggle buttons.
        handChooseSize.setVisibility(View.GONE);
        
        //设置监听器
        ibnPaintSize.setOnClickListener(sizeUpClick);
        ibnPaintColor.setOnClickListener(colorUpClick);
        ibnHandWrite.setOnClickListener(writeModeClick);
        ibnHandDraw.setOnClickListener(paintModeClick);
    	ibnPaintSend.setOnClickListener(sendClick);
    	ibnPaintRedo.setOnClickListener(redoClick);
    	ibnPaintImage.setOnClickListener(imageClick);
    	ibnPaintCancel.setOnClickListener(cancelClick);
    	
    	//颜色监听
    	for (int i=0; i<ibnColorIds.length; i++) {
    		ibnColors[i] = (ImageButton)findViewById(ibnColorIds[i]);
    		ibnColors[i].setOnClickListener(colorClick);
    	}
    	//尺寸监听
    	for (int i=0; i<ibnSizeIds.length; i++) {
    		ibnSizes[i] = (ImageButton)findViewById(ibnSizeIds[i]);
    		ibnSizes[i].setOnClickListener(sizeClick);
    	}
    	
    	//恢复之前的设置
    	checkColor(chooseColor, true);
    	checkSize(chooseSize, true);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, 1, 0, "清空").setIcon(R.drawable.menu_delete);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Clears only the surface of the current mode, then disables send, cancel and redo because
	    // nothing is left to export or restore.
	    case 1:
	    	switch (handMode) {
	    	case PAINT_MODE:
	    		handDraw.clear();
	    		break;
	    	case WRITE_MODE:
	    		handWrite.clear();
	    		break;
	    	}
	    	setBtnSendEnable(false);
	    	setRedoEnable(false);
	        return true;
	    case 2:
	    	handDraw.setDrawStyle(0);
	    	handWrite.setDrawStyle(0);
	    	return true;
	    case 3:
	    	handDraw.setDrawStyle(1);
	    	handWrite.setDrawStyle(1);
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	//从图库选择图片打开之前回调
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        if (resultCode == RESULT_OK) { 
            switch (requestCode) { 
            // Request code 3 is the one imageClick passes to startActivityForResult.
            case 3: 
                Uri uri = data.getData(); 
                BitmapFactory.Options op = new BitmapFactory.Options();
                // First pass only measures the picture; with inJustDecodeBounds set, the decode
                // fills outWidth and outHeight and yields no bitmap.
                op.inJustDecodeBounds = true;
                Bitmap pic = null;
                Display display = getWindowManager().getDefaultDisplay();
                int dw = display.getWidth();
                int dh = display.getHeight();
                
                try (InputStream in = getContentResolver().openInputStream(uri)) {
					pic = BitmapFactory.decodeStream(in, null, op);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Example: a 2000x3000 picture on a 480x800 display gives wRatio ceil(4.17)=5 and
				// hRatio ceil(3.75)=4.
				int wRatio = (int)Math.ceil(op.outWidth/(float)dw);
				int hRatio = (int)Math.ceil(op.outHeight/(float)dh);
				
				// Subsampling happens only when both sides exceed the display; in the example
				// inSampleSize becomes 5+4=9, while a picture wider but not taller than the
				// display decodes at full size.
				if (wRatio > 1 && hRatio > 1) {
					op.inSampleSize = wRatio+hRatio;
				}
				
				op.inJustDecodeBounds = false;
                
				try (InputStream in = getContentResolver().openInputStream(uri)) {
					pic = BitmapFactory.decodeStream(in, null, op);
				} catch (IOException e) {
					e.printStackTrace();
				}
                
				// pic stays null when the stream cannot be opened or the data cannot be decoded.
				handDraw.setBitmap(pic);
				break;
            default: 
                break; 
            } 
        } 
    }
	
	/**
	 * Applies handMode to the toolbar: paint mode shows the image and size buttons and hides redo,
	 * while write mode hides the size picker and button, shows redo, and gives the handwriting
	 * surface focus.
	 */
	private void modeInit() {
		switch (handMode) {
		case PAINT_MODE:
			ibnPaintRedo.setVisibility(View.GONE);
			ibnPaintImage.setVisibility(View.VISIBLE);
			ibnPaintSize.setVisibility(View.VISIBLE);
			handWrite.setVisibility(View.GONE);
			handDraw.setVisibility(View.VISIBLE);
			ibnHandWrite.setBackgroundResource(R.drawable.hand_write_0);
			ibnHandDraw.setBackgroundResource(R.drawable.hand_doodle_1);
			// Send state is taken from the surface being shown, so switching modes reflects that
			// surface's own content.
			setBtnSendEnable(handDraw.canSendDraw());
			handWrite.releaseFocus();
			break;
		case WRITE_MODE:
			handChooseSize.setVisibility(View.GONE);
			ibnPaintSize.setBackgroundResource(R.drawable.hand_theme);
			ibnPaintRedo.setVisibility(View.VISIBLE);
			ibnPaintImage.setVisibility(View.GONE);
			ibnPaintSize.setVisibility(View.GONE);
			handDraw.setVisibility(View.GONE);
			handWrite.setVisibility(View.VISIBLE);
			ibnHandDraw.setBackgroundResource(R.drawable.hand_doodle_0);
			ibnHandWrite.setBackgroundResource(R.drawable.hand_write_1);
			setBtnSendEnable(handWrite.canSendWrite());
			setRedoEnable(handWrite.canRedo());
			handWrite.focus();
			break;
		}
	}
	
	/**
	 * Cancel and send are always enabled or disabled together, since both are only useful when the
	 * surface has content.
	 */
	public void setBtnSendEnable(boolean enabled) {
		ibnPaintCancel.setEnabled(enabled);
		ibnPaintSend.setEnabled(enabled);
	}
	
	public void setRedoEnable(boolean enabled) {
		ibnPaintRedo.setEnabled(enabled);
	}
	
	/**
	 * Swaps the redo icon only; whether the button can be pressed is set separately by
	 * setRedoEnable.
	 */
	public void setRedo(boolean flag) {
		if (flag) {
			ibnPaintRedo.setBackgroundResource(R.drawable.hand_redo);
		} else {
			ibnPaintRedo.setBackgroundResource(R.drawable.hand_redo_2);
		}
	}
	
	/**
	 * Swaps the send icon only; enabling is handled by setBtnSendEnable.
	 */
	public void setSend(boolean flag) {
		if (flag) {
			ibnPaintSend.setBackgroundResource(R.drawable.hand_send);
		} else {
			ibnPaintSend.setBackgroundResource(R.drawable.hand_send_2);
		}
	}
	
	/**
	 * Does nothing when the mode is unchanged, so modeInit is not rerun.
	 */
	private void setMode(int mode) {
		if (handMode != mode) {
			handMode = mode;
			modeInit();
		}
	}
	
	private void checkStyle(int id, boolean check) {
		int item = 0;
		if (check) {
			handDraw.setDrawStyle(id);
			handWrite.setDrawStyle(id);
			item = colorPressedIds[id];
		} else {
			item = colorIds[id];
		}
	}
	
	/**
	 * With check true, applies color index id to both surfaces and shows its pressed icon; with
	 * false, restores the normal icon and leaves the surfaces unchanged.
	 */
	private void checkColor(int id, boolean check) {
		int item = 0;
		if (check) {
			handDraw.setDrawColor(id);
			handWrite.setDrawColor(id);
			item = colorPressedIds[id];
		} else {
			item = colorIds[id];
		}
		ibnColors[id].setBackgroundResource(item);
	}
	
	/**
	 * The size goes only to the paint surface, as write mode hides the size controls.
	 */
	private void checkSize(int id, boolean check) {
		int item = 0;
		if (check) {
			handDraw.setDrawWidth(id);
			item = sizePressedIds[id];
		} else {
			item = sizeIds[id];
		}
		ibnSizes[id].setBackgroundResource(item);
	}
	
	/**
	 * 以下是控件监听器
	 */
	private View.OnClickListener paintModeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setMode(PAINT_MODE);
		}
		
	};
	
	private View.OnClickListener writeModeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setMode(WRITE_MODE);
		}
		
	};
	
	/**
	 * Toggles the color strip and closes the size strip first, so at most one strip is open.
	 */
	private View.OnClickListener colorUpClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handChooseSize.getVisibility() == View.VISIBLE) {
				handChooseSize.setVisibility(View.GONE);
				ibnPaintSize.setBackgroundResource(R.drawable.hand_theme);
			}
			// Only VISIBLE and GONE occur here, since the strips are never set to INVISIBLE.
			switch (handChooseColor.getVisibility()) {
			case View.VISIBLE:
				handChooseColor.setVisibility(View.GONE);
				ibnPaintColor.setBackgroundResource(R.drawable.hand_color);
				break;
			case View.GONE:
				handChooseColor.setVisibility(View.VISIBLE);
				ibnPaintColor.setBackgroundResource(R.drawable.hand_color_1);
				break;
			}
		}
		
	};
	
	/**
	 * Mirrors colorUpClick: closes the color strip, then toggles the size strip and its icon.
	 */
	private View.OnClickListener sizeUpClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (handChooseColor.getVisibility() == View.VISIBLE) {
				handChooseColor.setVisibility(View.GONE);
				ibnPaintColor.setBackgroundResource(R.drawable.hand_color);
			}
			switch (handChooseSize.getVisibility()) {
			case View.VISIBLE:
				handChooseSize.setVisibility(View.GONE);
				ibnPaintSize.setBackgroundResource(R.drawable.hand_theme);
				break;
			case View.GONE:
				handChooseSize.setVisibility(View.VISIBLE);
				ibnPaintSize.setBackgroundResource(R.drawable.hand_theme_1);
				break;
			}
		}
		
	};
	
	/**
	 * Un-highlights the previous color, then finds the clicked button's position; tapping
	 * ibnPaintColor05 matches i=5, which is applied and stored in chooseColor.
	 */
	private View.OnClickListener colorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			checkColor(chooseColor, false);
			for (int i=0; i<ibnColorIds.length; i++) {
				if (ibnColorIds[i] == id) {
					checkColor(i, true);
					chooseColor = i;
					break;
				}
			}
		}
		
	};
	
	/**
	 * Same pattern as colorClick: tapping ibnPaintSize02 restores the old size icon, then applies
	 * and stores index 2.
	 */
	private View.OnClickListener sizeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			checkSize(chooseSize, false);
			for (int i=0; i<ibnSizeIds.length; i++) {
				if (ibnSizeIds[i] == id) {
					checkSize(i, true);
					chooseSize = i;
					break;
				}
			}
		}
		
	};
	
	/**
	 * Exports the surface of the current mode; a null result leaves the activity open.
	 */
	private View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			byte[] mediaBitMap = null;
			switch (handMode) {
			case PAINT_MODE:
				mediaBitMap = handDraw.exportBitMap();
				break;
			case WRITE_MODE:
				mediaBitMap = handWrite.exportBitMap();
				break;
			}
			if (mediaBitMap!=null) {
				File storeFolder = new File(
						Environment.getExternalStorageDirectory().getAbsolutePath(),
						"zndx");
				if (!storeFolder.exists()) {
					storeFolder.mkdirs();
				}
				
				// The file name is the current time in milliseconds with a ".r" suffix, placed in
				// the zndx folder created above.
				File imageFile = new File(
						Environment.getExternalStorageDirectory().getAbsolutePath(),
						"zndx/img"+System.currentTimeMillis()+".r");
				if (imageFile.exists()) {
					imageFile.delete();
				}
				// A failed write is only printed, and the intent below still carries the bytes and
				// the path.
				try {
					FileOutputStream stream = new FileOutputStream(imageFile.getPath());
					stream.write(mediaBitMap);
					stream.flush();
					stream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The caller receives the exported bytes under "bytes" and the file location under
				// "path".
				Intent intent = new Intent();
				intent.putExtra("bytes", mediaBitMap);
				intent.putExtra("path", imageFile.getPath());
				ZndxHandPaint.this.setResult(RESULT_OK, intent);				
				ZndxHandPaint.this.finish();
			}			
			
			// Both surfaces are released after every tap, whether the activity finishes or export
			// returned null.
			handDraw.release();
			handWrite.release();
		}
		
	};
	
	/**
	 * The cancel button is an undo: it removes the last paint stroke in paint mode or deletes
	 * written words in write mode.
	 */
	private View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (handMode) {
			case PAINT_MODE:
				handDraw.undo();
				break;
			case WRITE_MODE:
				handWrite.delWords();
				break;
			}
		}
		
	};
	
	/**
	 * Only write mode can restore words; the paint case is empty and the button is hidden in that
	 * mode.
	 */
	private View.OnClickListener redoClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (handMode) {
			case PAINT_MODE:
				break;
			case WRITE_MODE:
				handWrite.reAddWords();
				break;
			}
		}
		
	};
	
	/**
	 * In paint mode, opens an image picker whose result comes back to onActivityResult under
	 * request code 3.
	 */
	private View.OnClickListener imageClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (handMode) {
			case PAINT_MODE:
				Intent intent = new Intent(); 
	            /* 开启Pictures画面Type设定为image */ 
	            intent.setAction(Intent.ACTION_GET_CONTENT); 
	            /* 使用Intent.ACTION_GET_CONTENT这个Action */ 
	            intent.setType("image/*"); 
	            /* 取得相片后返回本画面 */ 
	            ZndxHandPaint.this.startActivityForResult(intent, 3);
				break;
			case WRITE_MODE:
				break;
			}
		}
		
	};
}
