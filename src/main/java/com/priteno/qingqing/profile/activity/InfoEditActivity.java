/*
 * Activity for editing the current user's profile. It loads the profile with one GET, fills the
 * form, and sends the edited fields back in one POST on save. The album, head picture, tags,
 * status, video and voice change through separate requests, after which the profile is reloaded or
 * the grid is updated in place. Every response goes through Reply, which base64-decodes the body,
 * parses it as JSON and calls done only when its success flag is true. Dialog choices wait in
 * birthday, sex and loveStatus until save, and videoMedia and voiceMedia, refreshed on each load,
 * decide whether a recording is added or replaces the existing one.
 */
package com.priteno.qingqing.profile.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.core.video.FFmpegRecorderActivity;
import com.priteno.core.voice.VoicePreviewActivity;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.DragAdapter;
import com.priteno.qingqing.profile.po.TagPojo;
import com.priteno.qingqing.profile.po.UserDetailPojo;
import com.priteno.qingqing.profile.po.UserMediaPojo;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 编辑我的资料：基本信息、相册、标签、状态、视频和语音介绍
 */
@ContentView(R.layout.activity_info_edit)
public class InfoEditActivity extends BaseActivity {

	/**
	 * Album limit: pickPictures offers the picker only the slots left below this count.
	 */
	private static final int MAX_PHOTOS = 8;
	/**
	 * Voice length cap in milliseconds. When MediaRecorder reports that it has been reached, the
	 * info listener stops the recording and opens the preview.
	 */
	private static final int MAX_VOICE_MS = 60 * 1000;
	/**
	 * Request codes for the tag and status screens. onActivityResult reacts to those screens by
	 * their result codes instead, so these values are not checked there.
	 */
	private static final int REQUEST_TAG = 1;
	private static final int REQUEST_STATUS = 2;
	/**
	 * The stored sex value is the index into this array, so reordering the array would change what
	 * saved values mean.
	 */
	private static final String[] SEXES = { "女", "男" };
	/**
	 * The stored love status is the index plus one, so values run from 1 to 5: a loveStatus of 3
	 * shows LOVE_STATUS[2].
	 */
	private static final String[] LOVE_STATUS = { "保密", "单身", "恋爱", "已婚", "同性" };

	@ViewInject(R.id.info_edit_head)
	private ImageView headImage;
	@ViewInject(R.id.info_edit_photo_grid)
	private GridView photoGrid;
	@ViewInject(R.id.info_edit_nickname)
	private EditText nickNameEt;
	@ViewInject(R.id.info_edit_description)
	private EditText descriptionEt;
	@ViewInject(R.id.info_edit_birthday)
	private TextView birthdayTv;
	@ViewInject(R.id.info_edit_sex)
	private TextView sexTv;
	@ViewInject(R.id.info_edit_love)
	private TextView loveTv;
	@ViewInject(R.id.info_edit_price)
	private EditText priceEt;
	@ViewInject(R.id.info_edit_service_time)
	private EditText serviceTimeEt;
	@ViewInject(R.id.info_edit_status)
	private TextView statusTv;
	@ViewInject(R.id.info_edit_tags)
	private TextView tagsTv;
	@ViewInject(R.id.info_edit_video)
	private TextView videoTv;
	@ViewInject(R.id.info_edit_video_remove)
	private TextView videoRemoveBtn;
	@ViewInject(R.id.info_edit_voice)
	private TextView voiceTv;
	@ViewInject(R.id.info_edit_voice_remove)
	private TextView voiceRemoveBtn;

	private DragAdapter photoAdapter;
	private String userId;
	/**
	 * Set after the first detail is shown, so later reloads, such as after a tag or media change,
	 * do not overwrite unsaved edits in the form.
	 */
	private boolean detailShown = false;
	/**
	 * Null means not chosen; save leaves a null birthday, sex or loveStatus out of the request.
	 */
	private String birthday;
	private Integer sex;
	private Integer loveStatus;
	/**
	 * Replaced on every showData. A non-null value makes saveMedia update this record instead of
	 * adding one, and supplies the userMediaId sent to the recorder screens.
	 */
	private UserMediaPojo videoMedia;
	private UserMediaPojo voiceMedia;

	/**
	 * Local paths waiting for upload. uploadNextPicture removes them one at a time, so only one
	 * picture uploads at once.
	 */
	private final LinkedList<String> pendingPictures = new LinkedList<String>();
	/**
	 * Upload callbacks are posted here so that counters, toasts and the grid are touched on the
	 * main thread, whatever thread the Qiniu callback arrives on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Non-null while a recording is being set up or is running. recordVoice, onPause, showData and
	 * the info listener all test it, and stopVoice sets it back to null.
	 */
	private MediaRecorder voiceRecorder;
	private String voicePath;
	/**
	 * Elapsed-realtime timestamp taken once start succeeds; stopVoice subtracts it to get the clip
	 * length.
	 */
	private long voiceStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be injected before any field below is used.
		ViewUtils.inject(this);
		// Read once here and used as the suffix of each picture upload key.
		userId = CookieUtil.getCookieValue(this, "userId");
		photoAdapter = new DragAdapter(this, new ArrayList<UserPicPojo>());
		photoAdapter.setEditStatus(true);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserPicPojo pic = (UserPicPojo) photoAdapter.getItem(position);
				// A null item stands for the add cell, which opens the picker; a real picture
				// opens the head/delete menu.
				if (pic == null) {
					pickPictures();
				} else {
					showPhotoMenu(pic);
				}
			}
		});
		// Sizes the grid before any data arrives; resizeGrid keeps at least one row of height.
		resizeGrid();
		loadDetail();
	}

	/**
	 * Screen width in pixels; resizeGrid uses a quarter of it per row.
	 */
	public int getWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The video recorder is started without a result request, so a finished video is looked
		// for in these shared preferences instead of in onActivityResult.
		SharedPreferences share = getSharedPreferences(Constants.USERSHARE.USHARE, MODE_PRIVATE);
		String videoUrl = share.getString("serverResourceUrl", null);
		if (StringUtils.isNotBlank(videoUrl)) {
			String picUrl = share.getString("serverResourcePicUrl", null);
			long duration = share.getLong("duration", 0);
			// The keys are removed before saving so that the same upload is not saved again on the
			// next resume.
			share.edit().remove("serverResourceUrl").remove("serverResourcePicUrl").remove("duration").commit();
			saveMedia("1", videoUrl, picUrl, duration, videoMedia);
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen stops an active recording and discards it without a preview;
		// stopVoice needs a non-null recorder, hence the check.
		if (voiceRecorder != null) {
			stopVoice(false);
		}
		super.onPause();
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		finish();
	}

	/**
	 * Returns null when the decoded text is blank or is not JSON; Reply turns that into a busy
	 * toast.
	 */
	private JSONObject parseReply(String body) {
		String result = EncryptUtil.decryptBASE64(body);
		if (StringUtils.isBlank(result)) {
			return null;
		}
		try {
			return JSON.parseObject(result);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Shared callback in which both paths hide the dialog first. done runs only for a reply whose
	 * success flag is true; a missing flag counts as false and shows the reply's msg.
	 */
	private abstract class Reply extends RequestCallBack<String> {
		@Override
		public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
			hideAlertDialog();
			JSONObject reply = parseReply(responseInfo.result);
			if (reply == null) {
				showShortToast("服务器忙");
			} else if (reply.getBooleanValue("success")) {
				done(reply);
			} else {
				showShortToast("出错了：" + reply.getString("msg"));
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			hideAlertDialog();
			showShortToast(R.string.oc_net_error);
		}

		/**
		 * Receives the whole parsed reply, not just its data object.
		 */
		abstract void done(JSONObject reply);
	}

	private void post(String url, RequestParams params, Reply reply) {
		getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, reply);
	}

	private void loadDetail() {
		// Reloads the whole profile. It runs on create, after tag or status results and after each
		// media save or removal. A reply without data changes nothing.
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserData(), null, new Reply() {
			@Override
			void done(JSONObject reply) {
				JSONObject data = reply.getJSONObject("data");
				if (data != null) {
					showData(data);
				}
			}
		});
	}

	private void showData(JSONObject data) {
		String headPic = data.getString("headPic");
		// A blank head picture leaves the current image as it is.
		if (StringUtils.isNotBlank(headPic)) {
			Picasso.with(this).load(QiniuUtils.getInstance().viewPreviewPic(headPic)).placeholder(R.drawable.default_avatar).into(headImage);
		}
		JSONObject detailJson = data.getJSONObject("userDetail");
		if (!detailShown && detailJson != null) {
			detailShown = true;
			showDetail(JSON.toJavaObject(detailJson, UserDetailPojo.class));
		}
		// The album is replaced on each load, and then the grid height is recomputed for the new
		// count.
		photoAdapter.initPicList(listOf(data.getJSONArray("userPicPojos"), UserPicPojo.class));
		resizeGrid();

		List<TagPojo> tags = listOf(data.getJSONArray("tagList"), TagPojo.class);
		StringBuilder tagText = new StringBuilder();
		for (TagPojo tag : tags) {
			// Names are joined with two spaces, so tags a and b show as "a  b"; with no tags the
			// placeholder is shown.
			tagText.append(tagText.length() > 0 ? "  " : "").append(tag.getTagName());
		}
		tagsTv.setText(tagText.length() > 0 ? tagText.toString() : "未设置");
		String status = data.getString("status");
		statusTv.setText(StringUtils.isNotBlank(status) ? status : "未设置");

		// Cleared first so that a media item absent from this reply does not survive from the last
		// load.
		videoMedia = null;
		voiceMedia = null;
		for (UserMediaPojo media : listOf(data.getJSONArray("userMedias"), UserMediaPojo.class)) {
			// Type "1" is video and any other type is voice; when the array holds several of one
			// type, the last one wins.
			if ("1".equals(media.getMediaType())) {
				videoMedia = media;
			} else {
				voiceMedia = media;
			}
		}
		showMedia(videoMedia, videoTv, videoRemoveBtn, "点击录制视频");
		// While recording, voiceTv shows the recording prompt, which a reload must not replace.
		if (voiceRecorder == null) {
			showMedia(voiceMedia, voiceTv, voiceRemoveBtn, "点击录制语音");
		}
	}

	/**
	 * A null array gives an empty list; otherwise the array is turned back into JSON text and
	 * mapped to beans of the given type.
	 */
	private <T> List<T> listOf(JSONArray array, Class<T> type) {
		if (array == null) {
			return new ArrayList<T>();
		}
		return JsonPluginsUtil.jsonToBeanList(array.toJSONString(), type);
	}

	private void showDetail(UserDetailPojo detail) {
		nickNameEt.setText(detail.getNickName());
		descriptionEt.setText(detail.getDescription());
		birthday = detail.getBirthday();
		birthdayTv.setText(StringUtils.isNotBlank(birthday) ? birthday : "未设置");
		sex = detail.getSex();
		// A null or out-of-range sex shows the placeholder, but the value is kept and sent again
		// on save.
		sexTv.setText(sex != null && sex >= 0 && sex < SEXES.length ? SEXES[sex] : "未设置");
		loveStatus = detail.getLoveStatus();
		loveTv.setText(loveStatus != null && loveStatus >= 1 && loveStatus <= LOVE_STATUS.length ? LOVE_STATUS[loveStatus - 1] : "未设置");
		// A null price or service time leaves the field empty, and save omits empty fields.
		priceEt.setText(detail.getPrice() == null ? "" : detail.getPrice().toString());
		serviceTimeEt.setText(detail.getServiceTime() == null ? "" : detail.getServiceTime().toString());
	}

	private void showMedia(UserMediaPojo media, TextView text, View removeBtn, String empty) {
		if (media == null) {
			text.setText(empty);
			removeBtn.setVisibility(View.GONE);
		} else {
			// Duration is in milliseconds: 75500 gives 75 seconds, shown as 01:15.
			long seconds = media.getDuration() / 1000;
			text.setText(String.format("已上传 %02d:%02d", seconds / 60, seconds % 60));
			removeBtn.setVisibility(View.VISIBLE);
		}
	}

	private void resizeGrid() {
		// Four columns, so rows is the count divided by 4 and rounded up: 5 items give (5+3)/4 = 2
		// rows. On a 1080-pixel-wide screen each row is 270 + 10 = 280 pixels.
		int rows = (photoAdapter.getCount() + 3) / 4;
		ViewGroup.LayoutParams lp = photoGrid.getLayoutParams();
		lp.height = Math.max(rows, 1) * (getWidth() / 4 + 10);
		photoGrid.setLayoutParams(lp);
	}

	@OnClick(R.id.info_edit_save)
	public void save(View v) {
		String nickName = nickNameEt.getText().toString().trim();
		if (nickName.length() == 0) {
			showShortToast("昵称不能为空");
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("nickName", nickName);
		// Description is always sent, even when empty, so clearing it takes effect; the other
		// optional fields are sent only when set.
		params.addBodyParameter("description", descriptionEt.getText().toString().trim());
		if (birthday != null) {
			params.addBodyParameter("birthday", birthday);
		}
		if (sex != null) {
			params.addBodyParameter("sex", sex.toString());
		}
		if (loveStatus != null) {
			params.addBodyParameter("loveStatus", loveStatus.toString());
		}
		String price = priceEt.getText().toString().trim();
		if (price.length() > 0) {
			params.addBodyParameter("price", price);
		}
		String serviceTime = serviceTimeEt.getText().toString().trim();
		if (serviceTime.length() > 0) {
			params.addBodyParameter("serviceTime", serviceTime);
		}
		// Reply hides this dialog whether the request succeeds or fails; the screen closes only on
		// success.
		showProgressDialog("提示", "保存中...", null);
		post(Urls.getInstance().updateUserDetail(), params, new Reply() {
			@Override
			void done(JSONObject reply) {
				showShortToast("保存成功");
				finish();
			}
		});
	}

	@OnClick(R.id.info_edit_birthday_linear)
	public void chooseBirthday(View v) {
		Calendar c = Calendar.getInstance();
		// Default shown when no valid birthday is stored; Calendar months are zero-based.
		c.set(1990, 0, 1);
		// Only a yyyy-MM-dd string is parsed into the picker; a month of "07" becomes Calendar
		// month 6.
		if (birthday != null && birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
			c.set(Integer.parseInt(birthday.substring(0, 4)), Integer.parseInt(birthday.substring(5, 7)) - 1,
					Integer.parseInt(birthday.substring(8, 10)));
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Adding one back and zero-padding keep the yyyy-MM-dd form that the parse above
				// expects.
				birthday = String.format("%04d-%02d-%02d", year, month + 1, day);
				birthdayTv.setText(birthday);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@OnClick(R.id.info_edit_sex_linear)
	public void chooseSex(View v) {
		// A checked index of -1 leaves no item checked when sex is unset; the chosen index is
		// stored as sex.
		new AlertDialog.Builder(this).setTitle("性别").setSingleChoiceItems(SEXES, sex == null ? -1 : sex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sex = which;
						sexTv.setText(SEXES[which]);
						dialog.dismiss();
					}
				}).show();
	}

	@OnClick(R.id.info_edit_love_linear)
	public void chooseLoveStatus(View v) {
		// The checked index is loveStatus minus one, and a choice is stored as its index plus one.
		new AlertDialog.Builder(this).setTitle("情感状态").setSingleChoiceItems(LOVE_STATUS,
				loveStatus == null ? -1 : loveStatus - 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loveStatus = which + 1;
						loveTv.setText(LOVE_STATUS[which]);
						dialog.dismiss();
					}
				}).show();
	}

	@OnClick(R.id.info_edit_status_linear)
	public void toStatus(View v) {
		startActivityForResult(new Intent(this, StatusSelectActivity.class), REQUEST_STATUS);
	}

	@OnClick(R.id.info_edit_tag_linear)
	public void toTags(View v) {
		startActivityForResult(new Intent(this, TagSelectActivity.class), REQUEST_TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tag and status results are matched by result code alone and only reload the profile.
		if (resultCode == TagSelectActivity.TAG_EDIT_RESULT || resultCode == StatusSelectActivity.STATUS_EDIT_RESULT) {
			loadDetail();
		} else if (requestCode == Constants.ACTIVITY_REQUEST.CODE_REQUEST_SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(PictureScanAct.EXTRA_PATHS);
			if (paths != null && !paths.isEmpty()) {
				// New paths join the queue; uploadNextPicture takes them one at a time and hides
				// the dialog once the queue is empty.
				pendingPictures.addAll(paths);
				showProgressDialog("提示", "图片上传中...", null);
				uploadNextPicture();
			}
		} else if (requestCode == Constants.ACTIVITY_REQUEST.CODE_REQUEST_RECORD_VOICE && resultCode == RESULT_OK && data != null) {
			// Voice preview returns the server URL and duration; the voice is saved as type "2",
			// updating voiceMedia when one exists.
			saveMedia("2", data.getStringExtra("serverResourceUrl"), null, data.getLongExtra("duration", 0), voiceMedia);
		}
	}

	private void pickPictures() {
		// Free slots are the limit minus the current album: 5 pictures leave 3, and 8 or more show
		// a toast instead.
		int free = MAX_PHOTOS - photoAdapter.getPicList().size();
		if (free <= 0) {
			showShortToast("最多上传" + MAX_PHOTOS + "张照片");
			return;
		}
		Intent in = new Intent(this, PictureScanAct.class);
		in.putExtra(PictureScanAct.EXTRA_MAX_COUNT, free);
		startActivityForResult(in, Constants.ACTIVITY_REQUEST.CODE_REQUEST_SELECT_IMAGE);
	}

	private void uploadNextPicture() {
		// An empty queue ends the chain and hides the progress dialog.
		if (pendingPictures.isEmpty()) {
			hideAlertDialog();
			return;
		}
		String path = pendingPictures.removeFirst();
		// One-element arrays let the callback share values with this method; names[0] is filled
		// once uploadImage returns.
		final Map<?, ?>[] names = new Map<?, ?>[1];
		final int[] finished = { 0 };
		final boolean[] failed = { false };
		UpCompletionHandler handler = new UpCompletionHandler() {
			@Override
			public void complete(String key, final ResponseInfo info, org.json.JSONObject response) {
				// This runs through the main looper and this method runs on the main thread, so it
				// cannot execute before names[0] is assigned below.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null info counts as a failure, and any failure among the completions
						// marks the whole picture as failed.
						failed[0] |= info == null || !info.isOK();
						// The same handler is given to uploadImage, and the picture is handled
						// only after the handler has completed twice.
						if (++finished[0] < 2) {
							return;
						}
						if (failed[0] || names[0] == null) {
							showShortToast("图片上传失败");
							// A failed picture is skipped and the queue goes on; on success,
							// addPicture continues the queue once the server replies.
							uploadNextPicture();
						} else {
							addPicture((String) names[0].get("nomralFilename"), (String) names[0].get("thumbFilename"));
						}
					}
				});
			}
		};
		try {
			// The key suffix ties the upload to this user; the returned map holds the normal and
			// thumb file names read later.
			names[0] = QiniuUtils.getInstance().uploadImage(this, path, "_pic_" + userId, handler, null);
		} catch (RuntimeException e) {
			showShortToast("图片读取失败");
			// Posted instead of called directly, so this call returns before the next upload
			// starts.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					uploadNextPicture();
				}
			});
		}
	}

	/**
	 * Registers the uploaded file names with the server and adds the returned picture to the grid.
	 */
	private void addPicture(String path, String previewPath) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("path", path);
		params.addBodyParameter("previewPath", previewPath);
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().uploadImage(), params, new Reply() {
			@Override
			void done(JSONObject reply) {
				JSONObject data = reply.getJSONObject("data");
				if (data != null) {
					photoAdapter.addPhoto(JSON.toJavaObject(data, UserPicPojo.class));
					resizeGrid();
				}
			}

			@Override
			public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
				// The base handlers hide the dialog and report errors; next then continues the
				// queue after both success and failure.
				super.onSuccess(responseInfo);
				next();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				super.onFailure(error, msg);
				next();
			}

			private void next() {
				// Shows the dialog again when more pictures wait: with 3 queued, it reappears
				// after the first and second replies.
				if (!pendingPictures.isEmpty()) {
					showProgressDialog("提示", "图片上传中...", null);
				}
				uploadNextPicture();
			}
		});
	}

	private void showPhotoMenu(final UserPicPojo pic) {
		new AlertDialog.Builder(this).setItems(new String[] { "设为头像", "删除照片" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 sets the head picture; item 1 asks for confirmation before deleting.
				if (which == 0) {
					setHead(pic);
				} else {
					showAlertDialog("提示", "确定删除这张照片吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int w) {
							deletePicture(pic);
						}
					}, null, null);
				}
			}
		}).show();
	}

	private void setHead(final UserPicPojo pic) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", String.valueOf(pic.getId()));
		params.addBodyParameter("isHead", "1");
		post(Urls.getInstance().getUserUpdateHead(), params, new Reply() {
			@Override
			void done(JSONObject reply) {
				// Only the chosen picture keeps the head mark locally. The profile is not
				// reloaded, so the header image is set here directly.
				for (UserPicPojo p : photoAdapter.getPicList()) {
					p.setIsHead(null);
				}
				pic.setIsHead(1);
				Picasso.with(InfoEditActivity.this).load(QiniuUtils.getInstance().viewPreviewPic(pic.getPreviewPath()))
						.placeholder(R.drawable.default_avatar).into(headImage);
				showShortToast("更改头像成功");
			}
		});
	}

	private void deletePicture(final UserPicPojo pic) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ids", String.valueOf(pic.getId()));
		post(Urls.getInstance().deleteListPhoto(), params, new Reply() {
			@Override
			void done(JSONObject reply) {
				photoAdapter.deletePhoto(Collections.singletonList(pic));
				resizeGrid();
				showShortToast("删除成功");
			}
		});
	}

	@OnClick(R.id.info_edit_video_linear)
	public void recordVideo(View v) {
		Intent in = new Intent(this, FFmpegRecorderActivity.class);
		if (videoMedia != null) {
			// Sent only when a video exists; the result comes back through shared preferences in
			// onResume.
			in.putExtra("userMediaId", String.valueOf(videoMedia.getId()));
		}
		startActivity(in);
	}

	@OnClick(R.id.info_edit_voice_linear)
	public void recordVoice(View v) {
		// One button toggles: the first tap starts recording, and the next tap stops it and opens
		// the preview.
		if (voiceRecorder == null) {
			startVoice();
		} else {
			stopVoice(true);
		}
	}

	@OnClick(R.id.info_edit_video_remove)
	public void removeVideo(View v) {
		removeMedia(videoMedia);
	}

	@OnClick(R.id.info_edit_voice_remove)
	public void removeVoice(View v) {
		removeMedia(voiceMedia);
	}

	private void startVoice() {
		// The external cache is preferred, with the internal cache as a fallback when it is
		// unavailable; the timestamp keeps file names distinct.
		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		voicePath = new File(dir, "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
		voiceRecorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order: source, output format, encoder and output file,
			// then prepare and start.
			voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			voiceRecorder.setOutputFile(voicePath);
			voiceRecorder.setMaxDuration(MAX_VOICE_MS);
			voiceRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// The null check skips the event if the recording was already stopped.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && voiceRecorder != null) {
						stopVoice(true);
					}
				}
			});
			voiceRecorder.prepare();
			voiceRecorder.start();
		} catch (Exception e) {
			// Any setup failure releases the recorder and clears the field, so the next tap starts
			// afresh.
			voiceRecorder.release();
			voiceRecorder = null;
			showShortToast("无法录音");
			return;
		}
		// Taken only after start succeeds, so setup time is not counted in the clip length.
		voiceStart = SystemClock.elapsedRealtime();
		voiceTv.setText("录音中，点击停止");
	}

	/**
	 * Needs a non-null voiceRecorder. The recorder is always released and the voice row restored;
	 * the preview screen opens only when preview is true and the clip lasts at least one second.
	 */
	private void stopVoice(boolean preview) {
		long duration = SystemClock.elapsedRealtime() - voiceStart;
		boolean ok = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
			// as right after start; that is treated as a failed clip.
			voiceRecorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		voiceRecorder.release();
		voiceRecorder = null;
		showMedia(voiceMedia, voiceTv, voiceRemoveBtn, "点击录制语音");
		if (!preview) {
			return;
		}
		// A 900 ms clip is rejected here, while 1000 ms and above go on to the preview.
		if (!ok || duration < 1000) {
			showShortToast("录音时间太短");
			return;
		}
		Intent in = new Intent(this, VoicePreviewActivity.class);
		in.putExtra("path", voicePath);
		in.putExtra("duration", duration);
		if (voiceMedia != null) {
			in.putExtra("userMediaId", String.valueOf(voiceMedia.getId()));
		}
		// The preview screen's result returns to onActivityResult, which saves the voice as type
		// "2".
		startActivityForResult(in, Constants.ACTIVITY_REQUEST.CODE_REQUEST_RECORD_VOICE);
	}

	private void saveMedia(String mediaType, String mediaPath, String previewPath, long duration, UserMediaPojo existing) {
		// Blank paths are ignored, so an empty upload result saves nothing.
		if (StringUtils.isBlank(mediaPath)) {
			return;
		}
		RequestParams params = new RequestParams();
		if (existing != null) {
			params.addBodyParameter("id", String.valueOf(existing.getId()));
		}
		params.addBodyParameter("mediaType", mediaType);
		params.addBodyParameter("mediaPath", mediaPath);
		if (previewPath != null) {
			params.addBodyParameter("previewPath", previewPath);
		}
		params.addBodyParameter("duration", String.valueOf(duration));
		// An existing record is updated by id; otherwise a new one is added. previewPath is sent
		// only for video.
		String url = existing != null ? Urls.getInstance().updateUserMedia() : Urls.getInstance().addUserMedia();
		post(url, params, new Reply() {
			@Override
			void done(JSONObject reply) {
				showShortToast("上传成功");
				// Reloading refreshes videoMedia and voiceMedia, so the next save picks update
				// over add.
				loadDetail();
			}
		});
	}

	private void removeMedia(final UserMediaPojo media) {
		if (media == null) {
			return;
		}
		showAlertDialog("提示", "确定删除吗？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("id", String.valueOf(media.getId()));
				post(Urls.getInstance().removeMedia(), params, new Reply() {
					@Override
					void done(JSONObject reply) {
						showShortToast("删除成功");
						// Reloading clears the removed media and hides its remove button.
						loadDetail();
					}
				});
			}
		}, null, null);
	}
}
