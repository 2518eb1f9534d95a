// Replacement server: the backend's user table and login tokens, in memory.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Users {
	private final Map<String, User> byId = new LinkedHashMap<String, User>();
	private final Map<String, Set<String>> tokens = new HashMap<String, Set<String>>();
	private int nextId = 10001;

	public synchronized User get(String id) {
		return id == null ? null : byId.get(id);
	}

	public synchronized User find(String accountOrPhone) {
		if (accountOrPhone == null) {
			return null;
		}
		for (User u : byId.values()) {
			if (accountOrPhone.equals(u.account) || accountOrPhone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	public synchronized List<User> all() {
		return new ArrayList<User>(byId.values());
	}

	public synchronized User add(String phone, String password) {
		if (find(phone) != null) {
			throw new Failure("该手机号已注册");
		}
		User u = new User(String.valueOf(nextId++), phone, password);
		byId.put(u.id, u);
		return u;
	}

	public synchronized String newToken(String uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		Set<String> set = tokens.get(uid);
		if (set == null) {
			set = new HashSet<String>();
			tokens.put(uid, set);
		}
		set.add(token);
		return token;
	}

	public synchronized boolean hasToken(String uid, String token) {
		Set<String> set = tokens.get(uid);
		return set != null && token != null && set.contains(token);
	}

	public synchronized void endTokens(String uid) {
		tokens.remove(uid);
	}

	public static String imPassword(String password, String uid) {
		return hex("SHA-1", hex("MD5", password + uid) + "iPriteno");
	}

	static String hex(String algorithm, String text) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
