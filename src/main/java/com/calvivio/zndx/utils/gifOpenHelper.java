/*
 * Reads a complete GIF from a stream into memory and decodes it with Glide's StandardGifDecoder,
 * exposing the frame count, frame delays, size and single frames. read must succeed in collecting
 * the bytes before the accessors mean anything. Until then the decoder is null, and every getter
 * returns 0 or null. Each call to read builds a fresh decoder over the new data. getFrameOut
 * re-decodes from the first frame on every call and returns a copy, so callers never hold the
 * decoder's own bitmap.
 */
package com.calvivio.zndx.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF解码: reads a whole GIF and hands out its composited frames.
 */
public class gifOpenHelper {

	/**
	 * Set only by read, after the whole stream was collected. Every accessor checks it for null
	 * first.
	 */
	private StandardGifDecoder decoder;

	/**
	 * Allocates a fresh bitmap or array for each request, and its release methods do nothing, so
	 * freed buffers are left to the garbage collector instead of being pooled.
	 */
	private static final GifDecoder.BitmapProvider PROVIDER = new GifDecoder.BitmapProvider() {
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		public void release(Bitmap bitmap) {
		}

		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		public void release(byte[] bytes) {
		}

		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		public void release(int[] array) {
		}
	};

	/**
	 * 读入GIF数据; the stream stays open. Returns the decoder status, 0 when the GIF was read.
	 */
	public int read(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is copied in 4096-byte chunks until read returns -1. Only the n bytes
		// actually read are appended each time.
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// An IOException returns before a decoder is built. Any decoder from an earlier
			// successful read stays in place.
			return GifDecoder.STATUS_OPEN_ERROR;
		}
		byte[] data = out.toByteArray();
		decoder = new StandardGifDecoder(PROVIDER);
		// The header is parsed from the same byte array the decoder then decodes. The status
		// reported below comes from this setData call.
		decoder.setData(new GifHeaderParser().setData(data).parseHeader(), data);
		return decoder.getStatus();
	}

	public int getFrameCount() {
		return decoder == null ? 0 : decoder.getFrameCount();
	}

	/**
	 * 第n帧: a new bitmap that belongs to the caller
	 */
	public Bitmap getFrameOut(int n) {
		if (decoder == null || n < 0 || n >= decoder.getFrameCount()) {
			return null;
		}
		// Frames can draw over earlier ones, so frame n is rebuilt by decoding frames 0 through n
		// from the start. For n = 2 the loop advances three times, and the cost grows with n.
		decoder.resetFrameIndex();
		Bitmap frame = null;
		for (int i = 0; i <= n; i++) {
			decoder.advance();
			frame = decoder.getNextFrame();
		}
		// The copy is a separate mutable bitmap that the caller owns. Later decoding through this
		// helper does not touch it.
		return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, true);
	}

	public int getDelay(int n) {
		return decoder == null ? 0 : decoder.getDelay(n);
	}

	public int getHeight() {
		return decoder == null ? 0 : decoder.getHeight();
	}

	public int getWidth() {
		return decoder == null ? 0 : decoder.getWidth();
	}

	public void clear() {
		if (decoder != null) {
			decoder.clear();
		}
	}
}
