/*
 * Exercises the following and fans list screens. The first test opens both from the friends page
 * and checks their titles and order. It checks search by name with a match, with no match and
 * after clearing, and that each row opens the right profile. The second test opens the following
 * list directly with 21 follows to test paging, recovery from a failed page and a search that
 * still holds when more rows load. Both reuse FriendsPageTest's follow, rows and text helpers.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.failPageThenLoadAgain;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.record.FriendsPageTest.rows;
import static com.priteno.qingqing.record.FriendsPageTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.record.activity.UserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ServerTestRunner.class)
public class UserListTest {

	@Test
	public void followingAndFansListsSearchByNameAndOpenProfiles() throws Exception {
		String me = newUser("小青", "123456");
		String first = newUser("阿三", "123456");
		String second = newUser("小红", "123456");
		String fan = newUser("小白", "123456");
		// second is followed 5 ms before first, so first is the newer follow. The list must show
		// first at index 1, read as its first data row, meaning newest first.
		FriendsPageTest.follow(me, second);
		Thread.sleep(5);
		FriendsPageTest.follow(me, first);
		FriendsPageTest.follow(fan, me);
		View page = RecordTests.messagesTab(RecordTests.main(me)).getView();
		click(page.findViewById(R.id.msg_tab));

		click(page.findViewById(R.id.following_list));
		UserListActivity following = follow(UserListActivity.class);
		assertEquals("关注的人", text(following.getWindow().getDecorView(), R.id.user_list_title));
		ListView list = (ListView) following.findViewById(R.id.user_list_view);
		waitFor("following", () -> rows(list) == 2);
		assertEquals("阿三", text(list.getAdapter().getView(1, null, list), R.id.name));
		EditText query = (EditText) following.findViewById(R.id.query);
		// 阿 matches only 阿三, leaving one row.
		query.setText("阿");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("search result", () -> rows(list) == 1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("阿三", text(row, R.id.name));
		list.performItemClick(row, 1, 1);
		assertEquals(uidOf(first), nextStarted(UserInfoActivity.class).getStringExtra("userId"));
		// A name nobody has must show the no-result tip and hide the list itself.
		query.setText("无此人");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("no result", () -> following.findViewById(R.id.no_result_tip_linear).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		// Clearing the search brings the list back with both followed users.
		click(following.findViewById(R.id.search_clear));
		waitFor("whole list", () -> rows(list) == 2 && list.getVisibility() == View.VISIBLE);

		// The fans screen is opened from the same page and must hold only 小白, whose row opens 小白's
		// profile.
		click(page.findViewById(R.id.follow_me_list));
		UserListActivity fans = follow(UserListActivity.class);
		assertEquals("我的粉丝", text(fans.getWindow().getDecorView(), R.id.user_list_title));
		ListView fanList = (ListView) fans.findViewById(R.id.user_list_view);
		waitFor("fans", () -> rows(fanList) == 1);
		View fanRow = fanList.getAdapter().getView(1, null, fanList);
		assertEquals("小白", text(fanRow, R.id.name));
		fanList.performItemClick(fanRow, 1, 1);
		assertEquals(uidOf(fan), nextStarted(UserInfoActivity.class).getStringExtra("userId"));
	}

	@Test
	public void loadingMoreRetriesAFailedPageAndKeepsTheSearch() {
		String me = newUser("小青", "123456");
		// The 21 follows, 关注0 to 关注20, are one more than a page of 20.
		for (int i = 0; i < 21; i++) {
			FriendsPageTest.follow(me, newUser("关注" + i, "123456"));
		}
		// The screen is opened directly with followType 0, the value the following button passes,
		// after logging in.
		startLoggedIn(me, "123456", MainActivity.class);
		UserListActivity following = open(UserListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("followType", 0));
		ListView list = (ListView) following.findViewById(R.id.user_list_view);
		waitFor("first page", () -> rows(list) == 20);
		failPageThenLoadAgain(list, "/user-relations/followers", "网络连接错误", () -> rows(list) == 21);

		EditText query = (EditText) following.findViewById(R.id.query);
		// 关注1 matches 关注1 and 关注10 to 关注19, which is 11 users on one page. Loading more must
		// finish with the progress bar hidden and still 11 rows, so the next page request keeps
		// the search.
		query.setText("关注1");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("search result", () -> rows(list) == 11);
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("next page", () -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		assertEquals(11, rows(list));
	}
}
