/*
 * Checks notices that reach the user before the app starts. The follow notice is sent before me
 * has ever connected, and the gift after me has connected once and left. At start-up exactly one
 * notice is pushed, and the notice screen first shows only the gift. A refresh then adds the
 * follow notice from the server's list, with nothing becoming unread and no duplicate appearing on
 * a later refresh.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.record.ConversationListTest.rows;
import static com.priteno.qingqing.record.FriendsPageTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.record.activity.SystemNotifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(ServerTestRunner.class)
public class SystemNoticesTest {

	/**
	 * Relays a command with the given action to the target's uid through the real-time service.
	 * amount is put in only when given, for example 20 for a gift that shows as 20倾币.
	 */
	static JSONObject notice(PomeloPeer peer, String targetPhone, String action, String nick, String amount) throws Exception {
		JSONObject attributes = new JSONObject().put("userNickName", nick).put("userAvatar", "");
		if (amount != null) {
			attributes.put("amount", amount);
		}
		return peer.request("chat.cmdMsgHandler.transmitMsg",
				new JSONObject().put("action", action).put("attributes", attributes).put("target", uidOf(targetPhone)));
	}

	/**
	 * Collects the notify_des text of data rows only, from the first index after the header views
	 * to the last before the footer views.
	 */
	static List<String> notices(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list), R.id.notify_des));
		}
		return rows;
	}

	@Test
	public void noticesFromPomeloAndFromTheServerListShowNewestFirstAndAreMarkedRead() throws Exception {
		String me = newUser("小青", "123456");
		String friend = newUser("小红", "123456");
		try (PomeloPeer peer = new PomeloPeer(friend)) {
			notice(peer, me, "send_follow_msg", "小红", null);
			// me connects and leaves here, so the follow notice above and the gift notice below
			// fall on opposite sides of me's first connection.
			new PomeloPeer(me).close();
			// The pause gives the gift a later time than the follow notice, which keeps the gift
			// on top in both lists.
			Thread.sleep(1000);
			notice(peer, me, "send_gift_msg", "小红", "20");
		}
		MainActivity main = RecordTests.main(me);
		// The count reaches exactly 1 here, and the row below shows only the gift.
		waitFor("pushed notice", () -> PomeloMsgManager.getInstance().getNotifyMsgCount(main) == 1);
		ListView conversations = (ListView) RecordTests.messagesTab(main).getView().findViewById(R.id.list);
		assertEquals("[小红赠送给您20倾币@]", rows(conversations).toString());
		conversations.performItemClick(null, 0, 0);
		SystemNotifyActivity screen = follow(SystemNotifyActivity.class);
		XListView list = (XListView) screen.findViewById(R.id.notify_list_view);
		assertEquals("[小红赠送给您20倾币]", notices(list).toString());
		assertEquals(0, PomeloMsgManager.getInstance().getUnReadNotifyMsgCount(main));

		// Refreshing fetches the server's list and places the older follow notice below the gift,
		// with the unread count still 0.
		list.startRefresh();
		waitFor("listed notices", () -> notices(list).size() == 2);
		assertEquals("[小红赠送给您20倾币, 小红关注了您]", notices(list).toString());
		assertEquals(0, PomeloMsgManager.getInstance().getUnReadNotifyMsgCount(main));
		list.stopRefresh();
		Thread.sleep(3100);
		// A second refresh must only report 已经是最新消息 and keep two rows, adding no duplicate of
		// either notice.
		list.startRefresh();
		waitFor("nothing new", () -> "已经是最新消息".equals(lastToast()));
		assertEquals(2, notices(list).size());
	}
}
