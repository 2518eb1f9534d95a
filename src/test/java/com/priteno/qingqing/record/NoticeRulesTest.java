/*
 * Checks notices sent while the user is online. A follow notice to me appears at once as a single
 * conversation row, while one sent to another user does not. The notice screen lists it, and a
 * gift notice arriving while that screen is open is added on top without raising the unread count.
 * A refresh afterwards finds nothing new and adds no duplicate.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.record.ConversationListTest.rows;
import static com.priteno.qingqing.record.SystemNoticesTest.notice;
import static com.priteno.qingqing.record.SystemNoticesTest.notices;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.record.activity.SystemNotifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServerTestRunner.class)
public class NoticeRulesTest {

	@Test
	public void liveNoticesShowAtOnceAndAreNotListedAgainNorForOthers() throws Exception {
		String me = newUser("小青", "123456");
		String friend = newUser("小红", "123456");
		String other = newUser("小白", "123456");
		MainActivity main = RecordTests.main(me);
		// Notices are sent only once the logged-in user's profile is available.
		waitFor("own profile", () -> PomeloUtils.getInstance().getCurrentUser(main) != null);
		ListView conversations = (ListView) RecordTests.messagesTab(main).getView().findViewById(R.id.list);
		XListView list;
		try (PomeloPeer peer = new PomeloPeer(friend)) {
			notice(peer, me, "send_follow_msg", "小红", null);
			notice(peer, other, "send_follow_msg", "小红", null);
			// Exactly one row appears, so the notice addressed to other must not reach this user.
			waitFor("notice row", () -> conversations.getAdapter().getCount() == 1);
			assertEquals("[小红关注了你@]", rows(conversations).toString());
			conversations.performItemClick(null, 0, 0);
			list = (XListView) follow(SystemNotifyActivity.class).findViewById(R.id.notify_list_view);
			assertEquals("[小红关注了您]", notices(list).toString());

			// The one-second pause gives the gift notice a later time than the follow notice,
			// which fixes the order [gift, follow] checked below.
			Thread.sleep(1000);
			notice(peer, me, "send_gift_msg", "小红", "5");
			waitFor("live notice", () -> notices(list).size() == 2);
		}
		assertEquals("[小红赠送给您5倾币, 小红关注了您]", notices(list).toString());
		// The screen is open while the gift arrives, so the notice counts as read at once and the
		// unread count stays 0.
		assertEquals(0, PomeloMsgManager.getInstance().getUnReadNotifyMsgCount(main));
		list.startRefresh();
		waitFor("nothing new", () -> "已经是最新消息".equals(lastToast()));
		assertEquals(2, notices(list).size());
	}
}
