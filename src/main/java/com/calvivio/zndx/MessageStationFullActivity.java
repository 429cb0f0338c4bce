/*
 * Shows one saved message in full. The "Message" extra is split on the "[tymx.zndx]" marker, and
 * each part becomes a child of the MessageInfo layout: text, a downscaled image, an audio play
 * button or a video thumbnail. Image taps open MmsPhotoActivity with every decoded bitmap, audio
 * taps toggle one shared MediaPlayer tracked by SelectItemIndex, and video taps hand the file to a
 * viewer. showParts fills imgList, imgBitmaps and adiList in display order, and the click
 * listeners read them by index.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageStationFullActivity extends Activity {
	private TextView clickNewStation;
	private TextView ContentNameTxt;
	private LinearLayout MessageInfo;
	float size;
	/**
	 * Play-button bitmap decoded once in onCreate and shared by every audio item.
	 */
	private Bitmap imgAudio = null;
	boolean isChinese = false;
	/**
	 * imgBitmaps and imgList are parallel lists: entry i of each belongs to the same image part.
	 */
	ArrayList<Bitmap> imgBitmaps = new ArrayList<Bitmap>();
	ArrayList<ImageView> imgList = new ArrayList<ImageView>();
	/**
	 * One map per audio or video part, holding its ImageView under "imgs" and its file path under
	 * "adisrc".
	 */
	ArrayList<Map<String, Object>> adiList = new ArrayList<Map<String, Object>>();
	private MediaPlayer mp;
	/**
	 * Index into adiList of the last audio item started; it stays -1 until the first one is
	 * tapped.
	 */
	private int SelectItemIndex = -1;
	private String strMessageInfo;
	boolean isSendAble;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message_station_full);
		clickNewStation = (TextView) findViewById(R.id.clickNewStation);
		clickNewStation.setOnClickListener(forwardOnClick);

		ContentNameTxt = (TextView) findViewById(R.id.ContentName);
		MessageInfo = (LinearLayout) findViewById(R.id.MessageInfo);

		if (imgAudio == null) {
			imgAudio = BitmapFactory.decodeResource(getResources(),
					R.drawable.msg_play_0);
			int imgWidth = imgAudio.getWidth();
			int imgHeight = imgAudio.getHeight();
			imgAudio = Bitmap.createBitmap(imgAudio, 0, 0, imgWidth, imgHeight,
					null, true);
		}
		Intent temp = getIntent();
		strMessageInfo = temp.getStringExtra("Message");
		String ContentName = temp.getStringExtra("ContentName");
		ContentNameTxt.setText(ContentName);
		// Runs before super.onCreate; a null "Message" extra throws inside showParts.
		showParts(strMessageInfo);
		super.onCreate(savedInstanceState);
	}

	private OnClickListener forwardOnClick = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(MessageStationFullActivity.this,
					ZndxNewMessage.class);
			// The "[zndx.copy]" prefix marks forwarded text; MyMsgStation.MessageCleanCopy strips
			// it before storing.
			intent.putExtra("txtMessage", "[zndx.copy]" + strMessageInfo);
			startActivityForResult(intent, 6);
		}

	};

	/**
	 * Clears mp after release, so callers can test mp == null for "nothing loaded". stop may throw
	 * on a player that never started; that exception is swallowed so release still runs.
	 */
	public void audioRelease() {
		if (mp != null) {
			try {
				mp.stop();
			} catch (IllegalStateException e) {
			}
			mp.release();
			mp = null;
		}
	}

	/**
	 * Returns false and shows a toast when the file is missing or create fails, and true once
	 * start was attempted. The completion listener then frees the player and resets the icon.
	 */
	public boolean audioPlay(String filePath) {
		// A stopped player of this or another item is freed before a new one is made.
		audioRelease();
		File file = new File(filePath);
		if (file.exists()) {
			mp = MediaPlayer
					.create(MessageView.ctt, Uri.fromFile(file));
			if (mp != null) {
				try {
					mp.setVolume(999, 1000);
					mp.prepare();
				} catch (IllegalStateException | IOException e) {
				}
			}
		}

		// mp stays null both for a missing file and for a failed create, so this one check covers
		// both cases.
		if (mp == null) {
			Toast.makeText(this, "未找到该文件", Toast.LENGTH_SHORT).show();
			return false;
		} else {

			mp.setOnCompletionListener(mediaCompletion);
			try {
				mp.start();
			} catch (IllegalStateException e) {
			}
			return true;
		}
	}

	private OnClickListener itemOnClick = new OnClickListener() {

		public void onClick(View v) {

			// Finds the index of the tapped image so MmsPhotoActivity opens at the same picture;
			// imgList and imgBitmaps are filled in the same order, so index i matches in both.
			for (int i = 0; i < imgList.size(); i++) {
				if (imgList.size() > 0) {
					if (v == imgList.get(i)) {
						Intent it = new Intent();
						it.setClass(MessageStationFullActivity.this,
								MmsPhotoActivity.class);
						Bundle b = new Bundle();
						b.putInt("choose", i);
						// The whole bitmap list travels as parcelables in the extras, so the
						// viewer can page through every image of the message.
						b.putParcelableArrayList("mmsphoto", imgBitmaps);
						it.putExtras(b);
						startActivity(it);
						break;
					}

				}
			}
		}

	};

	/**
	 * Paths ending in ".3gp" open in an external viewer; any other path is treated as audio and
	 * toggled. As the loop passes each item that was not tapped, it resets that item's icon to the
	 * play image.
	 */
	private OnClickListener attachmentOnClick = new OnClickListener() {

		public void onClick(View v) {
			for (int i = 0; i < adiList.size(); i++) {
				if (adiList.size() > 0) {
					ImageView temp = (ImageView) v;
					if (temp == adiList.get(i).get("imgs")) {
						String Path = String.valueOf(adiList.get(i).get(
								"adisrc"));
						if (Path.endsWith(".3gp")) {
							Intent it = new Intent(Intent.ACTION_VIEW);
							File file = new File(Path);
							it.setDataAndType(Uri.fromFile(file), "video/3gpp");
							startActivity(it);
						} else {
							// Same item tapped again. With no player, the sound finished or never
							// loaded, so it restarts. A playing sound is only stopped; the next
							// tap takes the last branch, where audioPlay frees the stopped player
							// and starts over.
							if (SelectItemIndex == i) {
								if (mp == null) {

									audioPlay(String.valueOf(adiList.get(i)
											.get("adisrc")));
									temp.setImageResource(R.drawable.msg_stop_0);
								} else if (mp.isPlaying()) {
									mp.stop();
									temp.setImageResource(R.drawable.msg_play_0);
								} else {
									audioPlay(String.valueOf(adiList.get(i)
											.get("adisrc")));
									temp.setImageResource(R.drawable.msg_stop_0);
								}
							} else {
								// A different item: the current sound is stopped, the new one is
								// started, and its index is recorded so completion resets the
								// right icon.
								if ((mp != null) && (mp.isPlaying())) {
									mp.stop();
									temp.setImageResource(R.drawable.msg_play_0);
								}
								audioPlay(String.valueOf(adiList.get(i).get(
										"adisrc")));
								temp.setImageResource(R.drawable.msg_stop_0);
								SelectItemIndex = i;
							}
						}
					} else {
						ImageView alltemp = (ImageView) adiList.get(i).get(
								"imgs");
						alltemp.setImageResource(R.drawable.msg_play_0);
					}
				}
			}

		}
	};

	private MediaPlayer.OnCompletionListener mediaCompletion = new MediaPlayer.OnCompletionListener() {

		// Runs when playback ends: the player is freed and the icon of SelectItemIndex, the item
		// that was started, goes back to play.
		public void onCompletion(MediaPlayer mp) {
			audioRelease();
			((ImageView) adiList.get(SelectItemIndex).get("imgs"))
					.setImageResource(R.drawable.msg_play_0);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Frees the player so playback stops when the activity is destroyed.
		audioRelease();
		super.onDestroy();
	}

	private void showParts(String Message) {
		String[] parts = Message.split("\\[tymx.zndx]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("img:local://")) {
				ImageView iv = new ImageView(this);
				// Caps the view at 200 by 200 pixels; adjustViewBounds keeps the aspect ratio
				// inside that box.
				iv.setMaxHeight(200);
				iv.setMaxWidth(200);
				iv.setAdjustViewBounds(true);
				Uri uri = Uri.parse("file://"
						+ parts[i].substring("img:local://".length()));
				Bitmap temp = getBitmap(uri);
				iv.setImageBitmap(temp);
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				iv.setLayoutParams(lp);
				iv.setOnClickListener(itemOnClick);
				MessageInfo.addView(iv);
				// Added in the same step as imgList so that the indices stay aligned for
				// itemOnClick.
				imgBitmaps.add(temp);
				imgList.add(iv);
			} else if (parts[i].startsWith("audio:local://")) {

				ImageView ivRdio = new ImageView(this);
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ivRdio.setImageBitmap(imgAudio);
				ivRdio.setLayoutParams(lp);
				String StringTemp = parts[i].substring("audio:local://"
						.length());
				ivRdio.setOnClickListener(attachmentOnClick);
				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("imgs", ivRdio);
				temp.put("adisrc", StringTemp);
				adiList.add(temp);
				MessageInfo.addView(ivRdio);
			} else if (parts[i].startsWith("video:local://")) {

				parts[i] = parts[i].substring(13);
				Bitmap pic = DataProcess.createVideoThumbnail(
						MessageStationFullActivity.this, parts[i]);

				ImageView ivRdio = new ImageView(this);
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// The padding leaves a band of the thumbnail background visible around the
				// video_overlay image drawn on top.
				ivRdio.setPadding(30, 30, 30, 30);
				BitmapDrawable bd = new BitmapDrawable(pic);
				ivRdio.setBackgroundDrawable(bd);
				ivRdio.setImageResource(R.drawable.video_overlay);
				ivRdio.setLayoutParams(lp);
				ivRdio.setOnClickListener(attachmentOnClick);
				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("imgs", ivRdio);
				temp.put("adisrc", parts[i]);
				adiList.add(temp);
				MessageInfo.addView(ivRdio);
			} else {
				TextView tv = new TextView(this);
				tv.setTextSize(18);
				tv.setText(parts[i]);
				tv.setTextColor(Color.BLACK);
				MessageInfo.addView(tv);
			}
		}
	}

	/**
	 * Decodes in two passes sized to half the screen. The first pass, with inJustDecodeBounds,
	 * only fills outWidth and outHeight; the second decodes with a sample size. Example on a
	 * 1080x1920 screen: dw is 540 and dh is 960, so a 4000x3000 image gives wRatio 8, hRatio 4 and
	 * inSampleSize 12. A new stream is opened for each pass because the first read consumes it.
	 */
	private Bitmap getBitmap(Uri uri) {
		Bitmap pic = null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;

		Display display = getWindowManager().getDefaultDisplay();
		int dw = display.getWidth() / 2;
		int dh = display.getHeight() / 2;

		try (InputStream is = getContentResolver().openInputStream(uri)) {
			pic = BitmapFactory.decodeStream(is, null, op);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int wRatio = (int) Math.ceil(op.outWidth / (float) dw);
		int hRatio = (int) Math.ceil(op.outHeight / (float) dh);

		// Sampling applies only when the image exceeds the half-screen box in both directions; an
		// image larger in just one direction is decoded at full size.
		if (wRatio > 1 && hRatio > 1) {
			op.inSampleSize = wRatio + hRatio;
		}
		op.inJustDecodeBounds = false;

		try (InputStream is = getContentResolver().openInputStream(uri)) {
			pic = BitmapFactory.decodeStream(is, null, op);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pic;
	}

	/**
	 * Uses the same two-pass decode as getBitmap but measures against the full screen, so it
	 * downsamples less. The 4000x3000 image on a 1080x1920 screen gives ratios 4 and 2, so
	 * inSampleSize is 6.
	 */
	public Bitmap getPart(Uri uri) {
		Bitmap bt = null;

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;// 该属性设置为true,允许查询图片而不为图片分配内存

		// 获取屏幕的分辨率
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager WM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(metrics);

		int dw = metrics.widthPixels;
		int dh = metrics.heightPixels;

		try (InputStream is = getContentResolver().openInputStream(uri)) {
			bt = BitmapFactory.decodeStream(is, null, op);// 获取尺寸信息
		} catch (IOException e) {
			e.printStackTrace();
		}

		int wRatio = (int) Math.ceil(op.outWidth / (float) dw);
		int hRatio = (int) Math.ceil(op.outHeight / (float) dh);

		if (wRatio > 1 && hRatio > 1) {
			op.inSampleSize = wRatio + hRatio;
		}

		op.inJustDecodeBounds = false;

		try (InputStream is = getContentResolver().openInputStream(uri)) {
			bt = BitmapFactory.decodeStream(is, null, op);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bt;
	}
}
