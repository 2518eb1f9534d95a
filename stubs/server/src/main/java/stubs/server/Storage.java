// Replacement server: Qiniu file storage (form upload, downloads, processing status), media processing as a stand-in.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class Storage {
	private static final String DONE = "The fop was completed successfully";

	private final Server server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, JSONObject> prefops = new ConcurrentHashMap<String, JSONObject>();

	Storage(Server server) {
		this.server = server;
	}

	public byte[] get(String bucket, String key) {
		return files.get(bucket + "/" + key);
	}

	public void put(String bucket, String key, byte[] data) {
		files.put(bucket + "/" + key, data);
	}

	void listen(int port) throws IOException {
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket s = socket.accept();
					Thread c = new Thread(() -> serve(s), "storage-connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "storage");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			String[] first = line.split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			String h;
			while ((h = readLine(in)) != null && !h.isEmpty()) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			String length = headers.get("content-length");
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			int read = 0;
			while (read < body.length) {
				int n = in.read(body, read, body.length - read);
				if (n < 0) {
					return;
				}
				read += n;
			}
			Object[] reply = handle(first[0], first.length > 1 ? first[1] : "/", headers, body);
			int status = (Integer) reply[0];
			byte[] content = (byte[]) reply[2];
			String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
					+ "X-Reqid: " + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "\r\n"
					+ "Content-Type: " + reply[1] + "\r\n"
					+ "Content-Length: " + content.length + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(first[0])) {
				out.write(content);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object[] handle(String method, String target, Map<String, String> headers, byte[] body) {
		URI uri = URI.create(target);
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		Map<String, String> query = Forms.query(uri.getRawQuery(), new LinkedHashMap<String, String>());
		Integer failure = server.takeFailure(path);
		if (failure != null) {
			return new Object[] { failure, "text/plain", new byte[0] };
		}
		if ("POST".equals(method) && "/".equals(path)) {
			return upload(Forms.multipart(body, headers.get("content-type")));
		}
		if ("/status/get/prefop".equals(path)) {
			JSONObject status = query.get("id") == null ? null : prefops.get(query.get("id"));
			return status == null ? error(404, "no such persistentId") : json(200, status);
		}
		int slash = path.indexOf('/', 1);
		if (slash < 0) {
			return error(404, "file not found");
		}
		// A download with no token is served from any bucket, while Qiniu refuses unsigned
		// downloads from a private bucket; here a token is checked only when the request supplies
		// one.
		if (query.containsKey("token") && !downloadSigned(headers.get("host"), uri.getRawPath(), query)) {
			return error(401, "bad token");
		}
		String key = path.substring(slash + 1);
		byte[] data = get(path.substring(1, slash), key);
		if (data == null) {
			return error(404, "file not found");
		}
		return new Object[] { 200, contentType(key), data };
	}

	private Object[] upload(Map<String, byte[]> parts) {
		JSONObject policy = policy(text(parts.get("token")));
		if (policy == null) {
			return error(401, "bad token");
		}
		if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) {
			return error(401, "token out of date");
		}
		String scope = policy.getString("scope");
		int colon = scope.indexOf(':');
		String bucket = colon < 0 ? scope : scope.substring(0, colon);
		byte[] file = parts.get("file");
		if (file == null) {
			return error(400, "file is empty");
		}
		String hash = etag(file);
		String key = parts.containsKey("key") ? text(parts.get("key")) : hash;
		if (colon >= 0 && !scope.substring(colon + 1).equals(key)) {
			return error(403, "key doesn't match with scope");
		}
		put(bucket, key, file);
		JSONObject reply = new JSONObject();
		reply.put("key", key);
		reply.put("hash", hash);
		String ops = policy.getString("persistentOps");
		if (ops != null && !ops.isEmpty()) {
			reply.put("persistentId", process(bucket, key, file, ops));
		}
		return json(200, reply);
	}

	/**
	 * Qiniu runs an upload's persistentOps asynchronously and reports them through the status
	 * query as waiting or processing until they finish. Here every op runs inside the upload call
	 * and its status is stored as finished at once, so a client never sees a pending state.
	 */
	private String process(String bucket, String key, byte[] input, String ops) {
		String id = "z0." + UUID.randomUUID().toString().replace("-", "");
		JSONArray items = new JSONArray();
		for (String op : ops.split(";")) {
			if (op.trim().isEmpty()) {
				continue;
			}
			String cmd = op;
			String outBucket = bucket;
			String outKey = null;
			int pipe = op.indexOf("|saveas/");
			if (pipe >= 0) {
				cmd = op.substring(0, pipe);
				String entry = new String(Base64.getUrlDecoder().decode(op.substring(pipe + 8)), StandardCharsets.UTF_8);
				int colon = entry.indexOf(':');
				outBucket = colon < 0 ? entry : entry.substring(0, colon);
				outKey = colon < 0 ? null : entry.substring(colon + 1);
			}
			JSONObject item = new JSONObject();
			item.put("cmd", op);
			item.put("code", 0);
			item.put("desc", DONE);
			byte[] output;
			// Qiniu's vsample cuts a series of frames out of the uploaded video. This stub never
			// reads the video: it stores a single 64x64 placeholder JPEG, named by the pattern
			// with $(count) replaced.
			if (cmd.startsWith("vsample/")) {
				String pattern = key + "-$(count).jpg";
				String[] args = cmd.split("/");
				for (int i = 0; i + 1 < args.length; i++) {
					if ("pattern".equals(args[i])) {
						pattern = new String(Base64.getUrlDecoder().decode(args[i + 1]), StandardCharsets.UTF_8);
					}
				}
				outKey = pattern.replace("$(count)", "000001");
				output = placeholderJpeg(outKey);
				JSONArray keys = new JSONArray();
				keys.add(outKey);
				item.put("keys", keys);
			} else {
				// No other command is run at all. The uploaded bytes are stored unchanged under
				// the saveas key, or under a random key, where Qiniu would store the processed
				// output.
				output = input;
				if (outKey == null) {
					outKey = UUID.randomUUID().toString().replace("-", "");
				}
			}
			put(outBucket, outKey, output);
			item.put("key", outKey);
			item.put("hash", etag(output));
			items.add(item);
		}
		JSONObject status = new JSONObject();
		status.put("id", id);
		status.put("code", 0);
		status.put("desc", DONE);
		status.put("inputBucket", bucket);
		status.put("inputKey", key);
		status.put("items", items);
		prefops.put(id, status);
		return id;
	}

	private JSONObject policy(String token) {
		String[] p = token == null ? new String[0] : token.split(":");
		if (p.length != 3 || !p[0].equals(server.setting("qiniuAk"))) {
			return null;
		}
		try {
			if (!MessageDigest.isEqual(hmac(p[2]), Base64.getUrlDecoder().decode(p[1]))) {
				return null;
			}
			JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
			return policy.getString("scope") == null ? null : policy;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean downloadSigned(String host, String rawPath, Map<String, String> query) {
		String e = query.get("e");
		String[] p = query.get("token").split(":");
		try {
			return e != null && p.length == 2 && p[0].equals(server.setting("qiniuAk"))
					&& Long.parseLong(e) >= System.currentTimeMillis() / 1000
					&& MessageDigest.isEqual(hmac("http://" + host + rawPath + "?e=" + e), Base64.getUrlDecoder().decode(p[1]));
		} catch (RuntimeException ex) {
			return false;
		}
	}

	private byte[] hmac(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(server.setting("qiniuSk").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String etag(byte[] data) {
		try {
			int block = 4 << 20;
			byte[] digest;
			byte prefix;
			if (data.length <= block) {
				prefix = 0x16;
				digest = MessageDigest.getInstance("SHA-1").digest(data);
			} else {
				prefix = (byte) 0x96;
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (int off = 0; off < data.length; off += block) {
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					md.update(data, off, Math.min(block, data.length - off));
					all.write(md.digest());
				}
				digest = MessageDigest.getInstance("SHA-1").digest(all.toByteArray());
			}
			byte[] tag = new byte[digest.length + 1];
			tag[0] = prefix;
			System.arraycopy(digest, 0, tag, 1, digest.length);
			return Base64.getUrlEncoder().encodeToString(tag);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] placeholderJpeg(String seed) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = seed.hashCode() & 0xffffff;
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object[] json(int status, JSONObject body) {
		return new Object[] { status, "application/json", body.toJSONString().getBytes(StandardCharsets.UTF_8) };
	}

	private static Object[] error(int status, String message) {
		JSONObject body = new JSONObject();
		body.put("error", message);
		return json(status, body);
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static String contentType(String key) {
		String k = key.toLowerCase();
		if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (k.endsWith(".png")) {
			return "image/png";
		}
		if (k.endsWith(".mp4")) {
			return "video/mp4";
		}
		if (k.endsWith(".amr")) {
			return "audio/amr";
		}
		if (k.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		default:
			return "Not Found";
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
