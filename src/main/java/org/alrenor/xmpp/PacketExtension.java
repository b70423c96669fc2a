/*
 * Base for custom packet extensions whose XML is built from the Container methods. toXML goes
 * through SerializerUtils.toXmlString, which calls back writeXml.
 */
package org.alrenor.xmpp;

import org.alrenor.utils.LogUtils4Exception;
import org.xmlpull.v1.XmlSerializer;

/**
 * 实现IM数据包的通用数据结构
 */
public abstract class PacketExtension implements Container, org.jivesoftware.smack.packet.PacketExtension {

    @Override
    public void writeXml(XmlSerializer serializer) {
        try {
            SerializerUtils.writeContainer(serializer, this);
        } catch (Exception e) {
            // Serializer errors are logged here instead of being thrown to the caller.
            LogUtils4Exception.logException(getClass().getName(), e);
        }
    }

    @Override
    public String toXML() {
        return SerializerUtils.toXmlString(this);
    }
}
