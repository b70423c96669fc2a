/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * One incoming request: path, query and form parameters (url-encoded or multipart, as the app's
 * HttpTools sends them), headers, and the file parts of a multipart upload.
 */
package schoolstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class Req {

	/** One file part of a multipart body. */
	static final class FilePart {
		final String field;
		final String fileName;
		final String contentType;
		final byte[] bytes;

		FilePart(String field, String fileName, String contentType, byte[] bytes) {
			this.field = field;
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	final String method;
	final String path;
	final HttpExchange exchange;
	private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final List<FilePart> files = new ArrayList<FilePart>();

	Req(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.method = exchange.getRequestMethod();
		this.path = exchange.getRequestURI().getRawPath();
		parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type != null && type.toLowerCase().startsWith("multipart/")) {
			parseMultipart(body, boundaryOf(type));
		} else if (body.length > 0) {
			parseQuery(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The first value of a query or form parameter, or null. */
	String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** All values of a parameter given several times (none: empty). */
	List<String> values(String name) {
		List<String> values = params.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	/** The first value, trimmed; "" when absent. */
	String text(String name) {
		String v = param(name);
		return v == null ? "" : v.trim();
	}

	String header(String name) {
		String v = exchange.getRequestHeaders().getFirst(name);
		return v == null || v.isEmpty() ? null : v;
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void parseQuery(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(decode(name), decode(value));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static String boundaryOf(String contentType) {
		for (String piece : contentType.split(";")) {
			String p = piece.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		throw new IllegalArgumentException("multipart without boundary");
	}

	/** Splits the body at "--boundary" lines; each part has headers, a blank line, then content. */
	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			parsePart(body, start, end);
			pos = next;
		}
	}

	private void parsePart(byte[] body, int start, int end) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int contentStart = headerEnd + 4;
		if (headerEnd < 0 || headerEnd > end) {
			headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			contentStart = headerEnd + 2;
			if (headerEnd < 0 || headerEnd > end) {
				return;
			}
		}
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String type = null;
		for (String line : headers.split("\r?\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		byte[] content = new byte[Math.max(0, end - contentStart)];
		System.arraycopy(body, contentStart, content, 0, content.length);
		if (name == null) {
			return;
		}
		if (fileName != null) {
			files.add(new FilePart(name, decode(fileName), type, content));
		} else {
			add(name, new String(content, StandardCharsets.UTF_8));
		}
	}

	/** The quoted value of `key="..."` in a Content-Disposition line (not matching "filename" for "name"). */
	private static String attribute(String line, String key) {
		int from = 0;
		while (true) {
			int i = line.indexOf(key + "=\"", from);
			if (i < 0) {
				return null;
			}
			char before = i == 0 ? ' ' : line.charAt(i - 1);
			if (before == ' ' || before == ';') {
				int valueStart = i + key.length() + 2;
				int valueEnd = line.indexOf('"', valueStart);
				return valueEnd < 0 ? null : line.substring(valueStart, valueEnd);
			}
			from = i + 1;
		}
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
