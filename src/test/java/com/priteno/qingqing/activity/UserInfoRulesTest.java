/*
 * Tests the rules of another user's profile page, reusing UserInfoTest's helpers to open the page,
 * read texts, answer input dialogs and pick from the more menu. The server is set up directly
 * through UserPage and its store before the page opens, and results are read back from there. The
 * cases are defaults for an incomplete profile, voice intro playback and audio mode, blocking in
 * both directions, refused reports and gifts, and an offline appointment delivered by a Pomelo
 * push.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.activity.UserInfoTest.answer;
import static com.priteno.qingqing.activity.UserInfoTest.chooseMore;
import static com.priteno.qingqing.activity.UserInfoTest.giveGift;
import static com.priteno.qingqing.activity.UserInfoTest.openProfile;
import static com.priteno.qingqing.activity.UserInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;

import stubs.server.UserPage;

@RunWith(ServerTestRunner.class)
public class UserInfoRulesTest {

	@Test
	public void aUserRegisteredWithoutSexShowsTheServersDefaultsAndNoMediaOrMoment() {
		String owner = uidOf(newUser("新人", "123456"));
		// Clearing sex after registration leaves an incomplete profile, so the page must show the
		// defaults asserted below.
		UserPage.editProfile(server(), owner, "sex", null);
		UserInfoActivity page = openProfile(newUser("访客", "123456"), owner, false);
		assertEquals("新人", text(page, R.id.home_nick_title));
		assertEquals("保密", text(page, R.id.user_info_issingle_tv));
		assertEquals("0倾币/分钟", text(page, R.id.user_info_price_word));
		assertEquals("0天0小时0分钟", text(page, R.id.user_info_chat_time_tv));
		assertEquals("0分", text(page, R.id.user_info_level));
		assertEquals("摩羯座", text(page, R.id.user_info_constellation_tv));
		assertEquals(View.GONE, page.findViewById(R.id.dongtai_linear).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.video_intro_linear).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.voice_intro_linear).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.user_status_line).getVisibility());
	}

	@Test
	public void theVoiceIntroPlaysFromTheVideoSpaceOnTheEarpieceOnlyWhileShownAndStopsOnASecondTap() {
		String owner = uidOf(newUser("歌手", "123456"));
		// With the hx_sdk_model speaker setting false, playback is expected on the earpiece, which
		// shows as the audio mode MODE_IN_CALL.
		RuntimeEnvironment.getApplication().getSharedPreferences("hx_sdk_model", Context.MODE_PRIVATE).edit()
				.putBoolean("setting_msg_speaker", false).commit();
		// Media type 2 with a 61000 ms length. 61 seconds is shown as 01:01.
		UserPage.addMedia(server(), owner, 2, "voice/a1.amr", null, 61000);
		MediaPlayer[] created = new MediaPlayer[1];
		// The create listener keeps the MediaPlayer the page builds. The info provider gives every
		// source a 61000 ms duration, so preparing succeeds under Robolectric.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
		UserInfoActivity page = openProfile(newUser("听众", "123456"), owner, false);
		assertEquals(View.VISIBLE, page.findViewById(R.id.voice_intro_linear).getVisibility());
		assertEquals("01:01", text(page, R.id.voice_time));
		ImageView play = (ImageView) page.findViewById(R.id.play_voice_btn);
		click(play);
		DataSource source = org.robolectric.shadow.api.Shadow.<ShadowMediaPlayer>extract(created[0]).getDataSource();
		String url = QiniuUtils.getInstance().getFullVideoUrl("voice/a1.amr");
		// The played URL must start with the server's qiniuVideoBaseUrl setting plus the media
		// key. startsWith allows anything the URL builder appends.
		assertTrue(url, url.startsWith(server().setting("qiniuVideoBaseUrl") + "voice/a1.amr"));
		assertEquals(DataSource.toDataSource(url), source);
		assertTrue(created[0].isPlaying());
		assertTrue(play.getDrawable() instanceof AnimationDrawable);
		AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// Pausing must restore MODE_NORMAL and resuming must set MODE_IN_CALL again, so earpiece
		// mode holds only while the page is shown.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(page);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(page);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// A second tap stops playback and takes the animation off the button.
		click(play);
		assertFalse(created[0].isPlaying());
		assertFalse(play.getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void blockingAFollowedUserAlsoUnfollowsThem() {
		String ownerPhone = newUser("拉黑者", "123456");
		String owner = uidOf(ownerPhone);
		String other = uidOf(newUser("被拉黑", "123456"));
		// The follow is stored before the page opens, so the page shows the unfollow button.
		server().store().follow(owner, other);
		UserInfoActivity page = openProfile(ownerPhone, other, true);
		assertEquals(View.VISIBLE, page.findViewById(R.id.un_follow_btn).getVisibility());
		chooseMore(page, 0);
		// Item 0 of the more menu blocks the user. Both the block and the removed follow must
		// reach the server, and the unfollow toast shows that the app got the answer.
		waitFor("block and unfollow", () -> server().store().blocks(owner, other) && !server().store().follows(owner, other));
		waitFor("the unfollow answer", () -> "取消关注成功".equals(lastToast()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.block_tip_area).getVisibility());
	}

	@Test
	public void aBlockedUserCanNeitherFollowNorSendAnAppointmentToTheBlocker() {
		String blocker = uidOf(newUser("拉黑者", "123456"));
		String viewerPhone = newUser("被拉黑", "123456");
		String viewer = uidOf(viewerPhone);
		// A block is stored as the blocker id, '>' and the blocked id, so this makes the page's
		// owner block the viewer.
		server().store().blocks.add(blocker + ">" + viewer);
		UserInfoActivity page = openProfile(viewerPhone, blocker, false);
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_area).getVisibility());
		click(page.findViewById(R.id.follow_btn));
		// The refusal toast appears right after the tap with no wait. The server checks below
		// confirm that neither a follow nor an appointment was stored.
		assertEquals("对方拒绝接收消息！", lastToast());
		click(page.findViewById(R.id.user_info_yuyue_btn));
		answer("发起预约", "你好");
		assertEquals("对方拒绝接收消息！", lastToast());
		assertFalse(server().store().follows(viewer, blocker));
		assertEquals(Collections.emptyList(), UserPage.appointmentsTo(server(), blocker));
	}

	@Test
	public void anEmptyReportIsRefusedAndEmptyOrLeadingZeroGiftsNeverReachTheServer() {
		String owner = uidOf(newUser("某人", "123456"));
		String viewerPhone = newUser("检查员", "123456");
		// A balance of 50 lets the gift attempts reach the amount checks. Both balances must be
		// unchanged afterwards.
		UserPage.topUp(server(), uidOf(viewerPhone), 50);
		UserInfoActivity page = openProfile(viewerPhone, owner, false);
		chooseMore(page, 1);
		// Item 1 of the more menu is the report. Text of only spaces counts as empty, so the
		// report is refused and nothing is stored.
		answer("举报", "  ");
		waitFor("the refusal", () -> "举报内容不能为空".equals(lastToast()));
		assertEquals(Collections.emptyList(), UserPage.tipoffsAgainst(server(), owner));

		giveGift(page, "");
		assertEquals("金额不可为空", lastToast());
		// An empty amount and an amount with a leading zero are both refused on the page, so no
		// transfer happens.
		giveGift(page, "05");
		assertEquals("金额输入非法", lastToast());
		assertEquals(50, server().store().balance(uidOf(viewerPhone)));
		assertEquals(0, server().store().balance(owner));
	}

	@Test
	public void anAppointmentToAnOfflineUserArrivesOnceAtItsNextEnter() throws Exception {
		String ownerPhone = newUser("离线者", "123456");
		String owner = uidOf(ownerPhone);
		String viewerPhone = newUser("留言者", "123456");
		UserInfoActivity page = openProfile(viewerPhone, owner, true);
		click(page.findViewById(R.id.user_info_yuyue_btn));
		answer("发起预约", "上线后回我");
		waitFor("the appointment", () -> "预约发送成功".equals(lastToast()));
		// The server records the appointment as the sender id, a colon and the message.
		assertEquals(Arrays.asList(uidOf(viewerPhone) + ":上线后回我"), UserPage.appointmentsTo(server(), owner));
		// The owner's first Pomelo connection must receive the appointment in its
		// onUnReadApplyMsgList push.
		try (PomeloPeer first = new PomeloPeer(ownerPhone)) {
			assertTrue(first.awaitPush("onUnReadApplyMsgList", null).toString().contains("上线后回我"));
		}
		try (PomeloPeer second = new PomeloPeer(ownerPhone)) {
			// The second connection waits 300 ms and must not get the message again, so delivery
			// counts once. If push returns null, String.valueOf gives "null", which does not
			// contain the message.
			Thread.sleep(300);
			assertFalse(String.valueOf(second.push("onUnReadApplyMsgList")).contains("上线后回我"));
		}
	}
}
