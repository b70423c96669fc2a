/*
 * Small string helpers for chat text and image URLs: stripping characters in the emoji ranges,
 * formatting an @-mention, and deriving a preview URL.
 */
package org.alrenor.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alrenor.ui.im.model.IMFriendBean;

public class BxStringUtil {

	private static final Pattern emojiPattern = Pattern.compile(
	        "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
	        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	
	public static String removeEmoji(String source) {
		Matcher emojiMatcher = emojiPattern.matcher(source);
		source = emojiMatcher.replaceAll("");
		return source;
	}
	
	public static String formatAtFriend(IMFriendBean friend, boolean hasAt) {
		StringBuilder sb = new StringBuilder();
		// hasAt true means the '@' is already in the text, so only "name " is added; for a friend
		// named Ann with hasAt false the result is "@Ann ".
		if (!hasAt) {
			sb.append("@");
		}
		sb.append(friend.getName()).append(" ");
		return sb.toString();
	}
	
	public static String toPreUrl(String url) {
		String preUrl = null;
		if (!TextUtils.isEmpty(url)) {
			int index = url.indexOf("?");
			// For a/b.jpg?w=1 the result is a/b.jpg.pre. A URL with no '?' comes back unchanged,
			// and a null or empty URL gives null.
			if (-1 != index) {
				preUrl = url.substring(0, index) + ".pre";
			} else {
				preUrl = url;
			}
		}
		return preUrl;
	}
}
