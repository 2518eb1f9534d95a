/*
 * Runs the whole flow of chat applications between the logged-in user and PomeloPeer connections
 * acting as other users, and holds helpers that ApplicationRulesTest reuses. apply creates an
 * application over a peer's connection and asserts the server accepted it. applications turns a
 * list's data rows into freshly built views, and shown flattens a row to name, message and either
 * "按钮" when the decision buttons are visible or the status text. confirm clicks a row button and
 * then the positive button of the dialog it opens.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.record.ConversationListTest.rows;
import static com.priteno.qingqing.record.FriendsPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.NotifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Messages;

@RunWith(ServerTestRunner.class)
public class ChatApplicationsTest {

	static void apply(PomeloPeer peer, String targetPhone, String content) throws Exception {
		JSONObject reply = peer.request("chat.appointmentHandler.createAppointment", new JSONObject()
				.put("targetId", uidOf(targetPhone)).put("content", content).put("appointmentTime", ""));
		// The reply goes into the failure message so a refusal shows the server's answer.
		assertTrue(reply.toString(), reply.getBoolean("result"));
	}

	static List<View> applications(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Header and footer views are skipped by index, and each row is built with no view to
		// reuse, so rows never share a recycled view.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static String shown(View row) {
		return text(row, R.id.user_name) + "|" + text(row, R.id.user_explain) + "|"
				+ (row.findViewById(R.id.btn_linear).getVisibility() == View.VISIBLE ? "按钮" : text(row, R.id.statu_btn));
	}

	static void confirm(View row, int button) {
		click(row.findViewById(button));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void receivedAndSentApplicationsAcceptRejectAndLiveArrival() throws Exception {
		String me = newUser("小青", "123456");
		String first = newUser("小红", "123456");
		String second = newUser("小白", "123456");
		String wanted = newUser("阿三", "123456");
		try (PomeloPeer mine = new PomeloPeer(me)) {
			apply(mine, wanted, "");
		}
		Thread.sleep(1000);
		PomeloPeer firstPeer = new PomeloPeer(first);
		PomeloPeer secondPeer = new PomeloPeer(second);
		// The two peers stay connected for the whole flow and are closed in finally, since they
		// were opened outside try-with-resources.
		try {
			MainActivity main = RecordTests.main(me);
			ListView conversations = (ListView) RecordTests.messagesTab(main).getView().findViewById(R.id.list);
			LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
			// Switches to menu item 0 before the application arrives, so it shows up as a badge of
			// "1" on menu item 2.
			click(menu.getChildAt(0));
			apply(firstPeer, me, "想和你聊聊");
			waitFor("badge", () -> "1".equals(text(menu.getChildAt(2), R.id.menu_badge)));
			RecordTests.messagesTab(main);
			waitFor("application row", () -> rows(conversations).contains("小红发送了一个聊天申请@"));
			assertEquals("申请通知", text(conversations.getAdapter().getView(0, null, conversations), R.id.name));
			conversations.performItemClick(null, 0, 0);
			NotifyActivity screen = follow(NotifyActivity.class);
			ListView received = (ListView) ((android.support.v4.view.ViewPager) screen.findViewById(R.id.record_page_viewer))
					.getChildAt(0).findViewById(R.id.main_xlist);
			waitFor("received", () -> applications(received).size() == 1);
			assertEquals("小红|留言信息:想和你聊聊|按钮", shown(applications(received).get(0)));

			apply(secondPeer, me, "");
			waitFor("live application", () -> applications(received).size() == 2);
			// The live application goes to the top, index 0, moving the earlier one to index 1.
			assertEquals("小白|留言信息:无|按钮", shown(applications(received).get(0)));

			// Accepting the first sender's application marks the row accepted, pushes statu "0" to
			// that sender and sends them a chat text.
			confirm(applications(received).get(1), R.id.accept_btn);
			waitFor("accepted", () -> shown(applications(received).get(1)).endsWith("已通过"));
			waitFor("sender told", () -> firstPeer.push("onUpdateAppointment") != null
					&& Messages.textsReceived(server(), uidOf(first), uidOf(me)).contains("同意了您的聊天申请"));
			assertEquals("0", firstPeer.push("onUpdateAppointment").getString("statu"));

			// Rejecting the second one pushes statu "2" and sends no chat text.
			confirm(applications(received).get(0), R.id.reject_btn);
			waitFor("rejected", () -> shown(applications(received).get(0)).endsWith("已拒绝"));
			waitFor("sender told", () -> secondPeer.push("onUpdateAppointment") != null);
			assertEquals("2", secondPeer.push("onUpdateAppointment").getString("statu"));
			assertTrue(Messages.textsReceived(server(), uidOf(second), uidOf(me)).isEmpty());

			// The sent tab still shows the application made at the start, waiting for the other
			// user.
			click(screen.findViewById(R.id.msg_tab));
			ListView sent = (ListView) ((android.support.v4.view.ViewPager) screen.findViewById(R.id.record_page_viewer))
					.getChildAt(1).findViewById(R.id.main_xlist);
			waitFor("sent", () -> applications(sent).size() == 1);
			assertEquals("阿三|留言信息:无|等待对方处理", shown(applications(sent).get(0)));
		} finally {
			firstPeer.close();
			secondPeer.close();
		}
	}
}
