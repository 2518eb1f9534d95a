/*
 * Robolectric tests of the profile editor, reached from the My tab. They check edited details,
 * photos, tags, status and recorded video or voice intros against the stub server, both on my
 * summary and on the profile another user sees. openEditor keeps the editor's ActivityController
 * in a field, so the video test can pause and resume it. Each test closes MyTab afterwards.
 * Results from sub-screens such as the picture scanner, tag, status and preview activities are
 * passed back to the editor by hand with receiveResult.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.core.video.FFmpegPreviewActivity;
import com.priteno.core.video.FFmpegRecorderActivity;
import com.priteno.core.voice.VoicePreviewActivity;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.TestSupport;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.profile.activity.InfoEditActivity;
import com.priteno.qingqing.profile.activity.PictureScanAct;
import com.priteno.qingqing.profile.activity.StatusSelectActivity;
import com.priteno.qingqing.profile.activity.TagSelectActivity;
import com.priteno.qingqing.profile.po.UserPicPojo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(ServerTestRunner.class)
public class InfoEditTest {

	/**
	 * Runs after every test, so the tab opened by one test is closed before the next test begins.
	 */
	@After
	public void closeApp() {
		MyTab.close();
	}

	/**
	 * Reassigned by each openEditor call, so it always refers to the most recent editor. The video
	 * test pauses and resumes it around the preview screen.
	 */
	private ActivityController<InfoEditActivity> editor;

	/**
	 * Clicks the edit row on the My tab, then builds the started InfoEditActivity through setup.
	 * It waits for a non-empty nickname as the sign that the server's details have loaded before
	 * the test edits them.
	 */
	private InfoEditActivity openEditor(String phone) {
		click(MyTab.open(phone).findViewById(R.id.my_info_edit_linea));
		editor = Robolectric.buildActivity(InfoEditActivity.class, nextStarted(InfoEditActivity.class)).setup();
		InfoEditActivity edit = editor.get();
		EditText nick = (EditText) edit.findViewById(R.id.info_edit_nickname);
		waitFor("my details", () -> nick.getText().length() > 0);
		return edit;
	}

	private static void type(InfoEditActivity edit, int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	@Test
	public void editedDetailsShowOnMySummaryAndOnMyProfileAsOthersSeeIt() {
		String phone = newUser("小青", "123456");
		InfoEditActivity edit = openEditor(phone);
		type(edit, R.id.info_edit_nickname, "青青子衿");
		type(edit, R.id.info_edit_description, "周末喜欢爬山");
		type(edit, R.id.info_edit_price, "30");
		type(edit, R.id.info_edit_service_time, "60");
		click(edit.findViewById(R.id.info_edit_sex_linear));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(edit.findViewById(R.id.info_edit_love_linear));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(edit.findViewById(R.id.info_edit_birthday_linear));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 7 means August, and the label reads 1995-08-01.
		date.updateDate(1995, 7, 1);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("1995-08-01", ((TextView) edit.findViewById(R.id.info_edit_birthday)).getText().toString());
		click(edit.findViewById(R.id.info_edit_save));
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		assertTrue(edit.isFinishing());

		// Resuming the My tab reloads my summary so it shows the saved values.
		MyTab.resume();
		View me = MyTab.main().getActiveFragment().getView();
		TextView name = (TextView) me.findViewById(R.id.my_info_name_text);
		waitFor("my summary", () -> "青青子衿".equals(name.getText().toString()));
		assertEquals("周末喜欢爬山", ((TextView) me.findViewById(R.id.my_info_description_text)).getText().toString());

		// A second user is created to view the edited profile; the sex, relationship and birthday
		// choices must appear as readable labels there.
		UserInfoActivity page = profileSeenBy(newUser("路人", "123456"), uidOf(phone));
		waitFor("profile", () -> visibleTexts(page.getWindow().getDecorView()).contains("青青子衿"));
		List<String> texts = visibleTexts(page.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("周末喜欢爬山"));
		assertTrue(texts.toString(), texts.contains("单身"));
		assertTrue(texts.toString(), texts.contains("狮子座"));
		assertEquals("0", server().profileValue(phone, "sex"));
		assertEquals("30", server().profileValue(phone, "price"));
		assertEquals("60", server().profileValue(phone, "serviceTime"));
	}

	/**
	 * Writes a 64x64 PNG into the public pictures directory so the picture scanner has an image to
	 * list. mkdirs creates the directory if it is absent.
	 */
	private static void picture(String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Builds the cell view at position, clicks it with position as both position and id, and idles
	 * the main looper so the work posted by the click runs first.
	 */
	private static void clickCell(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts only the data rows by unwrapping the HeaderViewListAdapter, so header and footer
	 * views are not counted. Any other adapter type throws ClassCastException.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Takes a data-row index and shifts it past the header views; with one header, index 1 becomes
	 * adapter position 2.
	 */
	static void clickRow(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The grid starts with one cell, which opens the picture scanner. After one photo is added the
	 * count is 2, and cell 0 is the photo. On that cell, dialog item 0 sets the avatar, while item
	 * 1 followed by confirmation deletes the photo.
	 */
	@Test
	public void photoIsPickedUploadedSetAsAvatarAndDeleted() throws Exception {
		String phone = newUser("小青", "123456");
		picture("album.png");
		InfoEditActivity edit = openEditor(phone);
		GridView grid = (GridView) edit.findViewById(R.id.info_edit_photo_grid);
		clickCell(grid, 0);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		PictureScanAct scan = TestSupport.open(PictureScanAct.class, pick.intent);
		GridView pictures = (GridView) scan.findViewById(R.id.picture_scan_grid);
		pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
		click(scan.findViewById(R.id.picture_scan_done));
		// The scanner's result code and intent are handed to the editor through receiveResult.
		shadowOf(edit).receiveResult(pick.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		waitFor("photo added", () -> grid.getAdapter().getCount() == 2);
		UserPicPojo pic = (UserPicPojo) grid.getAdapter().getItem(0);
		// The uploaded preview must exist in storage under the qingqing-thumb bucket, and the
		// picture list must hold its path.
		assertNotNull(server().storage().get("qingqing-thumb", pic.getPreviewPath()));
		assertTrue(server().profileValue(phone, "userPicPojos").contains(pic.getPath()));

		clickCell(grid, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("avatar", () -> "更改头像成功".equals(lastToast()));
		assertEquals(pic.getPreviewPath(), server().profileValue(phone, "previewPath"));

		clickCell(grid, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("deleted", () -> "删除成功".equals(lastToast()));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("[]", server().profileValue(phone, "userPicPojos"));
	}

	/**
	 * Tags and status are picked from server lists (6 tags, 5 statuses) or added by hand. A custom
	 * tag then appears as a new row and is removed by tapping it, and the editor shows the final
	 * choices once the results are passed back.
	 */
	@Test
	public void tagsAndStatusAreChosenFromTheServersListsOrAddedAndTagsRemoved() {
		String phone = newUser("小青", "123456");
		InfoEditActivity edit = openEditor(phone);
		click(edit.findViewById(R.id.info_edit_tag_linear));
		ShadowActivity.IntentForResult toTags = shadowOf(edit).getNextStartedActivityForResult();
		TagSelectActivity tags = TestSupport.open(TagSelectActivity.class, toTags.intent);
		XListView tagList = (XListView) tags.findViewById(R.id.tag_list);
		waitFor("tag list", () -> rows(tagList) == 6);
		clickRow(tagList, 1);
		waitFor("tag chosen", () -> String.valueOf(server().profileValue(phone, "tagList")).contains("旅行"));
		EditText newTag = (EditText) tags.findViewById(R.id.tag_add_ET);
		newTag.setText("喜欢猫");
		click(tags.findViewById(R.id.tag_add_btn));
		waitFor("custom tag", () -> rows(tagList) == 7);
		// After the add the count went from 6 to 7, and tapping row 0 removes the custom tag, so
		// the new tag sits at row 0.
		clickRow(tagList, 0);
		waitFor("custom tag removed", () -> !server().profileValue(phone, "tagList").contains("喜欢猫"));
		click(tags.findViewById(R.id.top_menu_back));
		shadowOf(edit).receiveResult(toTags.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		TextView tagText = (TextView) edit.findViewById(R.id.info_edit_tags);
		waitFor("my tags", () -> "旅行".equals(tagText.getText().toString()));

		click(edit.findViewById(R.id.info_edit_status_linear));
		ShadowActivity.IntentForResult toStatus = shadowOf(edit).getNextStartedActivityForResult();
		StatusSelectActivity status = TestSupport.open(StatusSelectActivity.class, toStatus.intent);
		XListView statusList = (XListView) status.findViewById(R.id.status_list);
		waitFor("status list", () -> rows(statusList) == 5);
		clickRow(statusList, 2);
		waitFor("status chosen", () -> "加班中".equals(server().profileValue(phone, "status")));
		((EditText) status.findViewById(R.id.status_add_ET)).setText("想去海边");
		click(status.findViewById(R.id.status_add_btn));
		waitFor("custom status", () -> rows(statusList) == 6);
		assertEquals("想去海边", server().profileValue(phone, "status"));
		click(status.findViewById(R.id.top_menu_back));
		shadowOf(edit).receiveResult(toStatus.intent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
		TextView statusText = (TextView) edit.findViewById(R.id.info_edit_status);
		waitFor("my status", () -> "想去海边".equals(statusText.getText().toString()));
	}

	/**
	 * On both the tag and status screens, an empty name and an eleven-character name are each
	 * rejected with a toast, and no tag list is saved.
	 */
	@Test
	public void customTagAndStatusNamesAreCheckedForLength() {
		String phone = newUser("小青", "123456");
		InfoEditActivity edit = openEditor(phone);
		click(edit.findViewById(R.id.info_edit_tag_linear));
		TagSelectActivity tags = TestSupport.open(TagSelectActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
		click(tags.findViewById(R.id.tag_add_btn));
		assertEquals("请填写添加标签名", lastToast());
		((EditText) tags.findViewById(R.id.tag_add_ET)).setText("一二三四五六七八九十一");
		click(tags.findViewById(R.id.tag_add_btn));
		assertEquals("最多输入十个汉字或字符", lastToast());
		click(edit.findViewById(R.id.info_edit_status_linear));
		StatusSelectActivity status = TestSupport.open(StatusSelectActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
		click(status.findViewById(R.id.status_add_btn));
		assertEquals("请填写添加标签名", lastToast());
		((EditText) status.findViewById(R.id.status_add_ET)).setText("一二三四五六七八九十一");
		click(status.findViewById(R.id.status_add_btn));
		assertEquals("最多输入十个汉字或字符", lastToast());
		assertEquals(null, server().profileValue(phone, "tagList"));
	}

	/**
	 * Writes 2048 zero bytes to path so the preview screen has a non-empty file to upload.
	 */
	private static void recorded(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[2048]);
		out.close();
	}

	/**
	 * A video recorded for 3 seconds and a voice clip recorded for 5 seconds are uploaded, and
	 * each shows an uploaded label in the editor. Another user sees only the video intro while it
	 * exists. Once the video is removed, that user sees the voice intro with its 00:05 length.
	 */
	@Test
	public void recordedVideoAndVoiceAreUploadedAndShowOnMyProfile() throws Exception {
		String phone = newUser("小青", "123456");
		InfoEditActivity edit = openEditor(phone);
		click(edit.findViewById(R.id.info_edit_video_linear));
		FFmpegRecorderActivity recorder = follow(FFmpegRecorderActivity.class);
		click(recorder.findViewById(R.id.recorder_start));
		// Advances the main looper clock by 3 seconds between starting and stopping the recorder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(recorder.findViewById(R.id.recorder_start));
		Intent toPreview = nextStarted(FFmpegPreviewActivity.class);
		// The file is created at the path the recorder passed to the preview before the preview
		// opens.
		recorded(toPreview.getStringExtra("path"));
		editor.pause();
		FFmpegPreviewActivity preview = TestSupport.open(FFmpegPreviewActivity.class, toPreview);
		click(preview.findViewById(R.id.upload_stream_files));
		waitFor("video processed", preview::isFinishing);
		// The video label is checked after the editor resumes.
		editor.resume();
		TextView video = (TextView) edit.findViewById(R.id.info_edit_video);
		waitFor("video intro", () -> video.getText().toString().startsWith("已上传"));

		click(edit.findViewById(R.id.info_edit_voice_linear));
		// The 5 seconds idled here between the two clicks become the 00:05 shown on the voice
		// label and later on the profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(edit.findViewById(R.id.info_edit_voice_linear));
		ShadowActivity.IntentForResult toVoice = shadowOf(edit).getNextStartedActivityForResult();
		recorded(toVoice.intent.getStringExtra("path"));
		VoicePreviewActivity voice = TestSupport.open(VoicePreviewActivity.class, toVoice.intent);
		click(voice.findViewById(R.id.upload_stream_files));
		waitFor("voice processed", voice::isFinishing);
		shadowOf(edit).receiveResult(toVoice.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
		TextView voiceText = (TextView) edit.findViewById(R.id.info_edit_voice);
		waitFor("voice intro", () -> voiceText.getText().toString().equals("已上传 00:05"));

		String viewer = newUser("路人", "123456");
		UserInfoActivity page = profileSeenBy(viewer, uidOf(phone));
		View videoIntro = page.findViewById(R.id.video_intro_linear);
		waitFor("video intro on my profile", () -> videoIntro.getVisibility() == View.VISIBLE);
		// While both intros exist, the profile shows only the video one.
		assertEquals(View.GONE, page.findViewById(R.id.voice_intro_linear).getVisibility());

		InfoEditActivity mine = openEditor(phone);
		click(mine.findViewById(R.id.info_edit_video_remove));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("video removed", () -> "删除成功".equals(lastToast()));
		UserInfoActivity again = profileSeenBy(viewer, uidOf(phone));
		View voiceIntro = again.findViewById(R.id.voice_intro_linear);
		waitFor("voice intro on my profile", () -> voiceIntro.getVisibility() == View.VISIBLE);
		assertEquals("00:05", ((TextView) again.findViewById(R.id.voice_time)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.video_intro_linear).getVisibility());
	}

	/**
	 * First fails the upload, which must show the given toast and close the dialog. It then fails
	 * the status query on /status/get/prefop, which must leave a ProgressDialog that is no longer
	 * showing. The third click must complete and finish the preview screen.
	 */
	private static void failThenRetry(Activity preview, String failed) {
		server().failNext("/", 400);
		click(preview.findViewById(R.id.upload_stream_files));
		waitFor("upload failed", () -> failed.equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server().failNext("/status/get/prefop", 500);
		click(preview.findViewById(R.id.upload_stream_files));
		waitFor("status query failed", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
		click(preview.findViewById(R.id.upload_stream_files));
		waitFor("processed", preview::isFinishing);
	}

	@Test
	public void aFailedUploadOrStatusQueryEndsTheWaitAndTheUserCanUploadAgain() throws Exception {
		// One recorded file and one intent serve both preview screens, each of which reads the
		// path extra.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "intro");
		recorded(file.getPath());
		Intent intent = new Intent().putExtra("path", file.getPath());
		failThenRetry(TestSupport.open(FFmpegPreviewActivity.class, intent), "视频上传失败");
		failThenRetry(TestSupport.open(VoicePreviewActivity.class, intent), "音频上传失败");
	}

	/**
	 * Opens the My tab as viewer, then launches UserInfoActivity with uid in the userId extra.
	 */
	private static UserInfoActivity profileSeenBy(String viewer, String uid) {
		MyTab.open(viewer);
		return TestSupport.open(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", uid));
	}
}
