package com.priteno.qingqing.find;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.find.adapter.ChooseUserListAdapter;
import com.priteno.qingqing.profile.po.UserDetailPojo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.Discover;

@RunWith(ServerTestRunner.class)
public class FindListTest {

	static String otherUser(String nickName) {
		String uid = uidOf(newUser(nickName, "123456"));
		Discover.markLogin(server(), uid);
		return uid;
	}

	static XListView list(MainActivity main) {
		return (XListView) main.getActiveFragment().getView().findViewById(R.id.choose_user_list);
	}

	static void pullDown(XListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	static boolean shows(View view, String text) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		return visibleTexts(view).contains(text);
	}

	@Test
	public void peopleListShowsServerUsersRefreshesAndLoadsToTheLastPage() {
		String flower = otherUser("阿花");
		Discover.giveTags(server(), flower, Arrays.asList("唱歌", "旅行"));
		Discover.giveStatus(server(), flower, "心情不错");
		Discover.giveMedia(server(), flower, "2", "voice/a.amr", "", 12000);
		Discover.giveLocation(server(), flower, "浙江省", "杭州市", "杭州市");
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final XListView list = list(main);
		waitFor("阿花 listed", () -> shows(list, "阿花"));
		List<String> texts = visibleTexts(list);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("唱歌", "旅行", "心情不错", "杭州市", "00:12")));

		otherUser("小白");
		pullDown(list);
		waitFor("小白 after refresh", () -> shows(list, "小白"));

		Set<String> ids = new HashSet<String>();
		for (int page = 0; page < 50 && !"已经是最后一页".equals(lastToast()); page++) {
			final int before = list.getAdapter().getCount();
			click(list.findViewById(R.id.xlistview_footer_content));
			waitFor("next page", () -> list.getAdapter().getCount() > before || "已经是最后一页".equals(lastToast()));
		}
		assertEquals("已经是最后一页", lastToast());
		ChooseUserListAdapter rows = (ChooseUserListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		int users = rows.getCount() < 4 ? rows.getCount() : rows.getCount() - 1;
		for (int i = 0; i < users; i++) {
			assertTrue("listed twice", ids.add(((UserDetailPojo) rows.getItem(i)).getUserId()));
		}
		assertEquals(server().users().all().size() - 1, ids.size());
	}
}
