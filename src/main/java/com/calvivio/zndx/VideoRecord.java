/*
 * Records a short video from the device camera into a zndx folder on external storage and returns
 * its path to the caller. The SurfaceHolder callbacks own the camera: they open it, run the
 * preview and release it. The record button builds a MediaRecorder on the unlocked camera and
 * starts it, and a second press stops it and finishes with the path in the "source" extra. The
 * flag isRecord is shared by the button, the half-second timer and every exit path. The field
 * source is cleared when a recording fails or leaves an empty file.
 */
package com.calvivio.zndx;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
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

public class VideoRecord extends Activity implements
		android.view.SurfaceHolder.Callback {

	int mOrientationHint;
	MediaRecorder mediaRecorder;
	SurfaceHolder sfHolder;
	/**
	 * Set once surfaceChanged has started the preview, so a later surfaceChanged stops the running
	 * preview before it changes the parameters.
	 */
	boolean previewRunning;
	// 判断是否处于录像状态
	boolean isRecord;
	String source;

	private Camera camera = null;
	long mRecordingStartTime;

	Handler handler = new Handler();
	TextView recordTime;
	/**
	 * ticks counts half-second timer runs, and time counts the whole seconds shown.
	 */
	int ticks;
	int time;
	/**
	 * Runs every 500 ms and blinks the separator: tick 0 shows "00:00", tick 1 shows "00 00" and
	 * moves time to 1, and tick 2 shows "00:01". The minutes part is always the literal "00".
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
			// Reschedules only while recording, so clearing isRecord ends the loop after its next
			// run.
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

		// Creates the zndx directory so the recorder can create its output file inside it.
		File destDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "zndx");
		if (!destDir.exists())
			destDir.mkdirs();

		sfHolder = recordSurface.getHolder();
		sfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sfHolder.addCallback(this);
		// Matches the 176x144 video size set on the recorder below.
		sfHolder.setFixedSize(176, 144);

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// stop() throws if nothing usable was recorded; catching it lets release still
				// run. camera.lock() takes the camera back from the recorder after the unlock made
				// before recording.
				if (isRecord) {
					recordButton.setImageResource(R.drawable.record_play);
					try {
						mediaRecorder.stop();
					} catch (IllegalStateException e) {
					}
					mediaRecorder.release();
					mediaRecorder = null;
					camera.lock();
					resultBack();
				} else {
					// The recorder is built only once. If an earlier start failed, the existing
					// recorder is kept and start is simply tried again.
					if (mediaRecorder == null) {
						mediaRecorder = new MediaRecorder();

						// The name carries the current time in milliseconds, e.g.
						// zndx/video<millis>.3gp, so each recording gets a new file.
						File out = new File(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath(), "zndx/video"
								+ System.currentTimeMillis() + ".3gp");
						source = out.getPath();

						// The rotation is applied while the camera is still locked to this
						// process, before it is handed to the recorder.
						Camera.Parameters parameters = camera.getParameters();
						parameters.setRotation(90);
						camera.setParameters(parameters);
						// Unlocking is required before setCamera so that MediaRecorder can use the
						// camera.
						camera.unlock();
						mediaRecorder.setCamera(camera);

						// The setters follow MediaRecorder's state order: sources, output format,
						// encoders, file, then size. A setter rejected with IllegalStateException
						// is skipped and its default is kept.
						try {
							mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setOutputFile(source);
						} catch (IllegalStateException e) {
						}
						mediaRecorder.setPreviewDisplay(sfHolder.getSurface());
						try {
							mediaRecorder.setVideoSize(176, 144);
						} catch (IllegalStateException e) {
						}
						try {
							mediaRecorder.setVideoFrameRate(3);
						} catch (IllegalStateException e) {
						}

						mediaRecorder.setVideoEncodingBitRate(101376);
						// The recorded video carries the same 90 degrees as a hint to the player
						// (from API level 9).
						if (android.os.Build.VERSION.SDK_INT >= 9) {
							mediaRecorder.setOrientationHint(90);
						}
						// set maximum video file size
						try {
							// When the file reaches this many bytes, the info listener below is
							// called.
							mediaRecorder.setMaxFileSize(306176);
						} catch (IllegalStateException e) {
						}

						try {
							// A failed prepare is ignored; start() then throws
							// IllegalStateException, which the start block catches, so isRecord
							// stays false.
							mediaRecorder.prepare();
						} catch (IllegalStateException | IOException e) {
						}

						// On a recorder error the camera is relocked and source is cleared, so the
						// caller receives a null path.
						mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
									@Override
									public void onError(MediaRecorder mr,int what, int extra) {
										// record fail
										releaseMediaRecorder();
										source = null;
										resultBack();
									}
						});

						mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
									@Override
									public void onInfo(MediaRecorder mr,int what, int extra) {
										// Reaching the size limit ends the session and keeps the
										// file. releaseMediaRecorder deletes it only if it is
										// empty.
										if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
											releaseMediaRecorder();
											resultBack();
										}
									}
						});
					}

					// The icon is switched before start is attempted.
					recordButton.setImageResource(R.drawable.record_stop);
					try {
						// 开始录制
						mediaRecorder.start();
						// 修改录制状态
						isRecord = true;
						// 开始计时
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
		if (previewRunning)
			camera.stopPreview();

		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			// The preview is sized to the surface's reported width and height.
			p.setPreviewSize(width, height);
			camera.setParameters(p);
		}

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();

		if (camera != null) {
			camera.setParameters(camera.getParameters());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A recording in progress gives the camera back before it is released.
		isRecord = false;
		// Relocks the camera before the preview is stopped and the camera released.
		releaseMediaRecorder();
		camera.stopPreview();
		previewRunning = false;
		camera.release();
	}

	/**
	 * Clears isRecord so the timer stops, then returns source, which may already be null after a
	 * failure or an empty-file cleanup.
	 */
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
			// A recording in progress is stopped first, and the timer with it.
			isRecord = false;
			releaseMediaRecorder();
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
	 * Checks for an empty file before reset and release. The camera is relocked even when no
	 * recorder exists.
	 */
	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			cleanupEmptyFile();
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			camera.lock();
		}
	}

	/**
	 * File.length() is 0 for a missing file too, but delete() then fails, so source is cleared
	 * only when an empty file was actually removed.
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
