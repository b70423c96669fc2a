/*
 * Turns a mail record's sender and recipients into BaseContact lists, optionally leaving out one
 * user id.
 */
package org.alrenor.utils;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.model.BaseContact;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.ui.school.mail.model.MailTo;

/**
 * @Description Utils method for models.
 * 
 */
public class ModelUtils {
	/**
	 * 获得收件箱发件人及收件人联系人(去除 自己)
	 * @param rec
	 * @param myScUserId
	 * @return
	 */
	public static List<BaseContact> buildContactsExcludingUser(InboxModel rec, String myScUserId){
		List<MailTo> mailTos = null;
		String sendId = null;
		String senderName = null;
		if(rec!=null){
			mailTos = rec.getMailTos();
			sendId = rec.getSenderId();
			senderName = rec.getSender();
		}
		List<BaseContact> list = new ArrayList<BaseContact>();
		// The sender is added only when both id and name are present and the id differs from
		// myScUserId; a sender also listed in mailTos is added again by the loop below.
		if(sendId != null && senderName != null && !sendId.equals(myScUserId)){
			BaseContact bc = new BaseContact();
			bc.setName(senderName);
			bc.setScUserId(sendId);
			list.add(bc);
		}
		if(mailTos != null ){
			for(MailTo mt : mailTos){
				// Null recipients are skipped, and each recipient's uId is compared by value with
				// myScUserId.
				if(mt != null && !mt.getuId().equals(myScUserId)){
					BaseContact bc1 = new BaseContact();
					bc1.setName(mt.getuName());
					bc1.setScUserId(mt.getuId());
					list.add(bc1);
				}
			}
		}
		
		return list;
	}
	
	public static List<BaseContact> buildSenderContacts(InboxModel rec){
		List<BaseContact> list = new ArrayList<BaseContact>();
		// Unlike buildContactsExcludingUser, this adds the sender even when its name or id is
		// null; a null record gives an empty list.
		if(rec != null){
			BaseContact bc = new BaseContact();
			bc.setName(rec.getSender());
			bc.setScUserId(rec.getSenderId());
			list.add(bc);
		}
		return list;
	}
	
	public static List<BaseContact> buildRecipientContacts(InboxModel rec){
		List<MailTo> mailTos = null;
		if(rec!=null){
			mailTos = rec.getMailTos();
		}
		List<BaseContact> list = new ArrayList<BaseContact>();
		if(mailTos != null ){
			for(MailTo mt : mailTos){
				if(mt != null){
					BaseContact bc1 = new BaseContact();
					bc1.setName(mt.getuName());
					bc1.setScUserId(mt.getuId());
					list.add(bc1);
				}
			}
		}
		return list;
		
	}
	
}
