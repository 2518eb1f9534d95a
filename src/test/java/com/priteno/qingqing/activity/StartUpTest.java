/*
 * Tests the first screens after launch. With no saved login, the landing screen has a four-page
 * background pager and buttons that start register and login. With a saved login, the app reaches
 * MainActivity, whose four-tab bottom menu switches fragments. A tab switch hides the previous
 * fragment instead of removing it, which the isHidden check on the discover fragment shows.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.startApp;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.find.FindListFragment;
import com.priteno.qingqing.profile.ProfileListFragment;
import com.priteno.qingqing.record.RecordListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServerTestRunner.class)
public class StartUpTest {

	@Test
	public void newUserReachesTheLandingPagesAndTheirButtons() {
		BeforeLoginActivity landing = startApp(BeforeLoginActivity.class);
		ViewPager pager = (ViewPager) landing.findViewById(R.id.background_view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// The started screens are only awaited, never built, so the landing screen stays in front
		// for the second click.
		click(landing.findViewById(R.id.to_register_linear));
		nextStarted(RegisterActivity.class);
		click(landing.findViewById(R.id.to_login_linear));
		nextStarted(LoginActivity.class);
	}

	@Test
	public void savedLoginReachesMainWhoseFourTabsSwitch() {
		String phone = newUser("小青", "123456");
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		assertEquals(4, menu.getChildCount());
		assertEquals("[发现, 动态, 消息, 我]", visibleTexts(menu).toString());
		Fragment discover = main.getActiveFragment();
		assertTrue(discover instanceof FindListFragment);
		// Tabs are chosen by position in the menu. Index 3 is the fourth text in the list checked
		// above, and index 2 is the third.
		click(menu.getChildAt(3));
		assertTrue(main.getActiveFragment() instanceof ProfileListFragment);
		assertTrue(discover.isHidden());
		click(menu.getChildAt(2));
		assertTrue(main.getActiveFragment() instanceof RecordListFragment);
		assertFalse(main.getActiveFragment().isHidden());
	}
}
