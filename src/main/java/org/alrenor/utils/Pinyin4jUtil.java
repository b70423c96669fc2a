/*
 * Builds a tone-free, lower-case pinyin spelling by converting each character on its own through
 * pinyin4j and joining the results in order.
 */
package org.alrenor.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns a name into lower-case pinyin without tones (e.g. "李明" gives "liming"), for sorting
 * and grouping member lists by letter. Characters that are not Chinese are kept as they are.
 */
public class Pinyin4jUtil {

	private static final String TAG = "Pinyin4jUtil";

	public static String getPinyin(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so the spelling lü comes out as "lv" and stays within plain
		// letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char ch : name.toCharArray()) {
			String[] pinyins = null;
			try {
				// Returns null for characters with no pinyin, such as Latin letters, digits and
				// spaces; these fall to the else branch.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The format set above is a valid combination, so this is only logged, and the
				// character is kept as it is.
				LogUtils.debug(TAG, e.toString());
			}
			// A polyphonic character takes its first reading.
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
