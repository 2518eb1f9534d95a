/*
 * Checks the banner carousel at the top of the discover list. It searches the list's view tree for
 * the first CycleView that has a non-empty adapter and expects three pages. Tapping page 0 must
 * open the topic moments screen for 周末去哪儿, and tapping page 1 must open RecommendActivity loading
 * the banner image URL. Four other users are created first, so the list has rows to show next to
 * the banner.
 */
package com.priteno.qingqing.find;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.find.activity.RecommendActivity;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.profile.widget.CycleView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServerTestRunner.class)
public class FindBannerTest {

	/**
	 * Depth-first search that returns the first CycleView with at least one page, or null. A
	 * carousel with no adapter or an empty one is passed over, and the search goes on through
	 * later children.
	 */
	static CycleView banner(View view) {
		if (view instanceof CycleView && ((CycleView) view).getAdapter() != null && ((CycleView) view).getAdapter().getCount() > 0) {
			return (CycleView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CycleView found = banner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void bannerTapOpensTheTopicMomentsOrTheWebPage() {
		for (int i = 0; i < 4; i++) {
			FindListTest.otherUser("路人" + i);
		}
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final View list = FindListTest.list(main);
		final CycleView[] cycle = new CycleView[1];
		waitFor("banner row", () -> {
			// Lays the list out at phone size so the banner row gets inflated before the search.
			// The text match that shows returns is ignored here.
			FindListTest.shows(list, "");
			return (cycle[0] = banner(list)) != null;
		});
		assertEquals(3, cycle[0].getAdapter().getCount());

		// Each page is selected without animation and then tapped through the carousel's child 0.
		cycle[0].setCurrentItem(0, false);
		click(cycle[0].getChildAt(0));
		Intent topic = nextStarted(AllMomenByTopicActivity.class);
		assertEquals("周末去哪儿", topic.getStringExtra("topicName"));

		cycle[0].setCurrentItem(1, false);
		click(cycle[0].getChildAt(0));
		RecommendActivity page = follow(RecommendActivity.class);
		WebView web = (WebView) page.findViewById(R.id.recommend_webview);
		// The expected address is the server's qiniuNormalBaseUrl setting followed by the banner
		// path, so the page must load the full URL.
		assertEquals(server().setting("qiniuNormalBaseUrl") + "banner/banner_02.jpg", shadowOf(web).getLastLoadedUrl());
	}
}
