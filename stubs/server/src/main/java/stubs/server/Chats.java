// Replacement server: random matching, chat prices, paid-chat orders and their per-minute charging.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one instance per Server in instances, so the static helpers reach the same waiting list,
 * orders and timers as the registered routes and pomelo handlers; each helper requires register to
 * have run for that server.
 */
public class Chats {
	/**
	 * An order goes from running (1) to finished (4) only in finish, and charge bills only orders
	 * still at 1.
	 */
	private static final int ORDER_RUNNING = 1;
	private static final int ORDER_FINISHED = 4;
	private static final Map<Server, Chats> instances = new ConcurrentHashMap<Server, Chats>();

	private final Server server;
	private final Map<String, JSONObject> actives = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Insertion order makes tryMatch try earlier waiters first. LinkedHashMap is not thread-safe,
	 * which is why every read and write of waiting sits inside synchronized (waiting).
	 */
	private final Map<String, int[]> waiting = new LinkedHashMap<String, int[]>();
	/**
	 * Holds directed pairs "a>b"; switchUser adds both directions, so tryMatch never pairs those
	 * two users again.
	 */
	private final Set<String> switched = ConcurrentHashMap.newKeySet();
	/**
	 * Holds one scheduled charge task per orderNo; its presence stops a second startPingOrder from
	 * billing the same order twice.
	 */
	private final Map<String, ScheduledFuture<?>> pings = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	/**
	 * A single thread runs the charge ticks of every order one after another, and as a daemon it
	 * does not keep the JVM alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "charge");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The length of one billed minute, volatile because a helper may set it from another thread;
	 * it is read only when a charge task is scheduled, so orders already running keep their old
	 * period.
	 */
	private volatile long minuteMillis = 60000;

	private Chats(Server server) {
		this.server = server;
	}

	static void register(Server server) {
		Chats c = new Chats(server);
		instances.put(server, c);
		server.route("/match-active/update", c::updateActive);
		server.route("/user/query-price", req -> price(server.users().get(req.param("listenerUserId"))));
		server.route("/order/create", c::createOrder);
		server.pomelo().handle("chat.matchHandler.matchUser", c::matchUser);
		server.pomelo().handle("chat.matchHandler.stopMatchUser", c::stopMatchUser);
		server.pomelo().handle("chat.matchHandler.switchMatchCondition", c::switchMatchCondition);
		server.pomelo().handle("chat.matchHandler.switchUser", c::switchUser);
		server.pomelo().handle("charge.chargeHandler.startPingOrder", c::startPingOrder);
		server.pomelo().handle("charge.chargeHandler.stopPingOrder", c::stopPingOrder);
	}

	public static void deposit(Server server, String uid, int amount) {
		server.store().addAccountLog(uid, 10, amount, "充值");
	}

	public static void setPrice(Server server, String uid, int price) {
		server.users().get(uid).profile.put("price", price);
	}

	public static void setBirthday(Server server, String uid, String birthday, int sex) {
		User u = server.users().get(uid);
		u.profile.put("birthday", birthday);
		u.profile.put("sex", sex);
	}

	public static void setMinuteMillis(Server server, long millis) {
		instances.get(server).minuteMillis = millis;
	}

	public static String orderStatus(Server server, String orderNo) {
		JSONObject order = instances.get(server).order(orderNo);
		return order == null ? null : order.getString("status");
	}

	public static int orderPrice(Server server, String orderNo) {
		return instances.get(server).order(orderNo).getIntValue("price");
	}

	public static String createOrder(Server server, String creatorId, String talkerId, String listenerId) {
		return instances.get(server).newOrder(creatorId, talkerId, listenerId).getString("orderNo");
	}

	public static String waitingWants(Server server, String uid) {
		Chats c = instances.get(server);
		synchronized (c.waiting) {
			int[] wants = c.waiting.get(uid);
			// The array holds [sex, age], so wantSex 2 with wantAge 3 gives "2/3".
			return wants == null ? null : wants[0] + "/" + wants[1];
		}
	}

	public static String newActive(Server server, String uid) {
		// Wants of "1" put no sex or age limit on matching in accepts.
		return instances.get(server).active(uid, "1", "1");
	}

	private Object updateActive(Request req) {
		return active(req.user().id, req.param("wantAge"), req.param("wantSex"));
	}

	private String active(String uid, String wantAge, String wantSex) {
		JSONObject active = new JSONObject();
		active.put("id", server.store().newId());
		active.put("userId", uid);
		active.put("wantAge", wantAge);
		active.put("wantSex", wantSex);
		active.put("addTime", Store.now());
		actives.put(active.getString("id"), active);
		return active.getString("id");
	}

	private static int price(User u) {
		if (u == null) {
			throw new Failure("用户不存在");
		}
		return u.profile.getIntValue("price");
	}

	private Object createOrder(Request req) {
		User u = req.user();
		JSONObject order = newOrder(u.id, req.param("talkerId"), req.param("listenerId"));
		JSONObject data = new JSONObject();
		data.put("orderNo", order.getString("orderNo"));
		return data;
	}

	/**
	 * Rejects a missing or identical talker and listener, a creator who is neither of them, and a
	 * talker whose balance is below one unit of the listener's price. For example, a price of 5
	 * against a balance of 4 fails before any order exists.
	 */
	private JSONObject newOrder(String creatorId, String talkerId, String listenerId) {
		User talker = server.users().get(talkerId);
		User listener = server.users().get(listenerId);
		if (talker == null || listener == null || talker == listener) {
			throw new Failure("订单用户错误");
		}
		if (!creatorId.equals(talkerId) && !creatorId.equals(listenerId)) {
			throw new Failure("无权创建该订单");
		}
		int unitPrice = price(listener);
		if (server.store().balance(talkerId) < unitPrice) {
			throw new Failure("付费方余额不足，无法开始计费");
		}
		JSONObject order = new JSONObject();
		String id = server.store().newId();
		// The store id must be numeric, since it is parsed as an int here and appended to "T" plus
		// the current millis to form the orderNo.
		order.put("id", Integer.parseInt(id));
		order.put("orderNo", "T" + System.currentTimeMillis() + id);
		order.put("addTime", Store.now());
		order.put("talkerId", talkerId);
		order.put("talkerName", talker.profile.getString("nickName"));
		order.put("talkerAvatar", talker.profile.getString("path"));
		order.put("listenerId", listenerId);
		order.put("listenerName", listener.profile.getString("nickName"));
		order.put("listenerAvatar", listener.profile.getString("path"));
		order.put("serviceTime", 0);
		order.put("price", 0);
		order.put("unitPrice", unitPrice);
		order.put("status", ORDER_RUNNING);
		server.store().orders.add(order);
		return order;
	}

	private JSONObject order(String orderNo) {
		for (JSONObject o : Store.select(server.store().orders, o -> o.getString("orderNo").equals(orderNo))) {
			return o;
		}
		return null;
	}

	private static JSONObject ok() {
		JSONObject res = new JSONObject();
		res.put("code", 200);
		return res;
	}

	/**
	 * A missing or non-numeric value falls back to 1, which means no limit: "abc" gives 1, "3"
	 * gives 3.
	 */
	private static int want(JSONObject body, String key) {
		String v = body.getString(key);
		try {
			return v == null ? 1 : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private JSONObject matchUser(String uid, JSONObject body) {
		String activeId = body.getString("activeId");
		JSONObject active = activeId == null ? null : actives.get(activeId);
		// The caller must own an active created earlier through match-active/update or newActive;
		// otherwise an error body is returned and the caller is not queued.
		if (active == null || !uid.equals(active.getString("userId"))) {
			JSONObject res = new JSONObject();
			res.put("error", "no active match request");
			return res;
		}
		synchronized (waiting) {
			waiting.put(uid, new int[] { want(body, "wantSex"), want(body, "wantAge") });
		}
		// Called after the lock is released; tryMatch takes the same lock again itself.
		tryMatch(uid);
		return ok();
	}

	private JSONObject stopMatchUser(String uid, JSONObject body) {
		synchronized (waiting) {
			waiting.remove(uid);
		}
		return ok();
	}

	private JSONObject switchMatchCondition(String uid, JSONObject body) {
		synchronized (waiting) {
			// Only a user already waiting gets new wants; for anyone else tryMatch returns at once
			// because no entry exists.
			if (waiting.containsKey(uid)) {
				waiting.put(uid, new int[] { want(body, "wantSex"), want(body, "wantAge") });
			}
		}
		tryMatch(uid);
		return ok();
	}

	private JSONObject switchUser(String uid, JSONObject body) {
		String target = body.getString("target");
		if (target != null) {
			switched.add(uid + ">" + target);
			switched.add(target + ">" + uid);
			JSONObject push = new JSONObject();
			push.put("action", "switchUser");
			push.put("from", uid);
			server.pomelo().push(target, "onSwitchUser", push);
		}
		return ok();
	}

	/**
	 * Takes the first waiter in insertion order who is online, is not the caller, was not switched
	 * away from and has no block in either direction, as long as each side accepts the other. Both
	 * are removed under the lock, and the pushes go out after it is released.
	 */
	private void tryMatch(String uid) {
		String partner = null;
		synchronized (waiting) {
			int[] mine = waiting.get(uid);
			if (mine == null) {
				return;
			}
			User me = server.users().get(uid);
			for (Map.Entry<String, int[]> e : waiting.entrySet()) {
				String other = e.getKey();
				User them = server.users().get(other);
				if (other.equals(uid) || them == null || !server.pomelo().isOnline(other) || switched.contains(uid + ">" + other)
						|| server.store().blocks(uid, other) || server.store().blocks(other, uid)) {
					continue;
				}
				if (accepts(mine, them) && accepts(e.getValue(), me)) {
					partner = other;
					break;
				}
			}
			if (partner == null) {
				return;
			}
			waiting.remove(uid);
			waiting.remove(partner);
		}
		server.pomelo().push(uid, "onMatchOnlineUser", matched(partner, uid));
		server.pomelo().push(partner, "onMatchOnlineUser", matched(uid, partner));
	}

	/**
	 * wants[0] of 2 requires sex "1" and 3 requires any other sex; wants[1] of 2 to 5 picks a
	 * birth decade. A user with no birth date gets year 0 and fails every decade. For example,
	 * wants {3,4} accept sex "2" born 1995.
	 */
	private static boolean accepts(int[] wants, User u) {
		String sex = u.profile.getString("sex");
		if (wants[0] == 2 && !"1".equals(sex) || wants[0] == 3 && "1".equals(sex)) {
			return false;
		}
		int[] birth = u.birth();
		int year = birth == null ? 0 : birth[0];
		switch (wants[1]) {
		case 2:
			return year > 0 && year < 1980;
		case 3:
			return year >= 1980 && year < 1990;
		case 4:
			return year >= 1990 && year < 2000;
		case 5:
			return year >= 2000 && year < 2010;
		default:
			return true;
		}
	}

	/**
	 * Describes partnerId as seen by viewerId; blockMe is "1" when the partner blocks the viewer.
	 */
	private JSONObject matched(String partnerId, String viewerId) {
		User u = server.users().get(partnerId);
		JSONObject p = u.profile;
		JSONObject detail = new JSONObject();
		detail.put("userId", u.id);
		detail.put("nickName", p.getString("nickName"));
		detail.put("sex", p.getString("sex"));
		detail.put("birthday", p.getString("birthday"));
		detail.put("age", Objects.toString(u.age(), "0"));
		detail.put("constellation", Objects.toString(u.constellation(), ""));
		detail.put("cityName", u.location == null || u.location.getString("city") == null ? "" : u.location.getString("city"));
		detail.put("loveStatus", p.containsKey("loveStatus") ? p.getIntValue("loveStatus") : 1);
		detail.put("price", p.getIntValue("price"));
		detail.put("score", score(u.id));
		detail.put("serviceTime", serviceTime(u.id));
		JSONObject vo = new JSONObject();
		vo.put("userDetail", detail);
		vo.put("headPic", p.getString("path") == null ? "" : p.getString("path"));
		vo.put("status", p.getString("status") == null ? "" : p.getString("status"));
		vo.put("tagList", p.getJSONArray("tagList") == null ? new JSONArray() : p.getJSONArray("tagList"));
		vo.put("blockMe", server.store().blocks(partnerId, viewerId) ? "1" : "0");
		JSONObject matchPojo = new JSONObject();
		matchPojo.put("userInfoVo", vo);
		JSONObject body = new JSONObject();
		body.put("result", true);
		body.put("matchPojo", matchPojo);
		return body;
	}

	private String score(String uid) {
		double sum = 0;
		int n = 0;
		for (JSONObject a : Store.select(server.store().appraises, a -> uid.equals(a.getString("listenerId")) && a.containsKey("score"))) {
			sum += a.getDoubleValue("score");
			n++;
		}
		// Averages the appraisal scores of this listener to one decimal, so 4 and 5 give "4.5";
		// with no scores the result is "0".
		return n == 0 ? "0" : String.format("%.1f", sum / n);
	}

	private int serviceTime(String uid) {
		int minutes = 0;
		for (JSONObject o : Store.select(server.store().orders, o -> uid.equals(o.getString("listenerId")))) {
			minutes += o.getIntValue("serviceTime");
		}
		return minutes;
	}

	/**
	 * The orderId value is compared with orderNo. Only the talker or the listener may start
	 * billing. The first tick runs at once and the next ones every minuteMillis, and the pings
	 * check lets both participants call this without double billing.
	 */
	private JSONObject startPingOrder(String uid, JSONObject body) {
		JSONObject order = order(body.getString("orderId"));
		JSONObject res = new JSONObject();
		if (order == null || !uid.equals(order.getString("talkerId")) && !uid.equals(order.getString("listenerId"))) {
			res.put("error", "no such order");
			return res;
		}
		synchronized (order) {
			if (order.getIntValue("status") == ORDER_RUNNING && !pings.containsKey(order.getString("orderNo"))) {
				final String orderNo = order.getString("orderNo");
				pings.put(orderNo, timer.scheduleAtFixedRate(() -> charge(orderNo), 0, minuteMillis, TimeUnit.MILLISECONDS));
			}
		}
		res.put("code", 200);
		res.put("orderNo", order.getString("orderNo"));
		return res;
	}

	private JSONObject stopPingOrder(String uid, JSONObject body) {
		JSONObject order = order(body.getString("orderId"));
		if (order == null || !uid.equals(order.getString("talkerId")) && !uid.equals(order.getString("listenerId"))) {
			JSONObject res = new JSONObject();
			res.put("error", "no such order");
			return res;
		}
		finish(order, "onRetrieveOrderCompleteInfo", "计费已结束");
		return ok();
	}

	/**
	 * Each tick moves one unit from the talker (log type 21) to the listener (type 11) and adds
	 * one minute. With unit 5 and balance 12, ticks leave 7 and then 2; the third tick finds 2
	 * below 5 and ends the order with serviceTime 2 and price 10. A unit of 0 writes no logs but
	 * still counts minutes.
	 */
	private void charge(String orderNo) {
		JSONObject order = order(orderNo);
		// charge and finish both lock the order, so the status cannot change in the middle of a
		// tick; finish called from here re-enters the lock it already holds.
		synchronized (order) {
			if (order.getIntValue("status") != ORDER_RUNNING) {
				return;
			}
			String talker = order.getString("talkerId");
			int unit = order.getIntValue("unitPrice");
			if (server.store().balance(talker) < unit) {
				finish(order, "onPingError", "付费方余额不足");
				return;
			}
			if (unit > 0) {
				server.store().addAccountLog(talker, 21, -unit, "聊天消费，订单" + orderNo);
				server.store().addAccountLog(order.getString("listenerId"), 11, unit, "聊天收入，订单" + orderNo);
			}
			order.put("serviceTime", order.getIntValue("serviceTime") + 1);
			order.put("price", order.getIntValue("price") + unit);
		}
	}

	/**
	 * Only the first call on a running order has any effect. cancel(false) does not interrupt a
	 * tick in progress, and the pushes are sent after the lock is released, each naming the other
	 * party as source.
	 */
	private void finish(JSONObject order, String route, String message) {
		String orderNo = order.getString("orderNo");
		synchronized (order) {
			if (order.getIntValue("status") != ORDER_RUNNING) {
				return;
			}
			order.put("status", ORDER_FINISHED);
			ScheduledFuture<?> ping = pings.remove(orderNo);
			if (ping != null) {
				ping.cancel(false);
			}
		}
		String talker = order.getString("talkerId");
		String listener = order.getString("listenerId");
		server.pomelo().push(talker, route, endBody(orderNo, listener, message));
		server.pomelo().push(listener, route, endBody(orderNo, talker, message));
	}

	private static JSONObject endBody(String orderNo, String source, String message) {
		JSONObject body = new JSONObject();
		body.put("orderNo", orderNo);
		body.put("source", source);
		body.put("message", message);
		return body;
	}
}
