/*
 * Contract for objects that write their own XML into a caller-supplied XmlPull serializer.
 */
package org.alrenor.xmpp;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface Instance {

    /**
     * This method is used to write the instance XML
     * @param serializer the serializer
     * @throws IOException
     */
    void writeXml(XmlSerializer serializer) throws IOException;
}
