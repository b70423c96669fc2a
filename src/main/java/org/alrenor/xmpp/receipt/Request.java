/*
 * Models the empty receipt request element: writeBody adds nothing, so only its name and the
 * receipts namespace go out.
 */
package org.alrenor.xmpp.receipt;

import org.alrenor.xmpp.PacketExtension;
import org.xmlpull.v1.XmlSerializer;

/**
 * XEP-0184 receipt request, {@code <request xmlns="urn:xmpp:receipts"/>}, added to sent chat
 * messages.
 */
public class Request extends PacketExtension {

	public static final String ELEMENT = "request";

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return ReceiptProvider.NAMESPACE;
	}

	/**
	 * No attributes or children to write.
	 */
	@Override
	public void writeBody(XmlSerializer writer) {
	}
}
