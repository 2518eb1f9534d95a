// Replacement server: one account of the backend's user table.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

public class User {
	public final String id;
	public String phone;
	public String account;
	public String password;
	public final JSONObject profile = new JSONObject();
	public JSONObject location;

	User(String id, String phone, String password) {
		this.id = id;
		this.phone = phone;
		this.account = phone;
		this.password = password;
		profile.put("userId", id);
	}

	public String imPassword() {
		return Users.imPassword(password, id);
	}
}
