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
import android.widget.TextView;

import com.priteno.core.framework.FrameManager;
import com.priteno.qingqing.R;
import com.priteno.qingqing.pomeloClient.PomeloClientService;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.RadarSearchActivity;
import com.priteno.qingqing.app.widget.UserInfoDialog;
import com.valtano.gc.materialdesign.widgets.DropDownMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Chats;

@RunWith(ServerTestRunner.class)
public class MatchTest {

	@Before
	public void freshPomeloHelper() {
		PomeloClientService.pomeloHelper = null;
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				"android.resource://com.priteno.qingqing/" + com.priteno.qingqing.R.raw.push_xylophone),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void leaveMain() {
		FrameManager.getInstance().setCurFunTag(null);
	}

	private static String user(String nick, String birthday, int sex) {
		String phone = newUser(nick, "123456");
		Chats.setBirthday(server(), uidOf(phone), birthday, sex);
		return phone;
	}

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

	private static PomeloPeer waiting(String phone, String wantSex) throws Exception {
		PomeloPeer peer = new PomeloPeer(phone);
		peer.request("chat.matchHandler.matchUser", PomeloPeer.body("activeId", Chats.newActive(server(), peer.uid), "isChange", "0",
				"wantSex", wantSex, "wantAge", "1"));
		return peer;
	}

	private static UserInfoDialog partnerDialog(final String nick) {
		waitFor("partner dialog", () -> ShadowDialog.getLatestDialog() instanceof UserInfoDialog && ShadowDialog.getLatestDialog().isShowing()
				&& nick.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
		return (UserInfoDialog) ShadowDialog.getLatestDialog();
	}

	private static String partnerOf(JSONObject push) throws Exception {
		return push.getJSONObject("matchPojo").getJSONObject("userInfoVo").getJSONObject("userDetail").getString("userId");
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
}
