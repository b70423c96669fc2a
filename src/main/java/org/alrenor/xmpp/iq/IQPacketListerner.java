/*
 * Reacts to roster push IQs that announce new mutual friends. It walks the item elements in order.
 * For a jid not yet in the friend table whose subscription is "both", it loads the friend's
 * profile, stores it as a friend and tells chat observers. It then adds an incoming tip message
 * saying the two users became friends, with a notification. Processing ends at the query end tag,
 * and any exception is logged without being rethrown.
 */
package org.alrenor.xmpp.iq;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMFriendTable;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IQPacketListerner implements PacketListener {

	private String logTag = IQPacketListerner.class.getSimpleName();
	
	@Override
	public void processPacket(Packet paramPacket) {

		if(paramPacket instanceof IQ){
			LogUtils.debug(getClass().getName(), paramPacket.toXML());
    		IQ iq = (IQ) paramPacket;
    		try{
            	String xmlStr = iq.getChildElementXML();
            	if(TextUtils.isEmpty(xmlStr)){
            		LogUtils.debug(logTag,"iq.getChildElementXML() = null,return");
            		return;
            	}
                XmlPullParser parse;
                int type;
                parse = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
                parse.setInput(new StringReader(xmlStr)); //设置输入流
                // Parsing begins at the document start event; events other than start and end tags
                // fall through the switch and are skipped.
                type = parse.getEventType();
                
                BxApplication bxApp = BxApplication.getInstance();
                Context cxt = bxApp.getBaseContext();
                
                // These collaborators are fetched once before the loop and shared by all items.
                IMFriendInfoTransfer mIMFriendInfoTransfer = IMFriendInfoTransfer.getInstance();
                IMFriendTable mIMFriendTable = bxApp.getSingletonManager().friendTable;
                IMChatMessageTable mIMChatMessageTable = bxApp.getSingletonManager().chatMessageTable;
                ChatObserverManager mChatObserverManager = ChatObserverManager.getInstance();
                BxNotificationManager mBxNotificationManager = bxApp.getSingletonManager().bxNotificationManager;
                
                while(true){
                    switch (type){
	                    case XmlPullParser.START_TAG:
	                    	if("item".equals(parse.getName())){
	                    		String jid = parse.getAttributeValue("", "jid");
	                    		String subscription = parse.getAttributeValue("", "subscription");
	                    		LogUtils.verbose(getClass().getName(),"jid:" + jid);
	                    		LogUtils.verbose(getClass().getName(),"subscription:" + subscription);
	                    		// Only the local part of the jid is kept; for example,
	                    		// "user1@host/res" becomes "user1". That part is the key for the
	                    		// friend table and the profile load.
	                    		jid = StringUtils.parseName(jid);
	                    		// This returns from the whole method, so items after the first one
	                    		// that is already a friend are not processed.
	                    		if(mIMFriendTable.isFriend(jid)){
	                    			//already a friend
	                    			return;
	                    		}
	                    		if("both".equals(subscription)){
	                    			IMFriendBean remote = null;
	                    			int tryTimes = 0;
	                    			// Up to two attempts are made, and a null profile counts as a
	                    			// failed attempt. After two nulls the item is skipped with
	                    			// nothing stored.
	                    			do{
	                    			    remote = mIMFriendInfoTransfer.loadFriendBean(jid);
	                    			    if(remote != null){
	                    			    	remote.setType(IMFriendBean.Type.FRIEND);
	                    			    	mIMFriendTable.addFriend(remote);
	                    			        mChatObserverManager.notifyFriendStatusChanged(remote);

	                    			    	//新朋友对话
	                    			    	long id;
	                    			    	// The tip is filed under the friend's user id as an
	                    			    	// incoming message, so it appears in the session with
	                    			    	// that friend.
	                    			    	IMMessage msg = new IMMessage();
	                    			        msg.msgSender = remote;
	                    			        msg.sessionId = remote.getUserId();
	                    			        msg.incoming = true;
	                    			        Tip tip = new Tip(cxt.getString(R.string.youTwoBecomeFriends));
	                    			        msg.tip = tip;
	                    			        msg.txt = tip.getTxt();
	                    					msg.insertStamp = System.currentTimeMillis();
	                    					id = mIMChatMessageTable.insertMessage(msg);
	                    					// An id of -1 means the insert failed, and then
	                    					// neither observers nor notifications are told about
	                    					// the message.
	                    					if(-1 != id){
	                    						mChatObserverManager.notifyMessageSent(msg);
	                    						mBxNotificationManager.addMessage(msg);
	                    					}
	                    					// Leaves the retry loop after a success, so the friend
	                    					// is added only once.
	                    					break;
	                    			    }
	                						tryTimes ++;
	                    			}while(tryTimes < 2);
	                    		}
	                    	}
	                    		
	                        break;
	                    case XmlPullParser.END_TAG:
	                    	// Reaching the query end tag ends processing.
	                    	if("query".equals(parse.getName())){
	                    		return;
	                    	}
	                        break;
                    }
                    type = parse.next();
                }
    		}catch(Throwable e){
    			LogUtils4Exception.logException(getClass().getName(),e);
    		}
		}
	}

}
