/*
 * Shows a profile dialog for another user, built from a JSON payload whose "userInfoVo" object,
 * with a nested "userDetail", supplies the name, avatar, sex, age, tags, price and star score. The
 * constructor only stores the payload and a Handler. onCreate binds the views, wires the accept,
 * random and close buttons, then calls loadUserInfoData. That method fills the views, starts a
 * five-second countdown that sends a start-chat message to the handler, and saves the user through
 * UserManager. The buttons close through the overridden dismiss, which stops the countdown and
 * plays exit animations before the real dismissal.
 */
package com.priteno.qingqing.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.configs.Constants;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.ui.widget.WordWrapView;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.squareup.picasso.Picasso;
import com.valtano.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDialog extends Dialog {

	TextView titleTextView;
	Button buttonAccept;
	LinearLayout buttonRandom;
	LinearLayout closeBtn;
	String buttonCancelText;
	View.OnClickListener onAcceptButtonClickListener;
	View.OnClickListener onCancelButtonClickListener;
	View.OnClickListener onCloseButtonClickListener;
	Context context;
	String title;
	private JSONObject jsonData;
	private ProgressBarCircularIndeterminate progressCircle;
	private ScrollView messageScrollView;
	View view;
	View backView;
	private RoundImageView avatarImage;
	private LinearLayout ageArea;
	private TextView sexTxt;
	private TextView consTxt;
	private TextView locTxt;
	private TextView ageTxt;
	private ImageView sexIcon;
	private TextView userStatuTxt;
	private TextView loveStatuTxt;
	private WordWrapView ablityList;
	private TextView priceTxt;
	private LinearLayout scoreLinear;
	private TextView talkTimeTxt;
	private TextView scoreTxt;
	/**
	 * Receives Constants.SOCKET_INFO.START_CHAT_MSG once the countdown reaches zero.
	 */
	private Handler pomeloListenHandler;

	/**
	 * Seconds left in the auto-chat countdown. It is decremented once per chronometer tick and is
	 * never reset.
	 */
	private int countDonw = 5;

	private Chronometer chronometer;

	public UserInfoDialog(Context context, String title, JSONObject jsonObject,
			Handler pomeloListen) {
		// Uses the platform translucent theme rather than the default dialog frame, so the
		// layout's own backdrop (backView) and its animations make up the window.
		super(context, android.R.style.Theme_Translucent);
		this.context = context;
		this.title = title;
		this.jsonData = jsonObject;
		this.pomeloListenHandler = pomeloListen;
	}

	public void addCancelButton(final String text) {
		buttonCancelText = text;
	}

	public void addCancelButton(final String text, View.OnClickListener listener) {
		buttonCancelText = text;
		onCancelButtonClickListener = listener;
	}

	public void setAcceptBtnText(final String text) {
		if (buttonAccept != null) {
			buttonAccept.setText(text);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉安卓自带标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before content is set, because Android rejects feature
		// requests once content has been added; that is why it comes first.
		this.setContentView(R.layout.userinfo_dialog);
		view = this.findViewById(R.id.contentDialog);
		closeBtn = (LinearLayout) findViewById(R.id.dialog_close_btn);
		backView = this.findViewById(R.id.dialog_rootView);
		messageScrollView = (ScrollView) findViewById(R.id.message_scrollView);
		progressCircle = (ProgressBarCircularIndeterminate) this
				.findViewById(R.id.userinfo_dialog_progressbar);
		avatarImage = (RoundImageView) findViewById(R.id.user_avatar);
		ageArea = (LinearLayout) findViewById(R.id.user_age_area);
		ageTxt = (TextView) findViewById(R.id.user_age);
		sexTxt = (TextView) findViewById(R.id.user_sex_txt);
		sexIcon = (ImageView) findViewById(R.id.sex_icon);
		userStatuTxt = (TextView) findViewById(R.id.user_state);
		loveStatuTxt = (TextView) findViewById(R.id.love_statu);
		ablityList = (WordWrapView) findViewById(R.id.tag_wrapper);
		scoreLinear = (LinearLayout) findViewById(R.id.score_area);
		talkTimeTxt = (TextView) findViewById(R.id.talk_time);
		priceTxt = (TextView) findViewById(R.id.server_price);
		scoreTxt = (TextView) findViewById(R.id.server_score);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		consTxt = (TextView) findViewById(R.id.user_constellatory);
		locTxt = (TextView) findViewById(R.id.locate_tv);

		// Returns false for every touch, so touches on the backdrop, inside or outside the content
		// bounds, are never consumed.
		this.backView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getX() < view.getLeft()
						|| event.getX() > view.getRight()
						|| event.getY() > view.getBottom()
						|| event.getY() < view.getTop()) {

				}
				return false;
			}
		});

		titleTextView = (TextView) findViewById(R.id.title);
		// setTitle hides the title view when title is null. loadUserInfoData later writes the
		// nickname into it but does not change its visibility, so a null title keeps it hidden.
		setTitle(title);

		buttonAccept = (Button) findViewById(R.id.button_accept);
		// dismiss only starts the exit animation, so the listener runs while the dialog is still
		// on screen.
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onAcceptButtonClickListener != null) {
					onAcceptButtonClickListener.onClick(v);
				}
			}
		});
		buttonRandom = (LinearLayout) findViewById(R.id.button_random);
		buttonRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onCancelButtonClickListener != null) {
					onCancelButtonClickListener.onClick(v);
				}
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onCloseButtonClickListener != null) {
					onCloseButtonClickListener.onClick(v);
				}
			}
		});

		// Runs last so that every view it writes to is already bound.
		loadUserInfoData();
	}

	private void loadUserInfoData() {

		try {

			// Setting the base to now and starting gives one tick per second; the tick listener
			// replaces the elapsed-time text with the countdown text.
			chronometer.setBase(SystemClock.elapsedRealtime());
			// 开始倒计时
			chronometer.start();
			chronometer
					.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

						@Override
						public void onChronometerTick(Chronometer chronometer) {

							// Post-decrement: the first tick shows "5s" and leaves 4, and the tick
							// that shows "1s" leaves 0 and sends START_CHAT_MSG. Because the test
							// is <= 0, every later tick sends it again until dismiss stops the
							// chronometer.
							chronometer.setText((countDonw--) + "s后自动聊天");
							if (countDonw <= 0) {
								pomeloListenHandler.sendEmptyMessage(Constants.SOCKET_INFO.START_CHAT_MSG);
							}
						}
					});

			// The spinner is swapped for the content before parsing, so a JSONException partway
			// through leaves the fields already set and the rest at their layout defaults.
			progressCircle.setVisibility(View.GONE);
			messageScrollView.setVisibility(View.VISIBLE);

			try {
				// A missing key or wrong type throws JSONException, which skips the rest of this
				// block; saveContactUser still runs because its call sits outside this inner try.
				JSONObject serverInfo = jsonData.getJSONObject("userInfoVo");
				titleTextView.setText(serverInfo.getJSONObject("userDetail")
						.getString("nickName"));
				// 远程头像设置
				Picasso.with(context)
						.load(QiniuUtils.getInstance().viewPreviewPic(
								serverInfo.getString("headPic")))
						.config(Bitmap.Config.RGB_565)
						.placeholder(R.drawable.default_avatar)
						.into(avatarImage);
				// Only the string "1" selects the male text, blue age background and male icon;
				// any other value gets the female set.
				if ("1".equals(serverInfo.getJSONObject("userDetail")
						.getString("sex"))) {
					sexTxt.setText("男");
					ageArea.setBackgroundResource(R.drawable.blue_button_style);
					sexIcon.setImageDrawable(context.getResources().getDrawable(
							R.drawable.male_icon));
				} else {
					sexTxt.setText("女");
					ageArea.setBackgroundResource(R.drawable.pink_button_style);
					sexIcon.setImageDrawable(context.getResources().getDrawable(
							R.drawable.female_icon));
				}

				ageTxt.setText(serverInfo.getJSONObject("userDetail")
						.getString("age"));

				consTxt.setText(serverInfo.getJSONObject("userDetail")
						.getString("constellation"));
				locTxt.setText(serverInfo.getJSONObject("userDetail").getString(
						"cityName"));
				loveStatuTxt.setText(getLoveStatu(serverInfo
						.getJSONObject("userDetail").getInt("loveStatus")));
				userStatuTxt.setText(serverInfo.getString("status"));
				// Tags are appended to ablityList without clearing it first, which holds because
				// this path runs once per onCreate.
				ininTagList(serverInfo.getJSONArray("tagList"));
				priceTxt.setText(serverInfo.getJSONObject("userDetail")
						.getString("price")
						+ "倾币/分");
				// score is passed as a string; initScoreArea draws the stars and the numeric label
				// from it.
				initScoreArea(serverInfo.getJSONObject("userDetail").getString(
						"score"));
				talkTimeTxt.setText(serverInfo.getJSONObject("userDetail")
						.getString("serviceTime"));
				talkTimeTxt.setText(serverInfo.getJSONObject("userDetail")
						.getString("serviceTime"));
			} catch (JSONException e) {

				e.printStackTrace();
			}

			this.saveContactUser();
		} catch (com.alibaba.fastjson.JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * For each entry, a chip is inflated and given a random background. It is added to ablityList
	 * only if its "tagName" reads, so an entry that fails is logged and skipped. A null array adds
	 * nothing.
	 */
	private void ininTagList(JSONArray tagList) {

		if (tagList != null) {
			for (int i = 0; i < tagList.length(); i++) {

				View item = LayoutInflater.from(context).inflate(
						R.layout.tag_view_item, null);
				LinearLayout linear = (LinearLayout) item
						.findViewById(R.id.tag_linear);
				linear.setBackgroundResource(getRandomColorRect());
				TextView textTxt = (TextView) item.findViewById(R.id.tag_text);
				try {
					textTxt.setText(tagList.getJSONObject(i).getString(
							"tagName"));
					ablityList.addView(item);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}
	}

	private int getRandomColorRect() {
		// randomNum % 6 is always 0..5, so one of the six cases always applies; e.g. 42 % 6 = 0
		// picks pink_button_style01. The initial value matches case 1.
		int randomNum = (int) (Math.random() * 100);
		int backRect = R.drawable.blue_color_button_style;
		switch (randomNum % 6) {
		case 0:
			backRect = R.drawable.pink_button_style01;
			break;
		case 1:
			backRect = R.drawable.blue_color_button_style;
			break;
		case 2:
			backRect = R.drawable.red_color_button_style;
			break;
		case 3:
			backRect = R.drawable.yellow_color_button_style;
			break;
		case 4:
			backRect = R.drawable.green_color_button_style;
			break;
		case 5:
			backRect = R.drawable.purple_color_button_style;
			break;
		default:
			break;
		}
		return backRect;
	}

	/**
	 * isNotBlank already rules out empty. A non-blank score must parse as a float. For "4.6",
	 * intScore is 4, giving four full stars; the remainder of about 0.6 is at least 0.5 and adds
	 * one half star, and the label reads "4.6分". "3.2" gives three stars and no half star.
	 */
	private void initScoreArea(String score) {
		if (StringUtils.isNotBlank(score) && StringUtils.isNotEmpty(score)) {

			float floatScore = Float.parseFloat(score);
			int intScore = (int) floatScore;
			this.addFullStarView(intScore);
			this.addHalfStarView(Float.parseFloat(score) - intScore);
			this.scoreTxt.setText(score + "分");
		} else {
			this.scoreTxt.setText("0分");
		}
	}

	private void addFullStarView(int viewNum) {

		// A zero or negative count adds no stars.
		for (int i = 0; i < viewNum; i++) {
			ImageView startView = new ImageView(context);
			// LayoutParams sizes are in pixels, so each star is 40×40 px with a 5 px left margin
			// regardless of screen density.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
			lp.setMargins(5, 0, 0, 0);
			startView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.full_start_icon));
			startView.setLayoutParams(lp);
			this.scoreLinear.addView(startView);
		}
	}

	private void addHalfStarView(float viewNum) {

		// Only a fraction of at least 0.5 earns the single half star; anything smaller is dropped.
		if (viewNum >= 0.5) {

			ImageView startView = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
			lp.setMargins(5, 0, 0, 0);
			startView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.half_star_icon));
			startView.setLayoutParams(lp);
			this.scoreLinear.addView(startView);
		}

	}

	/**
	 * Codes 1 to 5 map to fixed labels; any other code, including 0, gives "未知".
	 */
	private String getLoveStatu(int statu) {
		String loveStatus = "";
		switch (statu) {
		case 1:
			loveStatus = "保密";
			break;
		case 2:
			loveStatus = "单身";
			break;
		case 3:
			loveStatus = "恋爱";
			break;
		case 4:
			loveStatus = "已婚";
			break;
		case 5:
			loveStatus = "同性";
			break;
		default:
			loveStatus = "未知";
			break;
		}
		return loveStatus;
	}

	/**
	 * Builds a BaseUserInfo from the payload, with both id and username taken from userId. The
	 * avatar is the raw "headPic" value, not the preview URL built for Picasso. Any missing key
	 * throws before saveUserInfo, so nothing is stored in that case.
	 */
	private void saveContactUser() {
		BaseUserInfo saveUser = new BaseUserInfo();
		try {
			saveUser.setId(jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("userId"));
			saveUser.setUsername(jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("userId"));
			saveUser.setNick(jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("nickName"));
			saveUser.setUserAvatar(jsonData.getJSONObject("userInfoVo")
					.getString("headPic"));
			saveUser.setSex(jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("sex"));
			saveUser.setBirthday(jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("birthday"));
			// blockMe is parsed as an int only when it is present and non-empty, and a
			// non-numeric value gives 0. Otherwise isRejected keeps the BaseUserInfo default.
			if (!CommonUtils.isNullOrEmpty(jsonData
					.getJSONObject("userInfoVo").getString("blockMe"))) {
				saveUser.setIsRejected(NumberUtils.toInt(jsonData
						.getJSONObject("userInfoVo").getString("blockMe")));
			}
			// Reached only when every read above succeeded.
			UserManager.getInstance().saveUserInfo(context, saveUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show() {
		// The entry animations start after super.show, so they play on views already attached to
		// the showing window.
		super.show();
		view.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.dialog_main_show_amination));
		backView.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.dialog_root_show_amin));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (title == null) {
			titleTextView.setVisibility(View.GONE);
		} else {
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
		}
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public Button getButtonAccept() {
		return buttonAccept;
	}

	public void setButtonAccept(Button buttonAccept) {
		this.buttonAccept = buttonAccept;
	}

	/**
	 * Once onCreate has run, this replaces the wrapping listener, so the button then calls
	 * listener directly without dismissing. Set before onCreate, it is only stored, and the
	 * wrapper calls it after dismiss.
	 */
	public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
		onAcceptButtonClickListener = listener;
		if (buttonAccept != null) {
			buttonAccept.setOnClickListener(listener);
		}
	}

	/**
	 * Same as the accept setter: after onCreate, the random button stops dismissing and calls only
	 * listener.
	 */
	public void setOnCancelButtonClickListener(View.OnClickListener listener) {
		onCancelButtonClickListener = listener;
		if (buttonRandom != null) {
			buttonRandom.setOnClickListener(listener);
		}
	}

	/**
	 * Same as the accept setter: after onCreate, the close button stops dismissing and calls only
	 * listener.
	 */
	public void setOnCloseButtonClickListener(View.OnClickListener listener) {
		onCloseButtonClickListener = listener;
		if (closeBtn != null) {
			closeBtn.setOnClickListener(listener);
		}
	}

	/**
	 * 读取客服ID
	 */
	public String getUserId() {
		// Stays null, and the exception is logged, when the payload lacks
		// userInfoVo.userDetail.userId.
		String userId = null;
		try {
			userId = jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**
	 * 读取客服昵称
	 */
	public String getUserNick() {
		// Stays null, and the exception is logged, when the nickname path is missing.
		String nickName = null;
		try {
			nickName = jsonData.getJSONObject("userInfoVo")
					.getJSONObject("userDetail").getString("nickName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nickName;
	}

	@Override
	public void dismiss() {
		// Stopping the chronometer ends the ticks, so no further start-chat messages are sent once
		// dismissal begins.
		this.chronometer.stop();
		final Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.dialog_main_hide_amination);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The real Dialog.dismiss is posted to run after the content's hide animation
				// finishes, rather than inside the animation callback. The backdrop animation is
				// not waited on.
				view.post(new Runnable() {
					@Override
					public void run() {
						UserInfoDialog.super.dismiss();
					}
				});
			}
		});
		Animation backAnim = AnimationUtils.loadAnimation(context,
				R.anim.dialog_root_hide_amin);

		view.startAnimation(anim);
		backView.startAnimation(backAnim);

	}
}
