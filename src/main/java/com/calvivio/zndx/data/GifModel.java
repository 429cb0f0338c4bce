/*
 * Pairs one decoded GIF frame bitmap with its display delay.
 */
package com.calvivio.zndx.data;

import android.graphics.Bitmap;

public class GifModel{
	public int delay;
	public Bitmap current_bitmap;
}
