/*
 * Estimates on-screen widths of single characters for a Paint. checkType sorts a char into CJK,
 * full-width or half-width letter, digit or delimiter, or OTHER. getCharWidth returns a width
 * measured once per class from a sample glyph and cached per text size in CharSize. Only OTHER
 * chars are measured each time. The cache key is the text size alone, so Paints of equal size with
 * different typefaces share one entry.
 */
package com.calvivio.zndx.utils;

import android.graphics.Paint;

import java.util.HashMap;

public class StringUtil {
	enum CharType {
		FULLDELIMITER, HALFDELIMITER, OTHER, CHINESE, FULLNUM, HALFNUM, FULLLARGELETTER, FULLSMALLLETTER, HALFLARGELETTER, HALFSMALLLETTER;
	}

	/**
	 * This map is shared across threads, and each access to it happens under a lock on the map
	 * itself.
	 */
	private static HashMap<Float, HashMap<CharType, Float>> CharSize = new HashMap<Float, HashMap<CharType, Float>>();

	private static HashMap<CharType, Float> getCharSize(Paint mPaint) {
		HashMap<CharType, Float> back;
		synchronized (CharSize) {
			// The lookup here and the insert in generateCharSize share one lock, so a given size
			// is measured and stored only once.
			if (CharSize.containsKey(mPaint.getTextSize())) {
				back = CharSize.get(mPaint.getTextSize());
			} else {
				back = generateCharSize(mPaint);
			}
		}
		return back;
	}

	/**
	 * This runs only while the CharSize lock is held. OTHER gets no entry because those chars are
	 * measured one at a time.
	 */
	private static HashMap<CharType, Float> generateCharSize(Paint mPaint) {
		HashMap<CharType, Float> charSize = new HashMap<CharType, Float>();
		charSize.put(CharType.CHINESE, mPaint.measureText("中"));
		charSize.put(CharType.FULLDELIMITER, mPaint.measureText("［"));
		charSize.put(CharType.FULLLARGELETTER, mPaint.measureText("Ａ"));
		charSize.put(CharType.FULLNUM, mPaint.measureText("１"));
		charSize.put(CharType.FULLSMALLLETTER, mPaint.measureText("ａ"));
		charSize.put(CharType.HALFDELIMITER, mPaint.measureText("{"));
		charSize.put(CharType.HALFLARGELETTER, mPaint.measureText("A"));
		charSize.put(CharType.HALFNUM, mPaint.measureText("1"));
		charSize.put(CharType.HALFSMALLLETTER, mPaint.measureText("a"));
		CharSize.put(mPaint.getTextSize(), charSize);
		return charSize;
	}

	/**
	 * 获得某一个text size下面字符的宽度
	 */
	public static float getCharWidth(char c, Paint mPaint) {
		float back = 0;
		HashMap<CharType, Float> sizes = getCharSize(mPaint);
		// Every class except OTHER has a cached entry, so unboxing the result of sizes.get never
		// meets null.
		switch (checkType(c)) {
		case FULLDELIMITER:
			back = sizes.get(CharType.FULLDELIMITER);
			break;
		case HALFDELIMITER:
			back = sizes.get(CharType.HALFDELIMITER);
			break;
		case OTHER:
			back = mPaint.measureText("" + c);
			break;
		case CHINESE:
			back = sizes.get(CharType.CHINESE);
			break;
		case FULLNUM:
			back = sizes.get(CharType.FULLNUM);
			break;
		case HALFNUM:
			back = sizes.get(CharType.HALFNUM);
			break;
		case FULLLARGELETTER:
			back = sizes.get(CharType.FULLLARGELETTER);
			break;
		case FULLSMALLLETTER:
			back = sizes.get(CharType.FULLSMALLLETTER);
			break;
		case HALFLARGELETTER:
			back = sizes.get(CharType.HALFLARGELETTER);
			break;
		case HALFSMALLLETTER:
			back = sizes.get(CharType.HALFSMALLLETTER);
			break;
		default:
			back = mPaint.measureText("" + c);
			break;
		}
		return back;
	}

	private static CharType checkType(char c) {
		CharType ct = null;
		// This range is the CJK ideographs up to U+9FBB, which is wider than the U+9FA5 limit in
		// PinyinUtil.toPinYin.
		if (c >= '\u4e00' && c <= '\u9fbb') {
			ct = CharType.CHINESE;
		} else if (c >= 0xff00 && c <= 0xffef) {
			if (c >= 65313 && c <= 65338) {
				ct = CharType.FULLLARGELETTER;
			} else if (c >= 65345 && c <= 65370) {
				ct = CharType.FULLSMALLLETTER;
			} else if (c >= 65296 && c <= 65305) {
				ct = CharType.FULLNUM;
			} else {
				ct = CharType.FULLDELIMITER;
			}
		} else if (c >= '!' && c <= '~') {
			if (c >= '0' && c <= '9') {
				ct = CharType.HALFNUM;
			} else if (c >= 'A' && c <= 'Z') {
				ct = CharType.HALFLARGELETTER;
			} else if (c >= 'a' && c <= 'z') {
				ct = CharType.HALFSMALLLETTER;
			} else {
				ct = CharType.HALFDELIMITER;
			}
		} else if (c >= 161 && c <= 255) {
			if (c >= 192 && c <= 255) {
				ct = CharType.HALFSMALLLETTER;
			} else {
				ct = CharType.HALFDELIMITER;
			}
		} else {
			ct = CharType.OTHER;
		}
		return ct;
	}

}
