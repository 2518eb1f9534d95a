/*
 * Robolectric tests of the me tab against the stub server, covering three areas: the summary
 * fields and the moments link, the blacklist and its profile link, and blacklist paging after a
 * failed request. Each test seeds users and data on the server and opens the tab through
 * MeScreens. The @After method closes the activity so the next test starts from a fresh launch.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.failPageThenLoadAgain;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.profile.MeScreens.clickRow;
import static com.priteno.qingqing.profile.MeScreens.lists;
import static com.priteno.qingqing.profile.MeScreens.openMeTab;
import static com.priteno.qingqing.profile.MeScreens.rowTexts;
import static com.priteno.qingqing.profile.MeScreens.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.profile.activity.BlockUserListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.Me;
import stubs.server.UserPage;

@RunWith(ServerTestRunner.class)
public class MeTabTest {

	@After
	public void closeApp() {
		MyTab.close();
	}

	@Test
	public void summaryShowsNameDescriptionAndBalanceAndOpensMyMoments() {
		String phone = newUser("小青", "123456");
		String uid = uidOf(phone);
		UserPage.editProfile(server(), uid, "description", "喜欢安静地听");
		// A deposit of 12000 must show as 12000倾币; openMeTab already waited for the 倾币 suffix, so
		// the balance is asserted directly.
		Me.paidDeposit(server(), uid, 12000);
		View me = openMeTab(phone);
		assertEquals("12000倾币", ((TextView) me.findViewById(R.id.my_info_balance)).getText().toString());
		TextView name = (TextView) me.findViewById(R.id.my_info_name_text);
		// The name may arrive after the balance, so it is polled rather than asserted at once.
		waitFor("name", () -> "小青".equals(name.getText().toString()));
		assertEquals("喜欢安静地听", ((TextView) me.findViewById(R.id.my_info_description_text)).getText().toString());
		click(me.findViewById(R.id.my_info_moment_linea));
		AllMomenByTopicActivity moments = follow(AllMomenByTopicActivity.class);
		Intent in = moments.getIntent();
		// The moments screen must receive queryType 1 and the signed-in user's id.
		assertEquals(1, in.getIntExtra("queryType", 0));
		assertEquals(uid, in.getStringExtra("userId"));
	}

	@Test
	public void blacklistListsBlockedUsersAndOpensTheirProfile() {
		String phone = newUser("小青", "123456");
		String blocked = uidOf(newUser("烦人", "123456"));
		// Block entries are stored as the blocker uid, then '>', then the blocked uid.
		server().store().blocks.add(uidOf(phone) + ">" + blocked);
		click(openMeTab(phone).findViewById(R.id.my_info_block_linear));
		BlockUserListActivity blacklist = follow(BlockUserListActivity.class);
		XListView list = lists(blacklist.findViewById(android.R.id.content)).get(0);
		waitFor("blacklist", () -> rows(list) == 1);
		// The row shows only the blocked user's name.
		assertEquals("[烦人]", rowTexts(list, 0).toString());
		clickRow(list, 0);
		// Tapping the row must start the profile screen for the blocked uid.
		assertEquals(blocked, nextStarted(UserInfoActivity.class).getStringExtra("userId"));
	}

	@Test
	public void blacklistLoadMoreAfterAFailedPageShowsTheNextPage() {
		String phone = newUser("小青", "123456");
		// Eleven blocked users: the first page holds 10 and leaves one for the next page, so the
		// retried load must reach 11 rows.
		for (int i = 0; i < 11; i++) {
			server().store().blocks.add(uidOf(phone) + ">" + uidOf(newUser("烦人" + i, "123456")));
		}
		click(openMeTab(phone).findViewById(R.id.my_info_block_linear));
		XListView list = lists(follow(BlockUserListActivity.class).findViewById(android.R.id.content)).get(0);
		waitFor("first page", () -> rows(list) == 10);
		failPageThenLoadAgain(list, "/black-list/query-list", "网络连接错误，请稍后重试", () -> rows(list) == 11);
	}
}
