/*
 * Blocking HTTP helpers: fetchUrl builds a GET URL from a base and an optional query, runs it on a
 * newly created Apache client and returns the body text, and resolveBaseUrl maps a full URL to the
 * base of the service it belongs to. Both return an empty string rather than throwing.
 */
package org.alrenor.net;

import android.text.TextUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.alrenor.BxApplication;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class PingUtils {


	/**
	 * Registers both schemes on the given port, or on 80 and 443 when it is -1, the value
	 * URI.getPort gives when the URL has no port; a fresh client and connection pool are made on
	 * each call.
	 */
	private static HttpClient createHttpClient(int port) {
		BasicHttpParams params = new BasicHttpParams();

		// 10-second connect and read timeouts; redirects are followed.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), (port == -1) ? 80 : port));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), (port != -1) ? port : 443));

		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		final HttpClient client = new DefaultHttpClient(manager, params);

		return client;
	}

	public static String fetchUrl(String url, Object param) {

		if (TextUtils.isEmpty(url)) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();

		StringBuffer sb = new StringBuffer(url);
		try {

			// A String is encoded whole, so "a=b" becomes "a%3Db"; a List of name-value pairs
			// (a,1) and (b,x y) becomes "a=1&b=x+y"; any other type adds no query.
			if (param != null) {
				if (param instanceof String) {
					sb.append("?").append(
							URLEncoder.encode(param.toString(), "UTF-8"));
				} else if (param instanceof List) {
					sb.append("?").append(
							URLEncodedUtils.format((List) param, "UTF-8"));
				}
			}
			LogUtils.debug("PingUtils", sb.toString());
			
			URI uri = new URI(sb.toString());
			HttpGet get = new HttpGet(uri);
			HttpResponse response = createHttpClient(uri.getPort()).execute(get);
			
			
			// The body is appended only after it is fully read, so any failure before this point
			// leaves the result empty.
			buffer.append(EntityUtils.toString(response.getEntity(), "utf-8"));
		} catch (Throwable t) {
			LogUtils4Exception.logException("PingUtils", t);
		}

		LogUtils.debug("PingUtils", buffer.toString());

		return buffer.toString();

	}

	public static String resolveBaseUrl(String url) {

		if (TextUtils.isEmpty(url)) {

			return "";
		}

		// Prefixes are checked in order and the first match returns its fixed base, so a URL under
		// the talk prefix yields just that prefix.
		if (url.startsWith("http://user.service.example:18080/svc-user")) {
			return "http://user.service.example:18080/svc-user";
		}
		if (url.startsWith("http://talk.service.example:18082/talk")) {
			return "http://talk.service.example:18082/talk";

		}
		if (url.startsWith("http://support.service.example:18082/svc-support")) {
			return "http://support.service.example:18082/svc-support";

		}
		if (url.startsWith("http://homework.service.example:18081/svc-homework")) {
			return "http://homework.service.example:18081/svc-homework";

		}
		if (url.startsWith("http://notice.service.example:18081/svc-classnotice")) {
			return "http://notice.service.example:18081/svc-classnotice";

		}
		if (url.startsWith("http://circle.service.example:18080/svc-circle")) {
			return "http://circle.service.example:18080/svc-circle";

		}

		// Any other URL falls back to the loaded user's adapter URL; if the user chain is missing,
		// the exception is logged and an empty string is returned.
		try {
			BxApplication mApp = BxApplication.getInstance();
			return mApp.userInfo.getData().getBxc_user().getUrl_adapter();
		} catch (Exception e) {
			LogUtils4Exception.logException("PingUtils", e);
		}
		return "";
	}

}
