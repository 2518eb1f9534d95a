package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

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

	private static void type(Activity screen, int id, String text) {
		((EditTextWithClearBtn) screen.findViewById(id)).setText(text);
	}

	private static LoginActivity loginScreen() {
		return open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	@Test
	public void unknownThirdPartyIdentityBindsAPhoneCompletesTheProfileAndLogsIn() {
		String phone = server().freshPhone();
		click(loginScreen().findViewById(R.id.weixin_login_view));
		ThirdRegisterPhoneActivity phoneScreen = follow(ThirdRegisterPhoneActivity.class);
		type(phoneScreen, R.id.third_regist_telNum, phone);
		click(phoneScreen.findViewById(R.id.third_regist_submit_phone_btn));
		ThirdRegisterActivity profile = follow(ThirdRegisterActivity.class);
		type(profile, R.id.third_code_txt, server().smsCode(phone));
		type(profile, R.id.third_user_pass, "abcdef");
		click(profile.findViewById(R.id.third_user_birth_day));
		click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("sign-in avatar upload", () -> "图片上传成功".equals(lastToast()));
		click(profile.findViewById(R.id.top_menu_ok));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		follow(GuideActivity.class);
		assertEquals("1:stand-in-weixin-1", server().profileValue(phone, "thirdId"));
		assertEquals(uidOf(phone), EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void knownThirdPartyIdentityLogsStraightIn() {
		String phone = newUser("阿青", "123456");
		server().bindThirdParty(phone, "2", "stand-in-qq-1");
		click(loginScreen().findViewById(R.id.qq_login_view));
		waitFor("IM login", () -> uidOf(phone).equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@Test
	public void passwordIsResetWithAnSmsCodeAndTheUserLoggedInWithIt() {
		String phone = newUser("阿青", "123456");
		click(loginScreen().findViewById(R.id.find_pass_txt));
		ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
		type(reset, R.id.reset_telNum, phone);
		click(reset.findViewById(R.id.reset_code_linear));
		waitFor("code sent", () -> reset.findViewById(R.id.reset_code_txt).getTag() != null);
		type(reset, R.id.reset_code_txt, server().smsCode(phone));
		type(reset, R.id.reset_password, "newpass");
		click(reset.findViewById(R.id.reset_submit_btn));
		follow(MainActivity.class);
		assertEquals("newpass", server().users().find(phone).password);
		assertEquals(uidOf(phone), EMChatManager.getInstance().getCurrentUser());
	}
}
