// Replacement server: the backend's registration, login and logout endpoints.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.TimeZone;

class Accounts {
	static void register(Server server) {
		// The phone must not belong to any user yet; the returned checkId is what the client later
		// sends, with the code, to regist/complete, where checkCode has to resolve it back to this
		// same phone.
		server.route("/regist/send-code", req -> {
			String phone = req.param("phone");
			if (server.users().find(phone) != null) {
				throw new Failure("该手机号已注册");
			}
			JSONObject data = new JSONObject();
			data.put("checkId", server.sendCode(phone));
			return data;
		});
		server.route("/regist/complete", req -> {
			complete(server, req);
			return null;
		});
		server.route("/regist/completeWithThird", req -> {
			// The third-party link is stored as "type:uid" (type wx, uid 42 gives "wx:42"), which
			// is the exact string loginWithThird compares against.
			complete(server, req).profile.put("thirdId", req.param("type") + ":" + req.param("uid"));
			return null;
		});
		// Scans every user, and the first one whose stored thirdId equals "type:uid" is logged in
		// with a fresh token; with no such user the Failure carries the extra code 1100000.
		server.route("/status/loginWithThird", req -> {
			String thirdId = req.param("type") + ":" + req.param("uid");
			for (User u : server.users().all()) {
				if (thirdId.equals(u.profile.getString("thirdId"))) {
					return login(req, u, server.users().newToken(u.id));
				}
			}
			throw new Failure("该账号尚未注册", 1100000);
		});
		server.route("/check/send-msg", req -> {
			// The phone parameter takes precedence, and receiverTel is read only when phone is
			// absent; unlike send-code, this endpoint requires the phone to be registered already.
			String phone = req.param("phone") != null ? req.param("phone") : req.param("receiverTel");
			if (server.users().find(phone) == null) {
				throw new Failure("该手机号尚未注册");
			}
			JSONObject data = new JSONObject();
			data.put("checkId", server.sendCode(phone));
			return data;
		});
		// Resets a password: the length is checked before the code, the user is the one whose
		// phone checkCode returns, and endTokens is called afterwards so previously issued tokens
		// stop passing login-by-token.
		server.route("/check/check-phone", req -> {
			String password = req.param("password");
			if (password == null || password.length() < 6) {
				throw new Failure("密码不可少于六位");
			}
			User u = server.users().find(server.checkCode(req.param("checkId"), req.param("code")));
			u.password = password;
			server.users().endTokens(u.id);
			return null;
		});
		server.route("/system-info/query-time-zone", req -> {
			JSONObject timeZone = new JSONObject();
			timeZone.put("ID", TimeZone.getDefault().getID());
			JSONObject data = new JSONObject();
			data.put("time", Store.now());
			data.put("timeZone", timeZone);
			return data;
		});
		server.route("/status/login", req -> {
			User u = server.users().find(req.param("userAccount"));
			// An unknown account and a wrong password give the same message.
			if (u == null || !u.password.equals(req.param("password"))) {
				throw new Failure("账号或密码错误");
			}
			return login(req, u, server.users().newToken(u.id));
		});
		// Reuses the token the client presents instead of issuing a new one, so the token stays
		// valid until endTokens runs for this user.
		server.route("/status/login-by-token", req -> {
			User u = server.users().get(req.param("userId"));
			String token = req.param("loginToken");
			if (u == null || !server.users().hasToken(u.id, token)) {
				throw new Failure("登录已失效，请重新登录");
			}
			return login(req, u, token);
		});
		server.route("/status/logout", req -> {
			User u = req.user();
			// endTokens is given only the user id, so the call is not tied to the token of this
			// request.
			server.users().endTokens(u.id);
			return null;
		});
	}

	/**
	 * Checks run in a fixed order: the phone is free, the nickname is not blank, the password has
	 * at least six characters, then the code resolves to this phone. The user is added only after
	 * all of them pass, so a failed attempt leaves no user behind.
	 */
	private static User complete(Server server, Request req) {
		String phone = req.param("phone");
		String password = req.param("password");
		String nickName = req.param("nickName");
		if (server.users().find(phone) != null) {
			throw new Failure("该手机号已注册");
		}
		if (isBlank(nickName)) {
			throw new Failure("昵称不能为空");
		}
		if (password == null || password.length() < 6) {
			throw new Failure("密码不可少于六位");
		}
		if (!server.checkCode(req.param("checkId"), req.param("code")).equals(phone)) {
			throw new Failure("验证码错误");
		}
		User u = server.users().add(phone, password);
		u.profile.put("nickName", nickName);
		// When the JSON body has a sex key, its JSON value and type are kept (a number stays a
		// number); otherwise the string parameter is stored.
		u.profile.put("sex", req.json.containsKey("sex") ? req.json.get("sex") : req.params.get("sex"));
		String birthday = req.param("birthday");
		u.profile.put("birthday", birthday == null ? null : birthday.trim());
		u.profile.put("path", req.param("path"));
		u.profile.put("previewPath", req.param("previewPath"));
		return u;
	}

	/**
	 * A sent addrInfo replaces the stored location, and an absent one keeps the old location. The
	 * userId and userAccount cookies are set, and the reply nests the token as token.loginToken
	 * next to imPassword.
	 */
	private static JSONObject login(Request req, User u, String token) {
		JSONObject addrInfo = req.json.getJSONObject("addrInfo");
		if (addrInfo != null) {
			u.location = addrInfo;
		}
		req.setCookie("userId", u.id);
		req.setCookie("userAccount", u.account);
		JSONObject data = new JSONObject();
		data.put("imPassword", u.imPassword());
		JSONObject t = new JSONObject();
		t.put("loginToken", token);
		data.put("token", t);
		return data;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
