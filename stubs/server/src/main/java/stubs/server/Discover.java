// Replacement server: the backend's discover endpoints (people list with filters, banner, province and city tables).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Discover {

	static void register(Server server) {
		// The caller's lastLoginTime is refreshed, the filters are read straight from the request
		// parameters, and Store.page cuts the sorted rows by index and pageSize.
		server.route("/user-list/query-list", req -> {
			User me = req.user();
			me.profile.put("lastLoginTime", Store.now());
			return Store.page(rows(server, me, req::param), req.param("index"), req.param("pageSize"));
		});
		server.route("/recommend/query-list-all", req -> {
			JSONArray list = new JSONArray();
			for (Object o : server.data().getJSONArray("recommends")) {
				// Entries are copied so that callers get objects separate from the shared data
				// entries.
				list.add(((JSONObject) o).clone());
			}
			return list;
		});
		server.route("/area/query-version", req -> {
			JSONObject area = server.data().getJSONObject("area");
			JSONObject data = new JSONObject();
			// Reads under the area lock, the same lock addCity takes while it bumps the version.
			synchronized (area) {
				data.put("version", area.getString("version"));
			}
			return data;
		});
		server.route("/area/query-list-all", req -> {
			JSONObject area = server.data().getJSONObject("area");
			JSONObject data = new JSONObject();
			JSONArray provinces = new JSONArray();
			JSONArray cities = new JSONArray();
			// The version and both lists are read under one lock so they match each other; id and
			// name are renamed to the client's provinceId, cityId and name keys.
			synchronized (area) {
				data.put("version", area.getString("version"));
				for (Object o : area.getJSONArray("provinceList")) {
					JSONObject p = (JSONObject) o;
					JSONObject item = new JSONObject();
					item.put("provinceId", p.getString("id"));
					item.put("provinceName", p.getString("name"));
					provinces.add(item);
				}
				for (Object o : area.getJSONArray("cityList")) {
					JSONObject c = (JSONObject) o;
					JSONObject item = new JSONObject();
					item.put("cityId", c.getString("id"));
					item.put("cityName", c.getString("name"));
					item.put("provinceId", c.getString("provinceId"));
					cities.add(item);
				}
			}
			data.put("provinceList", provinces);
			data.put("cityList", cities);
			return data;
		});
	}

	private static List<JSONObject> rows(Server server, User me, Function<String, String> filter) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (User u : server.users().all()) {
			// The caller and users whose sex is not set (getInteger gives null) are never listed.
			if (u != me && u.profile.getInteger("sex") != null && matches(u, filter)) {
				rows.add(row(u));
			}
		}
		// Sorts by lastLoginTime descending, with a missing time treated as "" so it comes last;
		// ties go to the higher id. Two users who never logged in, with ids 7 and 3, come out as 7
		// then 3.
		rows.sort((a, b) -> {
			String ta = a.getJSONObject("userDetail").getString("lastLoginTime");
			String tb = b.getJSONObject("userDetail").getString("lastLoginTime");
			int c = (tb == null ? "" : tb).compareTo(ta == null ? "" : ta);
			return c != 0 ? c : Integer.compare(b.getJSONObject("userDetail").getIntValue("id"),
					a.getJSONObject("userDetail").getIntValue("id"));
		});
		return rows;
	}

	/**
	 * Each filter applies only when it is non-empty. Age bands are 1 before 1980, 2 for the 1980s,
	 * 3 for the 1990s and 4 for anything later, so 1995 passes only "3"; with an age filter set,
	 * users without a birth date are dropped.
	 */
	private static boolean matches(User u, Function<String, String> filter) {
		String sex = filter.apply("sex");
		if (notEmpty(sex) && !sex.equals(String.valueOf(u.profile.getInteger("sex")))) {
			return false;
		}
		String age = filter.apply("age");
		if (notEmpty(age)) {
			int[] birth = u.birth();
			if (birth == null) {
				return false;
			}
			int year = birth[0];
			int band = year < 1980 ? 1 : year < 1990 ? 2 : year < 2000 ? 3 : 4;
			if (!age.equals(String.valueOf(band))) {
				return false;
			}
		}
		String constellation = filter.apply("constellation");
		if (notEmpty(constellation) && !constellation.equals(u.constellation())) {
			return false;
		}
		String cityId = filter.apply("cityId");
		// A cityId filter needs a stored location whose cityId equals the filter.
		return !notEmpty(cityId) || (u.location != null && cityId.equals(u.location.getString("cityId")));
	}

	private static JSONObject row(User u) {
		JSONObject p = u.profile;
		// The picture is previewPath when non-empty, else path, else "".
		String headPic = notEmpty(p.getString("previewPath")) ? p.getString("previewPath")
				: notEmpty(p.getString("path")) ? p.getString("path") : "";
		String status = p.getString("status") == null ? "" : p.getString("status");
		JSONObject detail = new JSONObject();
		// Integer.valueOf here needs u.id to be numeric.
		detail.put("id", Integer.valueOf(u.id));
		detail.put("userId", u.id);
		detail.put("nickName", p.getString("nickName"));
		detail.put("description", p.getString("description"));
		detail.put("headPic", headPic);
		detail.put("score", p.getString("score"));
		detail.put("age", u.age());
		detail.put("constellation", u.constellation());
		detail.put("loveStatus", p.getInteger("loveStatus"));
		detail.put("serviceTime", p.getInteger("serviceTime"));
		detail.put("sex", p.getInteger("sex"));
		detail.put("birthday", p.getString("birthday"));
		detail.put("price", p.getInteger("price"));
		detail.put("lastLoginTime", p.getString("lastLoginTime"));
		detail.put("showLocation", p.getInteger("showLocation") == null ? 1 : p.getInteger("showLocation"));
		detail.put("status", status);
		JSONObject row = new JSONObject();
		row.put("headPic", headPic);
		row.put("status", status);
		row.put("userMedias", p.getJSONArray("userMedias") == null ? new JSONArray() : p.getJSONArray("userMedias"));
		row.put("tagList", p.getJSONArray("tagList") == null ? new JSONArray() : p.getJSONArray("tagList"));
		row.put("userDetail", detail);
		if (u.location != null) {
			// The row gets a copy of the location with id removed and userId added.
			JSONObject loc = (JSONObject) u.location.clone();
			loc.remove("id");
			loc.put("userId", u.id);
			row.put("userLoc", loc);
		}
		return row;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static int listedFor(Server server, String uid) {
		// A filter that returns null for every name disables all checks, so the count is how many
		// other users with a sex set would be listed.
		return rows(server, user(server, uid), name -> null).size();
	}

	public static void markLogin(Server server, String uid) {
		user(server, uid).profile.put("lastLoginTime", Store.now());
	}

	public static void giveSexAndBirthday(Server server, String uid, int sex, String birthday) {
		User u = user(server, uid);
		u.profile.put("sex", sex);
		u.profile.put("birthday", birthday);
	}

	public static void giveTags(Server server, String uid, List<String> tagNames) {
		User u = user(server, uid);
		JSONArray tags = new JSONArray();
		// When several tags share a name, the last one wins. An unknown name throws before tagList
		// is replaced, so the profile keeps its old tags.
		for (String name : tagNames) {
			JSONObject tag = null;
			for (Object o : server.data().getJSONArray("tags")) {
				if (name.equals(((JSONObject) o).getString("name"))) {
					tag = (JSONObject) o;
				}
			}
			if (tag == null) {
				throw new Failure("标签不存在：" + name);
			}
			JSONObject item = new JSONObject();
			item.put("tagId", tag.getInteger("id"));
			item.put("tagName", name);
			item.put("userId", uid);
			tags.add(item);
		}
		u.profile.put("tagList", tags);
	}

	public static void giveStatus(Server server, String uid, String status) {
		user(server, uid).profile.put("status", status);
	}

	public static void giveMedia(Server server, String uid, String mediaType, String mediaPath, String previewPath, int duration) {
		User u = user(server, uid);
		JSONObject media = new JSONObject();
		media.put("id", Integer.valueOf(server.store().newId()));
		media.put("userId", uid);
		media.put("mediaType", mediaType);
		media.put("mediaPath", mediaPath);
		media.put("previewPath", previewPath);
		media.put("duration", duration);
		// The lock on the profile makes sure that concurrent calls create the media list only once
		// and add to that same list.
		synchronized (u.profile) {
			JSONArray medias = u.profile.getJSONArray("userMedias");
			if (medias == null) {
				medias = new JSONArray();
				u.profile.put("userMedias", medias);
			}
			medias.add(media);
		}
	}

	public static void giveLocation(Server server, String uid, String province, String city, String cityId) {
		JSONObject loc = new JSONObject();
		loc.put("addr", province + city);
		loc.put("street", "");
		loc.put("city", city);
		loc.put("cityId", cityId);
		loc.put("province", province);
		loc.put("latitude", 0d);
		loc.put("longtitude", 0d);
		loc.put("district", "");
		user(server, uid).location = loc;
	}

	public static String addCity(Server server, String provinceId, String cityName) {
		JSONObject area = server.data().getJSONObject("area");
		synchronized (area) {
			JSONArray cities = area.getJSONArray("cityList");
			JSONObject city = new JSONObject();
			// The new id is the list size plus one, so 10 cities give 11. The version goes up by
			// one, "3" becoming "4", so a client comparing query-version sees a change.
			city.put("id", cities.size() + 1);
			city.put("name", cityName);
			city.put("provinceId", Integer.valueOf(provinceId));
			cities.add(city);
			String version = String.valueOf(Integer.parseInt(area.getString("version")) + 1);
			area.put("version", version);
			return version;
		}
	}

	private static User user(Server server, String uid) {
		User u = server.users().get(uid);
		// Unlike server.users().get, an unknown id is rejected with a Failure instead of a null.
		if (u == null) {
			throw new Failure("用户不存在");
		}
		return u;
	}
}
