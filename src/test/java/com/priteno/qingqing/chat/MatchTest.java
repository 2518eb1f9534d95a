/*
 * Drives the radar search for an online partner. User A opens the radar screen, and other users
 * join the match queue through PomeloPeer requests. The tests then check who gets paired, the
 * partner dialog that follows and the chat it leads to. Chats.waitingWants reads the server side:
 * it is non-null while A is queued and holds A's filter. In each test openRadar runs first, then
 * waiting queues the other users, then partnerDialog fetches the dialog shown for a pairing.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.RadarSearchActivity;
import com.priteno.qingqing.app.widget.UserInfoDialog;
import com.valtano.gc.materialdesign.widgets.DropDownMenu;
import com.valtano.gc.materialdesign.widgets.SnackBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.server.Chats;

@RunWith(ServerTestRunner.class)
public class MatchTest {

	@Before
	public void matchSoundCanPlay() {
		// Registers the match sound under its resource URI with a 300 ms duration and no
		// preparation delay, so the shadow media player can load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.priteno.qingqing/" + R.raw.push_xylophone),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/**
	 * Creates a user and sets the birthday and sex that the match filters test against. It returns
	 * the phone, from which uidOf gives the id.
	 */
	private static String user(String nick, String birthday, int sex) {
		String phone = newUser(nick, "123456");
		Chats.setBirthday(server(), uidOf(phone), birthday, sex);
		return phone;
	}

	/**
	 * Starts the Pomelo service after login and returns only once the server lists A as waiting.
	 */
	private static RadarSearchActivity openRadar(String phone) {
		final String uid = uidOf(phone);
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		PomeloPeer.runPomeloService();
		ShadowChoreographer.setPaused(true);
		click(main.findViewById(R.id.top_menu_online_chat));
		RadarSearchActivity radar = follow(RadarSearchActivity.class);
		waitFor("searching", () -> Chats.waitingWants(server(), uid) != null);
		return radar;
	}

	/**
	 * Joins the match queue as the given user with a fresh active id, isChange "0" and the given
	 * sex filter. The caller owns the returned peer and must close it.
	 */
	private static PomeloPeer waiting(String phone, String wantSex) throws Exception {
		PomeloPeer peer = new PomeloPeer(phone);
		peer.request("chat.matchHandler.matchUser", PomeloPeer.body("activeId", Chats.newActive(server(), peer.uid), "isChange", "0",
				"wantSex", wantSex, "wantAge", "1"));
		return peer;
	}

	/**
	 * Waits for a showing UserInfoDialog whose title is the expected nickname, then for its window
	 * to get a ViewRootImpl, which the visibility call below needs.
	 */
	private static UserInfoDialog partnerDialog(final String nick) {
		waitFor("partner dialog", () -> ShadowDialog.getLatestDialog() instanceof UserInfoDialog && ShadowDialog.getLatestDialog().isShowing()
				&& nick.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
		final View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		waitFor("dialog laid out", () -> root.getViewRootImpl() != null);
		// Robolectric reports every window as gone, so the countdown's Chronometer would never tick:
		// the window is made visible here as the window manager does on a device.
		root.getViewRootImpl().dispatchAppVisibility(true);
		return (UserInfoDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads the matched user's id from the nested matchPojo.userInfoVo.userDetail object of a
	 * match push.
	 */
	private static String partnerOf(JSONObject push) throws Exception {
		return push.getJSONObject("matchPojo").getJSONObject("userInfoVo").getJSONObject("userDetail").getString("userId");
	}

	@Test
	public void filteredSearchMatchesAWaitingUserAndTheCountdownOpensTheChat() throws Exception {
		String a = user("阿青", "1990-05-01", 1);
		String b = user("小美", "1995-03-08", 0);
		String c = user("小芳", "1985-06-01", 0);
		String d = user("小刚", "1996-01-01", 1);
		final String uidA = uidOf(a);
		RadarSearchActivity radar = openRadar(a);
		click(radar.findViewById(R.id.config_btn));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals(DropDownMenu.class, menu.getClass());
		click(menu.findViewById(R.id.female_sex_btn));
		click(menu.findViewById(R.id.year_range_after_90));
		click(menu.findViewById(R.id.okBtn));
		waitFor("filters sent", () -> "3/4".equals(Chats.waitingWants(server(), uidA)));
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE)
				.getInt(RadarSearchActivity.USER_MATCH_SEX, 0));

		// The peers open in order, so C and D are queued before B joins. Try-with-resources closes
		// them in reverse order.
		try (PomeloPeer pc = waiting(c, "3"); PomeloPeer pd = waiting(d, "3"); PomeloPeer pb = waiting(b, "1")) {
			assertFalse(pc.hasPush("onMatchOnlineUser"));
			assertFalse(pd.hasPush("onMatchOnlineUser"));
			assertEquals(uidA, partnerOf(pb.awaitPush("onMatchOnlineUser", null)));
			UserInfoDialog dialog = partnerDialog("小美");
			assertEquals("女", ((TextView) dialog.findViewById(R.id.user_sex_txt)).getText().toString());
			// The chat with B has already started while the countdown text still reads "1s后自动聊天".
			Intent chat = nextStarted(ChatActivity.class);
			assertEquals(uidOf(b), chat.getStringExtra("userId"));
			assertEquals("小美", chat.getStringExtra("nickName"));
			assertEquals("1s后自动聊天", ((TextView) dialog.findViewById(R.id.chronometer)).getText().toString());
		}
	}

	@Test
	public void switchingPartnersFindsAnotherAndAcceptOpensTheChatAtOnce() throws Exception {
		String a = user("阿青", "1990-05-01", 1);
		String b = user("小美", "1995-03-08", 0);
		String c = user("小芳", "1985-06-01", 0);
		String d = user("小丽", "1992-01-01", 0);
		final String uidA = uidOf(a);
		RadarSearchActivity radar = openRadar(a);
		PomeloPeer pb = waiting(b, "2");
		assertEquals(uidA, partnerOf(pb.awaitPush("onMatchOnlineUser", null)));
		partnerDialog("小美");
		try (PomeloPeer pc = waiting(c, "1")) {
			assertFalse(pc.hasPush("onMatchOnlineUser"));
			click(ShadowDialog.getLatestDialog().findViewById(R.id.button_random));
			assertEquals(uidA, pb.awaitPush("onSwitchUser", null).getString("from"));
			assertEquals(uidA, partnerOf(pc.awaitPush("onMatchOnlineUser", null)));
			partnerDialog("小芳");
			pc.request("chat.matchHandler.switchUser", PomeloPeer.body("action", "switchUser", "target", uidA));
			waitFor("partner left", () -> "对方已换人".equals(lastToast()));
			waitFor("searching again", () -> Chats.waitingWants(server(), uidA) != null);
		}
		pb.request("chat.matchHandler.matchUser", PomeloPeer.body("activeId", Chats.newActive(server(), pb.uid), "isChange", "1",
				"wantSex", "2", "wantAge", "1"));
		assertFalse(pb.hasPush("onMatchOnlineUser"));
		pb.close();
		try (PomeloPeer pd = waiting(d, "1")) {
			UserInfoDialog dialog = partnerDialog("小丽");
			click(dialog.findViewById(R.id.button_accept));
			// Only 100 ms of main-looper time pass after the accept click before the started
			// activity is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(chat);
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(uidOf(d), chat.getStringExtra("userId"));
			assertEquals(true, radar.isFinishing());
		}
	}

	@Test
	public void theScanButtonStopsAndRestartsTheSearch() throws Exception {
		String a = user("阿青", "1990-05-01", 1);
		String b = user("小美", "1995-03-08", 0);
		final String uidA = uidOf(a);
		RadarSearchActivity radar = openRadar(a);
		click(radar.findViewById(R.id.scan_btn));
		waitFor("stopped", () -> Chats.waitingWants(server(), uidA) == null);
		try (PomeloPeer pb = waiting(b, "1")) {
			assertFalse(pb.hasPush("onMatchOnlineUser"));
			click(radar.findViewById(R.id.scan_btn));
			assertEquals(uidA, partnerOf(pb.awaitPush("onMatchOnlineUser", null)));
			partnerDialog("小美");
			assertNull(Chats.waitingWants(server(), uidA));
		}
	}

	/**
	 * Stops the search, takes the Pomelo server down and starts searching again, which must show a
	 * SnackBar while it retries. Each loop step advances the main looper by 4500 ms. The server
	 * restarts in finally, so it is back even if a wait fails, and the method returns only once A
	 * is queued again.
	 */
	private static void searchDuringOutage(RadarSearchActivity radar, String uid, int retries) {
		click(radar.findViewById(R.id.scan_btn));
		waitFor("stopped", () -> Chats.waitingWants(server(), uid) == null);
		server().pomelo().stop();
		try {
			click(radar.findViewById(R.id.scan_btn));
			waitFor("retrying", () -> ShadowDialog.getLatestDialog() instanceof SnackBar && ShadowDialog.getLatestDialog().isShowing());
			for (int i = 0; i < retries; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
			}
		} finally {
			server().pomelo().start();
		}
		waitFor("searching once the server is back", () -> Chats.waitingWants(server(), uid) != null);
	}

	@Test
	public void aSearchKeepsItsFullRetriesAfterAnEarlierOutageEnded() {
		String a = user("阿青", "1990-05-01", 1);
		RadarSearchActivity radar = openRadar(a);
		searchDuringOutage(radar, uidOf(a), 40);
		searchDuringOutage(radar, uidOf(a), 20);
	}
}
