// Replacement server: one account of the backend's user table.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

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

	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
			"处女座", "天秤座", "天蝎座", "射手座" };
	/** The day of each month on which its second sign begins. */
	private static final int[] CONSTELLATION_STARTS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	static String constellation(int month, int day) {
		return day < CONSTELLATION_STARTS[month - 1] ? CONSTELLATIONS[month - 1] : CONSTELLATIONS[month % 12];
	}

	/** Year, month and day of the profile's birthday (yyyy-M-d), or null when it has none. */
	int[] birth() {
		String birthday = profile.getString("birthday");
		if (birthday == null || !birthday.trim().matches("\\d{4}-(0?[1-9]|1[0-2])-\\d{1,2}.*")) {
			return null;
		}
		String[] parts = birthday.trim().split("[- ]");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
	}

	/** The profile's age, else the app's own count from the birth year (this year - birth year + 1); null when neither is known. */
	Integer age() {
		if (profile.getInteger("age") != null) {
			return profile.getInteger("age");
		}
		int[] b = birth();
		return b == null ? null : LocalDate.now().getYear() - b[0] + 1;
	}

	/** The profile's constellation, else the one of the birthday; null when neither is known. */
	String constellation() {
		String given = profile.getString("constellation");
		if (given != null && !given.isEmpty()) {
			return given;
		}
		int[] b = birth();
		return b == null ? null : constellation(b[1], b[2]);
	}

	public String imPassword() {
		return Users.imPassword(password, id);
	}
}
