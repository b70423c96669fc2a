/*
 * Text response handler that writes the status code and response body to the verbose log on
 * success and on failure, and passes upload or download progress on to the base handler.
 */
package org.alrenor.net;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.alrenor.utils.LogUtils;

public class BxTextHttpResponseHandler extends TextHttpResponseHandler {

	final String tag = "ResponseHandler";

	public BxTextHttpResponseHandler() {
		super();
	}

	

	/**
	 * Only the status code and body text are logged here; the throwable is not.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		LogUtils.verbose(tag, "onFailure statusCode="
				+ statusCode + " response=" + responseString);

	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		LogUtils.verbose(tag, "onSuccess statusCode="
				+ statusCode + " response=" + responseString);
	}

	@Override
	public void onProgress(long bytesWritten, long totalSize) {
		super.onProgress(bytesWritten, totalSize);
		double percent = 100 * bytesWritten / totalSize;

	}

}
