// Replacement server: decoding of query strings, url-encoded forms, multipart bodies and cookies.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Forms {
	static Map<String, String> query(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return into;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
		return into;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> cookies(String header) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (header == null) {
			return map;
		}
		for (String part : header.split("[;,]")) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			map.put(part.substring(0, eq).trim(), value);
		}
		return map;
	}

	static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String boundary = headerParam(contentType, "boundary");
		if (boundary == null) {
			return parts;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = null;
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					name = headerParam(line, "name");
				}
			}
			int dataStart = headEnd + 4;
			int dataEnd = next - 2;
			if (name != null && dataEnd >= dataStart) {
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				parts.put(name, data);
			}
			pos = next;
		}
		return parts;
	}

	static Map<String, String> texts(Map<String, byte[]> parts, Map<String, String> into) {
		for (Map.Entry<String, byte[]> e : parts.entrySet()) {
			into.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
		}
		return into;
	}

	static String headerParam(String header, String name) {
		if (header == null) {
			return null;
		}
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "=")) {
				String v = part.substring(name.length() + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
