// Replacement server: the backend's moment endpoints (talks, pictures, likes, comments, topics, talk reports).
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Moments {
	private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");
	private static final Map<Server, Moments> instances = Collections.synchronizedMap(new LinkedHashMap<Server, Moments>());

	private final Server server;
	private final Store store;
	private final Map<String, String> topics = new LinkedHashMap<String, String>();

	private Moments(Server server) {
		this.server = server;
		this.store = server.store();
		for (Object o : server.data().getJSONArray("recommendTopics")) {
			topicId(((JSONObject) o).getString("name"));
		}
	}

	static void register(Server server) {
		Moments m = new Moments(server);
		instances.put(server, m);
		server.route("/talk/insert", req -> m.insert(req.user().id, req.json.getJSONObject("talkExtPojo"),
				req.json.getJSONArray("talkPicPojos"), req.json.getJSONArray("topicPojos")).getString("id"));
		server.route("/talk/query-list", req -> Store.page(m.list(req.user().id, req), req.param("index"), req.param("pageSize")));
		server.route("/talk/query-info", req -> {
			String uid = req.user().id;
			JSONObject t = m.talk(req.param("id"));
			if (!m.visible(uid, t)) {
				throw new Failure("动态不存在");
			}
			return m.row(t, uid);
		});
		server.route("/talk/delete", req -> {
			m.delete(req.user().id, req.param("id"));
			return null;
		});
		server.route("/talk/query-message-list", req -> Store.page(m.messages(req.user().id), req.param("index"), req.param("pageSize")));
		server.route("/talk-attitude/insert", req -> m.like(req.user().id, req.param("talkId"), req.param("type")).getString("id"));
		server.route("/talk-attitude/delete", req -> {
			m.unlike(req.user().id, req.param("talkId"));
			return null;
		});
		server.route("/talk-attitude/query-list-all", req -> {
			req.user();
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (JSONObject a : m.likers(m.talk(req.param("talkId")).getString("id"))) {
				User u = server.users().get(a.getString("userId"));
				JSONObject f = new JSONObject();
				f.put("userId", u.id);
				f.put("nickName", u.profile.getString("nickName"));
				f.put("previewPath", m.avatar(u));
				f.put("previewPathDownload", m.avatarUrl(u));
				f.put("sex", u.profile.getIntValue("sex"));
				f.put("age", Optional.ofNullable(u.age()).orElse(0));
				users.add(f);
			}
			return users;
		});
		server.route("/talk-response/insert", req -> m.comment(req.user().id, req.param("talkId"), req.param("content"),
				req.param("respondUserId")).getString("id"));
		server.route("/talk-response/query-list", req -> {
			req.user();
			String talkId = m.talk(req.param("talkId")).getString("id");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : newestFirst(Store.select(m.store.comments, c -> talkId.equals(c.getString("talkId"))))) {
				rows.add(m.commentItem(c));
			}
			return Store.page(rows, req.param("index"), req.param("pageSize"));
		});
		server.route("/talk-response/delete", req -> {
			m.deleteComment(req.user().id, req.param("id"));
			return null;
		});
		server.route("/topic/query-list", req -> {
			req.user();
			return Store.page(m.hotTopics(), req.param("index"), req.param("pageSize"));
		});
		server.route("/topic-hot/query-list", req -> server.data().getJSONArray("recommendTopics"));
		server.route("/tipoff/insert-tipoff-talk", req -> m.report(req.user().id, req.param("talkId")).getString("id"));
	}

	static Moments of(Server server) {
		return instances.get(server);
	}

	public static String postTalk(Server server, String uid, String content) {
		JSONObject ext = new JSONObject();
		ext.put("content", content);
		return of(server).insert(uid, ext, null, null).getString("id");
	}

	public static String postPictureTalk(Server server, String uid, String content, int pictures) {
		JSONArray pics = new JSONArray();
		for (int i = 1; i <= pictures; i++) {
			String name = Store.now().replaceAll("\\D", "") + "_upload_" + uid + "_" + server.store().newId() + ".jpg";
			JSONObject pic = new JSONObject();
			pic.put("path", server.setting("qiniuTalkPicSpace") + "/" + name);
			pic.put("previewPath", server.setting("qiniuTalkPicPreviewSpace") + "/" + name);
			pic.put("sort", i);
			server.storage().put(server.setting("qiniuTalkPicSpace"), pic.getString("path"), Storage.placeholderJpeg(name));
			server.storage().put(server.setting("qiniuTalkPicPreviewSpace"), pic.getString("previewPath"), Storage.placeholderJpeg(name));
			pics.add(pic);
		}
		JSONObject ext = new JSONObject();
		ext.put("content", content);
		return of(server).insert(uid, ext, pics, null).getString("id");
	}

	public static void deleteTalk(Server server, String uid, String talkId) {
		of(server).delete(uid, talkId);
	}

	public static void likeTalk(Server server, String uid, String talkId) {
		of(server).like(uid, talkId, "1");
	}

	public static String commentTalk(Server server, String uid, String talkId, String content, String respondUserId) {
		return of(server).comment(uid, talkId, content, respondUserId).getString("id");
	}

	public static List<String> likers(Server server, String talkId) {
		List<String> uids = new ArrayList<String>();
		for (JSONObject a : of(server).likers(talkId)) {
			uids.add(a.getString("userId"));
		}
		return uids;
	}

	public static List<String> comments(Server server, String talkId) {
		List<String> rows = new ArrayList<String>();
		for (JSONObject c : of(server).comments(talkId)) {
			rows.add(c.getString("userId") + "|" + (c.getString("respondUserId") == null ? "" : c.getString("respondUserId")) + "|" + c.getString("content"));
		}
		return rows;
	}

	public static void sendCommentNotice(Server server, String fromUid, String toUid) {
		User from = server.users().get(fromUid);
		JSONObject attributes = new JSONObject();
		attributes.put("userNickName", from.profile.getString("nickName"));
		attributes.put("userId", from.id);
		attributes.put("userAvatar", of(server).avatar(from));
		JSONObject body = new JSONObject();
		body.put("action", "createNewComment");
		body.put("from", from.id);
		body.put("attributes", attributes);
		body.put("time", Store.now());
		server.pomelo().push(toUid, "onTransmitMsg", body);
	}

	public static boolean talkExists(Server server, String talkId) {
		return of(server).find(talkId) != null;
	}

	public static int tipoffCount(Server server, String reporterId, String talkId) {
		return Store.select(server.store().tipoffs, t -> reporterId.equals(t.getString("reporterId")) && talkId.equals(t.getString("talkId"))).size();
	}

	private synchronized String topicId(String name) {
		String id = topics.get(name);
		if (id == null) {
			id = store.newId();
			topics.put(name, id);
		}
		return id;
	}

	private synchronized String topicName(String id) {
		for (Map.Entry<String, String> e : topics.entrySet()) {
			if (e.getValue().equals(id)) {
				return e.getKey();
			}
		}
		return null;
	}

	JSONObject insert(String uid, JSONObject ext, JSONArray pics, JSONArray topicPojos) {
		String content = ext == null || ext.getString("content") == null ? "" : ext.getString("content").trim();
		if (content.isEmpty() && (pics == null || pics.isEmpty())) {
			throw new Failure("内容不能为空");
		}
		if (pics != null && pics.size() > 9) {
			throw new Failure("图片不能超过9张");
		}
		String id = store.newId();
		JSONArray picRows = new JSONArray();
		if (pics != null) {
			for (int i = 0; i < pics.size(); i++) {
				JSONObject p = pics.getJSONObject(i);
				String path = p.getString("path");
				String previewPath = p.getString("previewPath");
				if (path == null || previewPath == null || server.storage().get(server.setting("qiniuTalkPicSpace"), path) == null
						|| server.storage().get(server.setting("qiniuTalkPicPreviewSpace"), previewPath) == null) {
					throw new Failure("图片未上传");
				}
				JSONObject pic = new JSONObject();
				pic.put("id", store.newId());
				pic.put("talkId", id);
				pic.put("path", path);
				pic.put("previewPath", previewPath);
				pic.put("sort", p.containsKey("sort") ? p.getIntValue("sort") : i + 1);
				picRows.add(pic);
			}
		}
		JSONArray names = new JSONArray();
		if (topicPojos != null) {
			for (int i = 0; i < topicPojos.size(); i++) {
				addTopic(names, topicPojos.getJSONObject(i).getString("name"));
			}
		}
		Matcher matcher = TOPIC.matcher(content);
		while (matcher.find()) {
			addTopic(names, matcher.group(1));
		}
		JSONObject talk = new JSONObject();
		talk.put("id", id);
		talk.put("userId", uid);
		talk.put("content", content);
		talk.put("addTime", Store.now());
		talk.put("talkPicPojos", picRows);
		talk.put("topics", names);
		String preview = picRows.isEmpty() ? "" : picRows.getJSONObject(0).getString("previewPath");
		talk.put("talkPreviewContent", content);
		talk.put("talkPreviewPath", preview);
		talk.put("talkPreviewPathDownload", preview.isEmpty() ? "" : server.setting("qiniuTalkPicPreviewBaseUrl") + preview);
		store.talks.add(talk);
		return talk;
	}

	private void addTopic(JSONArray names, String name) {
		name = name == null ? "" : name.replace("#", "").trim();
		if (!name.isEmpty() && !names.contains(name)) {
			topicId(name);
			names.add(name);
		}
	}

	private JSONObject find(String talkId) {
		synchronized (store.talks) {
			for (JSONObject t : store.talks) {
				if (t.getString("id").equals(talkId)) {
					return t;
				}
			}
		}
		return null;
	}

	private JSONObject talk(String talkId) {
		JSONObject t = talkId == null ? null : find(talkId);
		if (t == null) {
			throw new Failure("动态不存在");
		}
		return t;
	}

	private boolean visible(String viewer, JSONObject talk) {
		String author = talk.getString("userId");
		return !store.blocks(author, viewer) && !store.blocks(viewer, author);
	}

	private List<JSONObject> list(String viewer, Request req) {
		String queryType = req.param("queryType");
		String talkUserId = req.param("talkUserId");
		String topicName = req.param("topicName");
		String topicId = req.param("topicId");
		boolean byTopic = topicName != null || topicId != null;
		String name = topicName == null || topicName.trim().isEmpty() ? null : topicName.replace("#", "").trim();
		if (name == null && topicId != null && !topicId.isEmpty()) {
			name = topicName(topicId);
			if (name == null) {
				throw new Failure("话题不存在");
			}
		}
		final String topic = name;
		List<JSONObject> talks = newestFirst(Store.select(store.talks, t -> {
			if (!visible(viewer, t)) {
				return false;
			}
			if (talkUserId != null && !talkUserId.isEmpty()) {
				return talkUserId.equals(t.getString("userId"));
			}
			if (byTopic) {
				JSONArray names = t.getJSONArray("topics");
				return topic == null ? !names.isEmpty() : names.contains(topic);
			}
			if ("2".equals(queryType)) {
				return store.follows(viewer, t.getString("userId"));
			}
			return true;
		}));
		if ("3".equals(queryType) && talkUserId == null && !byTopic) {
			Map<JSONObject, Integer> heat = new IdentityHashMap<JSONObject, Integer>();
			for (JSONObject t : talks) {
				heat.put(t, likers(t.getString("id")).size() + comments(t.getString("id")).size());
			}
			talks.sort((a, b) -> heat.get(b) - heat.get(a));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : talks) {
			rows.add(row(t, viewer));
		}
		return rows;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		Collections.reverse(rows);
		return rows;
	}

	private List<JSONObject> likers(String talkId) {
		return newestFirst(Store.select(store.attitudes, a -> talkId.equals(a.getString("talkId"))));
	}

	private List<JSONObject> comments(String talkId) {
		return Store.select(store.comments, c -> talkId.equals(c.getString("talkId")));
	}

	private JSONObject row(JSONObject talk, String viewer) {
		String id = talk.getString("id");
		User author = server.users().get(talk.getString("userId"));
		List<JSONObject> likers = likers(id);
		JSONObject ext = new JSONObject();
		ext.put("id", id);
		ext.put("userId", author.id);
		ext.put("nickName", author.profile.getString("nickName"));
		ext.put("previewPath", avatar(author));
		ext.put("content", talk.getString("content"));
		ext.put("addTime", talk.getString("addTime"));
		ext.put("age", Optional.ofNullable(author.age()).orElse(0));
		ext.put("sex", author.profile.getIntValue("sex"));
		ext.put("city", author.location == null ? "" : author.location.getString("city"));
		ext.put("attitudeCount", likers.size());
		ext.put("responseCount", comments(id).size());
		JSONArray attitudes = new JSONArray();
		JSONObject mine = null;
		for (JSONObject a : likers) {
			User u = server.users().get(a.getString("userId"));
			JSONObject liker = new JSONObject();
			liker.put("id", a.getString("id"));
			liker.put("talkId", id);
			liker.put("userId", u.id);
			liker.put("type", a.getIntValue("type"));
			liker.put("previewPath", avatar(u));
			liker.put("previewPathDownload", avatarUrl(u));
			attitudes.add(liker);
			if (u.id.equals(viewer)) {
				mine = new JSONObject();
				mine.put("id", a.getString("id"));
				mine.put("talkId", id);
				mine.put("type", a.getIntValue("type"));
			}
		}
		JSONObject row = new JSONObject();
		row.put("talkExtPojo", ext);
		row.put("talkPicPojos", talk.getJSONArray("talkPicPojos"));
		row.put("talkAttitudeExtPojos", attitudes);
		if (mine != null) {
			row.put("myAttitudeExtPojo", mine);
		}
		return row;
	}

	private String avatar(User u) {
		String p = u.profile.getString("previewPath");
		return p == null ? "" : p;
	}

	private String avatarUrl(User u) {
		String p = avatar(u);
		return p.isEmpty() || p.startsWith("http") ? p : server.setting("qiniuThumbBaseUrl") + p;
	}

	private void delete(String uid, String talkId) {
		JSONObject t = talk(talkId);
		if (!uid.equals(t.getString("userId"))) {
			throw new Failure("无权做此操作");
		}
		store.talks.remove(t);
		store.comments.removeIf(c -> talkId.equals(c.getString("talkId")));
		store.attitudes.removeIf(a -> talkId.equals(a.getString("talkId")));
	}

	private JSONObject like(String uid, String talkId, String type) {
		JSONObject t = talk(talkId);
		if (!visible(uid, t)) {
			throw new Failure("动态不存在");
		}
		if (!"1".equals(type)) {
			throw new Failure("不支持的操作");
		}
		synchronized (store.attitudes) {
			for (JSONObject a : store.attitudes) {
				if (talkId.equals(a.getString("talkId")) && uid.equals(a.getString("userId"))) {
					throw new Failure("已经赞过了");
				}
			}
			JSONObject a = new JSONObject();
			a.put("id", store.newId());
			a.put("talkId", talkId);
			a.put("userId", uid);
			a.put("talkUserId", t.getString("userId"));
			a.put("type", 1);
			a.put("addTime", Store.now());
			store.attitudes.add(a);
			return a;
		}
	}

	private void unlike(String uid, String talkId) {
		talk(talkId);
		if (!store.attitudes.removeIf(a -> talkId.equals(a.getString("talkId")) && uid.equals(a.getString("userId")))) {
			throw new Failure("还没有赞过");
		}
	}

	private JSONObject comment(String uid, String talkId, String content, String respondUserId) {
		JSONObject t = talk(talkId);
		if (!visible(uid, t)) {
			throw new Failure("动态不存在");
		}
		if (content == null || content.trim().isEmpty()) {
			throw new Failure("评论内容不能为空");
		}
		if (respondUserId != null && respondUserId.isEmpty()) {
			respondUserId = null;
		}
		if (respondUserId != null && server.users().get(respondUserId) == null) {
			throw new Failure("用户不存在");
		}
		JSONObject c = new JSONObject();
		c.put("id", store.newId());
		c.put("talkId", talkId);
		c.put("talkUserId", t.getString("userId"));
		c.put("userId", uid);
		c.put("content", content.trim());
		c.put("respondUserId", respondUserId);
		c.put("addTime", Store.now());
		store.comments.add(c);
		return c;
	}

	private JSONObject commentItem(JSONObject c) {
		User u = server.users().get(c.getString("userId"));
		JSONObject item = new JSONObject();
		item.put("id", c.getString("id"));
		item.put("talkId", c.getString("talkId"));
		item.put("userId", u.id);
		item.put("nickName", u.profile.getString("nickName"));
		item.put("previewPath", avatar(u));
		item.put("content", c.getString("content"));
		item.put("addTime", c.getString("addTime"));
		User r = server.users().get(c.getString("respondUserId"));
		if (r != null) {
			item.put("respondUserId", r.id);
			item.put("respondUserNickName", r.profile.getString("nickName"));
		}
		return item;
	}

	private void deleteComment(String uid, String id) {
		synchronized (store.comments) {
			for (JSONObject c : store.comments) {
				if (c.getString("id").equals(id)) {
					if (!uid.equals(c.getString("userId")) && !uid.equals(c.getString("talkUserId"))) {
						throw new Failure("无权删除该评论");
					}
					store.comments.remove(c);
					return;
				}
			}
		}
		throw new Failure("评论不存在");
	}

	private List<JSONObject> messages(String uid) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : newestFirst(Store.select(store.comments, c -> !uid.equals(c.getString("userId"))
				&& (uid.equals(c.getString("talkUserId")) || uid.equals(c.getString("respondUserId")))))) {
			JSONObject t = find(c.getString("talkId"));
			User u = server.users().get(c.getString("userId"));
			if (t == null || !visible(uid, t)) {
				continue;
			}
			JSONObject m = new JSONObject();
			m.put("userId", u.id);
			m.put("userNickName", u.profile.getString("nickName"));
			m.put("userPreviewPath", avatar(u));
			m.put("userPreviewPathDownload", avatarUrl(u));
			m.put("content", c.getString("content"));
			m.put("addTime", c.getString("addTime"));
			m.put("talkId", t.getString("id"));
			m.put("talkUserId", t.getString("userId"));
			m.put("talkPreviewPath", t.getString("talkPreviewPath"));
			m.put("talkPreviewPathDownload", t.getString("talkPreviewPathDownload"));
			m.put("talkPreviewContent", t.getString("talkPreviewContent"));
			rows.add(m);
		}
		return rows;
	}

	private List<JSONObject> hotTopics() {
		Map<String, String> copy;
		synchronized (this) {
			copy = new LinkedHashMap<String, String>(topics);
		}
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		synchronized (store.talks) {
			for (JSONObject t : store.talks) {
				for (Object n : t.getJSONArray("topics")) {
					counts.merge((String) n, 1, Integer::sum);
				}
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<String, String> e : copy.entrySet()) {
			JSONObject topic = new JSONObject();
			topic.put("id", e.getValue());
			topic.put("name", e.getKey());
			topic.put("hotCount", String.valueOf(counts.getOrDefault(e.getKey(), 0)));
			rows.add(topic);
		}
		rows.sort((a, b) -> Integer.parseInt(b.getString("hotCount")) - Integer.parseInt(a.getString("hotCount")));
		return rows;
	}

	private JSONObject report(String uid, String talkId) {
		JSONObject t = talk(talkId);
		if (uid.equals(t.getString("userId"))) {
			throw new Failure("不能举报自己的动态");
		}
		synchronized (store.tipoffs) {
			for (JSONObject r : store.tipoffs) {
				if (uid.equals(r.getString("reporterId")) && talkId.equals(r.getString("talkId"))) {
					throw new Failure("已经举报过该动态");
				}
			}
			JSONObject r = new JSONObject();
			r.put("id", store.newId());
			r.put("reporterId", uid);
			r.put("wrongdoerId", t.getString("userId"));
			r.put("talkId", talkId);
			r.put("content", "举报动态");
			r.put("addTime", Store.now());
			store.tipoffs.add(r);
			return r;
		}
	}
}
