package org.alrenor.controller;

/**
 * Told by UploadAvatarManager.uploadAvatar when the avatar is uploaded; called on the upload
 * thread with the url the file server gave.
 */
public interface UpLoadAvatarListener {
	void onAvatarUploaded(String avatarUrl);
}
