/*
 * Describes one file for the file browser and for chat file messages, with its path, size, type,
 * transfer state and progress. Builder fills it from a readable local path, and UrlBuilder fills
 * it from server data. Both builders work out the extension and MimeType through FileUtils and
 * BXFileManager. A received file with no local path gets one from its URL in getFilePath, which
 * also decides equals and hashCode. The state checks let the chat views tell sending, sent,
 * downloading and failed files apart.
 */
package org.alrenor.ui.file;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alrenor.BXNonImageFileNameGenerator;
import org.alrenor.Constants;
import org.alrenor.ui.im.model.Messageable;
import org.alrenor.utils.FileUtils;

/**
 * A file picked from local storage or carried by a chat message. It is stored as JSON in the
 * message tables and sent as JSON in file messages, so the field names are the wire format.
 * Files received without a local path are kept under Constants.fileRecvDir, named from the URL.
 */
public class BXFile implements Messageable, Serializable, Comparable<BXFile> {
	/**
	 * Kept fixed so that serialized copies still read back after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each state carries a display name, returned by getName.
	 */
	public enum FileState {
		UNLOAD("未下载"),
		DOWNLOADING("下载中"),
		DOWNLOADED("已下载"),
		DOWNLOADERR("下载失败"),
		SENDING("发送中"),
		SENDED("已发送"),
		UNSEND("发送失败");

		private String name;

		private FileState(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum MimeType {
		MUSIC, VIDEO, APK, IMAGE, DOC, XLS, PPT, TXT, AUDIO, PDF, RAR, HTML, UNKNOWN
	}

	/**
	 * Server id of the file; set only by UrlBuilder or setFileId.
	 */
	private String fileId;
	private String fileName;
	/**
	 * May stay null for a received file, in which case getFilePath derives the path.
	 */
	private String filePath;
	private long fileSize;
	private String url;
	private FileState fileState;
	private int progress;
	private MimeType mimeType;
	private String fileType;
	/**
	 * Length of a voice note in seconds, shown by getNonCustomText.
	 */
	private long duration;
	private long modifyTime;
	private boolean directory;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean lookAsCustomFile;

	private BXFile() {
	}

	/**
	 * Builds a BXFile for a file or directory on local storage.
	 */
	public static class Builder {
		private final String path;

		public Builder(String path) {
			this.path = path;
		}

		/**
		 * Null when the path is empty or names nothing readable.
		 */
		public BXFile build() {
			if (TextUtils.isEmpty(path)) {
				return null;
			}
			File file = new File(path);
			if (!file.exists() || !file.canRead()) {
				return null;
			}
			BXFile bxFile = new BXFile();
			bxFile.filePath = file.getAbsolutePath();
			bxFile.fileName = file.getName();
			bxFile.directory = file.isDirectory();
			// A directory is given size 0 rather than File.length.
			bxFile.fileSize = bxFile.directory ? 0 : file.length();
			bxFile.modifyTime = file.lastModified();
			bxFile.fileType = FileUtils.getFileExtension(bxFile.fileName);
			bxFile.mimeType = mimeTypeOf(bxFile.fileName);
			return bxFile;
		}
	}

	/**
	 * Builds a BXFile for a file held on the file server. A null filePath means the file is saved
	 * under Constants.fileRecvDir when fetched.
	 */
	public static class UrlBuilder {
		private final String fileId;
		private final String fileName;
		private final long fileSize;
		private final String filePath;
		private final FileState state;
		private final String url;

		public UrlBuilder(String fileId, String fileName, long fileSize, String filePath,
				FileState state, String url) {
			this.fileId = fileId;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.filePath = filePath;
			this.state = state;
			this.url = url;
		}

		public BXFile build() {
			BXFile bxFile = new BXFile();
			bxFile.fileId = fileId;
			bxFile.fileName = fileName;
			bxFile.fileSize = fileSize;
			bxFile.filePath = filePath;
			bxFile.fileState = state;
			bxFile.url = url;
			bxFile.fileType = FileUtils.getFileExtension(fileName);
			bxFile.mimeType = mimeTypeOf(fileName);
			return bxFile;
		}
	}

	private static MimeType mimeTypeOf(String name) {
		String ext = FileUtils.getFileExtension(name);
		MimeType type = null;
		if (ext != null) {
			type = BXFileManager.getInstance().getMimeType(ext);
		}
		// An extension that is missing or that BXFileManager does not know gives UNKNOWN, never
		// null.
		return type == null ? MimeType.UNKNOWN : type;
	}

	/**
	 * The local path: the one set, or for a received file the place it is fetched to.
	 */
	public String getFilePath() {
		// With no path but a URL, the file name is derived from the URL plus the extension of
		// fileName, so the same URL always maps to the same file under fileRecvDir.
		if (TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
			return Constants.fileRecvDir
					+ BXNonImageFileNameGenerator.generate(url, FileUtils.getFileExtension(fileName));
		}
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getSizeText() {
		return FileUtils.formatFileSize(fileSize);
	}

	public MimeType getMimeType() {
		// Covers an instance whose mimeType field was never set, such as one not made by the
		// builders.
		return mimeType == null ? MimeType.UNKNOWN : mimeType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * file:// URI of the local path, for the image loader.
	 */
	public String getUri() {
		return "file://" + getFilePath();
	}

	public FileState getState() {
		return fileState;
	}

	public void setFileState(FileState fileState) {
		this.fileState = fileState;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProgressText() {
		// A progress of 40 gives "40%".
		return progress + "%";
	}

	/**
	 * Length shown on a voice message, in seconds.
	 */
	public String getNonCustomText() {
		// A duration of 12 gives 12 followed by a double quote.
		return duration + "\"";
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public String getModifyDate() {
		// A new formatter is made on each call, in the device's default locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(modifyTime));
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSizeAllowed() {
		// A file exactly at the limit is allowed.
		return fileSize <= BXFileManager.getInstance().getMaxFileSize();
	}

	public boolean isSending() {
		return FileState.SENDING.equals(fileState);
	}

	public boolean isSent() {
		return FileState.SENDED.equals(fileState);
	}

	public boolean isSendFailed() {
		return FileState.UNSEND.equals(fileState);
	}

	public boolean isDownloaded() {
		return FileState.DOWNLOADED.equals(fileState);
	}

	public boolean isDownloading() {
		return FileState.DOWNLOADING.equals(fileState);
	}

	public boolean isDownloadFailed() {
		return FileState.DOWNLOADERR.equals(fileState);
	}

	/**
	 * Voice notes are shown inline with their length instead of as a file.
	 */
	public boolean isNonCustomFile() {
		// Only AUDIO counts; MUSIC files are still shown as ordinary files.
		return MimeType.AUDIO.equals(getMimeType());
	}

	public boolean isLookAsCustomFile() {
		return lookAsCustomFile;
	}

	public void setLookAsCustomFile(boolean lookAsCustomFile) {
		this.lookAsCustomFile = lookAsCustomFile;
	}

	/**
	 * Directories first, then by name ignoring case.
	 */
	@Override
	public int compareTo(BXFile another) {
		// Directories sort before files whatever their names.
		if (directory != another.directory) {
			return directory ? -1 : 1;
		}
		// A null name sorts as an empty string, so it comes before any named entry.
		String a = fileName == null ? "" : fileName;
		String b = another.fileName == null ? "" : another.fileName;
		return a.compareToIgnoreCase(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BXFile)) return false;
		BXFile other = (BXFile) o;
		// Equality and the hash use the derived path, so two received files with the same URL and
		// extension are equal, and two with no path and no URL are equal too.
		String p = getFilePath();
		return p == null ? other.getFilePath() == null : p.equals(other.getFilePath());
	}

	@Override
	public int hashCode() {
		String p = getFilePath();
		return p == null ? 0 : p.hashCode();
	}

	@Override
	public String toString() {
		return "BXFile [fileId=" + fileId + ", fileName=" + fileName + ", filePath=" + filePath
				+ ", fileSize=" + fileSize + ", url=" + url + ", fileState=" + fileState
				+ ", mimeType=" + mimeType + ", duration=" + duration + "]";
	}
}
