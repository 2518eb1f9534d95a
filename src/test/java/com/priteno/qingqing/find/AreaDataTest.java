/*
 * Checks that the app's local area tables (provinces, cities and one version row) are filled after
 * login and replaced when the server's area version changes. The helpers read city names and the
 * stored version from the activity's DbUtils database. Another helper takes an activity through
 * pause, stop and destroy, so the next start builds a new MainActivity that checks the server
 * again. The test runs three rounds in order: the first download, a newer version picked up on
 * restart, and a download that fails with a 500 and is fetched on the start after that.
 */
package com.priteno.qingqing.find;

import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.startApp;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.find.po.AreaCityPojo;
import com.priteno.qingqing.find.po.AreaProvince;
import com.priteno.qingqing.find.po.AreaVersionPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.exception.DbException;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.app.Instrumentation;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Discover;

@RunWith(ServerTestRunner.class)
public class AreaDataTest {

	/**
	 * Collects every stored city name. A DbException becomes an AssertionError, so the waitFor
	 * lambdas can call this without handling checked exceptions.
	 */
	static List<String> cities(DbUtils db) {
		List<String> names = new ArrayList<String>();
		try {
			for (AreaCityPojo city : db.findAll(AreaCityPojo.class)) {
				names.add(city.getCityName());
			}
		} catch (DbException e) {
			throw new AssertionError(e);
		}
		return names;
	}

	/**
	 * Returns null while no version row exists yet, so a waitFor predicate stays false instead of
	 * throwing.
	 */
	static String version(DbUtils db) {
		try {
			AreaVersionPojo v = db.findFirst(AreaVersionPojo.class);
			return v == null ? null : v.getVersion();
		} catch (DbException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the lifecycle calls by hand, so a later startApp gets a fresh MainActivity rather than
	 * the old one.
	 */
	static void close(Activity activity) {
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
	}

	@Test
	public void localAreaTablesFollowTheServerVersion() throws Exception {
		String first = Discover.addCity(server(), "3", "佛山市");
		String phone = newUser("看客", "123456");
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		final DbUtils db = main.getDbUtils();
		// Both the version and a city added for that version must be present, because a version
		// row alone does not show that the cities were written.
		waitFor("area tables", () -> first.equals(version(db)) && cities(db).contains("佛山市"));
		assertTrue(cities(db).contains("杭州市"));
		assertEquals(4, db.findAll(AreaProvince.class).size());
		int before = cities(db).size();

		String second = Discover.addCity(server(), "4", "宁波市");
		close(main);
		main = startApp(MainActivity.class);
		final DbUtils again = main.getDbUtils();
		waitFor("new area version", () -> second.equals(version(again)) && cities(again).contains("宁波市"));
		assertEquals(before + 1, cities(again).size());
		// After the update the version table still holds exactly one row, so a new version
		// replaces the old row rather than adding to it.
		assertEquals(1, again.findAll(AreaVersionPojo.class).size());

		String third = Discover.addCity(server(), "4", "温州市");
		// The next area download gets a 500, so the third version must not be stored on this
		// start.
		server().failNext("/area/query-list-all", 500);
		close(main);
		main = startApp(MainActivity.class);
		// A failed download gives no signal to wait for, so the test waits two seconds of
		// wall-clock time before checking that the second version is still stored.
		final long checked = System.currentTimeMillis() + 2000;
		waitFor("failed area download", () -> System.currentTimeMillis() > checked);
		assertEquals(second, version(main.getDbUtils()));
		close(main);
		// This start has no failure queued, so it must fetch the third version that the failed
		// start missed.
		final DbUtils retried = startApp(MainActivity.class).getDbUtils();
		waitFor("area download retried", () -> third.equals(version(retried)) && cities(retried).contains("温州市"));
	}
}
