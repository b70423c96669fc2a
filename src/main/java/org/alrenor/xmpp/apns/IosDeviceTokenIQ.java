/*
 * Builds the child XML of an IQ that carries an iOS device token, using the element names and
 * namespace held by IosDeviceTokenIQProvider, so the provider reads back the same layout this
 * class writes.
 */
package org.alrenor.xmpp.apns;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * iOS设备token IQ
 * 
 */
public class IosDeviceTokenIQ extends IQ{
	private String deviceToken;

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(IosDeviceTokenIQProvider.IOS_DEVICE_TOKEN_WRAPPER_NODE_NAME)
				.append(" xmlns=\"").append(IosDeviceTokenIQProvider.IOS_DEVICE_TOKEN_NAMESPACE)
				.append("\">");
		sb.append("<").append(IosDeviceTokenIQProvider.IOS_DEVICE_TOKEN_NODE_NAME)
				.append(">");
		// The token is XML-escaped, so a token abc gives <query
		// xmlns="urn:xmpp:apns"><token>abc</token></query>.
		sb.append(StringUtils.escapeForXML(getDeviceToken()));
		sb.append("</").append(IosDeviceTokenIQProvider.IOS_DEVICE_TOKEN_NODE_NAME)
				.append(">");
		sb.append("</").append(IosDeviceTokenIQProvider.IOS_DEVICE_TOKEN_WRAPPER_NODE_NAME)
				.append(">");
		return sb.toString();
	}
}
