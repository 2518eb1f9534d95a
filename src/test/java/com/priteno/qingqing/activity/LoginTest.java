/*
 * Tests password login and the saved-login start paths: the first login through the guide, field
 * checks and server refusals on the login form, a chat server refusal after the app login
 * succeeds, and automatic login from a saved token or a saved phone and password. Success is
 * judged by the chat SDK's current user matching the server's id for the phone.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startApp;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(ServerTestRunner.class)
public class LoginTest {

	/**
	 * An empty password is typed as an empty string, so the form's own empty-field check answers
	 * without a request.
	 */
	private static void type(LoginActivity login, String phone, String password) {
		((EditTextWithClearBtn) login.findViewById(R.id.login_user_phone)).setText(phone);
		((EditTextWithClearBtn) login.findViewById(R.id.login_user_password)).setText(password);
	}

	@Test
	public void firstLoginGoesThroughTheFourGuidePicturesToMain() {
		String phone = newUser("阿青", "123456");
		BeforeLoginActivity landing = startApp(BeforeLoginActivity.class);
		click(landing.findViewById(R.id.to_login_linear));
		LoginActivity login = follow(LoginActivity.class);
		type(login, phone, "123456");
		click(login.findViewById(R.id.login_btn));
		GuideActivity guide = follow(GuideActivity.class);
		// Each tap on the guide image moves on one picture, and after the fourth the guide starts
		// MainActivity.
		for (int i = 0; i < 4; i++) {
			click(guide.findViewById(R.id.imageview));
		}
		follow(MainActivity.class);
		assertEquals(uidOf(phone), com.easemob.chat.EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void loginChecksItsFieldsAndShowsTheServersRefusal() {
		String phone = newUser("阿青", "123456");
		LoginActivity login = TestSupport.open(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		// Both fields start empty, so the phone check answers first. The next click leaves only
		// the password empty.
		click(login.findViewById(R.id.login_btn));
		assertEquals("请输入手机号", lastToast());
		type(login, phone, "");
		click(login.findViewById(R.id.login_btn));
		assertEquals("请输入密码", lastToast());
		type(login, phone, "654321");
		// The next /status/login request gets 503, so the first attempt shows the network failure
		// toast. The retry reaches the server, which refuses 654321 because the user was created
		// with 123456.
		server().failNext("/status/login", 503);
		click(login.findViewById(R.id.login_btn));
		waitFor("network failure", () -> "网络连接失败，请检查网络".equals(lastToast()));
		click(login.findViewById(R.id.login_btn));
		waitFor("refusal", () -> "账号或密码错误".equals(lastToast()));
	}

	@Test
	public void chatServerRefusalAfterTheLoginHidesTheWaitAndSaysSo() throws Exception {
		String phone = newUser("阿青", "123456");
		LoginActivity login = TestSupport.open(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, phone, "123456");
		// The chat SDK's baseUrl field is private. Pointing it at port 1 on the local host makes
		// the IM login fail to connect while the app login still succeeds.
		Field imUrl = EMChatManager.class.getDeclaredField("baseUrl");
		imUrl.setAccessible(true);
		Object url = imUrl.get(EMChatManager.getInstance());
		imUrl.set(EMChatManager.getInstance(), "http://127.0.0.1:1/im");
		try {
			click(login.findViewById(R.id.login_btn));
			waitFor("chat login failure", () -> "登录失败".equals(lastToast()));
		} finally {
			// The original URL is restored in finally because the SDK singleton outlives this
			// test.
			imUrl.set(EMChatManager.getInstance(), url);
		}
		// The wait dialog shown during login must be gone after the chat failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void savedTokenLogsInAgainAndReachesMain() {
		String phone = newUser("阿青", "123456");
		String uid = uidOf(phone);
		// Saves an id, a freshly issued server token and the IM password instead of a phone and
		// password, so startup takes the token path.
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE).edit()
				.putString("userAccount_ID", uid).putString("userAccount_token", server().users().newToken(uid))
				.putString("userAccount_impassword", server().users().get(uid).imPassword()).commit();
		startApp(MainActivity.class);
		assertEquals(uid, com.easemob.chat.EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void savedLoginThatTheServerRefusesOpensTheLoginScreen() {
		String phone = newUser("阿青", "123456");
		// The saved password 000000 is not 123456, so the automatic login is refused and the app
		// falls back to the login screen with the refusal toast.
		TestSupport.saveLogin(phone, "000000");
		startApp(LoginActivity.class);
		assertEquals("账号或密码错误", lastToast());
	}
}
