/*
 * Chat message model holding text, an optional file attachment (BXFile) or system tip, the sender,
 * timestamps and a send state. When a file is attached, the sending, sent and failed checks read
 * the file's state instead of sendState. sendFile uploads the attachment, parses the JSON reply,
 * records the returned URL and reports the outcome to the listener set with setOnSendComplete.
 * Equality and hashing use only openFireMsgId, whereas compareTo orders messages by insertStamp.
 * The listener, progress and audio fields are transient, so they are dropped on serialization.
 */
package org.alrenor.ui.im.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.MediaPlayManager;
import org.alrenor.net.BXMultiPartEntity;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.MessageSendListener;
import org.alrenor.ui.im.Tip;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONObject;

public class IMMessage implements Serializable,Comparable<IMMessage> {
	private static final long serialVersionUID = 1l;

	public static enum AudioPlayState {
		PLAYING, PAUSE, STOP
	}

	public static enum ChatType {
		CHAT, MUC,TMPCHAT
	}

	public static enum SendState {
		DOWNLOADED("已下载"),
		UNLOAD("未下载"),
		SENDED("已发送"), SENDING("发送中"), UNSEND("发送失败");

		private String name;

		private SendState(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Looks up a state by ordinal: 0 DOWNLOADED, 1 UNLOAD, 2 SENDED, 3 SENDING, 4 UNSEND. An
		 * index outside 0–4 throws, and reordering the constants changes the meaning of stored
		 * values.
		 */
		public static SendState getState(int index) {
			return values()[index];
		}
	}

	public SendState sendState;
	public long id;
	public String sessionId;
	public String txt;
	public String msgSenderId;
	public IMFriendBean msgSender;
	public long insertStamp;
	public boolean read;
	public boolean incoming;
	public BXFile bxFile;
	public int unReadCnt;
	public Tip tip;
	public IMMUCBean mucBean;
	public ChatType chatType = ChatType.CHAT;
	public transient BXMultiPartEntity.ProgressListener progressListener;
	private transient MessageSendListener sendlListener;
	public transient AudioPlayState audioPlayState;
	public String openFireMsgId;

	public IMMessage() {
	}

	public IMMessage(long id, String sessionId, String txt, long insertStamp,
					 boolean read, boolean incoming, int sendState, BXFile bxFile,
					 ChatType chatType,String msgSenderId,Tip tip,String openFireMsgId) {
		this.id = id;
		this.sessionId = sessionId;
		this.txt = txt;
		this.insertStamp = insertStamp;
		this.read = read;
		this.incoming = incoming;
		this.bxFile = bxFile;
		// The send state arrives as an ordinal and is decoded through getState, so it must be in
		// the range 0–4.
		this.sendState = SendState.getState(sendState);
		this.chatType = chatType;
		this.msgSenderId=msgSenderId;
		this.tip=tip;
		this.openFireMsgId=openFireMsgId;
	}

	public boolean isTip() {
		return tip != null;
	}

	public boolean isAudioPlaying() {
		return AudioPlayState.PLAYING.equals(audioPlayState);
	}

	public boolean isSending() {
		boolean result = SendState.SENDING.equals(sendState);
		// An attachment's own file state overrides sendState; isSendFail and isSent follow the
		// same rule.
		if (bxFile != null) {
			result = bxFile.isSending();
		}
		return result;
	}

	public boolean isSendFail() {
		boolean result = SendState.UNSEND.equals(sendState);
		if (bxFile != null) {
			result = bxFile.isSendFailed();
		}
		return result;
	}
	
	public boolean isSent() {
		boolean result = SendState.SENDED.equals(sendState);
		if (bxFile != null) {
			result = bxFile.isSent();
		}
		return result;
	}

	@Override
	public String toString() {
		return "IMMessage [id=" + id + ", openFireMsgId=" + openFireMsgId + ", sessionId=" + sessionId + ", txt=" + txt
				+ ", insertStamp=" + insertStamp + ", read=" + read + ", incoming=" + incoming + ", bxFile=" + bxFile
				+ ", unReadCnt=" + unReadCnt + ", tip=" + tip + ", mucBean=" + mucBean + ", msgSender=" + msgSender
				+ ", msgSenderId=" + msgSenderId + ", sendState=" + sendState + ", chatType=" + chatType + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((openFireMsgId == null) ? 0 : openFireMsgId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IMMessage other = (IMMessage) obj;
		if (openFireMsgId == null) {
			if (other.openFireMsgId != null)
				return false;
		} else if (!openFireMsgId.equals(other.openFireMsgId))
			return false;
		return true;
	}

	public void setOnSendComplete(MessageSendListener sendlListener) {
		this.sendlListener = sendlListener;
	}

	/**
	 * Uploads the attachment through the network controller and returns true only when the reply's
	 * status is "true". If the upload throws, the file is marked UNSEND, the listener gets
	 * onMessageFailed, and parsing is skipped because resultStr stays null. An empty reply with no
	 * exception changes no state, fires no callback and returns false.
	 */
	public boolean sendFile() {
		BxApplication app = BxApplication.getInstance();
		String resultStr=null;
		try {
			resultStr =app.getControllerNet().uploadImFile(app.getApplicationContext(), bxFile.getFilePath(), progressListener);
		} catch (Exception e) {
			LogUtils.debug("sendFile",Log.getStackTraceString(e));
			bxFile.setFileState(BXFile.FileState.UNSEND);
			if(sendlListener!=null){
				sendlListener.onMessageFailed(IMMessage.this);
			}
		}
		boolean result=false;
		if(!TextUtils.isEmpty(resultStr)){
			try{
				LogUtils.verbose("sendFile",resultStr);
				JSONObject jobj=new JSONObject(resultStr);           
				// A reply such as {"status":"true","data":[{"url":"u"}]} marks the file SENDED,
				// stores "u" as its URL, fires onMessageSent and plays the upload sound. Any other
				// status fails the message and passes the JSON to ErrorMessageManager.
				if ("true".equalsIgnoreCase(jobj.getString("status"))) {
					JSONArray jarr=jobj.getJSONArray("data");
					JSONObject obj=jarr.getJSONObject(0);
					bxFile.setFileState(BXFile.FileState.SENDED);
					String url = obj.getString("url");
					bxFile.setUrl(url);
					if(sendlListener!=null){
						sendlListener.onMessageSent(IMMessage.this);
					}
					MediaPlayManager.getInstance().playUploadSound();
					result=true;
				} else {
					bxFile.setFileState(BXFile.FileState.UNSEND);
					if(sendlListener!=null){
						sendlListener.onMessageFailed(IMMessage.this);
					}
					ErrorMessageManager.handleError(jobj); 
				}
			}catch(Throwable e){
				LogUtils4Exception.logException(IMMessage.class.getSimpleName(), e);
				bxFile.setFileState(BXFile.FileState.UNSEND);
				if(sendlListener!=null){
					sendlListener.onMessageFailed(IMMessage.this);
				}
			}
		}
		return result;
		
	}

	public boolean isMUCChat() {
		return ChatType.MUC.equals(chatType);
	}

	public boolean isFriendChat() {
		return ChatType.CHAT.equals(chatType);
	}
	public boolean isTmpChat() {
		return ChatType.TMPCHAT.equals(chatType);
	}

	public void saveToGallery() {
		CameraUtils.saveImageToGallery(bxFile.getFilePath());
	}
	/**
	 * The body is parsed as JSON and handed to IMMsgUtils. A BXFile or a Tip result is stored in
	 * its field; any other result, a null, or a parse error keeps the raw body as txt. Existing
	 * bxFile and tip values are never cleared, so the fallback checks both fields.
	 */
	public void parseBody(String body){
		try {
			JSONObject obj=new JSONObject(body);
			Messageable data=IMMsgUtils.parseMessageJson(obj);
			if(data!=null){
				if(data instanceof BXFile){
					this.bxFile=(BXFile) data;
				}else if(data instanceof Tip){
					this.tip=(Tip) data;
				}
				if(this.bxFile==null && this.tip==null)
					this.txt=body;
			}else{
				this.txt=body;
			}
		} catch (Exception e) {
			this.txt=body;
		}
	}
	public String getShowText(){
		// Shows the file name first, then the tip text, then the plain text.
		return bxFile!=null?bxFile.getFileName():tip!=null?tip.getTxt():txt;
	}
	
	public boolean canBeRevoked(){
		// Only outgoing messages that are already sent and whose insertStamp is inside the window
		// checked by IMMsgUtils can be revoked.
		return isSent() && !incoming && IMMsgUtils.isWithinRecentWindow(insertStamp);
	}
	
	/**
	 * Replaces the content with a local "you revoked" tip and marks the message SENDED, so it no
	 * longer shows as sending or failed.
	 */
	public void handleRevoke() {
		BxApplication bxApp=BxApplication.getInstance();
		Tip tip=new Tip(bxApp.getString(R.string.youRevokedOneMsg));
		this.sendState=SendState.SENDED;
		this.bxFile=null;
		this.txt=null;
		this.tip=tip;
	}
	
	public void handleRevokeFromOther() {
		// Requires a non-null tip. The message takes the revoked message's ID, so it becomes equal
		// to that message and hashes alike.
		this.openFireMsgId = tip.getRevokedMsgId();
		this.bxFile = null;
		this.txt = null;
	}
	
	
	public boolean isRevokedMsg(){
		boolean result = false;
		if (tip != null) {
			result = tip.isRevokeMsg();
		}
		return result;
	}

	@Override
	public int compareTo(IMMessage another) {
		// Orders by insertStamp: 100 against 200 gives -1, equal stamps give 0, and a null
		// argument gives 1.
		int result=-1;
		if(this!=null){
			if(this == another){
				result=0;
			}else if(another==null){
				result=1;
			}else{
				try {
					if(insertStamp>another.insertStamp)
						result=1;
					else if(insertStamp>=another.insertStamp)
						result=0;
				} catch (Exception e) {
					result=1;
				}
			}
		}
		return result;
	}
	
}
