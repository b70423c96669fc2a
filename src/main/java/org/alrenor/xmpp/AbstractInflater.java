/*
 * Walks one XML element with a pull parser and gives subclasses hooks: before the children, at
 * each child start tag, and after the closing tag. Children that no hook claims are skipped whole.
 */
package org.alrenor.xmpp;

import org.xmlpull.v1.XmlPullParser;

abstract public class AbstractInflater<T extends Instance> {

	protected T onStart(XmlPullParser xpp, T instance) {
		return instance;
	}

	protected T onFinish(T result) throws Exception {
		return result;
	}

	protected boolean handleChild(XmlPullParser xpp, T resulst) throws Exception {
		return false;
	}

	/**
	 * The parser must sit on the element's start tag, since its name is read here. The loop ends
	 * at the end tag with that name, or at end of document.
	 */
	public T parseElement(XmlPullParser xpp, T instance) throws Exception {
		boolean done = false;
		String name = xpp.getName();
		T result = onStart(xpp, instance);
		while (!done) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (!handleChild(xpp, result)) {
					ProviderUtils.skipElement(xpp);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (name.equals(xpp.getName())) {
					done = true;
				} else {
					// A handleChild that returns true must leave the parser on that child's end
					// tag; otherwise the child's end tag arrives here under another name and this
					// throws.
					throw new IllegalStateException();
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}
		}
		return onFinish(result);
	}

}
