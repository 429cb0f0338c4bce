/*
 * Wires the four attachment buttons of a compose screen to their actions and reports each finished
 * attachment as a prefixed part string through PartListener. Painting, video and gallery image go
 * through startActivityForResult, so the hosting activity must forward its onActivityResult here
 * for those parts to arrive. The record button toggles a MediaRecorder held in a field. The face
 * button opens a dialog with two grids: static faces insert a "[xx]" code into the EditText, and
 * gif faces are reported as a part. The host should call release when it closes, so that an
 * unfinished recording frees its recorder.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.transaction.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 附件按钮(会话界面和新信息共用): 手绘, 图片或视频, 录音, 表情面板.
 * 做好的一部分(img:/video:/audio:/gif:local://...)交给 PartListener; 表情码放进输入框
 */
public class MessageAttachment implements OnClickListener {
	public interface PartListener {
		void onPart(String part);
	}

	//附件: 手绘, 视频, 图片的请求码; 录音
	private static final int REQUEST_PAINT = 41, REQUEST_VIDEO = 42, REQUEST_IMAGE = 43;
	private Activity activity;
	private EditText input;
	private PartListener listener;
	private View face, paint, record, image;
	/**
	 * Non-null exactly while a recording is running, so the next press of the record button stops
	 * it instead of starting another.
	 */
	private MediaRecorder recorder;
	private String audioPath;

	public MessageAttachment(Activity activity, EditText input, PartListener listener, View face, View paint, View record, View image) {
		this.activity = activity;
		this.input = input;
		this.listener = listener;
		this.face = face;
		this.paint = paint;
		this.record = record;
		this.image = image;
		// All four views share this one listener; onClick tells them apart by identity.
		for (View v : new View[]{face, paint, record, image}) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == face) {
			showFaces();
		} else if (v == paint) {
			activity.startActivityForResult(new Intent(activity, ZndxHandPaint.class), REQUEST_PAINT);
		} else if (v == record) {
			recordAudio((ImageButton) v);
		} else if (v == image) {
			new AlertDialog.Builder(activity).setItems(new String[]{"图片", "视频"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						activity.startActivityForResult(intent, REQUEST_IMAGE);
					} else {
						//2.2 上用 VideoRecord8
						activity.startActivityForResult(new Intent(activity,
								android.os.Build.VERSION.SDK_INT == 8 ? VideoRecord8.class : VideoRecord.class), REQUEST_VIDEO);
					}
				}
			}).show();
		}
	}

	/**
	 * 录音: 第一次点开始(AMR), 再点停止, 录到的交出去
	 */
	private void recordAudio(ImageButton button) {
		if (recorder == null) {
			// The directory is created before the output path is handed to the recorder, since the
			// recorder cannot create missing folders.
			new File(MessageUtility.getFileDirectory()).mkdirs();
			audioPath = MessageUtility.getFileDirectory() + "/audio" + System.currentTimeMillis() + ".amr";
			recorder = new MediaRecorder();
			try {
				// The calls keep MediaRecorder's required order: source, format, encoder, file,
				// prepare, start. Any failure releases the recorder and clears the field, so the
				// button returns to its idle state.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(audioPath);
				recorder.prepare();
				recorder.start();
				button.setImageResource(R.drawable.msg_mic_1);
			} catch (Exception e) {
				recorder.release();
				recorder = null;
				Toast.makeText(activity, "无法录音", Toast.LENGTH_SHORT).show();
			}
		} else {
			boolean done = true;
			try {
				// stop throws when nothing usable was captured; the half-written file is then
				// deleted and no part is reported.
				recorder.stop();
			} catch (RuntimeException e) {
				//太短, 没有录到
				done = false;
				new File(audioPath).delete();
			}
			// The recorder is released and cleared on both paths, so the next press starts a fresh
			// recording.
			recorder.release();
			recorder = null;
			button.setImageResource(R.drawable.msg_record);
			if (done) {
				listener.onPart("audio:local://" + audioPath);
			}
		}
	}

	/**
	 * 表情面板: 点表情把 "[xx]" 放进输入框, 点 gif 表情交出去
	 */
	private void showFaces() {
		myGIFHelp.getInstance(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.face, null);
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
		final Button facestatic = (Button) view.findViewById(R.id.facestatic);
		final Button faceaction = (Button) view.findViewById(R.id.faceaction);
		final GridView faceGrid = (GridView) view.findViewById(R.id.FaceGrid);
		final GridView gifGrid = (GridView) view.findViewById(R.id.GifGrid);
		final String[] from = {"image"};
		final int[] to = {R.id.ImageView0000};

		final ArrayList<String> codes = new ArrayList<String>();
		ArrayList<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
		// Codes run from decimal 2 to 49 written as two hex digits, so 2 gives "[02]" and 49 gives
		// "[31]"; the codes list stays index-aligned with the grid rows.
		for (int i = 2; i <= 49; i++) {
			String code = String.format("[%02x]", i);
			codes.add(code);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", MessageView.getFaceR(activity, code));
			faces.add(map);
		}
		faceGrid.setAdapter(new SimpleAdapter(activity, faces, R.layout.faceimage, from, to));
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getSelectionStart is -1 when the field has no cursor, so the code is then
				// inserted at position 0.
				input.getText().insert(Math.max(input.getSelectionStart(), 0), codes.get(position));
				dialog.dismiss();
			}
		});

		//启动时扫描到的 gif 表情, 第一帧在 gifmap 里
		final ArrayList<String> gifs = new ArrayList<String>();
		// Only keys ending in "&&0" are taken, and the three-character suffix is stripped, so
		// "x.gif&&0" yields the path "x.gif".
		for (String key : myGIFHelp.gifmap.keySet()) {
			if (key.endsWith("&&0")) {
				gifs.add(key.substring(0, key.length() - 3));
			}
		}
		// Sorting fixes the grid order; gifs and gifFaces are built in the same order, so a
		// clicked position maps back to its path.
		Collections.sort(gifs);
		ArrayList<Map<String, Object>> gifFaces = new ArrayList<Map<String, Object>>();
		for (String path : gifs) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", myGIFHelp.gifmap.get(path + "&&0").current_bitmap);
			gifFaces.add(map);
		}
		SimpleAdapter gifAdapter = new SimpleAdapter(activity, gifFaces, R.layout.faceimage, from, to);
		// SimpleAdapter's default binding only knows how to put resource ids or strings into an
		// ImageView, so this binder is needed for the Bitmap values.
		gifAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				((ImageView) view).setImageBitmap((Bitmap) data);
				return true;
			}
		});
		gifGrid.setAdapter(gifAdapter);
		gifGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onPart("gif:local://" + gifs.get(position));
				dialog.dismiss();
			}
		});

		OnClickListener tab = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same listener serves both tabs: the tapped tab shows its grid and disables
				// itself, while the other tab is enabled again.
				boolean gif = v == faceaction;
				faceGrid.setVisibility(gif ? View.GONE : View.VISIBLE);
				gifGrid.setVisibility(gif ? View.VISIBLE : View.GONE);
				facestatic.setEnabled(gif);
				faceaction.setEnabled(!gif);
			}
		};
		facestatic.setOnClickListener(tab);
		faceaction.setOnClickListener(tab);
		dialog.show();
	}

	/**
	 * 图库选的图片复制到本程序目录
	 */
	private String copyImage(Uri uri) {
		// The picked content is copied into the message directory under a timestamped name, so the
		// part points to a file this app controls.
		File file = new File(MessageUtility.getFileDirectory(), "img" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		try {
			InputStream is = activity.getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(file);
			HttpUtils.copy(is, os);
			os.close();
			is.close();
			return file.getPath();
		} catch (IOException e) {
			// A null return makes the REQUEST_IMAGE case skip the part, so a failed copy sends
			// nothing.
			return null;
		}
	}

	/**
	 * 由界面的 onActivityResult 转来: 手绘, 录像, 选图的结果
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored for all three request codes.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_PAINT:
			listener.onPart("img:local://" + data.getStringExtra("path"));
			break;
		case REQUEST_VIDEO:
			//录像失败时 source 为空
			if (data.getStringExtra("source") != null) {
				listener.onPart("video:local://" + data.getStringExtra("source"));
			}
			break;
		case REQUEST_IMAGE:
			String path = copyImage(data.getData());
			if (path != null) {
				listener.onPart("img:local://" + path);
			}
			break;
		}
	}

	//界面关闭时放掉没停的录音
	public void release() {
		// Only releases the recorder; the field is left as it is, so this is meant to be called
		// when the screen goes away.
		if (recorder != null) {
			recorder.release();
		}
	}
}
