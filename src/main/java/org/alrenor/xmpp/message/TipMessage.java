/*
 * Packet extension that carries one Tip in a message. writeBody serializes the tip to JSON as the
 * tip attribute of a tipmessage element in the urn:xmpp:tipmessage namespace. TipMessageProvider
 * parses that attribute back.
 */
package org.alrenor.xmpp.message;

import android.util.Log;

import org.alrenor.ui.im.Tip;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.PacketExtension;
import org.alrenor.xmpp.SerializerUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * @class: TipMessage.java
 * @description: 提醒消息
 */
public class TipMessage extends PacketExtension {
	private Tip tip;

	public TipMessage(Tip tip) {
		super();
		this.tip = tip;
	}

	public Tip getTip() {
		return tip;
	}

	@Override
	public String getElementName() {
		return "tipmessage";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:tipmessage";
	}

	@Override
	public void writeBody(XmlSerializer writer) {
		// A failure to convert or write is only logged at debug level, and the exception stops
		// here.
		try {
			SerializerUtils.writeAttribute(writer, "tip",
					JsonTools.objToJson(tip));
		} catch (Exception e) {
			LogUtils.debug("TipMessage", Log.getStackTraceString(e));
		}
	}

}
