// Replacement server: the backend's shared tables (relations, moments, money, notices) in memory.
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Store {
	private final AtomicLong ids = new AtomicLong(1000);
	public final Map<String, Long> followTimes = new ConcurrentHashMap<String, Long>();
	public final Set<String> follows = followTimes.keySet();
	public final Set<String> blocks = ConcurrentHashMap.newKeySet();
	public final List<JSONObject> talks = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> comments = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> attitudes = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> accountLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> appraises = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> deposits = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> withdrawals = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> appointments = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> tipoffs = Collections.synchronizedList(new ArrayList<JSONObject>());

	public String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public void follow(String from, String to) {
		followTimes.put(from + ">" + to, System.currentTimeMillis());
	}

	public boolean follows(String from, String to) {
		return follows.contains(from + ">" + to);
	}

	public boolean blocks(String from, String to) {
		return blocks.contains(from + ">" + to);
	}

	public int balance(String uid) {
		int sum = 0;
		synchronized (accountLogs) {
			for (JSONObject log : accountLogs) {
				if (uid.equals(log.getString("userId"))) {
					sum += log.getIntValue("amount");
				}
			}
		}
		return sum;
	}

	public JSONObject addAccountLog(String uid, int type, int amount, String description) {
		JSONObject log = new JSONObject();
		log.put("id", newId());
		log.put("userId", uid);
		log.put("type", type);
		log.put("amount", amount);
		log.put("description", description);
		log.put("addTime", now());
		accountLogs.add(log);
		return log;
	}

	public static List<JSONObject> select(List<JSONObject> table, Predicate<JSONObject> filter) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		synchronized (table) {
			for (JSONObject row : table) {
				if (filter.test(row)) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	public static JSONObject page(List<JSONObject> rows, String index, String pageSize) {
		int page = index == null ? 1 : Math.max(1, Integer.parseInt(index));
		int size = pageSize == null ? 20 : Integer.parseInt(pageSize);
		int from = Math.min(rows.size(), (page - 1) * size);
		JSONObject data = new JSONObject();
		data.put("rows", new ArrayList<JSONObject>(rows.subList(from, Math.min(rows.size(), from + size))));
		data.put("total", rows.size());
		return data;
	}
}
