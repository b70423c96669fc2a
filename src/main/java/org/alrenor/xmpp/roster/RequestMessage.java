/*
 * Holds a friend-request note and writes it as the msg attribute of a requestmessage element in
 * its own namespace. RequestMessageProvider reads that same attribute back.
 */
package org.alrenor.xmpp.roster;

import java.io.IOException;

import org.alrenor.xmpp.PacketExtension;
import org.alrenor.xmpp.SerializerUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * The note a user adds to a friend request, carried in the subscribe presence.
 */
public class RequestMessage extends PacketExtension {

	public static final String ELEMENT = "requestmessage";
	public static final String NAMESPACE = "urn:xmpp:requestmessage";

	private final String message;

	public RequestMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public void writeBody(XmlSerializer writer) throws IOException {
		// A null note leaves out the attribute, so the element goes out empty and reads back as a
		// null message.
		if (message != null) {
			SerializerUtils.writeAttribute(writer, "msg", message);
		}
	}
}
