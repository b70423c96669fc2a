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

		// Uses 80 and 443 as the HTTP and HTTPS ports.
		super(true, 80, 443);
		LogUtils.verbose(logTag, "initial BxAsyncHttpClient");
		b(40 * 1000);
		c(40 * 1000);
		a(5);
		// Up to 2 retries, with 10 s between attempts.
		setMaxRetriesAndTimeout(2, 10 * 1000);
	}


	public void addHeaders() {
		a("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		addSessionHeaders();
	}

	/**
	 * The session and key values are sent only when user data is loaded. The stored st, bt,
	 * expired and user ids are sent either way.
	 */
	public void addSessionHeaders() {

		BxApplication mApp = BxApplication.getInstance();

		if (mApp.userInfo != null && mApp.userInfo.getData() != null) {

			a("schoolCode", mApp
					.userInfo.getData().getBxc_user().getSchoolId());

			a("publicKey", mApp
					.userInfo.getData().getPublicKey());

			// The server time is read separately for each header, so the two encrypted timestamps
			// can differ. Each one is encrypted with its own key and hex-encoded.
			a("scCurrentTimeStamp",
					HexUtils.toHexString(AESUtils.encrypt(
							String.valueOf(TimeUtils
									.getServerTime()), mApp
									.userInfo.getData().getStPrivatekey())));

			a("currentTimeStamp",
					HexUtils.toHexString(AESUtils.encrypt(
							String.valueOf(TimeUtils
									.getServerTime()), mApp
									.userInfo.getData().getPrivateKey())));
			a("stPublickey", mApp
					.userInfo.getData().getStPublickey());
			a("schoolId", mApp
					.userInfo.getData().getBxc_user().getSchoolId());

			if(mApp.userInfo.getData().getBxc_user() != null){
				a("fullname",URLEncoder.encode(mApp.userInfo.getData().getBxc_user().getName()));
			}

		}

		a("st", BxPreferences.getGlobalString(
				mApp, "user_st"));
		a("bt", BxPreferences.getGlobalString(
				mApp, "user_bt"));
		a("expired", BxPreferences
				.getGlobalString(mApp, "user_expired"));
		
		
		a("scUserId", BxPreferences.getGlobalString(mApp, "scUserId"));
		
		a("userId", BxPreferences.getGlobalString(mApp, "userId"));

		a("versionCode", String.valueOf(PackageUtil.getVersionCode()));

		a("Accept-Encoding", "gzip");

	}


	/**
	 * Logs the URL and params, then delegates unchanged. The log label reads "get" here and "post"
	 * below.
	 */
	@Override
	public RequestHandle a(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		LogUtils.verbose(logTag, "get "
				+ url + "\n["
				+ params
				+ "]");
		return super.a(url, params, responseHandler);
	}

	@Override
	public RequestHandle b(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		LogUtils.verbose(logTag, "post "
				+ url + "\n["
				+ params
				+ "]");
		return super.b(url, params, responseHandler);
	}

}
