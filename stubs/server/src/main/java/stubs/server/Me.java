// Replacement server: the backend's own-profile, order, appraisal, wallet, withdrawal and deposit endpoints.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Me {
	private static final int PAID = 4;
	private static final int APPRAISED = 7;
	private static final String YUAN = "^(([1-9]\\d*)|0)(\\.\\d{0,2})?$";

	static void register(Server server) {
		Store store = server.store();
		server.route("/user/query-detail", req -> {
			User u = req.user();
			JSONObject p = u.profile;
			JSONObject data = new JSONObject();
			data.put("headPic", headPic(u));
			data.put("userDetail", detail(u));
			data.put("status", p.getString("status"));
			data.put("tagList", array(p.getJSONArray("tagList")));
			data.put("userPicPojos", array(p.getJSONArray("userPicPojos")));
			data.put("userMedias", array(p.getJSONArray("userMedias")));
			return data;
		});
		server.route("/account/query", req -> {
			JSONObject data = new JSONObject();
			data.put("amount", store.balance(req.user().id));
			return data;
		});
		server.route("/order/query", req -> {
			String uid = req.user().id;
			String talkerId = req.param("talkerId");
			String listenerId = req.param("listenerId");
			String side = talkerId != null ? "talkerId" : "listenerId";
			String who = talkerId != null ? talkerId : listenerId;
			if (!uid.equals(who)) {
				throw new Failure("只能查看自己的订单");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject o : newestFirst(Store.select(store.orders, o -> uid.equals(o.getString(side))))) {
				rows.add(orderRow(server, o));
			}
			return Store.page(rows, req.param("index"), req.param("pageSize"));
		});
		server.route("/appraise/create", req -> {
			appraise(server, req.user().id, req.param("orderNo"), req.param("score"), req.param("description"));
			return null;
		});
		server.route("/appraise/query-list", req -> {
			String uid = req.user().id;
			String orderNo = req.param("orderNo");
			String talkerId = req.param("talkerId");
			String listenerId = req.param("listenerId");
			List<JSONObject> found;
			if (orderNo != null) {
				found = Store.select(store.appraises, a -> orderNo.equals(a.getString("orderNo"))
						&& (uid.equals(a.getString("talkerId")) || uid.equals(a.getString("listenerId"))));
			} else if (talkerId != null || listenerId != null) {
				String side = talkerId != null ? "talkerId" : "listenerId";
				String who = talkerId != null ? talkerId : listenerId;
				found = Store.select(store.appraises, a -> who.equals(a.getString(side)));
			} else {
				throw new Failure("缺少查询条件");
			}
			Collections.reverse(found);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : found) {
				JSONObject row = (JSONObject) a.clone();
				parties(server, row);
				rows.add(row);
			}
			return Store.page(rows, req.param("index"), req.param("pageSize"));
		});
		server.route("/account-log/query-list", req -> {
			String uid = req.user().id;
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject log : newestFirst(Store.select(store.accountLogs, l -> uid.equals(l.getString("userId"))))) {
				JSONObject row = (JSONObject) log.clone();
				row.put("amount", String.valueOf(Math.abs(log.getIntValue("amount"))));
				if (row.getString("description") == null) {
					row.put("description", "");
				}
				rows.add(row);
			}
			JSONObject data = new JSONObject();
			data.put("rows", rows);
			data.put("total", rows.size());
			return data;
		});
		server.route("/withdrawals/bank/query-list", req -> {
			List<JSONObject> banks = new ArrayList<JSONObject>();
			for (Object b : server.data().getJSONArray("banks")) {
				banks.add((JSONObject) b);
			}
			return Store.page(banks, req.param("index"), req.param("pageSize"));
		});
		server.route("/withdrawals/insert", req -> {
			User u = req.user();
			String amount = req.param("amount");
			if (amount == null || !amount.matches(YUAN)) {
				throw new Failure("输入金额格式不正确");
			}
			int coins = new BigDecimal(amount).movePointRight(2).intValueExact();
			if (coins < 10000) {
				throw new Failure("提现金额必须大于或等于100元");
			}
			if (!u.password.equals(req.param("password"))) {
				throw new Failure("密码错误");
			}
			String card = req.param("card");
			String name = req.param("name");
			if (isBlank(card) || isBlank(name)) {
				throw new Failure("请填写账户和姓名");
			}
			boolean alipay = "1".equals(req.param("type"));
			String bankName = null;
			if (!alipay) {
				for (Object b : server.data().getJSONArray("banks")) {
					if (((JSONObject) b).getString("id").equals(req.param("bankId"))) {
						bankName = ((JSONObject) b).getString("name");
					}
				}
				if (bankName == null) {
					throw new Failure("请选择银行");
				}
			}
			synchronized (store.accountLogs) {
				if (coins > store.balance(u.id)) {
					throw new Failure("余额不足");
				}
				JSONObject w = new JSONObject();
				w.put("id", store.newId());
				w.put("userId", u.id);
				w.put("amount", coins);
				w.put("type", alipay ? 1 : 0);
				w.put("card", card);
				w.put("name", name);
				w.put("bankId", alipay ? null : req.param("bankId"));
				w.put("bankName", alipay ? "支付宝" : bankName);
				w.put("addTime", Store.now());
				store.withdrawals.add(w);
				store.addAccountLog(u.id, 20, -coins, "提现至" + w.getString("bankName") + "，" + card);
			}
			return null;
		});
		server.route("/deposit/update", req -> {
			User u = req.user();
			String amount = req.param("amount");
			if (amount == null || !amount.matches(YUAN) || new BigDecimal(amount).signum() <= 0) {
				throw new Failure("充值金额格式不正确");
			}
			JSONObject d = newDeposit(store, u.id, new BigDecimal(amount).movePointRight(2).intValueExact());
			return deposit(d);
		});
		server.route("/deposit/query-status", req -> {
			String uid = req.user().id;
			JSONObject d = depositOf(store, req.param("orderNo"));
			if (d == null || !uid.equals(d.getString("userId"))) {
				throw new Failure("充值订单不存在");
			}
			return deposit(d);
		});
		server.route("/deposit/notify", req -> {
			JSONObject d = depositOf(store, req.param("orderNo"));
			if (d == null) {
				throw new Failure("充值订单不存在");
			}
			credit(server, d);
			return deposit(d);
		});
	}

	private static JSONObject newDeposit(Store store, String uid, int coins) {
		JSONObject d = new JSONObject();
		d.put("id", store.newId());
		d.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + d.getString("id"));
		d.put("userId", uid);
		d.put("amount", coins);
		d.put("status", 0);
		d.put("addTime", Store.now());
		store.deposits.add(d);
		return d;
	}

	private static void credit(Server server, JSONObject d) {
		synchronized (d) {
			if (d.getIntValue("status") == 1) {
				return;
			}
			d.put("status", 1);
			d.put("payTime", Store.now());
		}
		server.store().addAccountLog(d.getString("userId"), 10, d.getIntValue("amount"), "充值，" + d.getString("orderNo"));
		server.pomelo().push(d.getString("userId"), "onFinishAliPay", deposit(d));
	}

	public static void paidDeposit(Server server, String uid, int coins) {
		credit(server, newDeposit(server.store(), uid, coins));
	}

	private static void appraise(Server server, String uid, String orderNo, String scoreText, String description) {
		Store store = server.store();
		JSONObject order = order(store, orderNo);
		if (order == null) {
			throw new Failure("订单不存在");
		}
		if (!uid.equals(order.getString("talkerId"))) {
			throw new Failure("只有下单人可以评价");
		}
		if (order.getIntValue("status") == APPRAISED) {
			throw new Failure("该订单已评价");
		}
		if (order.getIntValue("serviceTime") < 10 || order.getIntValue("status") != PAID) {
			throw new Failure("该订单不能评价");
		}
		double score;
		try {
			score = Double.parseDouble(scoreText);
		} catch (Exception e) {
			throw new Failure("评分格式不正确");
		}
		if (score < 0 || score > 5) {
			throw new Failure("评分应大于0且小于5");
		}
		if (description != null && description.length() > 144) {
			throw new Failure("字数超过了144");
		}
		synchronized (store.appraises) {
			if (!Store.select(store.appraises, a -> order.getString("orderNo").equals(a.getString("orderNo"))).isEmpty()) {
				throw new Failure("该订单已评价");
			}
			JSONObject a = new JSONObject();
			a.put("id", Integer.valueOf(store.newId()));
			a.put("orderNo", order.getString("orderNo"));
			a.put("talkerId", order.getString("talkerId"));
			a.put("listenerId", order.getString("listenerId"));
			a.put("score", String.valueOf(score));
			a.put("description", description == null ? "" : description);
			a.put("updateTime", Store.now());
			store.appraises.add(a);
		}
		order.put("status", APPRAISED);
		rescore(server, order.getString("listenerId"));
	}

	public static String appraisedOrder(Server server, String talkerId, String listenerId, int serviceTime, String score, String description) {
		String orderNo = paidOrder(server, talkerId, listenerId, serviceTime, 1);
		appraise(server, talkerId, orderNo, score, description);
		return orderNo;
	}

	public static String paidOrder(Server server, String talkerId, String listenerId, int serviceTime, int unitPrice) {
		Store store = server.store();
		JSONObject o = new JSONObject();
		o.put("id", Integer.valueOf(store.newId()));
		o.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.getString("id"));
		o.put("talkerId", talkerId);
		o.put("listenerId", listenerId);
		o.put("createId", listenerId);
		o.put("serviceTime", serviceTime);
		o.put("unitPrice", unitPrice);
		o.put("price", serviceTime * unitPrice);
		o.put("status", PAID);
		o.put("addTime", Store.now());
		store.orders.add(o);
		store.addAccountLog(talkerId, 21, -serviceTime * unitPrice, "通话消费，" + o.getString("orderNo"));
		store.addAccountLog(listenerId, 11, serviceTime * unitPrice, "通话收入，" + o.getString("orderNo"));
		return o.getString("orderNo");
	}

	static JSONObject detail(User u) {
		JSONObject p = u.profile;
		JSONObject d = new JSONObject();
		d.put("id", Integer.valueOf(u.id));
		d.put("userId", u.id);
		for (String key : new String[] { "nickName", "description", "score", "age", "constellation", "loveStatus", "serviceTime", "sex",
				"birthday", "price", "lastLoginTime", "showLocation", "status" }) {
			d.put(key, p.get(key));
		}
		if (d.get("showLocation") == null) {
			d.put("showLocation", 1);
		}
		return d;
	}

	static String headPic(User u) {
		String preview = u.profile.getString("previewPath");
		return isBlank(preview) ? u.profile.getString("path") : preview;
	}

	private static JSONObject orderRow(Server server, JSONObject o) {
		JSONObject row = new JSONObject();
		row.put("id", o.getInteger("id"));
		for (String key : new String[] { "orderNo", "addTime", "talkerId", "listenerId" }) {
			row.put(key, o.getString(key));
		}
		for (String key : new String[] { "serviceTime", "price", "unitPrice", "status" }) {
			row.put(key, o.getInteger(key));
		}
		parties(server, row);
		return row;
	}

	private static void parties(Server server, JSONObject row) {
		for (String side : new String[] { "talker", "listener" }) {
			User u = server.users().get(row.getString(side + "Id"));
			row.put(side + "Name", u == null ? "" : u.profile.getString("nickName"));
			row.put(side + "Avatar", u == null ? "" : headPic(u));
		}
	}

	private static void rescore(Server server, String listenerId) {
		User u = server.users().get(listenerId);
		if (u == null) {
			return;
		}
		double sum = 0;
		List<JSONObject> mine = Store.select(server.store().appraises, a -> listenerId.equals(a.getString("listenerId")));
		for (JSONObject a : mine) {
			sum += a.getDoubleValue("score");
		}
		u.profile.put("score", String.format("%.1f", sum / mine.size()));
	}

	private static JSONObject order(Store store, String orderNo) {
		List<JSONObject> found = Store.select(store.orders, o -> o.getString("orderNo") != null && o.getString("orderNo").equals(orderNo));
		return found.isEmpty() ? null : found.get(0);
	}

	private static JSONObject depositOf(Store store, String orderNo) {
		List<JSONObject> found = Store.select(store.deposits, d -> d.getString("orderNo").equals(orderNo));
		return found.isEmpty() ? null : found.get(0);
	}

	private static JSONObject deposit(JSONObject d) {
		JSONObject data = new JSONObject();
		data.put("orderNo", d.getString("orderNo"));
		data.put("amount", d.getIntValue("amount"));
		data.put("status", d.getIntValue("status") == 1 ? "paid" : "unpaid");
		return data;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		Collections.reverse(rows);
		return rows;
	}

	private static JSONArray array(JSONArray a) {
		return a == null ? new JSONArray() : a;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
