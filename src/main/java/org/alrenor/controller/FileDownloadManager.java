/*
 * Keeps a process-wide registry of download tasks keyed by target file path, so callers can check
 * whether a file is already downloading and update the task's status.
 */
package org.alrenor.controller;

import java.util.HashMap;
import java.util.Map;

import org.alrenor.model.FileDownloadTask;
import org.alrenor.utils.LogUtils;

public class FileDownloadManager {
	private final String logTag = "FileDownloadManager";

	private Map<String, FileDownloadTask> tasks;

	private static FileDownloadManager instance = new FileDownloadManager();

	private FileDownloadManager() {
		tasks = new HashMap<String, FileDownloadTask>();
	}

	public static FileDownloadManager getInstance() {
		return instance;
	}

	public void addTask(FileDownloadTask task) {
		// A second task for the same path replaces the first.
		tasks.put(task.getTargetFilePath(), task);
	}

	public boolean isTaskRunning(String targetFilePath) {
		LogUtils.info(logTag, targetFilePath);
		boolean result = false;
		FileDownloadTask task = tasks.get(targetFilePath);
		// An unknown path counts as not running.
		if (task != null)
			result = task.isRunning();
		return result;
	}

	public void setTaskStatus(String targetFilePath, FileDownloadTask.Status status) {
		LogUtils.info(logTag, targetFilePath);
		FileDownloadTask task = tasks.get(targetFilePath);
		if (task != null)
			task.setStatus(status);
	}
}
