/*
 * Static helpers that write Instance and Container objects through an Android XmlPull serializer.
 * toXmlString sets a StringWriter as the output, lets the instance write itself, and returns the
 * text. writeContainer wraps a container's body in a start and end tag under the container's
 * namespace.
 */
package org.alrenor.xmpp;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Some basic serializer utility used
 * in the Instance classes.
 */
public final class SerializerUtils {


    /**
     * Return the XML serialization of the instance as a string.
     *
     * @param instance the instance
     * @return the XML string
     */
    public static String toXmlString(Instance instance) {
        Writer writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        // Stays "" if setOutput, writeXml or flush throws IOException, so callers get an empty
        // string rather than partial XML.
        String result = "";
        try {
            serializer.setOutput(writer);
            instance.writeXml(serializer);
            serializer.flush();
            result = writer.toString();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * This method serializes the container using the serializer
     *
     * @param serializer the serializer
     * @param container the container
     * @throws IOException the exception
     */
    public static void writeContainer(XmlSerializer serializer, Container container) throws IOException {
        // The serialized XML of the extension data (or child extension) must have a default namespace.
        serializer.setPrefix("", container.getNamespace());
        // With the empty prefix bound above, the tag is written without a prefix and the namespace
        // appears as a default xmlns declaration.
        serializer.startTag(container.getNamespace(), container.getElementName());
        container.writeBody(serializer);
        serializer.endTag(container.getNamespace(), container.getElementName());
    }

    /**
     * This method writes the XML attribute name/value
     *
     * @param serializer the serializer
     * @param attributeName the attribute name
     * @param value the attribute value
     * @throws IOException the exception
     */
    public static void writeAttribute(XmlSerializer serializer, String attributeName, String value)
            throws IOException {
        // A null namespace means attributes are written without a prefix.
        serializer.attribute(null, attributeName, value);
    }
}
