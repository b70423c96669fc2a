/*
 * Describes an XML element that writes itself: its name, namespace and body.
 */
package org.alrenor.xmpp;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface Container extends Instance {

	public String getElementName();

	public String getNamespace();

	public void writeBody(XmlSerializer xpp) throws IOException;
}
