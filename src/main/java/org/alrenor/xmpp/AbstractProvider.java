/*
 * Pairs creation with inflation: parse builds an empty instance at the parser's current position,
 * then fills it through parseElement.
 */
package org.alrenor.xmpp;

import org.xmlpull.v1.XmlPullParser;

abstract public class AbstractProvider<T extends Instance> extends AbstractInflater<T> {

	protected abstract T createInstance(XmlPullParser xpp);

	public T parse(XmlPullParser xpp) throws Exception {
		T instance = createInstance(xpp);
		return parseElement(xpp, instance);
	}

}
