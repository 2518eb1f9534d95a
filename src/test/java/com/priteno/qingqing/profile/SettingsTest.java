/*
 * Drives the settings screen reached from the Me tab against the test server, one flow per test:
 * cache size and clearing, a one-time account name, password change, rebinding the phone number,
 * the about page, feedback, sharing and logout. Each test registers a fresh user with newUser and
 * opens SetActivity through openSettings. It then clicks views and checks the last toast, the text
 * of a view or the server's stored state. waitFor polls wherever the answer arrives
 * asynchronously, and closeApp runs after every test so the next one starts with the tab closed.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startApp;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.TestSupport;
import com.priteno.qingqing.activity.BeforeLoginActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.profile.activity.AboutActivity;
import com.priteno.qingqing.profile.activity.BundPhoneActivity;
import com.priteno.qingqing.profile.activity.FeedBackActivity;
import com.priteno.qingqing.profile.activity.SetAccountNameActivity;
import com.priteno.qingqing.profile.activity.SetActivity;
import com.priteno.qingqing.profile.activity.SetPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.MyInfo;

@RunWith(ServerTestRunner.class)
public class SettingsTest {

	/**
	 * Runs after each test, passed or failed, so an open Me tab does not carry over into the next
	 * test.
	 */
	@After
	public void closeApp() {
		MyTab.close();
	}

	/**
	 * Opens the Me tab logged in as the given phone, clicks its settings row and returns the
	 * SetActivity that click started.
	 */
	private static SetActivity openSettings(String phone) {
		click(MyTab.open(phone).findViewById(R.id.me_info_set_linea));
		return follow(SetActivity.class);
	}

	/**
	 * Sets text whichever widget the layout uses: an EditTextWithClearBtn goes through its own
	 * setText, and any other view is cast to TextView, so an id naming neither type throws
	 * ClassCastException.
	 */
	private static void type(android.app.Activity screen, int id, String text) {
		View field = screen.findViewById(id);
		if (field instanceof EditTextWithClearBtn) {
			((EditTextWithClearBtn) field).setText(text);
		} else {
			((TextView) field).setText(text);
		}
	}

	/**
	 * Reads the current text of a TextView by id; a view of another type throws
	 * ClassCastException.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		String phone = newUser("小青", "123456");
		// The 300 KiB file (300 * 1024 = 307200 bytes) is written before the settings screen
		// opens, so the size shown when the screen builds is not "0K"; written afterwards, there
		// would be nothing to see before clearing.
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin"));
		out.write(new byte[300 * 1024]);
		out.close();
		SetActivity set = openSettings(phone);
		assertNotEquals("0K", text(set, R.id.set_cache_value));
		// Clearing must both toast and reset the shown size to "0K" in place, without reopening
		// the screen.
		click(set.findViewById(R.id.clear_cache_linear));
		assertEquals("缓存已清除", lastToast());
		assertEquals("0K", text(set, R.id.set_cache_value));
	}

	@Test
	public void accountNameIsSetOnceAndThenOnlyShown() {
		String phone = newUser("小青", "123456");
		SetActivity set = openSettings(phone);
		click(set.findViewById(R.id.set_account_linea));
		// The account screen is started for a result, so it is taken from the pending for-result
		// intents and built by hand rather than followed.
		ShadowActivity.IntentForResult toName = shadowOf(set).getNextStartedActivityForResult();
		SetAccountNameActivity name = TestSupport.open(SetAccountNameActivity.class, toName.intent);
		type(name, R.id.set_new_account, "qingqing_01");
		click(name.findViewById(R.id.submit));
		waitFor("account set", () -> "修改成功".equals(lastToast()));
		// Hands the name screen's result code and intent back to SetActivity by hand, because each
		// activity here is built separately and nothing routes the result between them; without
		// this the new name is not expected to appear on the settings screen.
		shadowOf(set).receiveResult(toName.intent, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		waitFor("account shown", () -> "qingqing_01".equals(text(set, R.id.set_account)));
		// The server must map the chosen name to the same user id as the phone, so the name was
		// attached to this account and not to a new one.
		assertEquals(uidOf(phone), server().users().find("qingqing_01").id);
		click(set.findViewById(R.id.set_reset_password));
		SetPasswordActivity pw = follow(SetPasswordActivity.class);
		type(pw, R.id.set_old_password, "123456");
		type(pw, R.id.set_new_password, "654321");
		type(pw, R.id.set_repassword, "654321");
		click(pw.findViewById(R.id.set_password_btn));
		// Polls the server until the stored password changes, since the change request completes
		// asynchronously.
		waitFor("still logged in", () -> "654321".equals(server().users().find(phone).password));

		// Opening the account screen again after a name is set must give a read-only view: the
		// submit button is gone and the set name is shown.
		click(set.findViewById(R.id.set_account_linea));
		SetAccountNameActivity again = TestSupport.open(SetAccountNameActivity.class, shadowOf(set).getNextStartedActivityForResult().intent);
		assertEquals(View.GONE, again.findViewById(R.id.submit).getVisibility());
		assertEquals("qingqing_01", text(again, R.id.useraccount));
	}

	@Test
	public void passwordChangeChecksTheFieldsAndTheOldPassword() {
		String phone = newUser("小青", "123456");
		click(openSettings(phone).findViewById(R.id.set_reset_password));
		SetPasswordActivity pw = follow(SetPasswordActivity.class);
		// The first three cases are asserted at once, without waitFor, so their toasts come from
		// checks made before any reply: new equal to old, an empty new password, and a repeat that
		// differs from the new one.
		type(pw, R.id.set_old_password, "123456");
		type(pw, R.id.set_new_password, "123456");
		click(pw.findViewById(R.id.set_password_btn));
		assertEquals("新密码与旧密码相同！", lastToast());
		type(pw, R.id.set_new_password, "");
		click(pw.findViewById(R.id.set_password_btn));
		assertEquals("密码不能为空", lastToast());
		type(pw, R.id.set_new_password, "654321");
		type(pw, R.id.set_repassword, "654320");
		click(pw.findViewById(R.id.set_password_btn));
		assertEquals("两次密码输入不同！", lastToast());
		type(pw, R.id.set_repassword, "654321");
		// failNext makes the next call to this path answer 500, so the network-error toast is
		// expected even though every field is now valid.
		server().failNext("/user/change-by-old", 500);
		click(pw.findViewById(R.id.set_password_btn));
		waitFor("network error", () -> "网络连接错误，请稍后重试".equals(lastToast()));
		// With a wrong old password the server itself refuses, and its message is shown after the
		// client's own prefix.
		type(pw, R.id.set_old_password, "111111");
		type(pw, R.id.set_repassword, "654321");
		click(pw.findViewById(R.id.set_password_btn));
		waitFor("refusal", () -> "出错了：原密码错误".equals(lastToast()));
		type(pw, R.id.set_old_password, "123456");
		click(pw.findViewById(R.id.set_password_btn));
		waitFor("changed", () -> "修改成功".equals(lastToast()));
		// Only the last, correct attempt changes the stored password.
		assertEquals("654321", server().users().find(phone).password);
	}

	@Test
	public void newPhoneIsBoundWithTheSmsCode() {
		String phone = newUser("小青", "123456");
		String uid = uidOf(phone);
		click(openSettings(phone).findViewById(R.id.set_bund_phone));
		BundPhoneActivity bind = follow(BundPhoneActivity.class);
		// The currently bound phone is loaded asynchronously, so the test waits for it before
		// using the form.
		waitFor("old phone", () -> phone.equals(text(bind, R.id.bund_phone_old_phone)));
		// Code requests are tried in order: no number, a 7-digit number against the 11-digit rule,
		// the number already bound, then a fresh one.
		click(bind.findViewById(R.id.bund_code_linear));
		assertEquals("请输入手机号", lastToast());
		type(bind, R.id.bund_telNum, "1380000");
		click(bind.findViewById(R.id.bund_code_linear));
		assertEquals("请输入正确的11位手机号", lastToast());
		type(bind, R.id.bund_telNum, phone);
		click(bind.findViewById(R.id.bund_code_linear));
		waitFor("refused", () -> "已绑定该手机号".equals(lastToast()));
		// After the refusal for the same number the code button must stay visible so another
		// number can be tried.
		assertEquals(View.VISIBLE, bind.findViewById(R.id.bund_code_linear).getVisibility());
		String newPhone = server().freshPhone();
		type(bind, R.id.bund_telNum, newPhone);
		click(bind.findViewById(R.id.bund_code_linear));
		waitFor("code sent", () -> "验证码已发送，请注意查收".equals(lastToast()));
		// Picks a code that surely differs from the one the server sent: "111111" when the real
		// code is "000000", otherwise "000000".
		type(bind, R.id.bund_code_txt, "000000".equals(server().smsCode(newPhone)) ? "111111" : "000000");
		click(bind.findViewById(R.id.bund_submit_btn));
		waitFor("wrong code", () -> "绑定失败".equals(lastToast()));
		type(bind, R.id.bund_code_txt, server().smsCode(newPhone));
		click(bind.findViewById(R.id.bund_submit_btn));
		waitFor("bound", () -> "绑定成功".equals(lastToast()));
		// A successful binding starts MainActivity; afterwards the same user id is reached through
		// the new phone and the old phone finds no user at all.
		nextStarted(MainActivity.class);
		assertEquals(uid, uidOf(newPhone));
		assertEquals(null, server().users().find(phone));
	}

	@Test
	public void aboutPageIsShownFromTheApp() throws Exception {
		String phone = newUser("小青", "123456");
		click(openSettings(phone).findViewById(R.id.about_linea));
		AboutActivity about = follow(AboutActivity.class);
		// The about page must load a bundled asset: the URL must carry the asset prefix, and the
		// path after it is opened from the app's assets, which throws IOException and fails the
		// test if the file is absent.
		String url = shadowOf((WebView) about.findViewById(R.id.about_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/"));
		RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length())).close();
	}

	@Test
	public void feedbackIsDeliveredToTheServerAndEmptyTextRefused() {
		String phone = newUser("小青", "123456");
		click(openSettings(phone).findViewById(R.id.feed_back_linear));
		FeedBackActivity feedback = follow(FeedBackActivity.class);
		// Submitting with nothing typed must be refused at once by toast, before any request.
		click(feedback.findViewById(R.id.feed_back_submit_btn));
		assertEquals("输入的信息不能为空", lastToast());
		type(feedback, R.id.et_content, "希望增加夜间模式");
		click(feedback.findViewById(R.id.feed_back_submit_btn));
		waitFor("thanks", () -> "感谢您的意见反馈，您的支持是我的动力！".equals(lastToast()));
		// The server keeps each feedback as the sender's phone, a colon and the text.
		assertTrue(MyInfo.feedbacks(server()).contains(phone + ":希望增加夜间模式"));
	}

	@Test
	public void sharingRewardsTheUser() {
		String phone = newUser("小青", "123456");
		click(openSettings(phone).findViewById(R.id.set_share_to));
		// Picks the first item of the share dialog; the server's share count for this user must
		// then reach exactly 1, followed by the success toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("shared", () -> MyInfo.shares(server(), uidOf(phone)) == 1);
		assertEquals("分享成功", lastToast());
	}

	@Test
	public void logoutReturnsToTheLandingScreenStopsPomeloAndTheNextStartDoesNotLogIn() {
		String phone = newUser("小青", "123456");
		SetActivity set = openSettings(phone);
		click(set.findViewById(R.id.set_out));
		// Logout asks for confirmation first; only the positive button of that dialog logs out.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		nextStarted(BeforeLoginActivity.class);
		assertEquals("退出成功!", lastToast());
		// Logging out must also stop the background service whose action string is compared here.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals("com.priteno.qingqing.pomeloClient.pomeloClientService", stopped.getAction());
		// Closes the tab and launches the app again expecting BeforeLoginActivity, so the earlier
		// login must not carry over after logout.
		MyTab.close();
		startApp(BeforeLoginActivity.class);
	}
}
