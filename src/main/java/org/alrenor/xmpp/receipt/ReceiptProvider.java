/*
 * Reads an element in the receipts namespace into a Received holding its id attribute when the
 * element is named received, and into a Request for any other name.
 */
package org.alrenor.xmpp.receipt;

import org.alrenor.xmpp.AbstractExtensionProvider;
import org.alrenor.xmpp.Instance;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the XEP-0184 request and received elements.
 */
public class ReceiptProvider extends AbstractExtensionProvider {

	public static final String NAMESPACE = "urn:xmpp:receipts";

	@Override
	protected Instance createInstance(XmlPullParser parser) {
		if (Received.ELEMENT.equals(parser.getName())) {
			return new Received(parser.getAttributeValue(null, "id"));
		}
		return new Request();
	}
}
