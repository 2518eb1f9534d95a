// Replacement server: the backend's edit-my-info (details, album, tags, status, media intro) and settings endpoints.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MyInfo {
	private static final String CUSTOM = "99";

	private static final Set<String> named = ConcurrentHashMap.newKeySet();
	private static final Map<String, JSONObject> statuses = new ConcurrentHashMap<String, JSONObject>();
	private static final List<String> feedbacks = new ArrayList<String>();
	private static final Map<String, Integer> shares = new ConcurrentHashMap<String, Integer>();

	static void register(Server server) {
		Store store = server.store();
		server.route("/user/update-detail", req -> {
			User u = req.user();
			String nickName = req.param("nickName");
			if (isBlank(nickName)) {
				throw new Failure("昵称不能为空");
			}
			Integer sex = number(req.param("sex"), 0, 1, "性别不正确");
			Integer loveStatus = number(req.param("loveStatus"), 1, 5, "情感状态不正确");
			Integer price = number(req.param("price"), 0, Integer.MAX_VALUE, "价格应为整数");
			Integer serviceTime = number(req.param("serviceTime"), 0, Integer.MAX_VALUE, "服务时长应为整数");
			String birthday = req.param("birthday");
			LocalDate born = null;
			if (birthday != null) {
				try {
					born = LocalDate.parse(birthday.trim());
				} catch (DateTimeParseException e) {
					throw new Failure("生日格式不正确");
				}
				if (born.isAfter(LocalDate.now())) {
					throw new Failure("生日不能晚于今天");
				}
			}
			synchronized (u) {
				JSONObject p = u.profile;
				p.put("nickName", nickName.trim());
				String description = req.param("description");
				if (description != null) {
					p.put("description", description);
				}
				putIfGiven(p, "sex", sex);
				putIfGiven(p, "loveStatus", loveStatus);
				putIfGiven(p, "price", price);
				putIfGiven(p, "serviceTime", serviceTime);
				if (born != null) {
					p.put("birthday", born.toString());
					p.put("age", Period.between(born, LocalDate.now()).getYears());
					p.put("constellation", User.constellation(born.getMonthValue(), born.getDayOfMonth()));
				}
			}
			return null;
		});
		server.route("/upload/picture", req -> {
			User u = req.user();
			String path = req.param("path");
			String previewPath = req.param("previewPath");
			if (!stored(server, path) || !stored(server, previewPath)) {
				throw new Failure("图片不存在，请重新上传");
			}
			synchronized (u) {
				JSONArray pics = array(u, "userPicPojos");
				int sort = 0;
				for (Object o : pics) {
					sort = Math.max(sort, ((JSONObject) o).getIntValue("sort"));
				}
				JSONObject pic = new JSONObject();
				pic.put("id", Integer.valueOf(store.newId()));
				pic.put("userId", u.id);
				pic.put("path", path);
				pic.put("previewPath", previewPath);
				pic.put("sort", sort + 1);
				pic.put("isHead", 0);
				pics.add(pic);
				return pic;
			}
		});
		server.route("/user-pic/update", req -> {
			User u = req.user();
			synchronized (u) {
				JSONObject pic = find(array(u, "userPicPojos"), req.param("id"), "照片不存在");
				if (!"1".equals(req.param("isHead"))) {
					throw new Failure("不支持的操作");
				}
				for (Object o : array(u, "userPicPojos")) {
					((JSONObject) o).put("isHead", 0);
				}
				pic.put("isHead", 1);
				u.profile.put("path", pic.getString("path"));
				u.profile.put("previewPath", pic.getString("previewPath"));
				return pic;
			}
		});
		server.route("/user-pic/delete-list", req -> {
			User u = req.user();
			String ids = req.param("ids");
			if (isBlank(ids)) {
				throw new Failure("请选择照片");
			}
			synchronized (u) {
				JSONArray pics = array(u, "userPicPojos");
				List<JSONObject> gone = new ArrayList<JSONObject>();
				for (String id : ids.split(",")) {
					gone.add(find(pics, id.trim(), "照片不存在"));
				}
				pics.removeAll(gone);
				return gone.size();
			}
		});
		server.route("/tag/query-list-all", req -> server.data().getJSONArray("tags"));
		server.route("/tag-user/query-selected", req -> {
			User u = req.user();
			synchronized (u) {
				JSONArray tags = u.profile.getJSONArray("tagList");
				return tags == null ? new JSONArray() : tags.clone();
			}
		});
		server.route("/tag-user/update", req -> {
			User u = req.user();
			String tagId = req.param("tagId");
			String tagName = chosenName(server.data().getJSONArray("tags"), tagId, req.param("tagName"), "标签");
			synchronized (u) {
				JSONArray tags = array(u, "tagList");
				for (Object o : tags) {
					JSONObject t = (JSONObject) o;
					if (tagName.equals(t.getString("tagName"))) {
						throw new Failure("已添加该标签");
					}
				}
				JSONObject tag = new JSONObject();
				Integer id = Integer.valueOf(store.newId());
				tag.put("id", id);
				tag.put("tagId", Integer.valueOf(tagId));
				tag.put("tagName", tagName);
				tag.put("userId", u.id);
				tags.add(tag);
				return id;
			}
		});
		server.route("/tag-user/delete", req -> {
			User u = req.user();
			synchronized (u) {
				JSONArray tags = array(u, "tagList");
				tags.remove(find(tags, req.param("id"), "标签不存在"));
				return null;
			}
		});
		server.route("/status/query-list-all", req -> server.data().getJSONArray("statuses"));
		server.route("/status-user/query-last", req -> {
			JSONObject status = statuses.get(req.user().id);
			if (status == null) {
				throw new Failure("尚未设置状态");
			}
			return status;
		});
		server.route("/status-user/update", req -> {
			User u = req.user();
			String statusId = req.param("statusId");
			String name = chosenName(server.data().getJSONArray("statuses"), statusId, req.param("statusName"), "状态");
			JSONObject status = new JSONObject();
			Integer id = Integer.valueOf(store.newId());
			status.put("id", id);
			status.put("statusId", Integer.valueOf(statusId));
			status.put("statusName", name);
			status.put("userId", u.id);
			synchronized (u) {
				statuses.put(u.id, status);
				u.profile.put("status", name);
			}
			return id;
		});
		server.route("/user-media/add", req -> {
			User u = req.user();
			String type = mediaType(req);
			synchronized (u) {
				JSONArray medias = array(u, "userMedias");
				for (Object o : medias.toArray()) {
					if (type.equals(((JSONObject) o).getString("mediaType"))) {
						medias.remove(o);
					}
				}
				JSONObject media = new JSONObject();
				media.put("id", Integer.valueOf(store.newId()));
				media.put("userId", u.id);
				media.put("mediaType", type);
				fillMedia(server, media, req);
				medias.add(media);
				return media;
			}
		});
		server.route("/user-media/update", req -> {
			User u = req.user();
			String type = mediaType(req);
			synchronized (u) {
				JSONObject media = find(array(u, "userMedias"), req.param("id"), "介绍不存在");
				if (!type.equals(media.getString("mediaType"))) {
					throw new Failure("介绍类型不符");
				}
				fillMedia(server, media, req);
				return media;
			}
		});
		server.route("/user-media/remove", req -> {
			User u = req.user();
			synchronized (u) {
				JSONArray medias = array(u, "userMedias");
				medias.remove(find(medias, req.param("id"), "介绍不存在"));
				return null;
			}
		});
		server.route("/user/query-account", req -> {
			User u = req.user();
			return named.contains(u.id) ? u.account : "";
		});
		server.route("/user/update-account", req -> {
			User u = req.user();
			String account = req.param("newUserAccount");
			if (isBlank(account)) {
				throw new Failure("账号不能为空");
			}
			account = account.trim();
			if (account.length() > 20 || account.matches("\\d+")) {
				throw new Failure("账号不可超过20位，且不能全为数字");
			}
			synchronized (MyInfo.class) {
				if (named.contains(u.id)) {
					throw new Failure("账号只能设置一次");
				}
				if (server.users().find(account) != null) {
					throw new Failure("该账号已被使用");
				}
				u.account = account;
				named.add(u.id);
			}
			req.setCookie("userAccount", account);
			return null;
		});
		server.route("/user/change-by-old", req -> {
			User u = req.user();
			String password = req.param("password");
			if (!u.password.equals(req.param("oldPassword"))) {
				throw new Failure("原密码错误");
			}
			if (password == null || password.length() < 6) {
				throw new Failure("密码不可少于六位");
			}
			u.password = password;
			return null;
		});
		server.route("/user/query-phone", req -> req.user().phone);
		server.route("/user/send-bund-msg", req -> {
			User u = req.user();
			String phone = req.param("phone");
			if (phone != null && phone.equals(u.phone)) {
				throw new Failure("已绑定该手机号");
			}
			if (server.users().find(phone) != null) {
				throw new Failure("该手机号已被使用");
			}
			JSONObject data = new JSONObject();
			data.put("checkId", server.sendCode(phone));
			return data;
		});
		server.route("/user/check-bund-msg", req -> {
			User u = req.user();
			String phone = server.checkCode(req.param("checkId"), req.param("code"));
			synchronized (MyInfo.class) {
				if (server.users().find(phone) != null) {
					throw new Failure("该手机号已被使用");
				}
				if (u.account.equals(u.phone)) {
					u.account = phone;
					req.setCookie("userAccount", phone);
				}
				u.phone = phone;
			}
			return null;
		});
		server.route("/feedback", req -> {
			String content = req.param("content");
			if (isBlank(content)) {
				throw new Failure("输入的信息不能为空");
			}
			String contact = req.param("contact");
			synchronized (feedbacks) {
				feedbacks.add((contact == null ? "" : contact) + ":" + content);
			}
			return null;
		});
		server.route("/social-share/reward", req -> shares.merge(req.user().id, 1, Integer::sum));
	}

	public static List<String> feedbacks(Server server) {
		synchronized (feedbacks) {
			return new ArrayList<String>(feedbacks);
		}
	}

	public static int shares(Server server, String uid) {
		return shares.getOrDefault(uid, 0);
	}

	private static String mediaType(Request req) {
		String type = req.param("mediaType");
		if (!"1".equals(type) && !"2".equals(type)) {
			throw new Failure("介绍类型不正确");
		}
		return type;
	}

	private static void fillMedia(Server server, JSONObject media, Request req) {
		String path = req.param("mediaPath");
		if (!stored(server, path) && !storedMedia(server, path)) {
			throw new Failure("文件不存在，请重新上传");
		}
		String preview = req.param("previewPath");
		if (preview != null && !stored(server, preview) && !storedMedia(server, preview)) {
			throw new Failure("截图不存在，请重新上传");
		}
		media.put("mediaPath", path);
		media.put("previewPath", preview);
		media.put("duration", number(req.param("duration"), 0, Integer.MAX_VALUE, "时长不正确"));
	}

	private static String chosenName(JSONArray defaults, String id, String name, String what) {
		if (CUSTOM.equals(id)) {
			if (isBlank(name)) {
				throw new Failure("请填写添加" + what + "名");
			}
			if (name.length() > 10) {
				throw new Failure("最多输入十个汉字或字符");
			}
			return name;
		}
		for (Object o : defaults) {
			JSONObject d = (JSONObject) o;
			if (d.getString("id").equals(id)) {
				return d.getString("name");
			}
		}
		throw new Failure(what + "不存在");
	}

	private static boolean stored(Server server, String key) {
		if (key == null) {
			return false;
		}
		int slash = key.indexOf('/');
		return slash > 0 && server.storage().get(key.substring(0, slash), key) != null;
	}

	private static boolean storedMedia(Server server, String key) {
		return key != null && server.storage().get(server.setting("qiniuVideoSpace"), key) != null;
	}

	private static JSONArray array(User u, String key) {
		JSONArray a = u.profile.getJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			u.profile.put(key, a);
		}
		return a;
	}

	private static JSONObject find(JSONArray rows, String id, String missing) {
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			if (row.getString("id").equals(id)) {
				return row;
			}
		}
		throw new Failure(missing);
	}

	private static Integer number(String text, int min, int max, String wrong) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			int n = Integer.parseInt(text.trim());
			if (n < min || n > max) {
				throw new Failure(wrong);
			}
			return n;
		} catch (NumberFormatException e) {
			throw new Failure(wrong);
		}
	}

	private static void putIfGiven(JSONObject p, String key, Integer value) {
		if (value != null) {
			p.put(key, value);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
