/*
 * HTTP client whose constructor fixes timeouts, pool size and retries, and whose header methods
 * attach the content type plus session, timestamp and identity headers to every later request it
 * sends. The client-level header store keeps the latest value per name, so calling
 * addSessionHeaders again before a request refreshes the encrypted timestamps. get and post only
 * log the URL and parameters before delegating.
 */
package org.alrenor.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URLEncoder;

import org.alrenor.BxApplication;
import org.alrenor.database.BxPreferences;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.PackageUtil;
import org.alrenor.utils.TimeUtils;

/**
 * @description <P>
 *              组装请求时，给所有的请求加上相同的头文件
 *              </p>
 */
public class BxAsyncHttpClient extends AsyncHttpClient {
	String logTag = BxAsyncHttpClient.class.getSimpleName();

	public BxAsyncHttpClient() {

		// Ports 80 and 443 are used for the http and https schemes.
		super(false, 80, 443);
		LogUtils.verbose(logTag, "initial BxAsyncHttpClient");
		// Connect and response timeouts of 40 seconds each; up to 5 connections; a failed request
		// is retried twice with 10 seconds between tries.
		setConnectTimeout(40 * 1000);
		setResponseTimeout(40 * 1000);
		setMaxConnections(5);
		setMaxRetriesAndTimeout(2, 10 * 1000);
	}


	public void addHeaders() {
		addHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		addSessionHeaders();
	}

	public void addSessionHeaders() {

		BxApplication mApp = BxApplication.getInstance();

		// Key and school headers need a loaded user; without one only the preference-based headers
		// below are set.
		if (mApp.userInfo != null && mApp.userInfo.getData() != null) {

			if (mApp.userInfo.getData().getBxc_user() != null) {
				addHeader("schoolCode", mApp
						.userInfo.getData().getBxc_user().getSchoolId());
			}

			addHeader("publicKey", mApp
					.userInfo.getData().getPublicKey());

			// Server time is AES-encrypted under two different private keys and hex-encoded,
			// giving separate scCurrentTimeStamp and currentTimeStamp values.
			addHeader("scCurrentTimeStamp",
					HexUtils.toHexString(AESUtils.encrypt(
							String.valueOf(TimeUtils
									.getServerTime()), mApp
									.userInfo.getData().getStPrivatekey())));

			addHeader("currentTimeStamp",
					HexUtils.toHexString(AESUtils.encrypt(
							String.valueOf(TimeUtils
									.getServerTime()), mApp
									.userInfo.getData().getPrivateKey())));
			addHeader("stPublickey", mApp
					.userInfo.getData().getStPublickey());
			if(mApp.userInfo.getData().getBxc_user() != null){
				addHeader("schoolId", mApp
						.userInfo.getData().getBxc_user().getSchoolId());
				// The name is URL-encoded so characters outside plain ASCII can travel in a header
				// value.
				addHeader("fullname",URLEncoder.encode(mApp.userInfo.getData().getBxc_user().getName()));
			}

		}

		// These come from stored preferences and are added whether or not a user is loaded.
		addHeader("st", BxPreferences.getGlobalString(
				mApp, "user_st"));
		addHeader("bt", BxPreferences.getGlobalString(
				mApp, "user_bt"));
		addHeader("expired", BxPreferences
				.getGlobalString(mApp, "user_expired"));
		
		
		addHeader("scUserId", BxPreferences.getGlobalString(mApp, "scUserId"));
		
		addHeader("userId", BxPreferences.getGlobalString(mApp, "userId"));

		addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));

		addHeader("Accept-Encoding", "gzip");

	}


	@Override
	public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		LogUtils.verbose(logTag, "get "
				+ url + "\n["
				+ params
				+ "]");
		return super.get(url, params, responseHandler);
	}

	@Override
	public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		LogUtils.verbose(logTag, "post "
				+ url + "\n["
				+ params
				+ "]");
		return super.post(url, params, responseHandler);
	}

}
