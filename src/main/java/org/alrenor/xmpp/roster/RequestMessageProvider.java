/*
 * Builds a RequestMessage from the msg attribute of the parsed element; a missing attribute gives
 * a null message.
 */
package org.alrenor.xmpp.roster;

import org.alrenor.xmpp.AbstractExtensionProvider;
import org.alrenor.xmpp.Instance;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the friend-request note written by RequestMessage.
 */
public class RequestMessageProvider extends AbstractExtensionProvider {

	@Override
	protected Instance createInstance(XmlPullParser parser) {
		return new RequestMessage(parser.getAttributeValue(null, "msg"));
	}
}
