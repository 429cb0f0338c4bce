/*
 * A checked exception that carries only a message; PinyinUtil catches pinyin4j's class of the same
 * name instead.
 */
package com.calvivio.zndx.utils;

public class BadHanyuPinyinOutputFormatCombination extends Exception {

	private static final long serialVersionUID = -8500822088036526862L;

	public BadHanyuPinyinOutputFormatCombination(String detailMessage) {
		super(detailMessage);
	}
}
