/*
 * Static XML pull-parser helpers used when parsing custom packet extensions.
 */
package org.alrenor.xmpp;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers for the packet providers' XML parsing.
 */
public final class ProviderUtils {

	private ProviderUtils() {
	}

	/**
	 * Skips the element the parser stands on (a start tag) with all its children, leaving the
	 * parser on its end tag.
	 */
	public static void skipElement(XmlPullParser xpp) throws Exception {
		// depth counts the open elements, starting with the current one. For <a><b/></a> with the
		// parser on <a>: <b> raises depth to 2, </b> lowers it to 1, and </a> lowers it to 0,
		// which stops the loop.
		int depth = 1;
		while (depth > 0) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}
}
