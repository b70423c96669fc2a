/*
 * Sends HTTP GET, form or JSON POST, and multipart file-upload requests to a server through one
 * shared instance, and returns each outcome as a JSON-style string. Each request method builds its
 * own HttpClient with createHttpClient and adds the same identity headers, taken from the
 * application's in-memory user info and from stored global preferences. It then runs the request
 * and reads the body, inflating it by hand when a 200 response carries gzip Content-Encoding.
 * Non-200 statuses, and exceptions raised inside the request block, are turned into small JSON
 * objects by buildErrorJson and buildStatusJson. Every call ends by aborting the request and
 * shutting down that client's connection manager, so no connection outlives the call that opened
 * it.
 */
package org.alrenor.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.PackageUtil;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

/**
 * Eager singleton: the instance is built when the class loads, so BxApplication.getInstance() is
 * called at that moment. The reference it stores is dereferenced on every request, so it must be
 * non-null by the first request.
 */
public class HttpTools {

	private static HttpTools instance = new HttpTools();

	/**
	 * Used for three things: encoding request bodies and multipart text parts, decoding response
	 * bodies, and, in two upload methods, as the literal value of a Content-Encoding request
	 * header.
	 */
	private String charset = "utf-8";

	/**
	 * Only the application reference is kept. userInfo is read again on each request, so logging
	 * in or out changes the headers from the next call on without rebuilding this object.
	 */
	private BxApplication application;

	/**
	 * Private so that getInstance is the only way to reach the shared object.
	 */
	private HttpTools() {
		application = BxApplication.getInstance();
	}

	public static HttpTools getInstance() {
		return instance;
	}

	/**
	 * Timeouts are 30 s to connect and 60 s between reads. A port of -1 is what URI.getPort()
	 * returns when the URL names no port, and it is replaced by 80 for http and 443 for https. The
	 * caller owns the returned client and must shut down its connection manager.
	 */
	private HttpClient createHttpClient(int port) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		// Redirects are followed automatically, so callers see only the final response's status
		// and body.
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUserAgent(params, "android.mobile.alrenor");
		// Sets the default content charset for the client. It applies where an entity or response
		// does not name its own.
		HttpProtocolParams.setContentCharset(params, charset);

		SchemeRegistry schReg = new SchemeRegistry();
		// Both schemes get the same port value. An explicit port such as 8080 therefore applies to
		// whichever scheme the URI uses, and only a missing port (-1) gets each scheme's default.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port == -1 ? 80 : port));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port == -1 ? 443 : port));
		// A new connection manager is made for each client. Every request method shuts it down in
		// its finally block, so no connections are pooled across calls.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * Synchronized on the singleton, so sendGet and postWithOptions never run at the same time.
	 * The upload methods are not synchronized and can overlap with either one.
	 */
	public synchronized String sendGet(Context context, String urlStr, Object data) {
		HttpClient httpclient = null;
		HttpGet getMethod = null;
		HttpResponse serverResponse = null;
		StringBuffer result = new StringBuffer();
		try {
			// A String argument is URL-encoded as a whole. For example "a=1&b=2" becomes
			// "a%3D1%26b%3D2" after the "?", so the server receives one token rather than two
			// parameters.
			if (data instanceof String) {
				String str = (String) data;
				str = URLEncoder.encode(str, HTTP.UTF_8);
				urlStr += "?" + str;
			} else if (data instanceof List) {
				urlStr += "?" + URLEncodedUtils.format((List<? extends NameValuePair>) data, HTTP.UTF_8);
			}
			LogUtils.verbose("HttpTools", "sendGet url=" + urlStr);
			if (data != null) {
				LogUtils.verbose("HttpTools", "[" + data.toString() + "]");
			}
			// An invalid URL makes this throw URISyntaxException. The catch below turns that into
			// status code -2.
			URI uri = new URI(urlStr);
			getMethod = new HttpGet(uri);
			// Identity headers are added only when user info and its data are both present.
			// Otherwise only the preference-based headers below are sent.
			if (application.userInfo != null && application.userInfo.getData() != null) {
				getMethod.addHeader("publicKey", application.userInfo.getData().getPublicKey());
				// Each timestamp header comes from its own call to getServerTime: the value is
				// encrypted with one of the two stored keys and then hex-encoded. The two headers
				// may therefore carry values read at slightly different moments.
				getMethod.addHeader("scCurrentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getStPrivatekey())));
				getMethod.addHeader("currentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getPrivateKey())));
				getMethod.addHeader("stPublickey", application.userInfo.getData().getStPublickey());
				if (application.userInfo.getData().getBxc_user() != null) {
					getMethod.addHeader("schoolId", application.userInfo.getData().getBxc_user().getSchoolId());
					// The one-argument URLEncoder.encode uses the platform default charset, so the
					// name travels in percent-encoded form in the header.
					getMethod.addHeader("fullname", URLEncoder.encode(application.userInfo.getData().getBxc_user().getName()));
				}
			}
			// These preference values go on every request, whatever the login state, as whatever
			// strings getGlobalString returns.
			getMethod.addHeader("st", BxPreferences.getGlobalString(context, "user_st"));
			getMethod.addHeader("bt", BxPreferences.getGlobalString(context, "user_bt"));
			getMethod.addHeader("expired", BxPreferences.getGlobalString(context, "user_expired"));
			getMethod.addHeader("scUserId", BxPreferences.getGlobalString(context, "scUserId"));
			getMethod.addHeader("userId", BxPreferences.getGlobalString(context, "userId"));
			getMethod.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));
			// Asks the server for gzip. The branch below inflates such a body by hand before
			// decoding it.
			getMethod.addHeader("Accept-Encoding", "gzip");
			// uri.getPort() is -1 when the URL names no port, and createHttpClient replaces that
			// with the scheme's default.
			httpclient = createHttpClient(uri.getPort());
			serverResponse = httpclient.execute(getMethod);
			Header[] hs = serverResponse.getAllHeaders();
			for (Header h : hs) {
				LogUtils.verbose("HttpTools", "h===>>>" + h.toString());
			}
			int status_code = serverResponse.getStatusLine().getStatusCode();
			LogUtils.verbose("HttpTools", serverResponse.getStatusLine().toString());
			// The gzip path runs only for status 200 with a Content-Encoding header equal to
			// "gzip", ignoring case. Every other 200 response is read as plain text.
			if (status_code == HttpStatus.SC_OK && serverResponse.getFirstHeader("Content-Encoding") != null
					&& serverResponse.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
				InputStream in = serverResponse.getEntity().getContent();
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(in));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				byte[] buffer = new byte[1024];

				// Reads up to 1024 inflated bytes at a time until end of stream (-1). The whole
				// body is held in memory.
				while ((len = gzin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}

				byte bs[] = bos.toByteArray();
				bos.close();
				gzin.close();
				in.close();
				// The bytes are decoded only after all of them are collected, so a multi-byte
				// character split across two 1024-byte reads is still decoded correctly.
				result.append(new String(bs, charset));
				LogUtils.verbose("HttpTools", "gzip");
			} else if (serverResponse != null && status_code == HttpStatus.SC_OK) {
				HttpEntity entity = serverResponse.getEntity();
				result.append(EntityUtils.toString(entity, charset));
				// Releases the entity's underlying stream once its text has been read.
				entity.consumeContent();
				LogUtils.verbose("HttpTools", " no gzip");
			} else if (status_code == 500) {
				String errorStr = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(buildErrorJson(errorStr));
			} else if (status_code == 900) {
				result.append(buildStatusJsonSimple(900, context.getString(R.string.error_busy)));
			} else {
				// For any other status the result has no message or url. For example, 404 gives
				// {"status":false,"status_code":404}.
				result.append(buildStatusJsonSimple(status_code, null));
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
			result.append(buildStatusJson(-2, context.getString(R.string.error_connection), urlStr));
		} finally {
			// Runs after success as well as failure. It releases the connection even when an
			// exception stopped the body from being read to its end.
			if (getMethod != null) {
				getMethod.abort();
			}
			if (httpclient != null) {
				// Closes every connection of this call's own manager. Nothing is reused by the
				// next request.
				httpclient.getConnectionManager().shutdown();
			}
		}
		LogUtils.debug("HttpTools", result.toString());
		return result.toString();
	}

	/**
	 * Plain POST: postWithOptions with both flags false.
	 */
	public String post(Context context, String urlStr, Object data) {
		return postWithOptions(context, urlStr, data, false, false);
	}

	/**
	 * Synchronized on the same singleton as sendGet. The body type decides how data is encoded,
	 * and the flags are passed in by post.
	 */
	public synchronized String postWithOptions(Context context, String urlStr, Object data, boolean isLogin,
			boolean isReCheckIdentity) {
		LogUtils.verbose("HttpTools", "post url=" + urlStr);
		if (data != null) {
			LogUtils.verbose("HttpTools", "[" + data.toString() + "]");
		}

		HttpPost postMethod = null;
		HttpResponse serverResponse = null;
		StringBuffer result = new StringBuffer();
		HttpClient httpclient = null;
		try {
			URI uri = new URI(urlStr);
			postMethod = new HttpPost(uri);
			// The client is created before the entity is built, so if building the entity throws,
			// the finally block still shuts the client down.
			httpclient = createHttpClient(uri.getPort());
			// A String is sent as-is, a List as an urlencoded form, and a JSONObject as its
			// toString text. Any other type, including null, sends a POST with no body.
			if (data instanceof String) {
				StringEntity entity = new StringEntity((String) data, charset);
				postMethod.setEntity(entity);
			} else if (data instanceof List) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List<? extends NameValuePair>) data, charset);
				postMethod.setEntity(entity);
			} else if (data instanceof JSONObject) {
				StringEntity entity = new StringEntity(data.toString(), charset);
				postMethod.setEntity(entity);
			}

			if (application.userInfo != null && application.userInfo.getData() != null) {
				postMethod.addHeader("publicKey", application.userInfo.getData().getPublicKey());
				postMethod.addHeader("scCurrentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getStPrivatekey())));
				postMethod.addHeader("currentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getPrivateKey())));
				postMethod.addHeader("stPublickey", application.userInfo.getData().getStPublickey());
				if (application.userInfo.getData().getBxc_user() != null) {
					postMethod.addHeader("schoolId", application.userInfo.getData().getBxc_user().getSchoolId());
					postMethod.addHeader("fullname", URLEncoder.encode(application.userInfo.getData().getBxc_user().getName()));
				}
			}

			// This fixed Content-Type is set for every body kind, JSON included. HttpClient's
			// content interceptor adds the entity's own type only when no Content-Type header is
			// already present, so this value is the one the server sees.
			postMethod.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			postMethod.addHeader("st", BxPreferences.getGlobalString(context, "user_st"));
			postMethod.addHeader("bt", BxPreferences.getGlobalString(context, "user_bt"));
			postMethod.addHeader("expired", BxPreferences.getGlobalString(context, "user_expired"));
			postMethod.addHeader("scUserId", BxPreferences.getGlobalString(context, "scUserId"));
			postMethod.addHeader("userId", BxPreferences.getGlobalString(context, "userId"));
			postMethod.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));
			postMethod.addHeader("Accept-Encoding", "gzip");
			serverResponse = httpclient.execute(postMethod);
			int status_code = serverResponse.getStatusLine().getStatusCode();
			LogUtils.verbose("HttpTools", serverResponse.getStatusLine().toString());
			// Response handling matches sendGet: manual gzip inflation for a 200 gzip body, plain
			// text for other 200s, and JSON mapping for 500, 900 and any other status.
			if (status_code == HttpStatus.SC_OK && serverResponse.getFirstHeader("Content-Encoding") != null
					&& serverResponse.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
				InputStream in = serverResponse.getEntity().getContent();
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(in));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				byte[] buffer = new byte[1024];

				while ((len = gzin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}

				byte bs[] = bos.toByteArray();
				bos.close();
				gzin.close();
				in.close();
				result.append(new String(bs, charset));
				LogUtils.verbose("HttpTools", "gzip rspBuf");
			} else if (status_code == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(serverResponse.getEntity(), charset);
				LogUtils.debug("HttpTools", "no gzip content");
				result.append(content);
			} else if (status_code == 500) {
				String errorStr = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(buildErrorJson(errorStr));
			} else if (status_code == 900) {
				result.append(buildStatusJsonSimple(900, context.getString(R.string.error_busy)));
			} else {
				result.append(buildStatusJsonSimple(status_code, null));
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
			result.append(buildStatusJson(-2, context.getString(R.string.error_connection), urlStr));
		} finally {
			if (postMethod != null) {
				postMethod.abort();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		LogUtils.debug("HttpTools", result.toString());
		return result.toString();
	}

	/**
	 * Not synchronized. params must be non-null, because its size is read in the loop, and bxFile
	 * is a local file path.
	 */
	public String uploadFile(Context context, String bxFile, String urlStr, List<NameValuePair> params) {
		LogUtils.verbose("HttpTools", new StringBuilder().append("url=").append(urlStr).append("\r\ndata=").append(params).toString());

		HttpPost postMethod = null;
		HttpResponse serverResponse = null;
		StringBuffer result = new StringBuffer();
		HttpClient httpclient = null;
		try {
			URI uri = new URI(urlStr);
			postMethod = new HttpPost(uri);
			httpclient = createHttpClient(uri.getPort());
			// Forces HTTP/1.1 for the multipart request on this client.
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			MultipartEntity requestEntity = new MultipartEntity();
			// Each pair becomes a text part encoded with charset. Parts keep list order, and
			// duplicate names become separate parts.
			for (int i = 0; i < params.size(); i++) {
				NameValuePair oneNameValuePair = params.get(i);
				requestEntity.addPart(oneNameValuePair.getName(),
						new StringBody(oneNameValuePair.getValue(), Charset.forName(charset)));
			}

			// The file is not checked here. A missing or unreadable file fails when the entity is
			// written during execute, and the catch below reports it as -2.
			File image = new File(bxFile);
			// The file name is URL-encoded with charset, so "my photo.jpg" is sent as
			// "my+photo.jpg". The MIME type comes from MIMEUtils.
			FileBody fb = new FileBody(image, URLEncoder.encode(image.getName(), charset), MIMEUtils.getInstance().getMimeType(image),
					charset);
			requestEntity.addPart("file", fb);

			if (application.userInfo != null && application.userInfo.getData() != null) {
				postMethod.addHeader("publicKey", application.userInfo.getData().getPublicKey());
				postMethod.addHeader("scCurrentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getStPrivatekey())));
				postMethod.addHeader("currentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getPrivateKey())));
				postMethod.addHeader("stPublickey", application.userInfo.getData().getStPublickey());
				if (application.userInfo.getData().getBxc_user() != null) {
					// This method alone also sends schoolCode, holding the same value as schoolId.
					postMethod.addHeader("schoolCode", application.userInfo.getData().getBxc_user().getSchoolId());
					postMethod.addHeader("schoolId", application.userInfo.getData().getBxc_user().getSchoolId());
					postMethod.addHeader("fullname", URLEncoder.encode(application.userInfo.getData().getBxc_user().getName()));
				}
			}

			postMethod.addHeader("st", BxPreferences.getGlobalString(context, "user_st"));
			postMethod.addHeader("bt", BxPreferences.getGlobalString(context, "user_bt"));
			postMethod.addHeader("expired", BxPreferences.getGlobalString(context, "user_expired"));
			postMethod.addHeader("scUserId", BxPreferences.getGlobalString(context, "scUserId"));
			postMethod.addHeader("userId", BxPreferences.getGlobalString(context, "userId"));
			// The Content-Encoding request header carries the charset name, here "utf-8".
			postMethod.addHeader("Content-Encoding", charset);
			postMethod.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));
			// The entity is attached only after all headers are set. Its parts are streamed when
			// execute writes the request.
			postMethod.setEntity(requestEntity);
			serverResponse = httpclient.execute(postMethod);
			LogUtils.verbose("HttpTools", serverResponse.getStatusLine().toString());
			int status_code = serverResponse.getStatusLine().getStatusCode();
			// Response handling is the same as in postWithOptions, including the 900 busy mapping.
			if (serverResponse != null && status_code == HttpStatus.SC_OK
					&& serverResponse.getFirstHeader("Content-Encoding") != null
					&& serverResponse.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
				InputStream in = serverResponse.getEntity().getContent();
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(in));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				byte[] buffer = new byte[1024];

				while ((len = gzin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}

				byte[] bs = bos.toByteArray();
				bos.close();
				gzin.close();
				in.close();
				result.append(new String(bs, charset));
				LogUtils.debug("HttpTools", "gzip content=");
			} else if (status_code == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(content);
			} else if (status_code == 500) {
				String errorStr = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(buildErrorJson(errorStr));
			} else if (status_code == 900) {
				result.append(buildStatusJsonSimple(900, context.getString(R.string.error_busy)));
			} else {
				result.append(buildStatusJsonSimple(status_code, null));
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
			result.append(buildStatusJson(-2, context.getString(R.string.error_connection), urlStr));
		} finally {
			if (postMethod != null) {
				postMethod.abort();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		LogUtils.debug("HttpTools", result.toString());
		return result.toString();
	}

	/**
	 * Multi-file upload without progress reporting: the null listener makes the delegate use a
	 * plain MultipartEntity.
	 */
	public String uploadFiles(Context context, List<String> bxFiles, String urlStr, List<NameValuePair> params) {
		return uploadFilesWithProgress(context, bxFiles, urlStr, params, null);
	}

	public String uploadFilesWithProgress(Context context, List<String> bxFiles, String urlStr, List<NameValuePair> params, BXMultiPartEntity.ProgressListener listener) {
		LogUtils.verbose("HttpTools", new StringBuilder().append("url=").append(urlStr).append("\r\ndata=").append(params).toString());

		HttpPost postMethod = null;
		HttpResponse serverResponse = null;
		StringBuffer result = new StringBuffer();
		HttpClient httpclient = null;
		try {
			URI uri = new URI(urlStr);
			postMethod = new HttpPost(uri);
			httpclient = createHttpClient(uri.getPort());
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			MultipartEntity requestEntity;
			// A non-null listener selects BXMultiPartEntity so progress can be reported. Otherwise
			// the standard multipart entity is used.
			if(listener==null){
				requestEntity = new MultipartEntity();
			}else{
				requestEntity = new BXMultiPartEntity(listener);
			}
			
			for (int i = 0; i < params.size(); i++) {
				NameValuePair oneNameValuePair = params.get(i);
				requestEntity.addPart(oneNameValuePair.getName(),
						new StringBody(oneNameValuePair.getValue(), Charset.forName(charset)));
			}

			// Every file is added under the same part name "file", in list order. An empty list
			// sends only the text parts.
			for (String file : bxFiles) {
				File image = new File(file);
				FileBody fb = new FileBody(image, URLEncoder.encode(image.getName(), charset),
						MIMEUtils.getInstance().getMimeType(image), charset);
				requestEntity.addPart("file", fb);
			}

			if (application.userInfo != null && application.userInfo.getData() != null) {
				postMethod.addHeader("publicKey", application.userInfo.getData().getPublicKey());
				postMethod.addHeader("scCurrentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getStPrivatekey())));
				postMethod.addHeader("currentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getPrivateKey())));
				postMethod.addHeader("stPublickey", application.userInfo.getData().getStPublickey());
				if (application.userInfo.getData().getBxc_user() != null) {
					postMethod.addHeader("schoolId", application.userInfo.getData().getBxc_user().getSchoolId());
					postMethod.addHeader("fullname", URLEncoder.encode(application.userInfo.getData().getBxc_user().getName()));
				}
			}

			postMethod.addHeader("st", BxPreferences.getGlobalString(context, "user_st"));
			postMethod.addHeader("bt", BxPreferences.getGlobalString(context, "user_bt"));
			postMethod.addHeader("expired", BxPreferences.getGlobalString(context, "user_expired"));
			postMethod.addHeader("scUserId", BxPreferences.getGlobalString(context, "scUserId"));
			postMethod.addHeader("userId", BxPreferences.getGlobalString(context, "userId"));
			// Same literal charset value in Content-Encoding as in uploadFile.
			postMethod.addHeader("Content-Encoding", charset);
			postMethod.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));
			postMethod.setEntity(requestEntity);
			serverResponse = httpclient.execute(postMethod);
			LogUtils.verbose("HttpTools", serverResponse.getStatusLine().toString());
			int status_code = serverResponse.getStatusLine().getStatusCode();
			if (serverResponse != null && status_code == HttpStatus.SC_OK
					&& serverResponse.getFirstHeader("Content-Encoding") != null
					&& serverResponse.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
				InputStream in = serverResponse.getEntity().getContent();
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(in));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				byte[] buffer = new byte[1024];

				while ((len = gzin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}

				byte[] bs = bos.toByteArray();
				bos.close();
				gzin.close();
				in.close();
				result.append(new String(bs, charset));
				LogUtils.debug("HttpTools", "gzip content=");
			} else if (status_code == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(content);
			} else if (status_code == 500) {
				String errorStr = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(buildErrorJson(errorStr));
			} else if (status_code == 900) {
				result.append(buildStatusJsonSimple(900, context.getString(R.string.error_busy)));
			} else {
				result.append(buildStatusJsonSimple(status_code, null));
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
			result.append(buildStatusJson(-2, context.getString(R.string.error_connection), urlStr));
		} finally {
			if (postMethod != null) {
				postMethod.abort();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		LogUtils.debug("HttpTools", result.toString());
		return result.toString();
	}

	/**
	 * Single-file upload that always uses BXMultiPartEntity, passing listener to it unchanged,
	 * even when it is null.
	 */
	public String uploadFileWithProgress(Context context, String bxFile, String urlStr, List<NameValuePair> params,
			BXMultiPartEntity.ProgressListener listener) throws Exception {
		LogUtils.verbose("HttpTools", new StringBuilder().append("url=").append(urlStr).append("\r\ndata=").append(params).toString());

		HttpPost postMethod = null;
		HttpResponse serverResponse = null;
		StringBuffer result = new StringBuffer();
		HttpClient httpclient = null;
		try {
			URI uri = new URI(urlStr);
			postMethod = new HttpPost(uri);
			httpclient = createHttpClient(uri.getPort());
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			
			// The progress-capable entity takes the same text parts and file part as uploadFile,
			// in the same order.
			BXMultiPartEntity requestEntity = new BXMultiPartEntity(listener);
			for (int i = 0; i < params.size(); i++) {
				NameValuePair oneNameValuePair = params.get(i);
				requestEntity.addPart(oneNameValuePair.getName(),
						new StringBody(oneNameValuePair.getValue(), Charset.forName(charset)));
			}

			File image = new File(bxFile);
			FileBody fb = new FileBody(image, URLEncoder.encode(image.getName(), charset),
					MIMEUtils.getInstance().getMimeType(image), charset);
			requestEntity.addPart("file", fb);

			// This variant sends schoolId but not schoolCode, and sets no Content-Encoding request
			// header.
			if (application.userInfo != null && application.userInfo.getData() != null) {
				postMethod.addHeader("publicKey", application.userInfo.getData().getPublicKey());
				postMethod.addHeader("scCurrentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getStPrivatekey())));
				postMethod.addHeader("currentTimeStamp",
						HexUtils.toHexString(AESUtils.encrypt(String.valueOf(TimeUtils.getServerTime()), application.userInfo.getData().getPrivateKey())));
				postMethod.addHeader("stPublickey", application.userInfo.getData().getStPublickey());
				if (application.userInfo.getData().getBxc_user() != null) {
					postMethod.addHeader("schoolId", application.userInfo.getData().getBxc_user().getSchoolId());
					postMethod.addHeader("fullname", URLEncoder.encode(application.userInfo.getData().getBxc_user().getName()));
				}
			}

			postMethod.addHeader("st", BxPreferences.getGlobalString(context, "user_st"));
			postMethod.addHeader("bt", BxPreferences.getGlobalString(context, "user_bt"));
			postMethod.addHeader("expired", BxPreferences.getGlobalString(context, "user_expired"));
			postMethod.addHeader("scUserId", BxPreferences.getGlobalString(context, "scUserId"));
			postMethod.addHeader("userId", BxPreferences.getGlobalString(context, "userId"));
			postMethod.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));
			postMethod.setEntity(requestEntity);
			serverResponse = httpclient.execute(postMethod);
			LogUtils.verbose("HttpTools", serverResponse.getStatusLine().toString());
			int status_code = serverResponse.getStatusLine().getStatusCode();
			// Response handling matches the other upload methods. Exceptions inside this try block
			// are caught and mapped to -2 like everywhere else.
			if (serverResponse != null && status_code == HttpStatus.SC_OK
					&& serverResponse.getFirstHeader("Content-Encoding") != null
					&& serverResponse.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
				InputStream in = serverResponse.getEntity().getContent();
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(in));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				byte[] buffer = new byte[1024];

				while ((len = gzin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}

				byte[] bs = bos.toByteArray();
				bos.close();
				gzin.close();
				in.close();
				result.append(new String(bs, charset));
				LogUtils.verbose("HttpTools", "gzip");
			} else if (status_code == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(serverResponse.getEntity(), charset);
				LogUtils.debug("HttpTools", "no gzip content=");
				result.append(content);
			} else if (status_code == 500) {
				String errorStr = EntityUtils.toString(serverResponse.getEntity(), charset);
				result.append(buildErrorJson(errorStr));
			} else if (status_code == 900) {
				result.append(buildStatusJsonSimple(900, context.getString(R.string.error_busy)));
			} else {
				result.append(buildStatusJsonSimple(status_code, null));
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
			result.append(buildStatusJson(-2, context.getString(R.string.error_connection), urlStr));
		} finally {
			if (postMethod != null) {
				postMethod.abort();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		LogUtils.debug("HttpTools", result.toString());
		return result.toString();
	}

	/**
	 * "status" is true only when the code is exactly 200. The url is added only when non-empty and
	 * the message only when non-null. For example, status -2 with a message and url gives
	 * {"status":false,"status_code":-2,"url":…,"message":…}. If a put fails, the object built so
	 * far is returned.
	 */
	private String buildStatusJson(int status, String msg, String url) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", status == HttpStatus.SC_OK);
			json.put("status_code", status);
			if (!TextUtils.isEmpty(url)) {
				json.put("url", url);
			}
			if (msg != null) {
				json.put("message", msg);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
		}
		return json.toString();
	}

	/**
	 * Starts from status false and code 500, then copies known fields from the server's JSON error
	 * body. If the body does not parse, for example an HTML error page, the exception is caught
	 * and only {"status":false,"status_code":500} is returned.
	 */
	private String buildErrorJson(String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", false);
			json.put("status_code", 500);
			JSONObject errJson = new JSONObject(error);
			// "code" is copied on its own and is also appended to the message below.
			if (errJson.has("code")) {
				json.put("code", errJson.getString("code"));
			}
			if (errJson.has("message")) {
				String msg = errJson.getString("message");
				// Joins message and code with a newline. For example, message "Timeout" and code
				// "E12" give "Timeout\nE12".
				if (errJson.has("code")) {
					msg += "\n" + errJson.getString("code");
				}
				json.put("message", msg);
			}
			// The remaining optional fields are copied through getString, each only when present
			// in the server's error object.
			if (errJson.has("originCode")) {
				json.put("originCode", errJson.getString("originCode"));
			}
			if (errJson.has("transmitSystems")) {
				json.put("transmitSystems", errJson.getString("transmitSystems"));
			}
			if (errJson.has("exceptions")) {
				json.put("exceptions", errJson.getString("exceptions"));
			}
			if (errJson.has("requestParams")) {
				json.put("requestParams", errJson.getString("requestParams"));
			}

		} catch (Exception e) {
			LogUtils4Exception.logException("HttpTools", e);
		}
		return json.toString();
	}

	/**
	 * Same as buildStatusJson with no url, used for status-only results such as unexpected HTTP
	 * codes and the busy case.
	 */
	private String buildStatusJsonSimple(int status, String msg) {
		return buildStatusJson(status, msg, null);
	}
}
