/*
 * Tests the sign-up screen. One test runs a full registration with phone, SMS code, nickname,
 * password, sex, birth date and cropped avatar; the other checks the order of field checks and
 * server refusals before submitting. Avatar picking is driven through Robolectric activity
 * results. The gallery pick is answered with a PNG written to external storage. The crop screen is
 * built from the intent the app sends, and its result is fed back to the register screen.
 */
package com.priteno.qingqing.activity;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startApp;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.ui.widget.cropimage.CropImageActivity;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(ServerTestRunner.class)
public class RegisterTest {

	private static void type(Activity screen, int id, String text) {
		((EditTextWithClearBtn) screen.findViewById(id)).setText(text);
	}

	/**
	 * Item 0 of the avatar dialog must start an ACTION_GET_CONTENT pick. Its result carries the
	 * file Uri, and the app answers by starting CropImageActivity.
	 */
	private static void pickAvatar(RegisterActivity register) throws Exception {
		click(register.findViewById(R.id.add_user_avatar_btn));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// receiveResult delivers the result to the register screen as if the picker had returned
		// it.
		shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile()));
		Intent cropIntent = TestSupport.nextStarted(CropImageActivity.class);
		CropImageActivity crop = TestSupport.open(CropImageActivity.class, cropIntent);
		// Tapping done sets the crop screen's result. Handing that code and intent back under the
		// crop intent lets the register screen upload the cropped picture.
		click(crop.findViewById(R.id.crop_btn_done));
		shadowOf(register).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private static Uri pictureFile() throws Exception {
		// Writes a 64 by 64 ARGB PNG at quality 100, so the picker returns a real image file.
		File file = new File(Environment.getExternalStorageDirectory(), "avatar.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	@Test
	public void newUserRegistersWithAnUploadedAvatarAndIsLoggedIn() throws Exception {
		String phone = server().freshPhone();
		BeforeLoginActivity landing = startApp(BeforeLoginActivity.class);
		click(landing.findViewById(R.id.to_register_linear));
		RegisterActivity register = follow(RegisterActivity.class);
		// Tapping the protocol link only has to start ProtocolActivity. That screen is never
		// built, so the register screen stays in use.
		click(register.findViewById(R.id.user_protocol_txt));
		nextStarted(ProtocolActivity.class);

		type(register, R.id.oc_phone_txt, phone);
		click(register.findViewById(R.id.send_check_code_btn));
		waitFor("code sent", () -> "验证码发送成功".equals(lastToast()));
		type(register, R.id.oc_code_txt, server().smsCode(phone));
		type(register, R.id.oc_user_nickname, "新青");
		type(register, R.id.oc_user_pass, "abcdef");
		click(register.findViewById(R.id.select_sex_btn));
		// Item 1 of the sex dialog is chosen; no later assertion checks which sex was stored.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(register.findViewById(R.id.select_birth_btn));
		click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

		pickAvatar(register);
		waitFor("avatar upload", () -> "图片上传成功".equals(lastToast()));

		click(register.findViewById(R.id.top_menu_ok));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		follow(GuideActivity.class);
		assertEquals("新青", server().profileValue(phone, "nickName"));
		String avatar = server().profileValue(phone, "previewPath");
		// The part of previewPath before its first slash is the first lookup argument and the
		// whole path is the second, so a path a/b.png looks up ("a", "a/b.png"). A path with no
		// slash makes substring throw.
		assertNotNull(server().storage().get(avatar.substring(0, avatar.indexOf('/')), avatar));
	}

	@Test
	public void registrationChecksEachFieldAndTheServerRefusesATakenPhone() throws Exception {
		RegisterActivity register = TestSupport.open(RegisterActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RegisterActivity.class));
		// Checks run in order: an empty phone, then a phone under 11 digits (1390000 has 7), then
		// submitting before any code was requested.
		click(register.findViewById(R.id.send_check_code_btn));
		assertEquals("请输入手机号", lastToast());
		type(register, R.id.oc_phone_txt, "1390000");
		click(register.findViewById(R.id.send_check_code_btn));
		assertEquals("请输入11位手机号", lastToast());
		click(register.findViewById(R.id.top_menu_ok));
		assertEquals("请输入手机号并获取验证码", lastToast());
		// A registered phone passes the local checks, but the server refuses the code request and
		// the toast shows its reason after a fixed prefix.
		type(register, R.id.oc_phone_txt, TestSupport.newUser("旧青", "123456"));
		click(register.findViewById(R.id.send_check_code_btn));
		waitFor("refusal", () -> "验证码发送失败，错误原因：该手机号已注册".equals(lastToast()));

		String phone = server().freshPhone();
		type(register, R.id.oc_phone_txt, phone);
		// The failed send must not block a retry: the second tap on the same button gets the code
		// through.
		server().failNext("/regist/send-code", 503);
		click(register.findViewById(R.id.send_check_code_btn));
		waitFor("network failure", () -> "网络连接失败，请检查网络".equals(lastToast()));
		click(register.findViewById(R.id.send_check_code_btn));
		waitFor("code sent", () -> "验证码发送成功".equals(lastToast()));
		click(register.findViewById(R.id.top_menu_ok));
		assertEquals("请输入验证码", lastToast());
		type(register, R.id.oc_code_txt, server().smsCode(phone));
		type(register, R.id.oc_user_nickname, "新青");
		// Back on a partly filled form asks for confirmation, and the negative button keeps the
		// screen open.
		register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(register.isFinishing());
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(register.isFinishing());
		click(register.findViewById(R.id.top_menu_ok));
		// With code and nickname set, the next missing field is the birth date. After that, a
		// 3-character password is refused for being under six.
		assertEquals("出生日期不可为空", lastToast());
		click(register.findViewById(R.id.select_birth_btn));
		click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		type(register, R.id.oc_user_pass, "abc");
		click(register.findViewById(R.id.top_menu_ok));
		assertEquals("密码不可小与六位", lastToast());
		type(register, R.id.oc_user_pass, "abcdef");
		// The avatar upload is the request expected at path / here. Failing it with 400 leaves no
		// avatar, so submitting is then refused for the missing avatar.
		server().failNext("/", 400);
		pickAvatar(register);
		waitFor("upload failure", () -> "上传图片失败".equals(lastToast()));
		click(register.findViewById(R.id.top_menu_ok));
		assertEquals("头像不可为空", lastToast());
	}
}
