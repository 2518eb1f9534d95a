/*
 * Feeds a list of user cards to a ListView and, once there are at least four users, puts an
 * auto-scrolling carousel row at position 4. The users list and the parallel tag, media and
 * location lists are read at the same index, so all four must line up. getView maps the list
 * position to a data index and fills a cached row through the word, picture, tag and media
 * helpers. A voice tap starts or stops playback through MediaPlayerUtils, and tempVoiceUrl, set
 * through mediaHandler, records which voice is playing so a second tap on the same row stops it.
 */
package com.priteno.qingqing.find.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.ui.widget.WordWrapView;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.VideoPlayActivity;
import com.priteno.qingqing.profile.adapter.CycleViewAdapter;
import com.priteno.qingqing.profile.po.UserDetailPojo;
import com.priteno.qingqing.profile.po.UserLocationPojo;
import com.priteno.qingqing.profile.po.UserMediaPojo;
import com.priteno.qingqing.profile.util.MediaFileUtil;
import com.priteno.qingqing.profile.util.MediaPlayerUtils;
import com.priteno.qingqing.profile.util.UpdateVoiceTimeThread;
import com.priteno.qingqing.profile.util.wxapi.TagUtil;
import com.priteno.qingqing.profile.widget.CycleView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页列表的adapter
 */
public class ChooseUserListAdapter extends BaseAdapter {
	private static final String TAG = ChooseUserListAdapter.class.getName();
	private static final int HAS_APPRAISED = 7;
	private Context context;
	/** 存储发现页主界面数据 */
	private List<UserDetailPojo> data;
	public static final int CYCLE_ITEM = 0;
	public static final int CONTENT_ITEM = 1;
	/**
	 * One tag array and one media array per user, read at the same index as data; a null entry
	 * hides that row's tags or media.
	 */
	private List<JSONArray> tagData;
	private List<JSONArray> mediaData;
	// 记录要播放的按键数据
	private ImageView playingImageView;

	CycleView cycleItem;
	/**
	 * Read at the same index as data; a null entry hides the city.
	 */
	private List<UserLocationPojo> locData;
	private String mediaUrl;

	/**
	 * Path of the voice now playing, or null when none is; a tap compares its own path against it
	 * to pick play or stop.
	 */
	private String tempVoiceUrl = null;
	/** 播放语音 */
	private MediaPlayer mediaPlayer;

	/** 多媒体播放监听服务 */
	@SuppressLint("HandlerLeak")
	private Handler mediaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 stores the path passed in obj; what 2 stores it too, or clears it when obj is
			// null; other codes are ignored.
			switch (msg.what) {
			case 1:// 1表示开始
				tempVoiceUrl = (String) msg.obj;
				break;
			case 2:
				if (msg.obj == null) {
					tempVoiceUrl = null;
				} else {
					tempVoiceUrl = (String) msg.obj;
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Pages shown by the carousel row; each carousel bind wraps this list in a new
	 * CycleViewAdapter.
	 */
	List<View> mListViews = new ArrayList<View>();
	CycleViewAdapter cycleViewAdapter;

	/**
	 * Replaces the carousel pages; the list refresh makes getView rebuild the carousel adapter
	 * over the new list.
	 */
	public void setCycleListView(List<View> list) {
		mListViews = list;
		cycleViewAdapter.notifyDataSetChanged();
		notifyDataSetChanged();
	}

	/**
	 * Returns the carousel from the last bind of position 4, or null if that row has not been
	 * shown yet.
	 */
	public CycleView getCycleItemView() {
		return cycleItem;
	}

	/**
	 * The lists are kept by reference, so callers must change them together and then call
	 * notifyDataSetChanged.
	 */
	public ChooseUserListAdapter(Context context, List<UserDetailPojo> userListPojo, List<JSONArray> tagData,
			List<JSONArray> mediaData, List<UserLocationPojo> locData) {
		super();
		cycleViewAdapter = new CycleViewAdapter(this.context, mListViews);
		this.data = userListPojo;
		this.context = context;
		this.tagData = tagData;
		this.mediaData = mediaData;
		this.locData = locData;
	}

	@Override
	public int getCount() {
		// Example: 6 users give 7 rows, with users 0-3 at positions 0-3, the carousel at 4 and
		// users 4-5 at 5-6; 3 users give 3 rows and no carousel; exactly 4 users give 5 rows.
		if (data == null) {
			return 0;
		} else {
			// 不少于4条数据时在position为4处加入循环滚动的item，其后的position对应list的index减1
			return data.size() < 4 ? data.size() : data.size() + 1;
		}

	}

	@Override
	public Object getItem(int position) {
		// Returns null for the carousel row; rows after it are shifted back by one to reach the
		// user.
		return data == null || position == 4 ? null : data.get(position > 4 ? position - 1 : position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the list position, not the data index, so the carousel row gets its own id.
		return data == null ? 0 : position;
	}

	@Override
	public int getItemViewType(int position) {
		// 当position为4时为循环滚动的item
		return position == 4 ? CYCLE_ITEM : CONTENT_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// One type for the carousel and one for user rows, so a recycled view is only reused for
		// its own row kind.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 当前索引的代表的是哪个type的item
		currentType = getItemViewType(position);
		// 等于CYCLE_ITEM时新增循环播放的item
		if (currentType == CYCLE_ITEM) {
			// The carousel row keeps its CycleView in a CycleHolder tag so a recycled row skips
			// the lookup.
			CycleHolder cycleHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_cycle, null);
				cycleHolder = new CycleHolder();
				cycleHolder.cycleView = (CycleView) convertView.findViewById(R.id.cycle_item);
				convertView.setTag(cycleHolder);
			} else {
				cycleHolder = (CycleHolder) convertView.getTag();
			}
			// The adapter is rebuilt and the carousel restarted with an interval of 4000 on every
			// bind, so it always shows the current mListViews.
			if (cycleHolder.cycleView != null) {
				cycleViewAdapter = new CycleViewAdapter(context, mListViews);
				cycleHolder.cycleView.setAdapter(cycleViewAdapter);
				cycleHolder.cycleView.start(4000);
			}
			cycleItem = cycleHolder.cycleView;
		} else {
			// 普通item，正常显示
			ViewHolder holder = null;
			// A new row looks up each child view once and caches it in a ViewHolder on the view's
			// tag.
			if (convertView == null) {
				// 创建缓存的数据容器
				holder = new ViewHolder();
				// 取得xml文件的一个副本
				convertView = LayoutInflater.from(context).inflate(R.layout.item_user_choose, null);
				// 获得自定义组件，存入容器
				holder.userAvatar = (ImageView) convertView.findViewById(R.id.choose_user_avatar);
				holder.nickName = (TextView) convertView.findViewById(R.id.choose_nick_name);
				holder.startTime = (TextView) convertView.findViewById(R.id.choose_start_time);
				holder.age = (TextView) convertView.findViewById(R.id.choose_age);
				holder.cityLinea = (LinearLayout) convertView.findViewById(R.id.find_item_location_linea);
				holder.city = (TextView) convertView.findViewById(R.id.choose_city);
				holder.description = (TextView) convertView.findViewById(R.id.choose_description);
				holder.sexIcon = (ImageView) convertView.findViewById(R.id.choose_sex_icon);
				holder.ageLinea = (LinearLayout) convertView.findViewById(R.id.choose_user_age_line);
				holder.tagLinea = (WordWrapView) convertView.findViewById(R.id.choose_tag_linea);
				holder.statusLinea = (LinearLayout) convertView.findViewById(R.id.choose_user_status_line);
				holder.status = (TextView) convertView.findViewById(R.id.choose_status);
				holder.duration = (TextView) convertView.findViewById(R.id.find_item_media_time);
				holder.mediaLinea = (LinearLayout) convertView.findViewById(R.id.item_user_media_linea);
				holder.playVoiceImage = (ImageView) convertView.findViewById(R.id.find_item_play_media_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Turns the list position into a data index, e.g. position 6 becomes user 5; positions
			// up to 3 stay unchanged.
			position = position > 4 ? position - 1 : position;
			initUserInfo(position, holder);
		}

		return convertView;
	}

	/**
	 * Takes a data index, not a list position; the tag and media lists must be at least as long as
	 * data.
	 */
	private void initUserInfo(int position, ViewHolder holder) {
		initWordInfo(position, holder);
		initPicInfo(position, holder);
		initTag(holder.tagLinea, tagData.get(position));
		initMedia(holder.mediaLinea, holder.playVoiceImage, holder.duration, mediaData.get(position));
	}

	/**
	 * 初始化多媒体信息
	 * 
	 * @param holder
	 */
	private void initMediaInfo(int position, ViewHolder holder) {
		// Uses only the first media entry; a missing or empty list hides the duration view.
		if (data.get(position).getUsrMedias() == null) {
			holder.duration.setVisibility(View.GONE);
			return;
		}
		if (data.get(position).getUsrMedias().size() == 0) {
			holder.duration.setVisibility(View.GONE);
		} else {
			// Type "1" gets the video icon and any other type the voice icon, but a tap always
			// opens the video player with the stored path.
			JSONObject media = JSONObject.parseObject(data.get(position).getUsrMedias().get(0).toString());
			String type = media.getString("mediaType");
			long duration = media.getLongValue("duration");
			mediaUrl = media.getString("mediaPath");
			if (type.equals("1")) {
				holder.duration.setBackgroundResource(R.drawable.find_item_video_icon);
			} else {
				holder.duration.setBackgroundResource(R.drawable.find_item_voice_icon);
			}
			holder.duration.setText(MediaFileUtil.getDurationTime(duration));
			holder.duration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 执行播放逻辑
					Intent intent = new Intent(context, VideoPlayActivity.class);
					intent.putExtra("videoUrl", mediaUrl);
					context.startActivity(intent);

				}
			});
			holder.duration.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化图片信息
	 * 
	 * @param holder
	 */
	private void initPicInfo(int position, ViewHolder holder) {
		// The head picture goes through QiniuUtils' preview URL; RGB_565 uses two bytes per pixel
		// instead of four, halving bitmap memory.
		if (data.get(position).getHeadPic() != null) {
			Picasso.with(context).load(QiniuUtils.getInstance().viewPreviewPic(data.get(position).getHeadPic()))
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).into(holder.userAvatar);
		} else {
			Picasso.with(context).load(R.drawable.default_avatar).config(Bitmap.Config.RGB_565).into(holder.userAvatar);
		}

		// INVISIBLE rather than GONE keeps the status area's space, so rows keep the same layout
		// with or without a status.
		if (data.get(position).getStatus() != null && !data.get(position).getStatus().equals("")) {
			holder.statusLinea.setVisibility(View.VISIBLE);
			holder.status.setText(data.get(position).getStatus());
		} else {
			holder.statusLinea.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 初始化发现页显示的信息
	 * 
	 * @param holder
	 */
	private void initWordInfo(int position, ViewHolder holder) {
		// The last-login interval is only set when a login time exists.
		if (!CommonUtils.isNullOrEmpty(data.get(position).getLastLoginTime()))
			holder.startTime.setText(IntervalUtil.getInterval(data.get(position).getLastLoginTime(), false));
		holder.age.setText("" + data.get(position).getAge());
		holder.description.setText(data.get(position).getDescription());
		holder.nickName.setText(data.get(position).getNickName());
		holder.nickName.setTag(data.get(position).getUserId());
		// Sex 0 gets the female icon and pink age badge; any other value gets the male icon and
		// blue badge.
		holder.sexIcon.setImageResource(data.get(position).getSex().equals(Integer.valueOf(0)) ? R.drawable.female_sex_icon
				: R.drawable.male_sex_icon);
		holder.ageLinea.setBackgroundResource(data.get(position).getSex().equals(Integer.valueOf(0)) ? R.drawable.pink_button_style
				: R.drawable.blue_button_style);
		// The city starts hidden on each bind so a recycled row never shows the previous user's
		// city; it appears only when a location exists, showLocation is not 0 and the city is not
		// empty.
		holder.cityLinea.setVisibility(View.INVISIBLE);
		if (locData.get(position) != null) {
			if (data.get(position).getShowLocation().intValue() == 0) {
				// 用户不显示位置
			} else if (locData.get(position).getCity() != null && !locData.get(position).getCity().equals("")) {
				holder.cityLinea.setVisibility(View.VISIBLE);
				holder.city.setText(locData.get(position).getCity());
			}
		}
	}

	private void initTag(WordWrapView tagGroup, JSONArray tagData) {
		// 隐藏tag
		tagGroup.setVisibility(View.GONE);
		if (tagGroup == null) {
			return;
		}
		// Clears tags left by a recycled row before adding this user's.
		tagGroup.removeAllViews();
		if (tagData == null) {
			return;
		}
		for (int i = 0; i < tagData.size(); i++) {
			LinearLayout tagLabel = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tag_view_item, null);
			LinearLayout tagWrap = (LinearLayout) tagLabel.findViewById(R.id.tag_linear);
			// Colours come from the tag's index, so the first tag always gets the same colour.
			tagWrap.setBackgroundResource(TagUtil.getRandomColorRect(i));
			TextView tagTxt = (TextView) tagLabel.findViewById(R.id.tag_text);
			tagTxt.setText(((JSONObject) tagData.get(i)).getString("tagName"));
			tagGroup.addView(tagLabel);
		}
		tagGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * 播放动画 播放动画的LINEAR触发播放or暂停
	 * 
	 * @param mediaLinea
	 *            LinearLayout 触发播放的linea
	 * @param playVoiceImage
	 *            用于播放的image
	 * @param durationView
	 *            TextView 语音时长
	 * @param mediaData
	 *            用于播放的媒体源
	 */
	private void initMedia(LinearLayout mediaLinea, final ImageView playVoiceImage, TextView durationView,
			JSONArray mediaData) {
		// Everything starts hidden so a recycled row without media shows nothing; only the first
		// media entry is used.
		durationView.setVisibility(View.GONE);
		playVoiceImage.setVisibility(View.GONE);
		mediaLinea.setVisibility(View.GONE);
		if (durationView == null || mediaData == null || mediaData.size() < 1) {
			// 隐藏条目数据
			return;
		}

		JSONObject obj = (JSONObject) mediaData.get(0);
		// 显示数据
		UserMediaPojo mediaPojo = JsonPluginsUtil.jsonToBean(obj.toJSONString(), UserMediaPojo.class);
		final String type = mediaPojo.getMediaType();
		long duration = mediaPojo.getDuration();
		final String mediaTempUrl = mediaPojo.getMediaPath();
		// Type "1" is treated as video, any other type as voice.
		if (type.equals("1")) {
			playVoiceImage.setImageResource(R.drawable.find_item_play_video_btn);
		} else {
			playVoiceImage.setImageResource(R.drawable.find_item_voice03);
		}
		durationView.setText(MediaFileUtil.getDurationTime(duration));
		// 绑定播放监听器 play voice
		mediaLinea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 执行播放逻辑
				if (type.equals("1")) {
					// Video opens VideoPlayActivity with the raw media path; voice playback
					// instead expands the path through getFullVideoUrl.
					Intent intent = new Intent(context, VideoPlayActivity.class);
					intent.putExtra("videoUrl", mediaTempUrl);
					context.startActivity(intent);
				} else {
					if (tempVoiceUrl == null) {
						// 没有播放音乐的话直接播放音乐
						// 将语音播放动画控制权交给Handler
						MediaPlayerUtils.getInstance(context)
								.playNetVoiceWhitCountDown(QiniuUtils.getInstance().getFullVideoUrl(mediaTempUrl),
										mediaTempUrl, mediaHandler, null, playVoiceImage);
						// When nothing plays, the voice starts and mediaHandler gets the playback
						// messages; the image is remembered so stopPlayVoice can reset its icon.
						playingImageView = playVoiceImage;
					} else {
						// 有语音播放且播放语音的url和当前的语音url不匹配的话，播放语音，切换图片
						if (!tempVoiceUrl.equals(mediaTempUrl)) {
							// 将语音播放动画控制权交给Handler
							MediaPlayerUtils.getInstance(context)
									.playNetVoiceWhitCountDown(QiniuUtils.getInstance().getFullVideoUrl(mediaTempUrl),
											mediaTempUrl, mediaHandler, null, playVoiceImage);
							// A different voice was playing, so this one is started in its place.
							playingImageView = playVoiceImage;
						} else {
							// Tapping the voice that is playing stops its animation, releases the
							// shared player and clears tempVoiceUrl so the next tap plays again.
							UpdateVoiceTimeThread.getInstance(null, playVoiceImage).stopAnimation();
							MediaPlayerUtils.getInstance(context).releasePlayer();
							tempVoiceUrl = null;
						}
					}
				}
			}
		});
		durationView.setVisibility(View.VISIBLE);
		playVoiceImage.setVisibility(View.VISIBLE);
		mediaLinea.setVisibility(View.VISIBLE);
	}

	/**
	 * 播放动画
	 * 
	 * @param playVoiceImage
	 *            用于播放的image
	 * */
	private void playVoiceUI(final ImageView playVoiceImage) {
		// Starts the voice animation on the given image.
		showAnimation(playVoiceImage);
	}

	/**
	 * 关闭播放
	 */
	public void stopPlayVoice() {
		// Closes the shared player, then resets the local state with a null image, which also
		// clears tempVoiceUrl and restores the last played icon.
		MediaPlayerUtils.getInstance(context).closePlayse();
		stopPlayVoice(null);
	}

	/**
	 * 播放指定url的语音
	 */
	private void playVoice(final ImageView playVoiceImage, String filePath) {

		// With the speaker setting on, audio goes through the loudspeaker on the ring stream;
		// otherwise the device enters in-call mode and uses the earpiece on the voice-call stream.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// 播放器和听筒切换 start
		// 播放录音
		if (HXSDKHelper.getInstance().getModel().getSettingMsgSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		// 播放器和听筒切换 end

		try {
			// prepare() loads the file before start; any exception here skips playback and the
			// animation.
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();

			// On completion the player is released and the given image reset; because that image
			// is non-null, tempVoiceUrl is left as is.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 播放完成后直接停掉
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice(playVoiceImage);
				}

			});

			// The animation starts only once playback has begun.
			mediaPlayer.start();
			// 播放动画
			showAnimation(playVoiceImage);
		} catch (Exception e) {
		}
	}

	/**
	 * 停止播放
	 */
	private void stopPlayVoice(ImageView playVoiceImage) {
		// 停止动画
		if (drawable != null) {
			// Stops the animation that showAnimation last started.
			drawable.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// With an image only that view is reset; with null the last played image is reset and
		// tempVoiceUrl cleared, marking that no voice is playing.
		if (playVoiceImage != null) {
			playVoiceImage.setImageResource(R.drawable.find_item_voice03);
		} else {
			if (playingImageView != null) {
				playingImageView.setImageResource(R.drawable.find_item_voice03);
			}
			tempVoiceUrl = null;
		}
	}

	/**
	 * Holds the running voice animation so stopPlayVoice can stop it.
	 */
	private AnimationDrawable drawable = null;

	private void showAnimation(ImageView playVoiceImage) {
		// 播放动画
		playVoiceImage.setImageResource(R.anim.item_voice_from_icon);
		// The resource must be an animation-list so this cast succeeds.
		drawable = (AnimationDrawable) playVoiceImage.getDrawable();
		drawable.start();
	}

	// 创建缓存的数据容器
	private class ViewHolder {

		/**
		 * One holder per user row caches its child views so rebinding does no view lookups.
		 */
		private ImageView userAvatar;
		private TextView nickName;
		private TextView startTime;
		private TextView age;
		private TextView city;
		private TextView description;
		private ImageView sexIcon;
		private LinearLayout ageLinea;
		private WordWrapView tagLinea;
		private LinearLayout statusLinea;
		private TextView status;
		private TextView duration;
		private LinearLayout mediaLinea;
		private ImageView playVoiceImage;
		private LinearLayout cityLinea;

	}

	private class CycleHolder {
		/**
		 * The carousel view cached for the carousel row.
		 */
		private CycleView cycleView;
	}

	/** 播放语音 */
	public static MediaPlayer player = null;
	/**
	 * Set on each getView call to the type of the row being bound.
	 */
	private int currentType;
	Thread playThread;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

			}
		}
	};

}
