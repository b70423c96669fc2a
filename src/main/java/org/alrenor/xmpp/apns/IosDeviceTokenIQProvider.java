/*
 * Reads an iOS device token IQ from a pull parser. It walks events from the parser's current
 * position and remembers the name of the latest start tag. Text found inside a token element is
 * copied into a new IosDeviceTokenIQ, and the walk stops at the token end tag. The three constants
 * are also used by IosDeviceTokenIQ when it writes the same XML.
 */
package org.alrenor.xmpp.apns;

import android.util.Log;

import org.alrenor.utils.LogUtils;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IosDeviceTokenIQProvider implements IQProvider {

	public static final String IOS_DEVICE_TOKEN_WRAPPER_NODE_NAME = "query";
	public static final String IOS_DEVICE_TOKEN_NODE_NAME = "token";
	public static final String IOS_DEVICE_TOKEN_NAMESPACE = "urn:xmpp:apns";

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		IosDeviceTokenIQ result = null;
		try {
			int eventType = parser.getEventType();
			String nodeName = "";
			result = new IosDeviceTokenIQ();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					nodeName = parser.getName();
					LogUtils.info("IosDeviceTokenIqProvider",
							"解析xml头：" + parser.getText() + "," + nodeName);
				} else if (eventType == XmlPullParser.TEXT) {
					LogUtils.info("IosDeviceTokenIqProvider",
							"解析xml：" + parser.getText() + "," + nodeName);
					if(nodeName.equals(IOS_DEVICE_TOKEN_NODE_NAME)){
						LogUtils.info("IosDeviceTokenIqProvider", "=====@@##=====" + parser.getText());
						result.setDeviceToken(parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals(IOS_DEVICE_TOKEN_NODE_NAME)){
						LogUtils.info("IosDeviceTokenIqProvider",
								"解析xml尾：" + parser.getText() + "," + nodeName);
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtils.debug("IosDeviceTokenIqProvider", Log.getStackTraceString(e));

			// Any parser or I/O failure is logged and turns the result into null rather than a
			// partly filled IQ.
			result = null;
		}
		return result;
	}

}
