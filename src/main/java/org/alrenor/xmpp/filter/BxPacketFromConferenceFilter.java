/*
 * Packet filter that passes only packets sent from a chat-room address under the configured MUC
 * domain; packets with no sender are rejected.
 */
package org.alrenor.xmpp.filter;

import org.alrenor.Constants;
import java.util.Locale;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 只接受来自聊天室的消息
 * 
 */
public class BxPacketFromConferenceFilter implements PacketFilter
{

    public BxPacketFromConferenceFilter()
    {
    }

    @Override
    public boolean accept(Packet packet)
    {
        String from = packet.getFrom();
        if(from == null)
        {
            return false;
        } else
        {
            // Locale.US keeps lowercasing independent of the device locale, and the resource after
            // "/" is dropped before the suffix check.
            return StringUtils.parseBareAddress(from.toLowerCase(Locale.US)).endsWith("@" + Constants.IM.mucDomain);
        }
    }
}
