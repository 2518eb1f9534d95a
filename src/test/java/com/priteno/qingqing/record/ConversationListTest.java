/*
 * Drives a logged-in user's messages tab end to end against the test server. It seeds a follow
 * notice and two chats, then checks the rows newest first with the system-notice row among them.
 * It then opens rows, filters by search text and deletes entries through the context menu.
 * NoticeRulesTest and SystemNoticesTest also use the rows helper from here.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.record.activity.SystemNotifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stubs.server.Messages;

@RunWith(ServerTestRunner.class)
public class ConversationListTest {

	/**
	 * Asks the real-time service, acting as peer, to relay a send_follow_msg command to the uid of
	 * targetPhone. nick is the name that appears in the resulting row, such as 小红关注了你, and userId
	 * and userAvatar are sent empty.
	 */
	static JSONObject follow(PomeloPeer peer, String targetPhone, String nick) throws Exception {
		JSONObject attributes = new JSONObject().put("userNickName", nick).put("userId", "").put("userAvatar", "");
		return peer.request("chat.cmdMsgHandler.transmitMsg",
				new JSONObject().put("action", "send_follow_msg").put("attributes", attributes).put("target", uidOf(targetPhone)));
	}

	/**
	 * Renders each adapter position afresh, with no recycled view, and reduces it to its message
	 * text. An "@" is added when the time field is not empty, so a chat row holding 你好呀 with a
	 * time reads "你好呀@". Adapter order is kept, and that order is what the newest-first assertions
	 * compare.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.message) + (text(row, R.id.time).isEmpty() ? "" : "@"));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void chatsAndNoticesShowNewestFirstOpenTheirScreensFilterAndDelete() throws Exception {
		String me = newUser("小青", "123456");
		String first = newUser("小红", "123456");
		String second = newUser("小白", "123456");
		try (PomeloPeer peer = new PomeloPeer(first)) {
			follow(peer, me, "小红");
		}
		// Without distinct send times the order asserted below would not be fixed. The one-second
		// pause puts the follow notice before both chats, and the 20 ms gap makes 你好呀 from first
		// newer than 在吗 from second.
		Thread.sleep(1000);
		Messages.sendText(server(), uidOf(second), uidOf(me), "在吗");
		Thread.sleep(20);
		Messages.sendText(server(), uidOf(first), uidOf(me), "你好呀");
		MainActivity main = RecordTests.main(me);
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		// The two chats and the notice arrive asynchronously after login, so this waits until both
		// peers are in the SDK's conversation map and the notice count is above zero.
		waitFor("chats and notice", () -> conversations.containsKey(uidOf(first)) && conversations.containsKey(uidOf(second))
				&& PomeloMsgManager.getInstance().getNotifyMsgCount(main) > 0);
		RecordListFragment tab = RecordTests.messagesTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		// Expected order is 你好呀 (first), then 在吗 (second), then the oldest entry, the follow
		// notice. The notice row is named 系统消息 rather than after a person.
		assertEquals("[你好呀@, 在吗@, 小红关注了你@]", rows(list).toString());
		assertEquals("系统消息", text(list.getAdapter().getView(2, null, list), R.id.name));
		// A message that arrives while the tab is shown must move second's chat back to the top
		// without the tab being reopened.
		Messages.sendText(server(), uidOf(second), uidOf(me), "还在线吗");
		waitFor("live chat message", () -> "[还在线吗@, 你好呀@, 小红关注了你@]".equals(rows(list).toString()));

		// Position 0 is now second's chat, so the chat screen must get second's uid as userId.
		// Position 2 is the notice row and opens the notice screen instead.
		list.performItemClick(null, 0, 0);
		assertEquals(uidOf(second), nextStarted(ChatActivity.class).getStringExtra("userId"));
		list.performItemClick(null, 2, 2);
		nextStarted(SystemNotifyActivity.class);

		EditText query = (EditText) tab.getView().findViewById(R.id.query);
		// 系统 appears only in the notice row's name 系统消息, not in any message text, and the filtered
		// list keeps just that row.
		query.setText("系统");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("filtered list", () -> list.getAdapter().getCount() == 1);
		assertEquals("[小红关注了你@]", rows(list).toString());
		click(tab.getView().findViewById(R.id.search_clear));
		waitFor("whole list", () -> list.getAdapter().getCount() == 3);

		// Deleting the notice row must bring the stored notice count to zero. After that the list
		// is [second's chat, first's chat], so position 1 is first's and position 0 is second's.
		// The final check shows that first's history survives delete_conversation, while second's
		// is gone after delete_message.
		delete(tab, 2, R.id.delete_message);
		assertEquals(0, PomeloMsgManager.getInstance().getNotifyMsgCount(main));
		delete(tab, 1, R.id.delete_conversation);
		delete(tab, 0, R.id.delete_message);
		assertEquals(0, list.getAdapter().getCount());
		// Retried until the server's stored history reflects both deletions. Each attempt empties
		// the map before reloading.
		waitFor("kept messages only", () -> {
			// As at the next start: the conversations come back from the server's history alone.
			conversations.clear();
			EMChatManager.getInstance().loadAllConversations();
			return conversations.containsKey(uidOf(first)) && !conversations.containsKey(uidOf(second));
		});
	}

	/**
	 * Imitates picking a context-menu item on a list position. The overridden getMenuInfo supplies
	 * the AdapterContextMenuInfo that a long press would attach. Idling the main looper then runs
	 * whatever the fragment posted, so the caller's assertions see the updated list.
	 */
	private static void delete(RecordListFragment tab, final int position, int itemId) {
		RoboMenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
		tab.onContextItemSelected(item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
