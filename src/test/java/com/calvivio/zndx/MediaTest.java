package com.calvivio.zndx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.transaction.GifLoandThreadHelper;

/**
 * Native graphics mode gives bitmaps real pixel storage, so getPixel, sameAs and the pixel counts
 * below compare what was actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/**
	 * Uses one timestamp for both down time and event time, with meta state 0. Going through
	 * dispatchTouchEvent runs whatever touch handling the view has, as a finger would. The event
	 * comes from the shared pool, so it is recycled once dispatched.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Runs the full setup lifecycle so the views are created and laid out before a test clicks
	 * them; the two extras give the conversation its number and display name.
	 */
	private static ZndxMessages conversation() {
		Intent it = new Intent().putExtra("default", "13800138000").putExtra("name", "张三");
		return Robolectric.buildActivity(ZndxMessages.class, it).setup().get();
	}

	/** 系统彩信里第一个 ct 为 type 的部分的内容 */
	private static byte[] storedPart(ContentResolver cr, String type) throws Exception {
		// Only the first matching row is read, so a test that stores two parts of one type would
		// see just one of them. The moveToFirst assertion turns "no such part" into a test failure
		// here rather than a cursor error on the next line.
		Cursor part = cr.query(Uri.parse("content://mms/part"), null, "ct=?", new String[] { type }, null);
		assertTrue(part.moveToFirst());
		InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + part.getInt(part.getColumnIndex("_id"))));
		part.close();
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies until read returns -1 at end of stream, 1024 bytes at a time.
		for (int n; (n = in.read(buffer)) > 0;) {
			stored.write(buffer, 0, n);
		}
		return stored.toByteArray();
	}

	/**
	 * Walks a painting from the conversation's paint button through ZndxHandPaint and back into
	 * the message store, then taps the picture in the bubble to open the photo viewer.
	 */
	@Test
	public void paintingSentFromTheConversationIsStoredAsAnMmsPart() throws Exception {
		ZndxMessages messages = conversation();
		messages.findViewById(R.id.ibnMessagePaint).performClick();
		ShadowActivity.IntentForResult paintIntent = shadowOf(messages).getNextStartedActivityForResult();
		assertEquals(ZndxHandPaint.class.getName(), paintIntent.intent.getComponent().getClassName());

		ZndxHandPaint paint = Robolectric.buildActivity(ZndxHandPaint.class, paintIntent.intent).setup().get();
		View draw = paint.findViewById(R.id.hand_draw);
		touch(draw, MotionEvent.ACTION_DOWN, 10, 10);
		touch(draw, MotionEvent.ACTION_MOVE, 60, 80);
		touch(draw, MotionEvent.ACTION_UP, 120, 40);
		paint.findViewById(R.id.ibnPaintSend).performClick();
		assertTrue(paint.isFinishing());
		Intent result = shadowOf(paint).getResultIntent();
		byte[] png = Files.readAllBytes(new File(result.getStringExtra("path")).toPath());
		assertArrayEquals(result.getByteArrayExtra("bytes"), png);
		// A PNG file starts with byte 0x89 and then "PNG", so byte 1 being 'P' shows the file is
		// PNG-encoded.
		assertEquals('P', png[1]);

		shadowOf(messages).receiveResult(paintIntent.intent, shadowOf(paint).getResultCode(), result);
		// The part is stored under image/jpeg, yet its bytes must equal the PNG file exactly, so
		// the content is kept as returned and not re-encoded.
		assertArrayEquals(png, storedPart(messages.getContentResolver(), "image/jpeg"));

		// 点气泡里的图片打开图片浏览
		MessageView mv = (MessageView) messages.findViewById(R.id.messageView);
		assertEquals(1, mv.textViews.size());
		shadowOf(messages).clearNextStartedActivities();
		Intent started = null;
		Canvas canvas = new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888));
		// Each round redraws the bubble and runs posted main-thread work, so the view has up to 40
		// × 50 ms = 2 s to become tappable. Every round then taps a 16-pixel grid until some tap
		// starts an activity. If none does, started stays null and the assertion after the loop
		// fails.
		for (int i = 0; i < 40 && started == null; i++) {
			mv.draw(canvas);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (int y = 0; y < mv.getHeight() && started == null; y += 16) {
				for (int x = 0; x < mv.getWidth() && started == null; x += 16) {
					touch(mv, MotionEvent.ACTION_DOWN, x, y);
					touch(mv, MotionEvent.ACTION_UP, x, y);
					started = shadowOf(messages).getNextStartedActivity();
				}
			}
		}
		assertEquals(MmsPhotoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getParcelableArrayListExtra("mmsphoto").size());
	}

	/**
	 * Idling after setup lets anything the activity posted during start-up run before a test
	 * draws.
	 */
	private static ZndxHandPaint paint() {
		ZndxHandPaint paint = Robolectric.buildActivity(ZndxHandPaint.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return paint;
	}

	/** 一笔从 (20,20) 到 (170,80) 的直线 */
	private static void line(View v) {
		// The three points (20,20), (120,60) and (220,100) lie on one straight line of slope 0.4,
		// and the middle point is also the stroke's midpoint.
		touch(v, MotionEvent.ACTION_DOWN, 20, 20);
		touch(v, MotionEvent.ACTION_MOVE, 120, 60);
		touch(v, MotionEvent.ACTION_UP, 220, 100);
	}

	/** 换到手写, 写一笔, 等它排成一个字 */
	private static void write(ZndxHandPaint paint) throws InterruptedException {
		// Idling after the mode switch lets the writing pad come up before the stroke is sent to
		// it.
		paint.findViewById(R.id.ibnHandWrite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		line(paint.handWrite);
		// Polls for up to 2 s, idling the main looper each time, until the pad reports it has
		// something to send.
		for (int i = 0; i < 40 && !paint.handWrite.canSendWrite(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(paint.handWrite.canSendWrite());
	}

	/**
	 * Integer halves pick the middle pixel; for a 200×100 image this is (100,50).
	 */
	private static int centre(byte[] png) {
		Bitmap bt = BitmapFactory.decodeByteArray(png, 0, png.length);
		return bt.getPixel(bt.getWidth() / 2, bt.getHeight() / 2);
	}

	/**
	 * Draws the view as it currently stands into a bitmap of its own size. The view must already
	 * be laid out, because a zero width or height makes createBitmap throw.
	 */
	private static Bitmap shot(View v) {
		Bitmap bt = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bt));
		return bt;
	}

	/**
	 * Makes one stroke on each pad, then chooses menu item id 3. The assertions rely on the centre
	 * of each export falling on the earlier stroke and still being pure black.
	 */
	@Test
	public void strokesKeepTheStyleTheyWereDrawnInAfterTheStyleChanges() throws Exception {
		ZndxHandPaint paint = paint();
		line(paint.handDraw);
		try {
			write(paint);
			// 换成发光笔后, 之前的黑色笔画仍是黑的
			paint.onOptionsItemSelected(new RoboMenuItem(3));
			assertEquals(Color.BLACK, centre(paint.handDraw.exportBitMap()));
			assertEquals(Color.BLACK, centre(paint.handWrite.exportBitMap()));
		} finally {
			// Runs whether or not the assertions pass, so the test always ends with ibnHandDraw
			// clicked.
			paint.findViewById(R.id.ibnHandDraw).performClick();
		}
	}

	@Test
	public void exportingLeavesTheStrokesWhereTheyAreOnScreen() throws Exception {
		ZndxHandPaint paint = paint();
		line(paint.handDraw);
		// The snapshot is taken before export and compared with sameAs afterwards. This checks
		// that exporting does not move, scale or clear the strokes shown on the pad.
		Bitmap drawn = shot(paint.handDraw);
		paint.handDraw.exportBitMap();
		assertTrue(drawn.sameAs(shot(paint.handDraw)));
		try {
			write(paint);
			Bitmap written = shot(paint.handWrite);
			paint.handWrite.exportBitMap();
			assertTrue(written.sameAs(shot(paint.handWrite)));
		} finally {
			paint.findViewById(R.id.ibnHandDraw).performClick();
		}
	}

	/**
	 * Picks a 40×40 solid red PNG from the cache directory as if it came back from a picker, then
	 * draws a short stroke near the pad's centre and sends.
	 */
	@Test
	public void aPickedPictureKeepsItsPlaceUnderTheStrokesInTheExport() throws Exception {
		ZndxHandPaint paint = paint();
		paint.findViewById(R.id.ibnPaintImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(paint).getNextStartedActivityForResult();
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File picture = new File(paint.getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(picture);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(paint).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// 一笔画在图片当中, 导出的图以图片为界, 四周各留 10 像素
		int x = paint.handDraw.getWidth() / 2, y = paint.handDraw.getHeight() / 2;
		touch(paint.handDraw, MotionEvent.ACTION_DOWN, x - 10, y - 10);
		touch(paint.handDraw, MotionEvent.ACTION_UP, x + 10, y);
		paint.findViewById(R.id.ibnPaintSend).performClick();
		byte[] png = shadowOf(paint).getResultIntent().getByteArrayExtra("bytes");
		Bitmap bt = BitmapFactory.decodeByteArray(png, 0, png.length);
		// 60 = 40 picture pixels plus 10 on each side. (5,5) falls in the margin and must be fully
		// transparent (0). (45,45) is inside the picture's band 10..50 and is expected to be clear
		// of the stroke, so it stays red.
		assertEquals(60, bt.getWidth());
		assertEquals(0, bt.getPixel(5, 5));
		assertEquals(Color.RED, bt.getPixel(45, 45));
	}

	@Test
	public void redoAfterUndoingEveryStrokeEnablesSendAgain() {
		ZndxHandPaint paint = paint();
		line(paint.handDraw);
		// After the only stroke is removed with ibnPaintCancel, send must be disabled. Redoing
		// that stroke must enable it again.
		paint.findViewById(R.id.ibnPaintCancel).performClick();
		assertFalse(paint.ibnPaintSend.isEnabled());
		paint.handDraw.redo();
		assertTrue(paint.ibnPaintSend.isEnabled());
	}

	@Test
	public void theHandwritingThreadEndsWhenThePadIsReleased() throws Exception {
		// Only threads alive at this moment are in the snapshot, so any thread named "handdraw"
		// that is missing from it was started while the activity was built.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ZndxHandPaint paint = paint();
		ArrayList<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("handdraw") && !before.contains(t)) {
				started.add(t);
			}
		}
		assertEquals(1, started.size());
		line(paint.handDraw);
		paint.findViewById(R.id.ibnPaintSend).performClick();
		// Waits at most 2 s; a thread still running after that fails the isAlive assertion.
		started.get(0).join(2000);
		assertFalse(started.get(0).isAlive());
	}

	/**
	 * Picks the first face in the panel, which puts the code "[02]" into the input, and sends it
	 * as ordinary text. Then the bubble is rendered and every pixel matching the centre colour of
	 * that face's own bitmap is counted. More than 20 exact matches is taken as the face being
	 * drawn in place of the code.
	 */
	@Test
	public void faceCodeSentAsTextIsDrawnAsAFace() {
		ZndxMessages messages = conversation();
		messages.findViewById(R.id.ibnMessageFace).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		GridView faces = (GridView) panel.findViewById(R.id.FaceGrid);
		faces.performItemClick(null, 0, 0);
		EditText input = (EditText) messages.findViewById(R.id.etxMessage);
		assertEquals("[02]", input.getText().toString());
		messages.findViewById(R.id.ibnSendMessage).performClick();

		MessageView mv = (MessageView) messages.findViewById(R.id.messageView);
		assertEquals(1, mv.textViews.size());
		Bitmap face = mv.getFaceBitmap(mv.getFaceR("[02]"));
		int color = face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
		Bitmap shown = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(shown));
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		int same = 0;
		for (int p : pixels) {
			if (p == color) same++;
		}
		assertTrue(same > 20);
	}

	@Test
	public void gifFacesComeFromTheAppsOwnGifs() throws Exception {
		ZndxMessages messages = conversation();
		File gif1 = new File(MessageUtility.getFileDirectory(), "gif/gif1.gif");
		// The gif directory must hold exactly 14 entries, and the static info for gif1 must record
		// 2 frames.
		assertEquals(14, gif1.getParentFile().list().length);
		assertEquals(2, myGIFHelp.gifInfos.get(gif1.getPath()).count);

		// 气泡里别处来的 gif 只登记了大小, 不在表情面板里
		myGIFHelp.gifInfos.put("/sdcard/other.gif", messages.gifhelp.new gifInfo());
		messages.findViewById(R.id.ibnMessageFace).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.faceaction).performClick();
		GridView gifs = (GridView) panel.findViewById(R.id.GifGrid);
		assertEquals(View.VISIBLE, gifs.getVisibility());
		assertEquals(14, gifs.getAdapter().getCount());

		// 第二帧与第一帧不同
		final Bitmap[] frame = new Bitmap[1];
		// Requests frame index 1. The callback only stores the bitmap; the loop below waits up to
		// 100 × 50 ms = 5 s for it, idling the main looper each time.
		messages.gifhelp.loadGifFrame(gif1.getPath(), new myGIFHelp.GIFCallback() {
			public void callback(Bitmap bitmap, String path, int delay) {
				frame[0] = bitmap;
			}
		}, 1);
		for (int i = 0; i < 100 && frame[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The first frame is cached under the key path + "&&0". The two frames must agree at
		// (16,16) and differ at (6,6).
		Bitmap first = myGIFHelp.gifmap.get(gif1.getPath() + "&&0").current_bitmap;
		assertEquals(first.getPixel(16, 16), frame[0].getPixel(16, 16));
		assertNotEquals(first.getPixel(6, 6), frame[0].getPixel(6, 6));
	}

	@Test
	public void gifLoaderAnswersAKeyedRequestAndGoesOnPastAMissingFile() throws Exception {
		ZndxMessages messages = conversation();
		GifLoandThreadHelper loader = ((MessageView) messages.findViewById(R.id.messageView)).mGifLoandThreadHelper;
		File gif1 = new File(MessageUtility.getFileDirectory(), "gif/gif1.gif");
		// Vector's synchronized methods let the loader's callback append from another thread while
		// this thread reads the size. The waits only sleep and never idle the main looper, so the
		// callback must arrive without main-thread work.
		final Vector<Integer> frames = new Vector<Integer>();
		GifLoandThreadHelper.GifCallBack counted = new GifLoandThreadHelper.GifCallBack() {
			public void callBack(ArrayList<Bitmap> bitmaps) {
				frames.add(bitmaps.size());
			}
		};
		// 键是 路径&&气泡标记, 读的是 && 前的文件
		loader.startloadGif(gif1.getPath() + "&&" + 1, counted);
		for (int i = 0; i < 40 && frames.size() < 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(2), frames);
		// 不在的文件跳过, 后面的照样读
		loader.startloadGif(new File(gif1.getParentFile(), "gone.gif").getPath(), counted);
		loader.startloadGif(gif1.getPath(), counted);
		for (int i = 0; i < 40 && frames.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(2, 2), frames);
	}

	@Test
	public void closingTheConversationEndsItsGifLoader() throws Exception {
		Intent it = new Intent().putExtra("default", "13800138000").putExtra("name", "张三");
		ActivityController<ZndxMessages> open = Robolectric.buildActivity(ZndxMessages.class, it).setup();
		MessageView mv = (MessageView) open.get().findViewById(R.id.messageView);
		// Reads the loader's private "thread" field by reflection before closing, so the thread
		// can still be inspected after the activity is destroyed.
		Thread loader = ReflectionHelpers.getField(mv.mGifLoandThreadHelper, "thread");
		open.pause().stop().destroy();
		loader.join(2000);
		assertFalse(loader.isAlive());
	}

	@Test
	public void aGifFaceToAContactWithoutTheAppGoesOutAsAGifPicturePart() throws Exception {
		ZndxMessages messages = conversation();
		messages.findViewById(R.id.ibnMessageFace).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.faceaction).performClick();
		((GridView) panel.findViewById(R.id.GifGrid)).performItemClick(null, 0, 0);
		File gif1 = new File(MessageUtility.getFileDirectory(), "gif/gif1.gif");
		assertArrayEquals(Files.readAllBytes(gif1.toPath()), storedPart(messages.getContentResolver(), "image/gif"));
		// 气泡里是图片, 不是文件路径
		MessageView mv = (MessageView) messages.findViewById(R.id.messageView);
		// The stored part must be byte-for-byte the app's own gif1 file under image/gif, and the
		// bubble's content type array must be exactly {1}.
		assertArrayEquals(new int[] { 1 }, mv.textViews.get(0).smimm.contentType);
	}

	/**
	 * Covers both entries of the image button's chooser dialog, plus the dialog's choice of
	 * recorder on an older platform level.
	 */
	@Test
	public void recordedVideoAndPickedPictureGoOutAsMmsParts() throws Exception {
		ZndxMessages messages = conversation();
		messages.findViewById(R.id.ibnMessageImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult videoIntent = shadowOf(messages).getNextStartedActivityForResult();
		assertEquals(VideoRecord.class.getName(), videoIntent.intent.getComponent().getClassName());
		VideoRecord record = Robolectric.buildActivity(VideoRecord.class, videoIntent.intent).setup().get();
		// The surface callback is invoked by hand, so the recorder has a holder before the record
		// button is pressed.
		record.surfaceCreated(((SurfaceView) record.findViewById(R.id.recordSurface)).getHolder());
		View button = record.findViewById(R.id.recordButton);
		button.performClick();
		assertTrue(record.isRecord);
		button.performClick();
		Intent video = shadowOf(record).getResultIntent();
		// The source path must be the app's file directory followed by "/video", one or more
		// digits and ".3gp".
		assertTrue(video.getStringExtra("source").matches(MessageUtility.getFileDirectory() + "/video\\d+\\.3gp"));
		shadowOf(messages).receiveResult(videoIntent.intent, shadowOf(record).getResultCode(), video);

		messages.findViewById(R.id.ibnMessageImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(messages).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		File picture = new File(messages.getCacheDir(), "photo.jpg");
		// FF D8 is the JPEG start-of-image marker; the remaining three bytes only pad out the
		// file.
		Files.write(picture.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		shadowOf(messages).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// 2.2 上用 VideoRecord8
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		try {
			messages.findViewById(R.id.ibnMessageImage).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// On this level the recorder is started with a plain start, not for a result, so
		// getNextStartedActivity sees it.
		assertEquals(VideoRecord8.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());

		ContentResolver cr = messages.getContentResolver();
		// Exactly one video/3gpp part must exist, so the earlier recording was stored once.
		Cursor video3gp = cr.query(Uri.parse("content://mms/part"), null, "ct='video/3gpp'", null, null);
		assertEquals(1, video3gp.getCount());
		video3gp.close();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), storedPart(cr, "image/jpeg"));
	}

	@Test
	public void leavingARecordingStopsTheRecorderAndItsTimer() {
		VideoRecord record = Robolectric.buildActivity(VideoRecord.class).setup().get();
		record.surfaceCreated(((SurfaceView) record.findViewById(R.id.recordSurface)).getHolder());
		record.findViewById(R.id.recordButton).performClick();
		MediaRecorder recorder = record.mediaRecorder;
		record.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(record.isRecord);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

		// 2.2 上录像时界面被销毁
		VideoRecord8 record8 = Robolectric.buildActivity(VideoRecord8.class).setup().get();
		SurfaceHolder holder = ((SurfaceView) record8.findViewById(R.id.recordSurface)).getHolder();
		record8.surfaceCreated(holder);
		record8.findViewById(R.id.recordButton).performClick();
		assertTrue(record8.isRecord);
		// Destroying the surface in the middle of a recording must clear isRecord without a back
		// key.
		record8.surfaceDestroyed(holder);
		assertFalse(record8.isRecord);
	}

	@Test
	public void recordedAudioGoesOutAsAnAmrPart() {
		ZndxMessages messages = conversation();
		ImageButton record = (ImageButton) messages.findViewById(R.id.ibnMessageRecordAudio);
		record.performClick();
		// The first click must show msg_mic_1 and the second must restore msg_record. After the
		// second click exactly one audio/amr part must be stored.
		assertEquals(R.drawable.msg_mic_1, shadowOf(record.getDrawable()).getCreatedFromResId());
		record.performClick();
		assertEquals(R.drawable.msg_record, shadowOf(record.getDrawable()).getCreatedFromResId());
		Cursor amr = messages.getContentResolver().query(Uri.parse("content://mms/part"), null, "ct='audio/amr'", null, null);
		assertEquals(1, amr.getCount());
		amr.close();
	}

	@Test
	public void photoViewerSwipesOnFromThePictureShown() {
		ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
		for (int i = 0; i < 4; i++) {
			photos.add(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		}
		// "choose" selects which of the four 20×20 bitmaps opens first, here index 1.
		Intent intent = new Intent().putParcelableArrayListExtra("mmsphoto", photos).putExtra("choose", 1);
		MmsPhotoActivity viewer = Robolectric.buildActivity(MmsPhotoActivity.class, intent).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.mmsGallery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery.getSelectedItemPosition());

		// 点选第4张, 长按第1张时 Gallery 会取它的 id, 再向右划回第3张
		gallery.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Fetches the item id for position 0, as a long press on the first picture would.
		gallery.getItemIdAtPosition(0);
		// A 150 px drag to the right, from x = 50 to x = 200, delivered to the activity rather
		// than to the gallery. It must move the selection from index 3 back to 2.
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gallery.getSelectedItemPosition());
	}
}
