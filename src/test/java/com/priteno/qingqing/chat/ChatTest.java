/*
 * Tests the one-to-one chat screen against the test server. A message seeded through the server
 * stubs must show in the chat, a typed message must reach the server, a reply must appear, and the
 * history must survive a fresh login. rows and openConversation are static so that PaidChatTest
 * can reuse them to reach a chat.
 */
package com.priteno.qingqing.chat;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Messages;

@RunWith(ServerTestRunner.class)
public class ChatTest {

	/**
	 * Builds each adapter row with no recycled view and collects its visible texts, so rows
	 * scrolled off screen are read too. The result flattens all rows in adapter order.
	 */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(visibleTexts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	static ListView conversations(MainActivity main) {
		// The third entry of the bottom menu switches MainActivity to the fragment whose list
		// holds the conversations.
		click(((LinearLayout) main.findViewById(R.id.main_bottom_menu)).getChildAt(2));
		return (ListView) main.getActiveFragment().getView().findViewById(R.id.list);
	}

	/**
	 * Waits for the list to fill, then clicks the first row whose item is an EMConversation with
	 * the peer's user name. If no row matches, the test fails with an AssertionError naming the
	 * uid.
	 */
	static ChatActivity openConversation(MainActivity main, String peerUid) {
		final ListView list = conversations(main);
		waitFor("conversation listed", () -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof com.easemob.chat.EMConversation
					&& peerUid.equals(((com.easemob.chat.EMConversation) list.getAdapter().getItem(i)).getUserName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return follow(ChatActivity.class);
			}
		}
		throw new AssertionError("no conversation with " + peerUid);
	}

	@Test
	public void chatSendsAndReceivesAndKeepsTheHistoryOverARestart() {
		String a = newUser("阿青", "123456");
		String b = newUser("小白", "123456");
		Messages.sendText(server(), uidOf(b), uidOf(a), "在吗");
		MainActivity main = startLoggedIn(a, "123456", MainActivity.class);
		final ChatActivity chat = openConversation(main, uidOf(b));
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		assertTrue(rows(list).contains("在吗"));

		((EditText) chat.findViewById(R.id.chat_input)).setText("你好呀");
		click(chat.findViewById(R.id.chat_send_btn));
		waitFor("text relayed", () -> Messages.textsReceived(server(), uidOf(b), uidOf(a)).contains("你好呀"));
		Messages.sendText(server(), uidOf(b), uidOf(a), "你好，很高兴认识你");
		waitFor("reply shown", () -> rows(list).contains("你好，很高兴认识你"));

		// Logging in again starts a new MainActivity, so the reopened chat must load all three
		// messages from stored history.
		MainActivity again = startLoggedIn(a, "123456", MainActivity.class);
		ChatActivity reopened = openConversation(again, uidOf(b));
		List<String> texts = rows((ListView) reopened.findViewById(R.id.chat_list));
		assertEquals(3, count(texts, "在吗", "你好呀", "你好，很高兴认识你"));
		// The messages must also appear in the order they were sent.
		assertTrue(texts.indexOf("在吗") < texts.indexOf("你好呀") && texts.indexOf("你好呀") < texts.indexOf("你好，很高兴认识你"));
	}

	/**
	 * Counts how many of the wanted texts occur at least once; a text that appears twice still
	 * adds only one.
	 */
	private static int count(List<String> texts, String... wanted) {
		int n = 0;
		for (String w : wanted) {
			n += texts.contains(w) ? 1 : 0;
		}
		return n;
	}
}
