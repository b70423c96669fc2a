/*
 * Copies an input stream into a file through a 4 KB buffer, creating any missing parent folders
 * first. The method takes ownership of the stream: the stream and the file are both closed whether
 * the copy succeeds or fails.
 */
package org.alrenor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a downloaded stream to a file, making the parent folders first.
 */
public class FileSaver {

	/**
	 * Copies the whole stream to filePath and closes the stream.
	 */
	public static void saveStream(String filePath, InputStream in) throws IOException {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			try {
				out.close();
			} finally {
				in.close();
			}
		}
	}
}
