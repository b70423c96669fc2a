/*
 * Multipart request body that can report upload progress. When a listener is given, writeTo wraps
 * the target stream in a counting stream that forwards every write and then passes the running
 * byte total to the listener; without one the body is written straight through.
 */
package org.alrenor.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class BXMultiPartEntity extends MultipartEntity {

	private ProgressListener progressListener;

	public static interface ProgressListener {
		void onProgress(long bytes);
	}
	
	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener progressListener;
		/**
		 * Bytes written so far; each writeTo call builds a new counting stream, so the total
		 * starts again from zero.
		 */
		private long count;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.progressListener = listener;
			this.count = 0;
		}

		/**
		 * Overridden so a block goes out in one call and the total grows by len once; writes of
		 * 100 then 50 bytes report 100, then 150.
		 */
		@Override
		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			out.write(b, off, len);
			this.count += len;
			progressListener.onProgress(count);
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			this.count++;
			progressListener.onProgress(count);
		}

	}
	
	public BXMultiPartEntity(final ProgressListener listener) {
		super();
		this.progressListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// CountingOutputStream calls its listener without a null check, so a null listener skips
		// the wrapping.
		if (progressListener != null) {
			super.writeTo(new CountingOutputStream(outstream, progressListener));
		} else {
			super.writeTo(outstream);
		}
		
	}
	
}
