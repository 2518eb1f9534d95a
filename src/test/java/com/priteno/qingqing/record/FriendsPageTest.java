/*
 * Checks the friends page of the messages tab against follow data written straight into the server
 * store. The test covers the counts, paging 20 rows at a time with a last-page notice, opening a
 * profile, and the following and fans list buttons. It also covers refresh, a failed page, and a
 * name filter that survives loading more. UserListTest and SystemNoticesTest reuse the follow,
 * text and rows helpers.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.failPageThenLoadAgain;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.record.activity.UserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServerTestRunner.class)
public class FriendsPageTest {

	static void follow(String fromPhone, String toPhone) {
		// Writes the relation directly into the server's store, with no app screen or real-time
		// message involved.
		server().store().follow(uidOf(fromPhone), uidOf(toPhone));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int rows(ListView list) {
		// Counts data rows only, leaving out header and footer views such as the load-more footer.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void countsFriendsAndPagesOfFriendsOpenProfilesAndLists() throws Exception {
		String me = newUser("小青", "123456");
		String fan = newUser("小白", "123456");
		follow(fan, me);
		String firstFriend = null;
		// Each 好友i follows me and is followed by me, which makes 21 friends; firstFriend keeps
		// 好友0, the first one created.
		for (int i = 0; i < 21; i++) {
			String friend = newUser("好友" + i, "123456");
			follow(me, friend);
			follow(friend, me);
			firstFriend = firstFriend == null ? friend : firstFriend;
		}
		MainActivity main = RecordTests.main(me);
		RecordListFragment tab = RecordTests.messagesTab(main);
		View page = tab.getView();
		click(page.findViewById(R.id.msg_tab));
		ListView list = (ListView) page.findViewById(R.id.friends_list_view);
		waitFor("friends", () -> rows(list) == 20 && "21人".equals(text(page, R.id.follower_num)));
		assertEquals("22人", text(page, R.id.fans_num));
		assertEquals("好友(21人)", text(page, R.id.friends_num));
		assertEquals(View.VISIBLE, page.findViewById(R.id.friends_list_area).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.friends_area_tip).getVisibility());

		// Loading more brings the one remaining friend. Index 21 is read as that last row, and it
		// is 好友0, so friends are listed newest first.
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("second page", () -> rows(list) == 21);
		View last = list.getAdapter().getView(21, null, list);
		assertEquals("好友0", text(last, R.id.name));
		// With nothing left, another load-more must show 已经是最后一页 and add no rows.
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("last-page notice", () -> "已经是最后一页".equals(lastToast()));
		assertEquals(21, rows(list));

		list.performItemClick(last, 21, 21);
		assertEquals(uidOf(firstFriend), nextStarted(UserInfoActivity.class).getStringExtra("userId"));
		// The following button passes followType 0 and the fans button passes 1.
		click(page.findViewById(R.id.following_list));
		assertEquals(0, nextStarted(UserListActivity.class).getIntExtra("followType", -1));
		click(page.findViewById(R.id.follow_me_list));
		assertEquals(1, nextStarted(UserListActivity.class).getIntExtra("followType", -1));

		((XListView) list).startRefresh();
		waitFor("first page again", () -> rows(list) == 20);
		failPageThenLoadAgain(list, "/user-relations/friends", "网络连接错误", () -> rows(list) == 21);
		((EditText) page.findViewById(R.id.query)).setText("好友1");
		((XListView) list).startRefresh();
		waitFor("friends named 好友1", () -> rows(list) == 11);
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("next page", () -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		assertEquals(11, rows(list));
	}
}
