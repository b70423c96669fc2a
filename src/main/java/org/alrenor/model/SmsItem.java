/*
 * Read-only record of one sent SMS: receiver id, name and phone, serial and sp numbers, receive
 * status, content, sender, module name and object id.
 */
package org.alrenor.model;

public class SmsItem {
	int id;
	String receiverId;
	String receiverName;
	String serialNo;
	String spNo;
	String receiveStatus;
	String content;
	/**
	 * sendDate is a long, while sendDataStr holds a separate string form; nothing here keeps the
	 * two in step.
	 */
	long sendDate;
	String senderId;
	String moduleName;
	String objectId;
	String sendDataStr;
	String receiverPhone;
	public int getId() {
		return id;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public String getSerialNo() {
		return serialNo;
	}
	public String getSpNo() {
		return spNo;
	}
	public String getReceiveStatus() {
		return receiveStatus;
	}
	public String getContent() {
		return content;
	}
	public long getSendDate() {
		return sendDate;
	}
	public String getSenderId() {
		return senderId;
	}
	public String getModuleName() {
		return moduleName;
	}
	public String getObjectId() {
		return objectId;
	}
	public String getSendDataStr() {
		return sendDataStr;
	}
	public String getReceiverPhone() {
		return receiverPhone;
	}
}
