/*
 * Tracks one download's state. It is created with a target path and status, setStatus moves it
 * between the three states, and isRunning reports the loading state.
 */
package org.alrenor.model;

/**
 * One file download, keyed by the local path it is written to, with its state.
 */
public class FileDownloadTask {

	public static enum Status {
		loading, loaded, loadErr
	}

	/**
	 * Fixed at construction; there is no setter.
	 */
	private String targetFilePath;
	private Status status;

	public FileDownloadTask(String targetFilePath, Status status) {
		this.targetFilePath = targetFilePath;
		this.status = status;
	}

	public String getTargetFilePath() {
		return targetFilePath;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * True while the file is still being fetched.
	 */
	public boolean isRunning() {
		return Status.loading == status;
	}
}
