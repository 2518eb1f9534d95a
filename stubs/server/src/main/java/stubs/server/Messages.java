// Replacement server: the backend's message-tab endpoints (relations, notices, chat applications).
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Messages {
	private static final String FOLLOW = "send_follow_msg";
	private static final String GIFT = "send_gift_msg";
	private static final Set<String> relayed = ConcurrentHashMap.newKeySet();

	static void register(Server server) {
		Store store = server.store();
		server.route("/user-relations/all-count", req -> {
			String uid = req.user().id;
			JSONObject data = new JSONObject();
			data.put("followCount", following(store, uid).size());
			data.put("fanCount", fans(store, uid).size());
			data.put("friendCount", friends(store, uid).size());
			return data;
		});
		server.route("/user-relations/followers", req -> relationPage(server, req, following(store, req.user().id), false));
		server.route("/user-relations/fans", req -> relationPage(server, req, fans(store, req.user().id), true));
		server.route("/user-relations/friends", req -> relationPage(server, req, friends(store, req.user().id), false));
		server.route("/msg/query-list", req -> {
			String uid = req.user().id;
			String readFlag = req.param("readFlag");
			List<JSONObject> rows;
			synchronized (store.notices) {
				rows = Store.select(store.notices, n -> uid.equals(n.getString("userId"))
						&& (FOLLOW.equals(n.getString("msgContent")) || GIFT.equals(n.getString("msgContent")))
						&& (readFlag == null || readFlag.isEmpty() || readFlag.equals(n.getString("readFlag"))));
				rows.sort(newestFirst("addTime"));
				JSONObject data = Store.page(rows, req.param("index"), req.param("pageSize"));
				List<JSONObject> copies = new ArrayList<JSONObject>();
				for (Object o : data.getJSONArray("rows")) {
					JSONObject n = (JSONObject) o;
					copies.add((JSONObject) n.clone());
					n.put("readFlag", "1");
				}
				data.put("rows", copies);
				return data;
			}
		});
		server.route("/appoint/query-list", req -> {
			String uid = req.user().id;
			String queryType = req.param("queryType");
			boolean sent = "1".equals(queryType);
			if (!sent && !"0".equals(queryType)) {
				throw new Failure("查询类型错误");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : Store.select(store.appointments, a -> uid.equals(a.getString(sent ? "senderId" : "receiverId")))) {
				JSONObject row = (JSONObject) a.clone();
				row.put("queryType", queryType);
				rows.add(row);
			}
			rows.sort(newestFirst("addTime"));
			return Store.page(rows, req.param("index"), req.param("pageSize"));
		});
		server.pomelo().handle("chat.appointmentHandler.updateAppointment", (uid, body) -> {
			String statu = body.getString("statu");
			JSONObject updated = null;
			synchronized (store.appointments) {
				for (JSONObject a : store.appointments) {
					if (a.getString("id") != null && a.getString("id").equals(body.getString("appointmentId"))) {
						if (uid.equals(a.getString("receiverId")) && a.getString("senderId") != null
								&& a.getString("senderId").equals(body.getString("targetId")) && "1".equals(a.getString("status"))
								&& ("0".equals(statu) || "2".equals(statu))) {
							a.put("status", statu);
							a.put("updateTime", Store.now());
							updated = (JSONObject) a.clone();
						}
						break;
					}
				}
			}
			JSONObject res = new JSONObject();
			res.put("result", updated != null);
			if (updated != null) {
				JSONObject push = new JSONObject();
				push.put("appointmentId", updated.getString("id"));
				push.put("statu", statu);
				push.put("from", uid);
				push.put("appointment", updated);
				server.pomelo().push(updated.getString("senderId"), "onUpdateAppointment", push);
			}
			return res;
		});
		server.pomelo().addTransmitListener((item, targetOnline) -> recordNotice(store, item, targetOnline));
	}

	public static void sendText(Server server, String from, String to, String text) {
		JSONObject body = new JSONObject();
		body.put("message", text);
		JSONObject message = new JSONObject();
		message.put("type", "TXT");
		message.put("body", body);
		server.im().send(from, to, message);
	}

	public static List<String> textsReceived(Server server, String user, String from) {
		List<String> texts = new ArrayList<String>();
		for (JSONObject m : server.im().received(user)) {
			if (from.equals(m.getString("from")) && m.getJSONObject("body") != null && m.getJSONObject("body").getString("message") != null) {
				texts.add(m.getJSONObject("body").getString("message"));
			}
		}
		return texts;
	}

	public static String appointmentId(Server server, String senderId, String receiverId) {
		List<JSONObject> rows = Store.select(server.store().appointments,
				a -> senderId.equals(a.getString("senderId")) && receiverId.equals(a.getString("receiverId")));
		rows.sort(newestFirst("addTime"));
		return rows.isEmpty() ? null : rows.get(0).getString("id");
	}

	public static String appointmentStatus(Server server, String id) {
		for (JSONObject a : Store.select(server.store().appointments, a -> id.equals(a.getString("id")))) {
			return a.getString("status");
		}
		return null;
	}

	private static void recordNotice(Store store, JSONObject item, boolean targetOnline) {
		String action = item.getString("msgContent");
		if (!FOLLOW.equals(action) && !GIFT.equals(action)) {
			return;
		}
		String target = item.getString("target");
		String source = item.getString("source");
		synchronized (store.notices) {
			JSONObject notice = null;
			for (JSONObject n : store.notices) {
				if (!relayed.contains(n.getString("id")) && target.equals(n.getString("userId")) && source.equals(n.getString("source"))
						&& action.equals(n.getString("msgContent")) && "0".equals(n.getString("readFlag"))) {
					notice = n;
					break;
				}
			}
			if (notice == null) {
				notice = (JSONObject) item.clone();
				notice.put("userId", target);
				store.notices.add(notice);
			} else {
				item.put("id", notice.getString("id"));
			}
			notice.put("readFlag", targetOnline ? "1" : "0");
			relayed.add(notice.getString("id"));
		}
	}

	private static List<String[]> following(Store store, String uid) {
		List<String[]> list = new ArrayList<String[]>();
		for (Map.Entry<String, Long> follow : store.followTimes.entrySet()) {
			String[] p = follow.getKey().split(">", 2);
			if (p.length == 2 && p[0].equals(uid)) {
				list.add(new String[] { uid, p[1], String.valueOf(follow.getValue()) });
			}
		}
		return list;
	}

	private static List<String[]> fans(Store store, String uid) {
		List<String[]> list = new ArrayList<String[]>();
		for (Map.Entry<String, Long> follow : store.followTimes.entrySet()) {
			String[] p = follow.getKey().split(">", 2);
			if (p.length == 2 && p[1].equals(uid)) {
				list.add(new String[] { p[0], uid, String.valueOf(follow.getValue()) });
			}
		}
		return list;
	}

	private static List<String[]> friends(Store store, String uid) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] f : following(store, uid)) {
			Long back = store.followTimes.get(f[1] + ">" + uid);
			if (back != null) {
				list.add(new String[] { uid, f[1], String.valueOf(Math.max(Long.parseLong(f[2]), back)) });
			}
		}
		return list;
	}

	private static JSONObject relationPage(Server server, Request req, List<String[]> pairs, boolean peerIsFollower) {
		String name = req.param("userName");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String[] pair : pairs) {
			User peer = server.users().get(peerIsFollower ? pair[0] : pair[1]);
			if (peer == null) {
				continue;
			}
			String nick = peer.profile.getString("nickName");
			if (name != null && !name.trim().isEmpty() && (nick == null || !nick.toLowerCase().contains(name.trim().toLowerCase()))) {
				continue;
			}
			JSONObject row = new JSONObject();
			row.put("userId", pair[0]);
			row.put("follow", pair[1]);
			JSONObject addTime = new JSONObject();
			addTime.put("time", Long.parseLong(pair[2]));
			row.put("addTime", addTime);
			row.put("peerNick", nick == null ? "" : nick);
			row.put("peerAvatar", text(peer.profile, "path"));
			row.put("peerSex", text(peer.profile, "sex"));
			row.put("peerAge", Objects.toString(peer.age(), ""));
			row.put("peerDesp", text(peer.profile, "description"));
			rows.add(row);
		}
		rows.sort((a, b) -> {
			int c = Long.compare(b.getJSONObject("addTime").getLongValue("time"), a.getJSONObject("addTime").getLongValue("time"));
			return c != 0 ? c : b.getString(peerIsFollower ? "userId" : "follow").compareTo(a.getString(peerIsFollower ? "userId" : "follow"));
		});
		return Store.page(rows, req.param("index"), req.param("pageSize"));
	}

	private static String text(JSONObject profile, String key) {
		String value = profile.getString(key);
		return value == null ? "" : value;
	}

	private static Comparator<JSONObject> newestFirst(String timeKey) {
		return (a, b) -> {
			String ta = a.getString(timeKey) == null ? "" : a.getString(timeKey);
			String tb = b.getString(timeKey) == null ? "" : b.getString(timeKey);
			int c = tb.compareTo(ta);
			return c != 0 ? c : idOf(b).compareTo(idOf(a));
		};
	}

	private static String idOf(JSONObject row) {
		String id = row.getString("id");
		return id == null ? "" : String.format("%20s", id);
	}
}
