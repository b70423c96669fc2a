/*
 * Turns a received filemessage element back into a FileMessage. It reads the bxfile attribute and
 * converts its JSON to a BXFile, the reverse of FileMessage.writeBody.
 */
package org.alrenor.xmpp.message;

import org.alrenor.ui.file.BXFile;
import org.alrenor.utils.JsonTools;
import org.alrenor.xmpp.AbstractExtensionProvider;
import org.alrenor.xmpp.Instance;
import org.xmlpull.v1.XmlPullParser;

/**
 * @class: FileMessageProvider.java
 */
public class FileMessageProvider extends AbstractExtensionProvider {

	@Override
	protected Instance createInstance(XmlPullParser parser) {
		return parseFileMessage(parser);
	}

	protected FileMessage parseFileMessage(XmlPullParser parser) {
		final String bxfile = parser.getAttributeValue(null, "bxfile");
		// The result of jsonToObj is cast to BXFile, the class passed in.
		return new FileMessage((BXFile) JsonTools
				.jsonToObj(bxfile, BXFile.class));
	}

}
