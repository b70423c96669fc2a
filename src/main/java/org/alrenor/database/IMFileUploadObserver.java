package org.alrenor.database;

import org.alrenor.ui.im.model.IMMessage;

/**
 * Observer told when a message's attached file has finished uploading.
 */
public interface IMFileUploadObserver {
	/**
	 * Called when the file of the given message has been uploaded.
	 * @param chatMessage the message that has a uploaded file
	 */
	void onFileUploaded(IMMessage chatMessage);
}
