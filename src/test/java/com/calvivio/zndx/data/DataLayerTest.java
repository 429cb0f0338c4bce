package com.calvivio.zndx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.calvivio.zndx.myGIFHelp;
import com.calvivio.zndx.utils.PinyinUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLayerTest {

	@Test
	public void schemaNumbersLocalAndPrivateMessagesApart() {
		Context c = RuntimeEnvironment.getApplication();
		MyDbAdapter db = MyDbFactory.getDBAdapter(c);
		int messageId = db.InsertTextMessage(c, "13800138000", "你好", 3, 0);
		assertEquals(100000001, messageId);
		Cursor thread = db.queryThreads();
		assertTrue(thread.moveToFirst());
		assertEquals(100000001, thread.getInt(thread.getColumnIndex("_id")));
		thread.close();
		assertEquals(200000001, db.InsertTextMessage2Sm(200000001, c, "13800138000", "私密", 3, 0, 0, 0));
	}

	@Test
	public void pinyinOfAMixedName() {
		assertEquals("Zhang1San1TOM", PinyinUtil.getPinyin("张三Tom"));
	}

	@Test
	public void gifFacesAreReadFrameByFrame() throws Exception {
		File dir = new File(MessageUtility.getFileDirectory(), "gif");
		dir.mkdirs();
		File gif = new File(dir, "two.gif");
		FileOutputStream out = new FileOutputStream(gif);
		out.write(twoFrameGif());
		out.close();
		final List<Bitmap> frames = new ArrayList<Bitmap>();
		final CountDownLatch done = new CountDownLatch(2);
		myGIFHelp help = myGIFHelp.getmyGIFHelpInitialize(RuntimeEnvironment.getApplication());
		help.loadGIFALL(new myGIFHelp.GIFCallBackAll() {
			public void callback(Bitmap bitmap) {
				frames.add(bitmap);
				done.countDown();
			}
		}, gif.getPath());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(2, frames.size());
		assertNotNull(frames.get(0));
		assertEquals(0xFFFF0000, frames.get(0).getPixel(0, 0));
		assertEquals(0xFF0000FF, frames.get(1).getPixel(0, 0));
	}

	/** A 1x1 GIF of two frames, red then blue. */
	private static byte[] twoFrameGif() {
		int[] bytes = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0xF0, 0, 0,
				0xFF, 0, 0, 0, 0, 0xFF,
				0x21, 0xF9, 4, 0, 10, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
				0x21, 0xF9, 4, 0, 10, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0,
				0x3B };
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			out[i] = (byte) bytes[i];
		}
		return out;
	}
}
