/*
 * Checks the discover people list held by MainActivity's active fragment. It covers rows built
 * from server users with tags, status, media and location, pull to refresh, paging to the last
 * page, intro video and voice, row and top-button navigation, cached rows on a later launch, and
 * recreation by the system. The helpers create other users marked as logged in, find the list,
 * fake a downward drag and lay the list out at 1080×1920 so rows exist. They also read the user
 * ids held by the adapter that the XListView wraps for its header and footer.
 */
package com.priteno.qingqing.find;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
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
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.RadarSearchActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.activity.VideoPlayActivity;
import com.priteno.qingqing.find.adapter.ChooseUserListAdapter;
import com.priteno.qingqing.profile.po.UserDetailPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.Discover;

@RunWith(ServerTestRunner.class)
public class FindListTest {

	/**
	 * Registers a user and marks them logged in on the test server. Returns the uid, not the phone
	 * number.
	 */
	static String otherUser(String nickName) {
		String uid = uidOf(newUser(nickName, "123456"));
		Discover.markLogin(server(), uid);
		return uid;
	}

	static XListView list(MainActivity main) {
		// Only works while the discover fragment is the active one.
		return (XListView) main.getActiveFragment().getView().findViewById(R.id.choose_user_list);
	}

	/**
	 * Down at y=100, moves to 300 and then 700, and up at 700 over 150 ms. This 600 px downward
	 * drag is what the refresh checks in these tests rely on.
	 */
	static void pullDown(XListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	/**
	 * Without a measure and layout pass the list creates no child rows, so visibleTexts would find
	 * nothing. Callers pass "" when they only need the layout.
	 */
	static boolean shows(View view, String text) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		return visibleTexts(view).contains(text);
	}

	static List<String> listedIds(XListView list) {
		// Unwraps the HeaderViewListAdapter added for the header and footer, then reads the data
		// rows. Null items are skipped.
		ChooseUserListAdapter rows = (ChooseUserListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) != null) {
				ids.add(((UserDetailPojo) rows.getItem(i)).getUserId());
			}
		}
		return ids;
	}

	@Test
	public void peopleListShowsServerUsersRefreshesAndLoadsToTheLastPage() {
		for (int i = 0; i < 20; i++) {
			otherUser("路人" + i);
		}
		String flower = otherUser("阿花");
		Discover.giveTags(server(), flower, Arrays.asList("唱歌", "旅行"));
		Discover.giveStatus(server(), flower, "心情不错");
		// Media kind "2" with a length of 12000 ms, which the row shows as 00:12.
		Discover.giveMedia(server(), flower, "2", "voice/a.amr", "", 12000);
		Discover.giveLocation(server(), flower, "浙江省", "杭州市", "杭州市");
		String viewer = newUser("看客", "123456");
		MainActivity main = startLoggedIn(viewer, "123456", MainActivity.class);
		final XListView list = list(main);
		waitFor("阿花 listed", () -> shows(list, "阿花"));
		List<String> texts = visibleTexts(list);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("唱歌", "旅行", "心情不错", "杭州市", "00:12")));

		otherUser("小白");
		pullDown(list);
		waitFor("小白 after refresh", () -> shows(list, "小白"));
		// The next page request fails with a 500. The footer spinner must still be hidden
		// afterwards.
		server().failNext("/user-list/query-list", 500);
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("failed page ends loading", () -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);

		// Keeps asking for pages until the last-page toast (已经是最后一页) appears. The 50-round cap
		// keeps a list that never reaches its end from looping forever.
		for (int page = 0; page < 50 && !"已经是最后一页".equals(lastToast()); page++) {
			final int before = list.getAdapter().getCount();
			click(list.findViewById(R.id.xlistview_footer_content));
			// A round ends when the row count grows or the last-page toast appears.
			waitFor("next page", () -> list.getAdapter().getCount() > before || "已经是最后一页".equals(lastToast()));
		}
		assertEquals("已经是最后一页", lastToast());
		List<String> ids = listedIds(list);
		// Comparing the list size with the size of a set of the same ids catches a user repeated
		// across pages.
		assertEquals("listed once each", ids.size(), new HashSet<String>(ids).size());
		// The total must equal the count the test server gives for this viewer.
		assertEquals(Discover.listedFor(server(), uidOf(viewer)), ids.size());
	}

	/**
	 * Returns the visible row whose nickname view is tagged with uid, or null. It lays the list
	 * out first, so only rows on screen can be found.
	 */
	static View row(XListView list, String uid) {
		shows(list, "");
		for (int i = 0; i < list.getChildCount(); i++) {
			View nick = list.getChildAt(i).findViewById(R.id.choose_nick_name);
			if (nick != null && uid.equals(nick.getTag())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void introPlaysVideoOnItsScreenAndVoiceUntilTappedAgain() {
		String video = otherUser("放视频");
		Discover.giveMedia(server(), video, "1", "video/intro.mp4", "video/intro.jpg", 8000);
		String voice = otherUser("放语音");
		Discover.giveMedia(server(), voice, "2", "voice/intro.amr", "", 5000);
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Every media source reports 5000 ms. The shadow of each new player is captured so its
		// state can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final XListView list = list(main);
		waitFor("both listed", () -> row(list, video) != null && row(list, voice) != null);

		click(row(list, video).findViewById(R.id.item_user_media_linea));
		// A video intro opens VideoPlayActivity with the relative path, while a voice intro plays
		// in place.
		assertEquals("video/intro.mp4", nextStarted(VideoPlayActivity.class).getStringExtra("videoUrl"));

		click(row(list, voice).findViewById(R.id.item_user_media_linea));
		waitFor("voice playing", () -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		// The player is given the full URL that QiniuUtils builds from the relative path.
		assertEquals(DataSource.toDataSource(QiniuUtils.getInstance().getFullVideoUrl("voice/intro.amr")), player[0].getDataSource());
		// A second tap on the same voice row takes the player to END.
		click(row(list, voice).findViewById(R.id.item_user_media_linea));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}

	@Test
	public void rowOpensTheUserProfileAndTopButtonTheOnlineMatch() {
		String other = otherUser("看我");
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final XListView list = list(main);
		waitFor("listed", () -> row(list, other) != null);
		View row = row(list, other);
		int position = list.getPositionForView(row);
		// performItemClick returns true only when an item-click listener handled the click.
		assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
		assertEquals(other, nextStarted(UserInfoActivity.class).getStringExtra("userId"));

		click(main.findViewById(R.id.top_menu_online_chat));
		nextStarted(RadarSearchActivity.class);
	}

	@Test
	public void nextLaunchShowsCachedUsersWithTheirTagsMediaAndCityUntilPulled() {
		String cached = otherUser("缓存君");
		Discover.giveTags(server(), cached, Arrays.asList("美食"));
		Discover.giveMedia(server(), cached, "2", "voice/cached.amr", "", 3000);
		Discover.giveLocation(server(), cached, "广东省", "广州市", "广州市");
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final XListView list = list(main);
		waitFor("listed", () -> row(list, cached) != null);
		// The first activity is torn down before the server data changes, so the next build starts
		// from what was stored locally.
		AreaDataTest.close(main);
		// The tag changes on the server after the close. The cached row must keep showing 美食 until
		// a pull fetches 健身.
		Discover.giveTags(server(), cached, Arrays.asList("健身"));

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		final XListView cachedList = list(again);
		// Checked straight after setup without waiting, so these texts must come from the local
		// cache.
		assertTrue(visibleTexts(row(cachedList, cached)).containsAll(Arrays.asList("缓存君", "美食", "00:03", "广州市")));
		pullDown(cachedList);
		waitFor("page 1 after pull", () -> visibleTexts(row(cachedList, cached)).contains("健身"));
	}

	@Test
	public void mainScreenRecreatedBySystemShowsTheDiscoverTabAgain() {
		String other = otherUser("恢复君");
		AreaDataTest.close(startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// recreate() rebuilds the activity as the system would, and the list is looked up again on
		// the new instance.
		main.recreate();
		final XListView list = list(main.get());
		waitFor("listed", () -> row(list, other) != null);
	}
}
