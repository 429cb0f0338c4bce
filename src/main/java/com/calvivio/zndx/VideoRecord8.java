/*
 * Records a short video into the zndx folder on external storage and returns its path to the
 * caller, using MediaRecorder's own camera access instead of a Camera object. The recorder is
 * built and prepared in full when the preview surface is created, so the record button only starts
 * and stops it. A second press or reaching the file-size limit finishes with the path in the
 * "source" extra. Destroying the surface releases the recorder. Pressing back deletes the file.
 * The flag isRecord drives both the button and the half-second timer.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class VideoRecord8 extends Activity implements
		android.view.SurfaceHolder.Callback {

	MediaRecorder mediaRecorder;
	// 判断是否处于录像状态
	boolean isRecord;
	String source;

	Handler handler = new Handler();
	TextView recordTime;
	int ticks;
	int time;
	/**
	 * Every 500 ms the separator blinks between ":" and a space, and time goes up on every second
	 * run, e.g. "00:00", "00 00", "00:01".
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			String strTime;
			if (time < 10) {
				strTime = "0" + time;
			} else {
				strTime = String.valueOf(time);
			}
			if (ticks++ % 2 == 0) {
				recordTime.setText("00:" + strTime);
			} else {
				recordTime.setText("00 " + strTime);
				time++;
			}
			if (isRecord) {
				handler.postDelayed(runnable, 500);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isRecord = false;
		ticks = 0;
		time = 0;

		setContentView(R.layout.record_video);

		SurfaceView recordSurface = (SurfaceView) findViewById(R.id.recordSurface);
		final ImageButton recordButton = (ImageButton) findViewById(R.id.recordButton);
		recordTime = (TextView) findViewById(R.id.recordTime);

		File destDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "zndx");
        if (!destDir.exists())
            destDir.mkdirs();

		// This holder is passed back in surfaceCreated, where the recorder gets its preview
		// surface.
		SurfaceHolder sfHolder = recordSurface.getHolder();
		sfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sfHolder.addCallback(this);
		sfHolder.setFixedSize(176, 144);

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// stop() throws if nothing usable was recorded; catching it lets release and the
				// result still happen.
				if (isRecord) {
					try {
						recordButton.setImageResource(R.drawable.record_play);
						mediaRecorder.stop();
					} catch (IllegalStateException e) {
					}
					mediaRecorder.release();
					mediaRecorder = null;
					resultBack();
				} else {
					// Starts the recorder that surfaceCreated already prepared. If start throws,
					// isRecord stays false and the timer is not posted.
					try {
						recordButton.setImageResource(R.drawable.record_stop);
						mediaRecorder.start();
						isRecord = true;
						handler.post(runnable);
					} catch (IllegalStateException e) {
					}
				}
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceDestroyed sets the recorder to null, so each new surface builds a fresh recorder
		// with a new time-stamped file name.
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();

			File out = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "zndx/video" + System.currentTimeMillis() + ".3gp");
			source = out.getPath();

			// The setters follow MediaRecorder's state order. Any one rejected with
			// IllegalStateException is skipped and leaves its default.
			try {
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			} catch (IllegalStateException e) {
			}
			// must be called after setOutputFormat
			try {
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setVideoSize(176, 144);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setVideoFrameRate(3);
			} catch (IllegalStateException e) {
			}
			// The bit rate is set only when SDK_INT is exactly 8; other levels keep the encoder's
			// default.
			if (android.os.Build.VERSION.SDK_INT == 8) {
				mediaRecorder.setVideoEncodingBitRate(36000);
			}
			// set maximum video file size
			try {
				// When the file reaches this many bytes, the info listener below ends the session.
				mediaRecorder.setMaxFileSize(306176);
			} catch (IllegalStateException e) {
			}
			try {
				mediaRecorder.setOutputFile(source);
			} catch (IllegalStateException e) {
			}
			mediaRecorder.setPreviewDisplay(holder.getSurface());

			try {
				// A failed prepare is ignored; the later start() throws and the click handler
				// catches it.
				mediaRecorder.prepare();
			} catch (IllegalStateException | IOException e) {
			}

			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                			// Keeps the recorded file and returns its path. releaseMediaRecorder
                			// deletes it only if it is empty.
                			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    			releaseMediaRecorder();
                    			resultBack();
                			}
                        }
            });
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the recorder without stopping it; any recording in progress ends here without
		// resultBack, and the timer stops with it.
		isRecord = false;
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void resultBack() {
		isRecord = false;
		Intent data = new Intent();
		data.putExtra("source", source);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 按下返回键时
		case KeyEvent.KEYCODE_BACK:
			// 删除视频文件
			if (!TextUtils.isEmpty(source)) {
				File file = new File(source);
				if (file.exists()) {
					file.delete();
				}
			}
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Checks for an empty file before the recorder is reset and released.
	 */
	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			cleanupEmptyFile();
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * File.length() is 0 for a missing file as well, but delete() then fails, so source is cleared
	 * only when an empty file was removed.
	 */
	private void cleanupEmptyFile() {
		if (source != null) {
			File f = new File(source);
			if (f.length() == 0 && f.delete()) {
				source = null;
			}
		}
	}

}
