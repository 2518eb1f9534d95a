/*
 * Drives the user-profile screen against the test server. Each test seeds a profile owner through
 * the server stubs, logs in a second user, opens the owner's page, then acts on it and checks both
 * the screen and the server store. The static helpers at the bottom hold the shared steps:
 * openProfile logs in and waits for the page to load, chooseMore picks an entry from the top menu,
 * answer fills a text dialog, and giveGift fills the gift dialog. Tests that expect a notice to
 * the owner open a PomeloPeer as the owner and ask openProfile to start the app's Pomelo service,
 * so pushes can reach that peer.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.UserPage;

@RunWith(ServerTestRunner.class)
public class UserInfoTest {

	@Test
	public void viewsAnotherUsersProfileOpensAPhotoAndPlaysTheVideo() {
		String owner = uidOf(newUser("小红", "123456"));
		UserPage.editProfile(server(), owner, "sex", 0);
		UserPage.editProfile(server(), owner, "birthday", "1995-03-25");
		UserPage.editProfile(server(), owner, "description", "喜欢旅行");
		UserPage.editProfile(server(), owner, "loveStatus", 2);
		UserPage.editProfile(server(), owner, "price", 3);
		// The page shows serviceTime as minutes split into days, hours and minutes: 1500 = 24*60 +
		// 60 + 0, so it reads "1天1小时0分钟".
		UserPage.editProfile(server(), owner, "serviceTime", 1500);
		UserPage.editProfile(server(), owner, "score", "4.6");
		UserPage.editProfile(server(), owner, "status", "想找人聊天");
		UserPage.giveTags(server(), owner, Arrays.asList("电影", "旅行"));
		UserPage.addPhoto(server(), owner, "normal/p1.jpg", "thumb/p1.jpg");
		UserPage.addPhoto(server(), owner, "normal/p2.jpg", "thumb/p2.jpg");
		// The last argument is the length in milliseconds: 125000 ms is 125 s, which the page
		// formats as "02:05".
		UserPage.addMedia(server(), owner, 1, "video/v1.mp4", "video/v1.jpg", 125000);
		UserPage.postTalk(server(), owner, "今天去了海边", "talkpreview/t1.jpg");
		UserPage.locate(server(), owner, "杭州市");
		// No push is awaited in this test, so the Pomelo service is not started.
		UserInfoActivity page = openProfile(newUser("看客", "123456"), owner, false);

		assertEquals("喜欢旅行", text(page, R.id.user_info_description_tv));
		assertEquals("4.6分", text(page, R.id.user_info_level));
		assertEquals(5, ((ViewGroup) page.findViewById(R.id.user_info_score_area)).getChildCount());
		assertEquals("32", text(page, R.id.user_info_age_tv));
		// The birthday 03-25 falls in the 白羊座 date range, so that is the sign the page must show.
		assertEquals("白羊座", text(page, R.id.user_info_constellation_tv));
		assertEquals("单身", text(page, R.id.user_info_issingle_tv));
		assertEquals("1天1小时0分钟", text(page, R.id.user_info_chat_time_tv));
		assertEquals("3倾币/分钟", text(page, R.id.user_info_price_word));
		assertEquals("想找人聊天", text(page, R.id.user_status));
		assertEquals("今天去了海边", text(page, R.id.user_dongtai_txt));
		assertEquals("杭州市", text(page, R.id.user_info_city_tv));
		assertEquals("[电影, 旅行]", visibleTexts(page.findViewById(R.id.user_info_tag)).toString());
		assertEquals("02:05", text(page, R.id.video_time));
		assertEquals(View.VISIBLE, page.findViewById(R.id.follow_btn).getVisibility());

		GridLayout photos = (GridLayout) page.findViewById(R.id.photoViewGroup);
		// With two photos the grid shows the child at index 1 and hides the one at index 2.
		// Clicking index 1 must pass both normal-size URLs to the pager, not the thumbnails.
		assertEquals(View.VISIBLE, photos.getChildAt(1).getVisibility());
		assertEquals(View.GONE, photos.getChildAt(2).getVisibility());
		click(photos.getChildAt(1));
		Intent pagerIntent = nextStarted(ImagePagerActivity.class);
		assertArrayEquals(new String[] { "normal/p1.jpg", "normal/p2.jpg" }, pagerIntent.getStringArrayExtra("image_urls"));
		ImagePagerActivity pager = open(ImagePagerActivity.class, pagerIntent);
		// "2/2" shows the pager opened on the second photo. Moving to item 0 must change the
		// indicator to "1/2".
		assertEquals("2/2", text(pager, R.id.indicator));
		((android.support.v4.view.ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals("1/2", text(pager, R.id.indicator));
		// Tapping the image itself must close the pager.
		click(pager.findViewById(R.id.image_f));
		assertTrue(pager.isFinishing());

		click(page.findViewById(R.id.play_video_btn));
		Intent video = nextStarted(VideoPlayActivity.class);
		assertEquals("video/v1.mp4", video.getStringExtra("videoUrl"));
		assertEquals("video/v1.jpg", video.getStringExtra("captureVideoPicUrl"));
		VideoPlayActivity player = open(VideoPlayActivity.class, video);
		// The player's first content child is taken to be its VideoView. Its URI must start with
		// the server's video base URL followed by the stored path, and the shadow must report the
		// video as started.
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(view).getVideoURIString().startsWith(server().setting("qiniuVideoBaseUrl") + "video/v1.mp4"));
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void followsAndUnfollowsWithANoticeToTheOtherUser() throws Exception {
		String ownerPhone = newUser("阿杰", "123456");
		String owner = uidOf(ownerPhone);
		String viewerPhone = newUser("粉丝", "123456");
		String viewer = uidOf(viewerPhone);
		try (PomeloPeer peer = new PomeloPeer(ownerPhone)) {
			UserInfoActivity page = openProfile(viewerPhone, owner, true);
			click(page.findViewById(R.id.follow_btn));
			// waitFor polls until the toast appears, because the follow request finishes
			// asynchronously.
			waitFor("follow", () -> "关注成功".equals(lastToast()));
			assertTrue(server().store().follows(viewer, owner));
			assertEquals(View.VISIBLE, page.findViewById(R.id.un_follow_btn).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.follow_btn).getVisibility());
			peer.awaitPush("onTransmitMsg", "send_follow_msg");

			click(page.findViewById(R.id.un_follow_btn));
			waitFor("unfollow", () -> "取消关注成功".equals(lastToast()));
			assertFalse(server().store().follows(viewer, owner));
			assertEquals(View.VISIBLE, page.findViewById(R.id.follow_btn).getVisibility());
		}
	}

	@Test
	public void blocksAndUnblocksWithANoticeToTheOtherUser() throws Exception {
		String ownerPhone = newUser("路人", "123456");
		String owner = uidOf(ownerPhone);
		String viewerPhone = newUser("管理", "123456");
		String viewer = uidOf(viewerPhone);
		try (PomeloPeer peer = new PomeloPeer(ownerPhone)) {
			UserInfoActivity page = openProfile(viewerPhone, owner, true);
			chooseMore(page, 0);
			waitFor("block", () -> "拉黑成功".equals(lastToast()));
			assertTrue(server().store().blocks(viewer, owner));
			assertEquals(View.VISIBLE, page.findViewById(R.id.block_tip_area).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.btn_area).getVisibility());
			peer.awaitPush("onTransmitMsg", "send_block_cmd");

			chooseMore(page, 0);
			waitFor("unblock", () -> "解除拉黑成功".equals(lastToast()));
			assertFalse(server().store().blocks(viewer, owner));
			assertEquals(View.VISIBLE, page.findViewById(R.id.btn_area).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.block_tip_area).getVisibility());
		}
	}

	@Test
	public void reportsTheUser() {
		String owner = uidOf(newUser("骗子", "123456"));
		String viewerPhone = newUser("热心人", "123456");
		UserInfoActivity page = openProfile(viewerPhone, owner, false);
		chooseMore(page, 1);
		answer("举报", "发广告");
		waitFor("the report", () -> "提交成功".equals(lastToast()));
		assertEquals(Arrays.asList(uidOf(viewerPhone) + ":发广告"), UserPage.tipoffsAgainst(server(), owner));
	}

	@Test
	public void sendsAGiftOnlyWithEnoughBalance() throws Exception {
		String ownerPhone = newUser("主播", "123456");
		String owner = uidOf(ownerPhone);
		String viewerPhone = newUser("土豪", "123456");
		String viewer = uidOf(viewerPhone);
		try (PomeloPeer peer = new PomeloPeer(ownerPhone)) {
			UserInfoActivity page = openProfile(viewerPhone, owner, true);
			giveGift(page, "5");
			waitFor("the refusal", () -> "倾币余额不足，请先充值".equals(lastToast()));
			assertEquals(0, server().store().balance(owner));

			UserPage.topUp(server(), viewer, 8);
			giveGift(page, "5");
			waitFor("the gift", () -> "赠送成功".equals(lastToast()));
			assertEquals(3, server().store().balance(viewer));
			assertEquals(5, server().store().balance(owner));
			peer.awaitPush("onTransmitMsg", "send_gift_msg");
		}
	}

	@Test
	public void sendsAnAppointmentThatReachesTheOnlineTarget() throws Exception {
		String ownerPhone = newUser("约会对象", "123456");
		String owner = uidOf(ownerPhone);
		String viewerPhone = newUser("约会者", "123456");
		try (PomeloPeer peer = new PomeloPeer(ownerPhone)) {
			UserInfoActivity page = openProfile(viewerPhone, owner, true);
			click(page.findViewById(R.id.user_info_yuyue_btn));
			answer("发起预约", "周末一起喝咖啡");
			waitFor("the appointment", () -> "预约发送成功".equals(lastToast()));
			assertEquals(Arrays.asList(uidOf(viewerPhone) + ":周末一起喝咖啡"), UserPage.appointmentsTo(server(), owner));
			assertTrue(peer.awaitPush("onCreateAppointment", null).toString().contains("周末一起喝咖啡"));
		}
	}

	@Test
	public void startsAChatWithAMutualFollower() {
		String owner = uidOf(newUser("老朋友", "123456"));
		String viewerPhone = newUser("老同学", "123456");
		server().store().follow(uidOf(viewerPhone), owner);
		server().store().follow(owner, uidOf(viewerPhone));
		UserInfoActivity page = openProfile(viewerPhone, owner, false);
		assertEquals(View.VISIBLE, page.findViewById(R.id.both_follow_btn).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.user_info_yuyue_btn).getVisibility());
		click(page.findViewById(R.id.start_chat_btn));
		Intent chat = nextStarted(ChatActivity.class);
		assertEquals(owner, chat.getStringExtra("userId"));
		assertEquals("老朋友", chat.getStringExtra("nickName"));
		ChatActivity screen = open(ChatActivity.class, chat);
		assertEquals("老朋友", text(screen, R.id.chat_title));
	}

	/**
	 * Opens the top menu and clicks the given entry of the latest AlertDialog. It then idles the
	 * main looper, so the entry's handler, and any dialog that handler opens, run before the
	 * caller looks for them.
	 */
	static void chooseMore(UserInfoActivity page, int item) {
		click(page.findViewById(R.id.top_menu_more));
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Works on the latest AlertDialog. It checks the title, types into the dialog's custom view
	 * and presses the positive button. That custom view must itself be an EditText, or the cast
	 * fails.
	 */
	static void answer(String title, String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(text);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Menu item 2 opens the gift dialog, and its views are gathered from the dialog window's decor
	 * view. Every EditText gets the amount before any Button is clicked, and every Button found is
	 * then clicked in tree order.
	 */
	static void giveGift(UserInfoActivity page, String amount) {
		chooseMore(page, 2);
		Dialog gift = ShadowDialog.getLatestDialog();
		List<View> views = new ArrayList<View>();
		all(gift.getWindow().getDecorView(), views);
		for (View v : views) {
			if (v instanceof EditText) {
				((EditText) v).setText(amount);
			}
		}
		for (View v : views) {
			if (v instanceof Button) {
				click(v);
			}
		}
	}

	/**
	 * Adds the view, then each descendant depth first, so out lists the tree in pre-order with
	 * each parent ahead of its children.
	 */
	static void all(View view, List<View> out) {
		out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Logs the viewer in through MainActivity, which also serves as the context for the profile
	 * intent; the owner's id travels as the "userId" extra. The page loads asynchronously, so the
	 * method returns only once the nickname title has text.
	 */
	static UserInfoActivity openProfile(String viewerPhone, String ownerId, boolean withPomelo) {
		MainActivity main = startLoggedIn(viewerPhone, "123456", MainActivity.class);
		if (withPomelo) {
			PomeloPeer.runPomeloService();
		}
		UserInfoActivity page = open(UserInfoActivity.class, new Intent(main, UserInfoActivity.class).putExtra("userId", ownerId));
		waitFor("the profile", () -> text(page, R.id.home_nick_title).length() > 0);
		return page;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView, and
	 * NullPointerException if the screen has no view with that id.
	 */
	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
