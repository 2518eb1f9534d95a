// Replacement server: the backend's endpoints behind another user's page (detail, follow, block, report, gift, appointment).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserPage {
	private static final Map<String, Integer> blockIds = new ConcurrentHashMap<String, Integer>();
	private static final Set<String> undelivered = ConcurrentHashMap.newKeySet();

	static void register(Server server) {
		Store store = server.store();
		server.route("/user/query-other-detail", req -> detail(server, req.uid(), other(server, req.param("queryUserId"))));
		server.route("/user-relations/follow", req -> {
			User me = req.user();
			User other = other(server, req.param("follow"));
			checkReachable(store, me.id, other.id, "不能关注自己");
			store.follow(me.id, other.id);
			return null;
		});
		server.route("/user-relations/unfollow", req -> {
			User me = req.user();
			if (!store.follows.remove(me.id + ">" + other(server, req.param("follow")).id)) {
				throw new Failure("尚未关注该用户");
			}
			return null;
		});
		server.route("/black-list/block", req -> {
			User me = req.user();
			User other = other(server, req.param("blockUser"));
			if (me.id.equals(other.id)) {
				throw new Failure("不能拉黑自己");
			}
			String key = me.id + ">" + other.id;
			if (!store.blocks.add(key)) {
				throw new Failure("已拉黑该用户");
			}
			blockIds.put(key, Integer.valueOf(store.newId()));
			return null;
		});
		server.route("/black-list/unblock", req -> {
			User me = req.user();
			String key = me.id + ">" + other(server, req.param("blockUser")).id;
			if (!store.blocks.remove(key)) {
				throw new Failure("未拉黑该用户");
			}
			blockIds.remove(key);
			return null;
		});
		server.route("/black-list/query-list", req -> {
			User me = req.user();
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (String key : store.blocks) {
				String[] p = key.split(">", 2);
				User blocked = server.users().get(p[1]);
				if (p[0].equals(me.id) && blocked != null) {
					JSONObject row = new JSONObject();
					row.put("id", blockIds.computeIfAbsent(key, k -> Integer.valueOf(store.newId())));
					row.put("optUser", me.id);
					row.put("blockUser", blocked.id);
					row.put("blockUserNick", blocked.profile.getString("nickName"));
					rows.add(row);
				}
			}
			rows.sort((a, b) -> b.getInteger("id").compareTo(a.getInteger("id")));
			return Store.page(rows, req.param("index"), req.param("pageSize"));
		});
		server.route("/tipoff/update", req -> {
			User me = req.user();
			User other = other(server, req.param("wrongdoerId"));
			String content = req.param("content");
			if (content == null || content.trim().isEmpty()) {
				throw new Failure("举报内容不能为空");
			}
			JSONObject tipoff = new JSONObject();
			tipoff.put("id", store.newId());
			tipoff.put("reporterId", me.id);
			tipoff.put("wrongdoerId", other.id);
			tipoff.put("content", content);
			tipoff.put("addTime", Store.now());
			store.tipoffs.add(tipoff);
			return null;
		});
		server.route("/gift/update", req -> {
			User me = req.user();
			User other = other(server, req.param("receiverId"));
			if (me.id.equals(other.id)) {
				throw new Failure("不能赠送给自己");
			}
			String text = req.param("amount");
			int amount;
			try {
				amount = Integer.parseInt(text == null ? "" : text.trim());
			} catch (NumberFormatException e) {
				throw new Failure("金额输入非法");
			}
			if (amount <= 0) {
				throw new Failure("金额输入非法");
			}
			synchronized (store.accountLogs) {
				if (store.balance(me.id) < amount) {
					throw new Failure("倾币余额不足，请先充值");
				}
				store.addAccountLog(me.id, 21, -amount, "赠送倾币，" + nick(other));
				store.addAccountLog(other.id, 11, amount, "收到赠送，" + nick(me));
			}
			return null;
		});
		server.pomelo().handle("chat.appointmentHandler.createAppointment", (uid, body) -> {
			JSONObject res = new JSONObject();
			User me = server.users().get(uid);
			User other = server.users().get(body.getString("targetId"));
			String content = body.getString("content");
			if (me == null || other == null || me == other || store.blocks(me.id, other.id) || store.blocks(other.id, me.id)) {
				res.put("result", false);
				return res;
			}
			JSONObject a = new JSONObject();
			a.put("id", store.newId());
			a.put("senderId", me.id);
			a.put("senderNick", nick(me));
			a.put("senderAvatar", headPic(me));
			a.put("receiverId", other.id);
			a.put("receiverNick", nick(other));
			a.put("receiverAvatar", headPic(other));
			a.put("snippet", content == null ? "" : content);
			a.put("appointmentTime", body.getString("appointmentTime"));
			a.put("status", "1");
			a.put("addTime", Store.now());
			store.appointments.add(a);
			if (server.pomelo().isOnline(other.id)) {
				JSONObject push = new JSONObject();
				push.put("appointment", a.clone());
				server.pomelo().push(other.id, "onCreateAppointment", push);
			} else {
				undelivered.add(a.getString("id"));
			}
			res.put("result", true);
			return res;
		});
		server.pomelo().addEnterListener(uid -> {
			JSONArray list = new JSONArray();
			for (JSONObject a : Store.select(store.appointments, a -> uid.equals(a.getString("receiverId")))) {
				if (undelivered.remove(a.getString("id"))) {
					list.add(a.clone());
				}
			}
			if (!list.isEmpty()) {
				JSONObject push = new JSONObject();
				push.put("msglist", list);
				server.pomelo().push(uid, "onUnReadApplyMsgList", push);
			}
		});
	}

	public static void editProfile(Server server, String uid, String key, Object value) {
		other(server, uid).profile.put(key, value);
	}

	public static void giveTags(Server server, String uid, List<String> names) {
		JSONArray tags = new JSONArray();
		for (String name : names) {
			JSONObject tag = new JSONObject();
			tag.put("id", Integer.valueOf(server.store().newId()));
			tag.put("tagId", 99);
			tag.put("tagName", name);
			tag.put("userId", uid);
			tags.add(tag);
		}
		other(server, uid).profile.put("tagList", tags);
	}

	public static void addPhoto(Server server, String uid, String path, String previewPath) {
		JSONObject p = other(server, uid).profile;
		synchronized (p) {
			JSONArray pics = array(p, "userPicPojos");
			JSONObject pic = new JSONObject();
			pic.put("id", Integer.valueOf(server.store().newId()));
			pic.put("userId", uid);
			pic.put("path", path);
			pic.put("previewPath", previewPath);
			pic.put("sort", pics.size() + 1);
			pics.add(pic);
			p.put("userPicPojos", pics);
		}
	}

	public static void addMedia(Server server, String uid, int mediaType, String mediaPath, String previewPath, long duration) {
		JSONObject p = other(server, uid).profile;
		synchronized (p) {
			JSONArray medias = array(p, "userMedias");
			JSONObject media = new JSONObject();
			media.put("id", Integer.valueOf(server.store().newId()));
			media.put("userId", uid);
			media.put("mediaType", mediaType);
			media.put("mediaPath", mediaPath);
			media.put("previewPath", previewPath);
			media.put("duration", String.valueOf(duration));
			medias.add(media);
			p.put("userMedias", medias);
		}
	}

	public static void postTalk(Server server, String uid, String content, String picPreviewKey) {
		JSONArray pics = new JSONArray();
		if (picPreviewKey != null) {
			server.storage().put(server.setting("qiniuTalkPicSpace"), picPreviewKey, Storage.placeholderJpeg(picPreviewKey));
			server.storage().put(server.setting("qiniuTalkPicPreviewSpace"), picPreviewKey, Storage.placeholderJpeg(picPreviewKey));
			JSONObject pic = new JSONObject();
			pic.put("path", picPreviewKey);
			pic.put("previewPath", picPreviewKey);
			pics.add(pic);
		}
		JSONObject ext = new JSONObject();
		ext.put("content", content);
		Moments.of(server).insert(uid, ext, pics, null);
	}

	public static void locate(Server server, String uid, String city) {
		JSONObject loc = new JSONObject();
		loc.put("city", city);
		other(server, uid).location = loc;
	}

	public static void topUp(Server server, String uid, int amount) {
		server.store().addAccountLog(other(server, uid).id, 10, amount, "充值，" + amount);
	}

	public static List<String> appointmentsTo(Server server, String uid) {
		List<String> list = new ArrayList<String>();
		for (JSONObject a : Store.select(server.store().appointments, a -> uid.equals(a.getString("receiverId")))) {
			list.add(a.getString("senderId") + ":" + a.getString("snippet"));
		}
		return list;
	}

	public static List<String> tipoffsAgainst(Server server, String uid) {
		List<String> list = new ArrayList<String>();
		for (JSONObject t : Store.select(server.store().tipoffs, t -> uid.equals(t.getString("wrongdoerId")))) {
			list.add(t.getString("reporterId") + ":" + t.getString("content"));
		}
		return list;
	}

	private static JSONObject detail(Server server, String viewer, User u) {
		Store store = server.store();
		JSONObject p = u.profile;
		JSONObject d = new JSONObject();
		d.put("id", Integer.valueOf(u.id));
		d.put("userId", u.id);
		d.put("nickName", p.getString("nickName"));
		d.put("description", p.getString("description"));
		d.put("score", p.getString("score"));
		d.put("age", u.age());
		d.put("constellation", u.constellation());
		d.put("loveStatus", p.getInteger("loveStatus") != null ? p.getInteger("loveStatus") : Integer.valueOf(1));
		d.put("serviceTime", p.getInteger("serviceTime") != null ? p.getInteger("serviceTime") : Integer.valueOf(0));
		d.put("sex", p.getInteger("sex"));
		d.put("birthday", p.getString("birthday"));
		d.put("price", p.getInteger("price") != null ? p.getInteger("price") : Integer.valueOf(0));
		d.put("lastLoginTime", p.getString("lastLoginTime"));
		d.put("showLocation", p.getInteger("showLocation") != null ? p.getInteger("showLocation") : Integer.valueOf(1));
		JSONObject data = new JSONObject();
		data.put("userDetail", d);
		data.put("headPic", headPic(u));
		data.put("status", p.getString("status") == null ? "" : p.getString("status"));
		data.put("blockUser", flag(viewer != null && store.blocks(viewer, u.id)));
		data.put("blockMe", flag(viewer != null && store.blocks(u.id, viewer)));
		data.put("followUser", flag(viewer != null && store.follows(viewer, u.id)));
		data.put("followMe", flag(viewer != null && store.follows(u.id, viewer)));
		data.put("tagList", array(p, "tagList"));
		data.put("userPicPojos", array(p, "userPicPojos"));
		data.put("userMedias", array(p, "userMedias"));
		JSONObject talk = latestTalk(server, u.id);
		if (talk != null) {
			data.put("talkLastestPojo", talk);
		}
		if (u.location != null && u.location.getString("city") != null) {
			JSONObject loc = new JSONObject();
			loc.put("userId", u.id);
			loc.put("city", u.location.getString("city"));
			loc.put("cityId", u.location.getString("cityId"));
			data.put("userLoc", loc);
		}
		return data;
	}

	private static JSONObject latestTalk(Server server, String uid) {
		JSONObject latest = null;
		for (JSONObject row : Store.select(server.store().talks, t -> uid.equals(talkExt(t).getString("userId")))) {
			if (latest == null || text(talkExt(row), "addTime").compareTo(text(talkExt(latest), "addTime")) >= 0) {
				latest = row;
			}
		}
		if (latest == null) {
			return null;
		}
		JSONObject ext = talkExt(latest);
		JSONObject pojo = new JSONObject();
		pojo.put("talkId", ext.getString("id"));
		pojo.put("talkPreviewContent", text(ext, "content"));
		JSONArray pics = latest.getJSONArray("talkPicPojos");
		String preview = pics == null || pics.isEmpty() ? null : pics.getJSONObject(0).getString("previewPath");
		pojo.put("talkPreviewPath", preview == null ? "" : preview);
		pojo.put("talkPreviewPathDownload", preview == null ? "" : preview.startsWith("http") ? preview
				: server.setting("qiniuTalkPicPreviewBaseUrl") + preview);
		return pojo;
	}

	private static JSONObject talkExt(JSONObject row) {
		JSONObject ext = row.getJSONObject("talkExtPojo");
		return ext != null ? ext : row;
	}

	private static void checkReachable(Store store, String me, String other, String selfMsg) {
		if (me.equals(other)) {
			throw new Failure(selfMsg);
		}
		if (store.blocks(other, me)) {
			throw new Failure("对方拒绝接收消息！");
		}
		if (store.blocks(me, other)) {
			throw new Failure("您已将对方拉黑！");
		}
	}

	private static User other(Server server, String id) {
		User u = server.users().get(id);
		if (u == null) {
			throw new Failure("用户不存在");
		}
		return u;
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static JSONArray array(JSONObject p, String key) {
		JSONArray a = p.getJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	private static String nick(User u) {
		return text(u.profile, "nickName");
	}

	private static String headPic(User u) {
		String preview = u.profile.getString("previewPath");
		return preview != null && !preview.isEmpty() ? preview : text(u.profile, "path");
	}

	private static String text(JSONObject o, String key) {
		String s = o.getString(key);
		return s == null ? "" : s;
	}

}
