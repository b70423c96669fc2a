/*
 * Models the receipt element that answers a message. It holds the answered id and writes it as the
 * id attribute; ReceiptProvider builds it when reading.
 */
package org.alrenor.xmpp.receipt;

import org.alrenor.xmpp.PacketExtension;
import org.alrenor.xmpp.SerializerUtils;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * XEP-0184 receipt, {@code <received xmlns="urn:xmpp:receipts" id="..."/>}, sent back for a
 * received chat message with that message's id.
 */
public class Received extends PacketExtension {

	public static final String ELEMENT = "received";

	private final String id;

	public Received(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return ReceiptProvider.NAMESPACE;
	}

	@Override
	public void writeBody(XmlSerializer writer) throws IOException {
		// A null id, as read from a received element without that attribute, writes the element
		// with no id at all.
		if (id != null) {
			SerializerUtils.writeAttribute(writer, "id", id);
		}
	}
}
