/*
 * Rebuilds a TipMessage from a received element. It reads the tip attribute, with no namespace,
 * and converts the JSON back into a Tip object.
 */
package org.alrenor.xmpp.message;

import org.alrenor.ui.im.Tip;
import org.alrenor.utils.JsonTools;
import org.alrenor.xmpp.AbstractExtensionProvider;
import org.alrenor.xmpp.Instance;
import org.xmlpull.v1.XmlPullParser;

/**
 * @class: TipMessageProvider.java
 */
public class TipMessageProvider extends AbstractExtensionProvider {
	@Override
	protected Instance createInstance(XmlPullParser parser) {
		return parseTipMessage(parser);
	}

	protected TipMessage parseTipMessage(XmlPullParser parser) {
		final String tip = parser.getAttributeValue(null, "tip");
		return new TipMessage((Tip) JsonTools.jsonToObj(tip, Tip.class));
	}
}
