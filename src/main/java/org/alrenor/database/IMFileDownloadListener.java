package org.alrenor.database;

import org.alrenor.ui.im.model.IMMessage;

/**
 * Callback for a message whose attached file has finished downloading.
 */
public interface IMFileDownloadListener {
	
	/**
	 * Called when the file of the given message has been downloaded.
	 * <br/>
	 * @param chatMessage the message that has a downloaded file
	 */
	void onFileDownloaded(IMMessage chatMessage);
}
