package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;

import com.calvivio.zndx.data.MessageUtility;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void handPaintReturnsThePngItWrote() throws Exception {
		ZndxHandPaint paint = Robolectric.buildActivity(ZndxHandPaint.class).setup().get();
		View draw = paint.findViewById(R.id.hand_draw);
		touch(draw, MotionEvent.ACTION_DOWN, 10, 10);
		touch(draw, MotionEvent.ACTION_MOVE, 60, 80);
		touch(draw, MotionEvent.ACTION_UP, 120, 40);
		paint.findViewById(R.id.ibnPaintSend).performClick();

		assertTrue(paint.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		Intent result = shadowOf(paint).getResultIntent();
		File png = new File(result.getStringExtra("path"));
		assertTrue(png.getName().matches("img\\d+\\.r"));
		byte[] bytes = result.getByteArrayExtra("bytes");
		assertArrayEquals(bytes, Files.readAllBytes(png.toPath()));
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals('P', bytes[1]);
	}

	@Test
	public void videoRecordReturnsTheRecordedFile() {
		VideoRecord record = Robolectric.buildActivity(VideoRecord.class).setup().get();
		SurfaceView surface = (SurfaceView) record.findViewById(R.id.recordSurface);
		SurfaceHolder holder = surface.getHolder();
		record.surfaceCreated(holder);
		View button = record.findViewById(R.id.recordButton);
		button.performClick();
		assertTrue(record.isRecord);
		button.performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		File video = new File(shadowOf(record).getResultIntent().getStringExtra("source"));
		assertEquals(new File(MessageUtility.getFileDirectory()), video.getParentFile());
		assertTrue(video.getName().matches("video\\d+\\.3gp"));
	}

	@Test
	public void photoViewerSwipesOnFromThePictureShown() {
		ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
		for (int i = 0; i < 4; i++) {
			photos.add(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		}
		Intent intent = new Intent().putParcelableArrayListExtra("mmsphoto", photos).putExtra("choose", 1);
		MmsPhotoActivity viewer = Robolectric.buildActivity(MmsPhotoActivity.class, intent).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.mmsGallery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery.getSelectedItemPosition());

		// 点选第4张, 长按第1张时 Gallery 会取它的 id, 再向右划回第3张
		gallery.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		gallery.getItemIdAtPosition(0);
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gallery.getSelectedItemPosition());
	}
}
