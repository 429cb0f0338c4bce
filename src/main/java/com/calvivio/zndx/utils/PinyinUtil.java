/*
 * Converts Chinese characters to pinyin with pinyin4j. getPinyin runs each char through pinyin and
 * capitalizes the first letter of each piece. toPinYin returns one lowercase initial for a CJK
 * ideograph or an ASCII letter, and '`' (96) for anything else.
 */
package com.calvivio.zndx.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	/*
	 * 获得汉字对应的拼音
	 */
	private static String pinyin(char name) {
		// Only the ü-as-v setting is changed here, and every other output option keeps the library
		// default.
		HanyuPinyinOutputFormat hpof = new HanyuPinyinOutputFormat();
		hpof.setVCharType(HanyuPinyinVCharType.WITH_V);
		String s = null;
		try {
			// For a character with several readings, only the first one is used.
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(name, hpof);
			// A null result means there is no reading, so the character passes through unchanged.
			if (temp == null) {
				s = String.valueOf(name);
			} else {
				s = temp[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			s = String.valueOf(name);
		}
		return s;
	}
	
	/**
	 * 汉字转拼音
	 */
	public static String getPinyin(String name) {
		// A null name throws here, and an empty name returns an empty string.
		int len = name.length();
		StringBuilder fullPinyin = new StringBuilder();
		String temp;
		for (int i = 0; i < len; i++) {
			temp = pinyin(name.charAt(i));
			// For example, a reading "li3" becomes "Li3", and an unconverted "a" becomes "A".
			String upper = temp.substring(0, 1).toUpperCase();
			fullPinyin.append(upper);
			fullPinyin.append(temp.substring(1));
		}
		return fullPinyin.toString();
	}

	public static char toPinYin(char hanzi) {
		// 96 is the char just before 'a' and is what digits, punctuation and other input return.
		char result = 96;
		String[] pinyinArray = null;
		HanyuPinyinOutputFormat hanyuPinyin = new HanyuPinyinOutputFormat();
		hanyuPinyin.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 设置大小写格式
		hanyuPinyin.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 设置声调格式
		hanyuPinyin.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		// 19968..40869 is U+4E00..U+9FA5.
		if (hanzi >= 19968 && hanzi <= 40869) {// 汉字unicode范围为19968~40869
			try {
				pinyinArray = PinyinHelper.toHanyuPinyinStringArray(hanzi,
						hanyuPinyin);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}// toHanyuPinyinStringArray第一个参数为要获取拼音的单个汉字，第二个参数为输出格式控制对象
			// This expects pinyin4j to return a non-null array for every char in the range.
			result = pinyinArray[0].charAt(0);// 最终拼音值取首字母的首字符 char值
		} else if (hanzi >= 'a' && hanzi <= 'z') {// 如果为小写字母
			result = hanzi;
		} else if (hanzi >= 'A' && hanzi <= 'Z') {// 如果为大写字母
			// For example, 'C' (67) - 65 + 97 = 99, which is 'c'.
			result = (char) (hanzi - 'A' + 'a');// 转换为小写字母 ascii码加减得ascii码
		}
		return result;
	}

}
