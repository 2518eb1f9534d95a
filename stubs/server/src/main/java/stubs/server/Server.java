// Replacement server program: the REST backend, settings, reference data and the SMS gateway stand-in.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Server {
	private static Server instance;
	private static FileLock portsLock;

	private final Map<String, String> settings;
	private final String basePath;
	private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
	private final Users users = new Users();
	private final Store store = new Store();
	private final Storage storage;
	private final JSONObject data;
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String[]> checks = new HashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	private HttpServer http;
	private PomeloServer pomelo;
	private ImServer im;

	public static void main(String[] args) throws Exception {
		Server s = start();
		System.out.println("REST " + s.setting("baseUrl") + ", storage " + s.setting("qiniuUpHost") + ", pomelo "
				+ s.setting("socketUrl") + ":" + s.setting("socketPort") + ", IM " + s.setting("imUrl"));
		Thread.currentThread().join();
	}

	public static synchronized Server start() {
		if (instance == null) {
			try {
				portsLock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "qingqing-server.lock").toPath(),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
				Server s = new Server(readSettings(new File("src/main/res/values/config.xml")));
				s.listen();
				instance = s;
			} catch (Exception e) {
				throw new IllegalStateException("server start failed", e);
			}
		}
		return instance;
	}

	private Server(Map<String, String> settings) throws Exception {
		this.settings = settings;
		String path = URI.create(setting("baseUrl")).getPath();
		basePath = path == null ? "" : path.replaceAll("/+$", "");
		storage = new Storage(this);
		data = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		resolvePictures();
		pomelo = new PomeloServer(setting("socketUrl"), Integer.parseInt(setting("socketPort")), this::uidForCookie);
		Accounts.register(this);
		Discover.register(this);
		Moments.register(this);
		MyInfo.register(this);
		UserPage.register(this);
		Me.register(this);
		Messages.register(this);
		Chats.register(this);
	}

	private void listen() throws IOException {
		URI base = URI.create(setting("baseUrl"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "rest");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		storage.listen(URI.create(setting("qiniuUpHost")).getPort());
		pomelo.start();
		URI imUrl = URI.create(setting("imUrl"));
		im = new ImServer(imUrl.getHost(), imUrl.getPort(), this::checkImPassword);
		im.start();
	}

	public ImServer im() {
		return im;
	}

	public PomeloServer pomelo() {
		return pomelo;
	}

	public String setting(String name) {
		return settings.get(name);
	}

	public void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	/** The next request at this path (REST or storage) is answered with this HTTP status and no body, as a failed network would. */
	public void failNext(String path, int status) {
		failures.put(path, status);
	}

	Integer takeFailure(String path) {
		return failures.remove(path);
	}

	public synchronized String freshPhone() {
		String phone;
		do {
			phone = String.format("139%08d", random.nextInt(100000000));
		} while (users.find(phone) != null || codes.containsKey(phone));
		codes.put(phone, "");
		return phone;
	}

	public String addUser(String phone, String password, String nickName) {
		User u = users.add(phone, password);
		u.profile.put("nickName", nickName);
		u.profile.put("sex", 1);
		u.profile.put("birthday", "1990-01-01");
		return u.id;
	}

	public void bindThirdParty(String phone, String type, String uid) {
		users.find(phone).profile.put("thirdId", type + ":" + uid);
	}

	public String profileValue(String phone, String key) {
		return users.find(phone).profile.getString(key);
	}

	public Store store() {
		return store;
	}

	public Users users() {
		return users;
	}

	public Storage storage() {
		return storage;
	}

	public JSONObject data() {
		return data;
	}

	public synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	public synchronized String sendCode(String phone) {
		if (phone == null || !phone.matches("\\d{11}")) {
			throw new Failure("手机号格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		String checkId = UUID.randomUUID().toString().replace("-", "");
		codes.put(phone, code);
		checks.put(checkId, new String[] { phone, code });
		// The code is only printed to standard output; no text message is sent to the phone.
		System.out.println("SMS " + phone + ": " + code);
		return checkId;
	}

	public synchronized String checkCode(String checkId, String code) {
		String[] check = checkId == null ? null : checks.get(checkId);
		if (check == null || !check[1].equals(code)) {
			throw new Failure("验证码错误");
		}
		checks.remove(checkId);
		return check[0];
	}

	public String uidForCookie(String cookieHeader) {
		Map<String, String> cookies = Forms.cookies(cookieHeader);
		User u = users.get(cookies.get("userId"));
		String account = cookies.get("userAccount");
		if (u == null || account == null || !(account.equals(u.account) || account.equals(u.phone))) {
			return null;
		}
		return u.id;
	}

	public boolean checkImPassword(String uid, String password) {
		User u = users.get(uid);
		return u != null && u.imPassword().equals(password);
	}

	private void exchange(HttpExchange ex) throws IOException {
		JSONObject reply = new JSONObject();
		Request req = null;
		int status = 200;
		try {
			req = read(ex);
			Integer failure = takeFailure(req.path);
			if (failure != null) {
				ex.sendResponseHeaders(failure, -1);
				ex.close();
				return;
			}
			Endpoint endpoint = routes.get(req.path);
			if (endpoint == null) {
				status = 404;
				throw new Failure("接口不存在：" + req.path);
			}
			Object result = endpoint.handle(req);
			reply.put("success", true);
			reply.put("msg", "");
			reply.put("data", result);
		} catch (Failure f) {
			reply.put("success", false);
			reply.put("msg", f.getMessage());
			reply.put("errorCode", f.errorCode);
		} catch (Exception e) {
			e.printStackTrace();
			reply.put("success", false);
			reply.put("msg", "服务器错误：" + e);
			reply.put("errorCode", 1);
		}
		if (req != null) {
			for (String c : req.setCookies) {
				ex.getResponseHeaders().add("Set-Cookie", c);
			}
		}
		byte[] body = Base64.getEncoder().encode(reply.toJSONString().getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Request read(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!basePath.isEmpty() && path.startsWith(basePath)) {
			path = path.substring(basePath.length());
		}
		Map<String, String> params = Forms.query(ex.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>());
		byte[] body = Forms.readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String lower = type == null ? "" : type.toLowerCase();
		JSONObject json = null;
		if (lower.contains("json")) {
			json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
		} else if (lower.startsWith("multipart/")) {
			Forms.texts(Forms.multipart(body, type), params);
		} else if (body.length > 0) {
			Forms.query(new String(body, StandardCharsets.UTF_8), params);
		}
		return new Request(this, ex.getRequestMethod(), path, params, json == null ? new JSONObject() : json,
				ex.getRequestHeaders().getFirst("Cookie"));
	}

	private void resolvePictures() {
		for (Object o : data.getJSONArray("recommends")) {
			JSONObject entry = (JSONObject) o;
			entry.put("path", picture(entry.getString("path")));
			JSONObject attribute = entry.getJSONObject("attribute");
			if (attribute != null && attribute.containsKey("path")) {
				attribute.put("path", picture(attribute.getString("path")));
			}
		}
		for (Object o : data.getJSONArray("recommendTopics")) {
			JSONObject entry = (JSONObject) o;
			entry.put("picPath", picture(entry.getString("picPath")));
		}
		picture("third-party/avatar.jpg");
	}

	private String picture(String key) {
		if (key == null || key.startsWith("http")) {
			return key;
		}
		storage.put(setting("qiniuNormalSpace"), key, Storage.placeholderJpeg(key));
		return setting("qiniuNormalBaseUrl") + key;
	}

	private static Map<String, String> readSettings(File file) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				Element e = (Element) n;
				map.put(e.getAttribute("name"), e.getTextContent().trim());
			}
		}
		return map;
	}
}
