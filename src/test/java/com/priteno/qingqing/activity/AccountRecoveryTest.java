/*
 * Tests the recovery routes that avoid the password form. These are a third-party login that binds
 * a phone and completes the profile, a third-party identity already bound on the server, and two
 * screens that reset a password with an SMS code. Each test builds LoginActivity or the reset
 * screen directly instead of starting the app. The server supplies the SMS code it issued and
 * holds the stored result. The chat SDK's current user proves that the app finished the IM login.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ServerTestRunner.class)
public class AccountRecoveryTest {

	/**
	 * Casts to EditTextWithClearBtn, unlike the FindPasswordActivity test, which sets its fields
	 * as plain EditText.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditTextWithClearBtn) screen.findViewById(id)).setText(text);
	}

	private static LoginActivity loginScreen() {
		return open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	@Test
	public void unknownThirdPartyIdentityBindsAPhoneCompletesTheProfileAndLogsIn() {
		// freshPhone only picks an unused number and registers nothing, so the weixin identity is
		// unknown to the server and the app asks for a phone.
		String phone = server().freshPhone();
		click(loginScreen().findViewById(R.id.weixin_login_view));
		ThirdRegisterPhoneActivity phoneScreen = follow(ThirdRegisterPhoneActivity.class);
		type(phoneScreen, R.id.third_regist_telNum, phone);
		click(phoneScreen.findViewById(R.id.third_regist_submit_phone_btn));
		ThirdRegisterActivity profile = follow(ThirdRegisterActivity.class);
		// A back press on the profile form must open a confirmation dialog instead of finishing.
		// Its negative button keeps the user on the form, as both isFinishing checks assert.
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(profile.isFinishing());
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(profile.isFinishing());
		// The code is read from the server, which records the SMS code it issued for this phone.
		type(profile, R.id.third_code_txt, server().smsCode(phone));
		type(profile, R.id.third_user_pass, "abcdef");
		click(profile.findViewById(R.id.third_user_birth_day));
		click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// No picture is chosen in this test, so this waits for an avatar upload the screen starts
		// on its own before the form is sent.
		waitFor("sign-in avatar upload", () -> "图片上传成功".equals(lastToast()));
		click(profile.findViewById(R.id.top_menu_ok));
		// The positive button of the confirmation dialog sends the registration. The guide screen
		// opening shows that it succeeded.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		follow(GuideActivity.class);
		// The thirdId is stored as a platform number, a colon and the identity. Here it is
		// platform 1 for the weixin login; the qq test below binds platform 2.
		assertEquals("1:stand-in-weixin-1", server().profileValue(phone, "thirdId"));
		assertEquals(uidOf(phone), EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void knownThirdPartyIdentityLogsStraightIn() {
		String phone = newUser("阿青", "123456");
		// Binding platform 2 with this identity before the qq button is tapped lets the server
		// recognise the login, so no registration screen is involved.
		server().bindThirdParty(phone, "2", "stand-in-qq-1");
		click(loginScreen().findViewById(R.id.qq_login_view));
		// Success is judged only by the chat SDK's current user, not by which screen opens.
		waitFor("IM login", () -> uidOf(phone).equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@Test
	public void passwordIsResetWithAnSmsCodeAndTheUserLoggedInWithIt() {
		String phone = newUser("阿青", "123456");
		click(loginScreen().findViewById(R.id.find_pass_txt));
		ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
		type(reset, R.id.reset_telNum, phone);
		click(reset.findViewById(R.id.reset_code_linear));
		// The code field gets a tag once the request succeeds, and the test uses that tag as its
		// signal to go on.
		waitFor("code sent", () -> reset.findViewById(R.id.reset_code_txt).getTag() != null);
		type(reset, R.id.reset_code_txt, server().smsCode(phone));
		type(reset, R.id.reset_password, "newpass");
		click(reset.findViewById(R.id.reset_submit_btn));
		follow(MainActivity.class);
		// The server's record for the phone must now hold the new password.
		assertEquals("newpass", server().users().find(phone).password);
		assertEquals(uidOf(phone), EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void olderFindPasswordScreenKeepsItsCodeButtonAfterARefusalAndChangesThePassword() {
		String phone = newUser("阿青", "123456");
		FindPasswordActivity find = open(FindPasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FindPasswordActivity.class));
		((EditText) find.findViewById(R.id.oc_telNum)).setText(server().freshPhone());
		click(find.findViewById(R.id.get_code_linear));
		waitFor("refusal", () -> "该手机号尚未注册".equals(lastToast()));
		assertEquals(View.VISIBLE, find.findViewById(R.id.get_code_linear).getVisibility());
		((EditText) find.findViewById(R.id.oc_telNum)).setText(phone);
		click(find.findViewById(R.id.get_code_linear));
		waitFor("code sent", () -> find.findViewById(R.id.weifang_code_txt).getTag() != null);
		assertEquals(View.VISIBLE, find.findViewById(R.id.code_tip_linear).getVisibility());
		((EditText) find.findViewById(R.id.weifang_code_txt)).setText(server().smsCode(phone));
		((EditText) find.findViewById(R.id.oc_password)).setText("newpass");
		click(find.findViewById(R.id.oc_submit_btn));
		// Only the start of MainActivity is awaited; the screen itself is never built.
		nextStarted(MainActivity.class);
		assertEquals("newpass", server().users().find(phone).password);
	}
}
