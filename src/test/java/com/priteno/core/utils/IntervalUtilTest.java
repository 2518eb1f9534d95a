/*
 * Checks IntervalUtil's relative-time text for recent times, the date fallback past thirty days,
 * and the server-time path.
 */
package com.priteno.core.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class IntervalUtilTest {

	private static String ago(long millis) {
		return IntervalUtil.getInterval(System.currentTimeMillis() - millis, true);
	}

	@Test
	public void relativeTimesFollowTheListRules() {
		assertEquals("刚刚", ago(3000));
		assertEquals("25秒前", ago(25000));
		// The extra seconds keep each case clear of a bucket boundary while the test runs.
		assertEquals("5分钟前", ago(5 * 60000 + 2000));
		assertEquals("3小时前", ago(3 * 3600000L + 60000));
		assertEquals("2天前", ago(2 * 86400000L + 60000));
	}

	@Test
	public void olderThanThirtyDaysShowsTheDate() {
		long then = System.currentTimeMillis() - 40 * 86400000L;
		String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(then));
		assertEquals(expected, IntervalUtil.getInterval(then, true));
	}

	@Test
	public void serverTimeIsUsedWhenNotLocal() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// A base time two hours ahead of the local clock makes a time one minute before now two
		// hours and a minute old.
		TimeUtil.getInstance().setBaseTime(format.format(new Date(now + 2 * 3600000L)), "Asia/Shanghai");
		assertEquals("2小时前", IntervalUtil.getInterval(format.format(new Date(now - 60000)), false));
	}
}
