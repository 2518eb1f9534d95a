// Replacement server: one REST request to the backend, with its fields, cookies and caller.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Request {
	public final Server server;
	public final String method;
	public final String path;
	public final Map<String, String> params;
	public final JSONObject json;
	public final String cookieHeader;
	final List<String> setCookies = new ArrayList<String>();

	Request(Server server, String method, String path, Map<String, String> params, JSONObject json, String cookieHeader) {
		this.server = server;
		this.method = method;
		this.path = path;
		this.params = params;
		this.json = json;
		this.cookieHeader = cookieHeader;
	}

	public String param(String name) {
		if (json.containsKey(name) && json.get(name) != null) {
			return json.getString(name);
		}
		return params.get(name);
	}

	public String uid() {
		return server.uidForCookie(cookieHeader);
	}

	public User user() {
		User u = server.users().get(uid());
		if (u == null) {
			throw new Failure("请先登录");
		}
		return u;
	}

	public void setCookie(String name, String value) {
		setCookies.add(name + "=" + value + "; Path=/");
	}
}
