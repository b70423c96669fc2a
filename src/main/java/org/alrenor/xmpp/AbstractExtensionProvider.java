/*
 * Adapts the generic parse-and-inflate steps to Smack's PacketExtensionProvider, so whatever a
 * subclass's parse builds is returned as a packet extension.
 */
package org.alrenor.xmpp;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

abstract public class AbstractExtensionProvider<Extension extends PacketExtension> extends
		AbstractProvider<Extension> implements PacketExtensionProvider {

	@Override
	public org.jivesoftware.smack.packet.PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		return parse(parser);
	}

}
