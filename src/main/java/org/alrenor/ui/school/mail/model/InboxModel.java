/*
 * Mail record made of server fields plus two list flags. edit and check are transient, so Java
 * serialization drops them and a copy handed to another screen comes back with both false.
 * getAttachmentsJson turns the attachment list back into JSON for the forwarding screen.
 */
package org.alrenor.ui.school.mail.model;

import java.io.Serializable;
import java.util.List;

import org.alrenor.utils.JsonTools;

/**
 * One mail of a mailbox as the latestMails/historicMails requests return it. It is Serializable so
 * MailDetail can hand it to SendMail for reply and forward. edit and check hold the list's edit
 * mode state and are not part of the server data.
 */
public class InboxModel implements Serializable {

	private int id;
	private String title;
	private String content;
	private String sender;
	private String senderId;
	private long sendTime;
	private String mailToNames;
	private List<MailTo> mailTos;
	private boolean hasAttach;
	private List<Attachment> attachments;
	/**
	 * This is the only server field with a setter, so a mail can be marked read on the client
	 * without reloading it.
	 */
	private boolean readed;
	private transient boolean edit;
	private transient boolean check;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSender() {
		return sender;
	}

	public String getSenderId() {
		return senderId;
	}

	public long getSendTime() {
		return sendTime;
	}

	public String getMailToNames() {
		return mailToNames;
	}

	public List<MailTo> getMailTos() {
		return mailTos;
	}

	public boolean isHasAttach() {
		return hasAttach;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * The attachments as a JSON array, the form SendMail reads from its "attachs" extra.
	 */
	public String getAttachmentsJson() {
		return JsonTools.listToJson(attachments);
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
