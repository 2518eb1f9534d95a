/*
 * Tests the rules around chat applications on NotifyActivity, using PomeloPeer connections to act
 * as the other users: the unread notice at login, a tab switch during the first load, paging per
 * tab with a retry after failure, and who may decide an application. It reuses apply,
 * applications, shown and confirm from ChatApplicationsTest. Status strings follow what these
 * tests assert: "1" is pending, and the pushes carry "0" on accept and "2" on reject. Each test
 * registers fresh users and checks toasts, rows, local records and server state.
 */
package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.record.ChatApplicationsTest.applications;
import static com.priteno.qingqing.record.ChatApplicationsTest.apply;
import static com.priteno.qingqing.record.ChatApplicationsTest.confirm;
import static com.priteno.qingqing.record.ChatApplicationsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.NotifyActivity;
import com.priteno.qingqing.record.po.ApplyNotify;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.db.sqllite.Selector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.server.Messages;

@RunWith(ServerTestRunner.class)
public class ApplicationRulesTest {

	/**
	 * Sends a decision as the peer's user, with targetId set to the sender's uid; it returns the
	 * raw reply so the caller checks "result" itself.
	 */
	static JSONObject decide(PomeloPeer peer, String senderPhone, String id, String statu) throws Exception {
		return peer.request("chat.appointmentHandler.updateAppointment",
				new JSONObject().put("targetId", uidOf(senderPhone)).put("appointmentId", id).put("statu", statu));
	}

	@Test
	public void unreadApplicationsNoticeAtLoginOpensTheReceivedTab() throws Exception {
		String me = newUser("小青", "123456");
		String sender = newUser("小红", "123456");
		try (PomeloPeer peer = new PomeloPeer(sender)) {
			apply(peer, me, "在吗");
		}
		// The application is made while the receiver is offline, so logging in must raise a notice
		// counting one unread application.
		MainActivity main = RecordTests.main(me);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		// Scans every posted notification on each poll and keeps the one whose ticker text
		// matches, since other notifications may be posted too.
		waitFor("notice", () -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if ("收到1条预约申请".equals(String.valueOf(n.tickerText))) {
					found[0] = n;
				}
			}
			return found[0] != null;
		});
		// Launches NotifyActivity with the exact intent the notification would fire, and expects
		// it to open on the received tab, index 0.
		Intent intent = shadowOf(found[0].contentIntent).getSavedIntent();
		NotifyActivity screen = Robolectric.buildActivity(NotifyActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.record_page_viewer);
		assertEquals(0, pager.getCurrentItem());
		ListView received = (ListView) pager.getChildAt(0).findViewById(R.id.main_xlist);
		waitFor("received", () -> applications(received).size() == 1);
		assertEquals("小红|留言信息:在吗|按钮", shown(applications(received).get(0)));
	}

	/**
	 * Returns the list on the given pager page by child index, 0 for received and 1 for sent, so
	 * it needs the pager to have built that child.
	 */
	static ListView page(NotifyActivity screen, int index) {
		return (ListView) ((ViewPager) screen.findViewById(R.id.record_page_viewer)).getChildAt(index).findViewById(R.id.main_xlist);
	}

	@Test
	public void aTabSwitchDuringTheFirstLoadFillsEachTabWithItsOwnRowsAndALiveApplicationIsStoredAsReceived() throws Exception {
		String me = newUser("小青", "123456");
		String sender = newUser("小红", "123456");
		try (PomeloPeer mine = new PomeloPeer(me)) {
			apply(mine, newUser("阿三", "123456"), "");
		}
		try (PomeloPeer peer = new PomeloPeer(sender)) {
			apply(peer, me, "在吗");
			RecordTests.main(me);
			// The activity is only created, the sent tab is clicked, and only then is it started
			// and resumed, so the switch lands while the first load runs; each tab must still end
			// up with its own rows.
			ActivityController<NotifyActivity> controller = Robolectric.buildActivity(NotifyActivity.class).create();
			click(controller.get().findViewById(R.id.msg_tab));
			NotifyActivity screen = controller.start().resume().visible().get();
			waitFor("sent", () -> applications(page(screen, 1)).size() == 1);
			assertEquals("阿三|留言信息:无|等待对方处理", shown(applications(page(screen, 1)).get(0)));
			assertEquals("小红|留言信息:在吗|按钮", shown(applications(page(screen, 0)).get(0)));

			apply(peer, me, "还在吗");
			waitFor("live application", () -> applications(page(screen, 0)).size() == 2);
			// Only the one sent application is kept under queryType "1" in the local database; the
			// live application that just arrived must not be stored there.
			List<ApplyNotify> sent = DbUtils.create(screen).findAll(Selector.from(ApplyNotify.class).where("queryType", "=", "1"));
			assertEquals(1, sent.size());
			assertEquals("阿三", sent.get(0).getReceiverNick());
		}
	}

	@Test
	public void eachTabLoadsItsOwnNextPageAndAFailedPageIsAskedForAgain() throws Exception {
		String me = newUser("小青", "123456");
		String sender = newUser("小红", "123456");
		try (PomeloPeer peer = new PomeloPeer(sender); PomeloPeer mine = new PomeloPeer(me)) {
			apply(mine, sender, "");
			// 21 received applications against a first page of 20 leave one for the second page;
			// the sent tab holds a single row.
			for (int i = 0; i < 21; i++) {
				apply(peer, me, "第" + i + "条");
			}
		}
		RecordTests.main(me);
		NotifyActivity screen = Robolectric.buildActivity(NotifyActivity.class).setup().get();
		waitFor("first page", () -> applications(page(screen, 0)).size() == 20);
		click(screen.findViewById(R.id.msg_tab));
		waitFor("sent", () -> applications(page(screen, 1)).size() == 1);
		// Load-more on the sent tab acts on that tab only and reports that it is the last page.
		screen.onLoadMore();
		waitFor("no more sent", () -> "已经是最后一页".equals(lastToast()));

		click(screen.findViewById(R.id.chat_tab));
		// The forced 500 fails the received tab's second page; calling onLoadMore again must ask
		// for it again, and row 20 is then application number 0, the earliest, because rows come
		// newest first.
		server().failNext("/appoint/query-list", 500);
		screen.onLoadMore();
		waitFor("failure", () -> "网络连接错误".equals(lastToast()));
		screen.onLoadMore();
		waitFor("second page", () -> applications(page(screen, 0)).size() == 21);
		assertEquals("小红|留言信息:第0条|按钮", shown(applications(page(screen, 0)).get(20)));
	}

	@Test
	public void onlyThePendingApplicationsOfTheReceiverCanBeDecided() throws Exception {
		String me = newUser("小青", "123456");
		String sender = newUser("小红", "123456");
		String other = newUser("小白", "123456");
		try (PomeloPeer senderPeer = new PomeloPeer(sender); PomeloPeer otherPeer = new PomeloPeer(other)) {
			apply(senderPeer, me, "");
			MainActivity main = RecordTests.main(me);
			ListView conversations = (ListView) RecordTests.messagesTab(main).getView().findViewById(R.id.list);
			waitFor("application row", () -> conversations.getAdapter().getCount() == 1);
			conversations.performItemClick(null, 0, 0);
			NotifyActivity screen = follow(NotifyActivity.class);
			ListView received = (ListView) ((ViewPager) screen.findViewById(R.id.record_page_viewer)).getChildAt(0)
					.findViewById(R.id.main_xlist);
			waitFor("received", () -> applications(received).size() == 1);
			String id = Messages.appointmentId(server(), uidOf(sender), uidOf(me));

			// A user who is not the receiver is refused, and the status stays "1".
			assertFalse(decide(otherPeer, sender, id, "0").getBoolean("result"));
			assertEquals("1", Messages.appointmentStatus(server(), id));
			// A second connection as the receiver: a wrong target is refused, setting it back to
			// "1" is refused, and rejecting with "2" succeeds.
			try (PomeloPeer myOtherDevice = new PomeloPeer(me)) {
				assertFalse(decide(myOtherDevice, other, id, "0").getBoolean("result"));
				assertFalse(decide(myOtherDevice, sender, id, "1").getBoolean("result"));
				assertTrue(decide(myOtherDevice, sender, id, "2").getBoolean("result"));
			}
			// That one decision is pushed to the sender.
			waitFor("sender told", () -> senderPeer.push("onUpdateAppointment") != null);

			// The first device still shows the buttons from before; accepting there must be
			// refused, the row keeps its buttons, the status stays "2", the sender has exactly one
			// push, the other user none, and no chat text went to the sender.
			confirm(applications(received).get(0), R.id.accept_btn);
			waitFor("refusal", () -> "请求失败".equals(lastToast()));
			assertEquals("小红|留言信息:无|按钮", shown(applications(received).get(0)));
			assertEquals("2", Messages.appointmentStatus(server(), id));
			assertEquals(1, senderPeer.pushes.stream().filter(p -> "onUpdateAppointment".equals(p.optString("route"))).count());
			assertNull(otherPeer.push("onUpdateAppointment"));
			assertTrue(Messages.textsReceived(server(), uidOf(sender), uidOf(me)).isEmpty());
		}
	}
}
