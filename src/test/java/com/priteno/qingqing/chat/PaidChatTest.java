/*
 * Tests paid chat between user A in the app and user B as a PomeloPeer, who trade charge messages
 * as transmits. The server stubs set the price, the balances and how long a billed minute lasts. A
 * request from either side opens ChargeCallActivity. Once an order exists, ChatActivity starts
 * again with the order id, the server charges the payer each minute, and the chat shows when
 * billing starts and why it ends.
 */
package com.priteno.qingqing.chat;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.chat.ChatTest.openConversation;
import static com.priteno.qingqing.chat.ChatTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ChargeCallActivity;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Chats;
import stubs.server.Messages;

@RunWith(ServerTestRunner.class)
public class PaidChatTest {

	/**
	 * Reads the status line of the call screen; the tests compare it against the full prompt text.
	 */
	private static String state(ChargeCallActivity call) {
		return ((TextView) call.findViewById(R.id.tv_call_state)).getText().toString();
	}

	/**
	 * A message from the peer is seeded first so that openConversation finds a conversation. The
	 * Pomelo service starts before the chat opens, and the Choreographer is paused only after it
	 * opens.
	 */
	private static ChatActivity chatWith(String phone, String peerPhone) {
		Messages.sendText(server(), uidOf(peerPhone), uidOf(phone), "在吗");
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		PomeloPeer.runPomeloService();
		ChatActivity chat = openConversation(main, uidOf(peerPhone));
		ShadowChoreographer.setPaused(true);
		return chat;
	}

	@Test
	public void requestedPaidChatIsAnsweredChargedEachMinuteAndEndsWhenTheBalanceRunsOut() throws Exception {
		String a = newUser("阿青", "123456");
		String b = newUser("小美", "123456");
		final String uidA = uidOf(a);
		String uidB = uidOf(b);
		Chats.setPrice(server(), uidB, 30);
		Chats.deposit(server(), uidA, 100);
		Chats.setMinuteMillis(server(), 1500);
		try (PomeloPeer pb = new PomeloPeer(b)) {
			ChatActivity chat = chatWith(a, b);
			click(chat.findViewById(R.id.chat_charge_btn));
			final ChargeCallActivity call = follow(ChargeCallActivity.class);
			JSONObject apply = pb.awaitPush("onTransmitMsg", "send_start_charge_apply");
			assertEquals(uidA, apply.getString("from"));
			assertEquals(uidA, apply.getJSONObject("attributes").getString("payUserId"));
			// B's connected reply puts A's call screen into its waiting state, showing the price.
			pb.transmit("charge_apply_connected", uidA, new JSONObject());
			waitFor("waiting text", () -> state(call).equals("已向对方发送计费申请，我是付费方，价格30倾币/分钟,请等待对方接受"));

			// B creates the order and sends its id with "charge_apply_start". A must then open a
			// billed ChatActivity carrying that id.
			final String orderNo = Chats.createOrder(server(), uidB, uidA, uidB);
			pb.transmit("charge_apply_start", uidA, PomeloPeer.body("orderId", orderNo));
			Intent paid = nextStarted(ChatActivity.class);
			assertEquals(orderNo, paid.getStringExtra("orderId"));
			ChatActivity charged = com.priteno.qingqing.TestSupport.open(ChatActivity.class, paid);
			waitFor("first minute charged", () -> server().store().balance(uidA) == 70);
			assertEquals(View.VISIBLE, charged.findViewById(R.id.chat_charge_state).getVisibility());
			final ListView list = (ListView) charged.findViewById(R.id.chat_list);
			assertTrue(rows(list).contains("已开始计费"));

			waitFor("charging ended", () -> rows(list).contains("计费已终止,终止原因:付费方余额不足"));
			assertEquals(10, server().store().balance(uidA));
			assertEquals(90, server().store().balance(uidB));
			assertEquals("4", Chats.orderStatus(server(), orderNo));
			assertEquals(90, Chats.orderPrice(server(), orderNo));
			assertEquals(View.GONE, charged.findViewById(R.id.chat_charge_state).getVisibility());
			// After billing stops, B receives onPingError with A as the source.
			assertEquals(uidA, pb.awaitPush("onPingError", null).getString("source"));
		}
	}

	@Test
	public void anIncomingRequestIsRefusedWithoutBalanceAndChargedWithIt() throws Exception {
		String a = newUser("阿青", "123456");
		String b = newUser("小美", "123456");
		final String uidA = uidOf(a);
		final String uidB = uidOf(b);
		Chats.setPrice(server(), uidB, 20);
		Chats.setMinuteMillis(server(), 60000);
		try (PomeloPeer pb = new PomeloPeer(b)) {
			chatWith(a, b);
			pb.transmit("send_start_charge_apply", uidA, PomeloPeer.body("payUserId", uidA));
			final ChargeCallActivity call = follow(ChargeCallActivity.class);
			pb.awaitPush("onTransmitMsg", "charge_apply_connected");
			waitFor("price shown", () -> state(call).equals("对方发起计费请求，您是付费方，价格20倾币/分钟,点击接受开始计费"));
			click(call.findViewById(R.id.btn_answer_call));
			waitFor("refusal", () -> "付费方余额不足，无法开始计费".equals(lastToast()));
			pb.awaitPush("onTransmitMsg", "charge_apply_canceled");
			assertTrue(call.isFinishing());

			Chats.deposit(server(), uidA, 50);
			pb.transmit("send_start_charge_apply", uidA, PomeloPeer.body("payUserId", uidA));
			ChargeCallActivity again = follow(ChargeCallActivity.class);
			server().failNext("/order/create", 500);
			click(again.findViewById(R.id.btn_answer_call));
			waitFor("order failure", () -> "网络连接错误".equals(lastToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(again.findViewById(R.id.btn_answer_call).isEnabled());
			click(again.findViewById(R.id.btn_answer_call));
			String orderNo = pb.awaitPush("onTransmitMsg", "charge_apply_start").getJSONObject("attributes").getString("orderId");
			Intent paid = nextStarted(ChatActivity.class);
			assertEquals(orderNo, paid.getStringExtra("orderId"));
			ChatActivity charged = com.priteno.qingqing.TestSupport.open(ChatActivity.class, paid);
			waitFor("first minute charged", () -> server().store().balance(uidA) == 30);
			final ListView list = (ListView) charged.findViewById(R.id.chat_list);
			assertTrue(rows(list).contains("已开始计费"));
			// The chat still holds the "已取消" row from the refused first request.
			assertTrue(rows(list).contains("已取消"));

			pb.request("charge.chargeHandler.stopPingOrder", PomeloPeer.body("orderId", orderNo));
			waitFor("charging ended", () -> rows(list).contains("计费已终止,终止原因:计费已结束"));
			assertEquals("4", Chats.orderStatus(server(), orderNo));
			assertEquals(30, server().store().balance(uidA));
		}
	}

	@Test
	public void theOtherSideCanRefuseTheRequest() throws Exception {
		String a = newUser("阿青", "123456");
		String b = newUser("小美", "123456");
		final String uidA = uidOf(a);
		try (PomeloPeer pb = new PomeloPeer(b)) {
			ChatActivity chat = chatWith(a, b);
			click(chat.findViewById(R.id.chat_charge_btn));
			final ChargeCallActivity call = follow(ChargeCallActivity.class);
			pb.awaitPush("onTransmitMsg", "send_start_charge_apply");
			pb.transmit("charge_apply_canceled", uidA, new JSONObject());
			Intent back = nextStarted(ChatActivity.class);
			assertEquals(2, back.getIntExtra("apply_charge_result", -1));
			assertTrue(call.isFinishing());
			ChatActivity refused = com.priteno.qingqing.TestSupport.open(ChatActivity.class, back);
			assertEquals("对方已取消计费申请", lastToast());
			assertTrue(rows((ListView) refused.findViewById(R.id.chat_list)).contains("对方已取消"));
		}
	}
}
