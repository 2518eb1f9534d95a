/*
 * Shows another user's profile screen. onCreate reads the target userId, then one GET request
 * returns a base64-encoded JSON reply that is decoded, parsed and spread over the text fields,
 * score stars, tags, photo grid, latest post and media rows. The same reply is written to the
 * local database and to UserManager. Four relationship flags read from it (blocked, blocks me,
 * followed, fan) decide which buttons show through toggleAllBtns, and each follow or block request
 * rewrites its flag and calls that method again after the server confirms. One MediaPlayer field
 * is shared by voice playback and by the handlers that stop it before leaving or opening the menu.
 */
package com.priteno.qingqing.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.WordWrapView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.pomeloClient.inter.DataResult;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.profile.po.BlockUser;
import com.priteno.qingqing.profile.po.UserDetailPojo;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.priteno.qingqing.profile.util.wxapi.TagUtil;
import com.squareup.picasso.Picasso;
import com.valtano.gc.materialdesign.widgets.DialogSendGift;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout named here is set by ViewUtils.inject in onCreate, which also fills every ViewInject
 * field and binds the OnClick methods, so no view field may be touched before that call.
 */
@ContentView(R.layout.user_info_layout)
public class UserInfoActivity extends BaseActivity{

	/**
	 * Set to true only after playVoice has started playback without an exception, and back to
	 * false by stopPlayVoice; the voice button click reads it to choose between the two.
	 */
	private boolean isPlaying = false;
	
	@ViewInject(R.id.btn_area)
	private LinearLayout btnArea;
	@ViewInject(R.id.block_tip_area)
	private LinearLayout blockTipArea;
	
	
	@ViewInject(R.id.user_status_line)
	private LinearLayout userStatusLinear;
	@ViewInject(R.id.user_status)
	private TextView userStatuTxt;
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	@ViewInject(R.id.user_info_score_area)
	private LinearLayout scoreLinear;
	@ViewInject(R.id.top_menu_more)
	private LinearLayout moreLinear;
	@ViewInject(R.id.follow_btn)
	private LinearLayout followBtn;
	@ViewInject(R.id.user_info_age_line)
	private LinearLayout agelinea;
	@ViewInject(R.id.un_follow_btn)
	private LinearLayout unFollowBtn;
	@ViewInject(R.id.both_follow_btn)
	private LinearLayout bothFollowBtn;
	
	@ViewInject(R.id.home_nick_title)
	private TextView userInfoNick;						//用户名
	@ViewInject(R.id.user_info_level)
	private TextView score;								//积分
	@ViewInject(R.id.user_info_age_tv)
	private TextView userInfoAge;						//年龄
	@ViewInject(R.id.user_info_constellation_tv)
	private TextView userInfoConstellation;				//星座
	@ViewInject(R.id.user_info_issingle_tv)
	private TextView userInfoIsSingle;					//单身与否
	@ViewInject(R.id.user_info_description_tv)
	private TextView userInfoDescription;				//个人描述
	@ViewInject(R.id.user_info_chat_time_tv)
	private TextView userInfoChatTime;					//聊天时长
	@ViewInject(R.id.user_info_price_word)
	private TextView userInfoPriceWord;					//每分钟价格
	@ViewInject(R.id.user_info_city_tv)
	private TextView userInfoLocation;					//位置
	
	@ViewInject(R.id.start_chat_btn)
	private Button startChatBtn;
	@ViewInject(R.id.user_info_yuyue_btn)
	private Button yuyueBtn;
	
	@ViewInject(R.id.photoViewGroup)
	private GridLayout userGallery;
	
	@ViewInject(R.id.video_intro_linear)
	private View videoIntroLinear;
	@ViewInject(R.id.video_time)
	private TextView videoTime;
	@ViewInject(R.id.play_video_btn)
	private View playVideoBtn;
	
	/**
	 * This field and voicePlayBtn are injected from the same view id, so both refer to one
	 * ImageView; the icon changes go through playVoiceBtn.
	 */
	@ViewInject(R.id.play_voice_btn)
	private ImageView playVoiceBtn;
	@ViewInject(R.id.play_voice_btn)
	private ImageView voicePlayBtn;
	@ViewInject(R.id.voice_intro_linear)
	private View voiceIntroLinear;
	@ViewInject(R.id.voice_time)
	private TextView voiceTime;
	
	@ViewInject(R.id.dongtai_linear)
	private LinearLayout dongtaiLinear;
	
	@ViewInject(R.id.user_dongtai_txt)
	private TextView dongtaiTxt;
	@ViewInject(R.id.user_dongtai_pic)
	private ImageView dongtaiPic;
	
	/**
	 * Filled by showVideoLinear from a media entry of type 1 and handed to VideoPlayActivity by
	 * toBack.
	 */
	private String captureVideoPicUrl;
	private String videoUrl;
	/**
	 * Full playback URL of the voice intro, set only when the reply has no video entry with a path
	 * but has a voice entry; it stays null otherwise and is passed as is to playVoice.
	 */
	private String VoicePath;
	
	private HttpUtils httpUtils;
	private String userId;
	private String userNickName;
	
	/**
	 * Cache for UserDetailPojo and UserPicPojo rows, written after each successful load and read
	 * by loadLocalData.
	 */
	private DbUtils db;
	
	/**
	 * Created anew each time the report dialog opens; submitReport reads its text, so it can run
	 * only after that dialog has built it.
	 */
	private EditText reportEdit;
	private EditText appointmentContent;					//预约信息
	
	private int[] urls = {R.drawable.app_panel_video_icon,R.drawable.chat_count_down_icon,R.drawable.yanzhengma_icon,R.drawable.weixin_icon,R.drawable.hang_up_icon,R.drawable.group_icon};
	
	/**
	 * Parallel arrays: index i holds the preview path and the full path of the same photo.
	 * Thumbnails load from picPath, while a tap hands the whole bigPicPath array plus i to the
	 * pager. Both stay null until photos arrive.
	 */
	private String[] picPath = null;
	private String[] bigPicPath = null;
	
	/**
	 * Starts from the local block record in onCreate and is overwritten by the server's blockUser
	 * field when the profile reply arrives.
	 */
	private boolean isBlocked = false;				//是否已拉黑对方
	private boolean isRejectMe = false;
	private boolean isFollwed = false;				//关注
	private boolean isFan = false;
	
	/**
	 * Kept so stopPlayVoice can stop the voice animation; the player below is created by each
	 * playVoice call and is null until then or after a path that releases it.
	 */
	private AnimationDrawable drawable = null;
	private MediaPlayer mediaPlayer = null;
	
	//礼物信息
	private DialogSendGift sendGiftDialog;
	
	/**
	 * Created on the main thread as a field initializer, so messages posted from the appointment
	 * callback are handled there, where hiding the dialog and showing a toast are allowed. Only
	 * what 0 is used, with msg.obj holding the org.json reply; a reply without a boolean "result"
	 * raises JSONException, caught after the dialog is already hidden.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				JSONObject message = (JSONObject) msg.obj;
				Log.i("test3333", message.toString());
				try {
					hideAlertDialog();
					if(message.getBoolean("result")){
						showShortToast("预约发送成功");
						
					}else{
						showShortToast("预约发送失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		// getExtras() returns null when the intent carries no extras, so every caller must pass
		// "userId" or this line throws.
		userId = getIntent().getExtras().getString("userId");
		
		db = DbUtils.create(this);

		// The request is asynchronous, so the next line runs first; the locally read block flag is
		// provisional until onSuccess replaces it with the server value.
		loadHttpData();
		isBlocked = PomeloUtils.getInstance().isBlockedTarget(this, userId);
	}
	
	/**
	 * 加载本地缓存的
	 */
	private void loadLocalData(){
		// Takes one cached UserDetailPojo row for this userId, ordered by id with the descending
		// flag set, and hands it to initParam, which does nothing when the row is null.
		Selector selector = Selector.from(UserDetailPojo.class).where(WhereBuilder.b("userId", "=", userId)).orderBy("id",true).limit(1);
		try {
			UserDetailPojo userDetailPojo = db.findFirst(selector);
			initParam(userDetailPojo);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		// Photos are sorted by their sort column ascending; when the query finds none, the arrays
		// keep their previous value, and showPhoto ignores a null array.
		Selector photoSelector = Selector.from(UserPicPojo.class).where(WhereBuilder.b("userId", "=", userId)).orderBy("sort",false);
		try {
			List<UserPicPojo> photoList = db.findAll(photoSelector);
			if(photoList!=null&&photoList.size()>0){
				picPath = new String[photoList.size()];
				bigPicPath = new String[photoList.size()];
				for(int i=0;i<photoList.size();i++){
					picPath[i] = photoList.get(i).getPreviewPath();
					bigPicPath[i] = photoList.get(i).getPath();
				}
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		showPhoto(picPath);
	}
	
	/**
	 * Assumes the GridLayout holds at least eight ImageView children. Slots 4 to 7 are hidden when
	 * fewer than five paths arrive, and at most the first eight paths are shown. Example: three
	 * paths fill slots 0 to 2 and hide slots 4 to 7.
	 */
	private void showPhoto(String[] path){
		if(path !=null){
			if(path.length<5){
				userGallery.getChildAt(4).setVisibility(View.GONE);
				userGallery.getChildAt(5).setVisibility(View.GONE);
				userGallery.getChildAt(6).setVisibility(View.GONE);
				userGallery.getChildAt(7).setVisibility(View.GONE);
			}
			for(int i=0;i<path.length;i++){
				if(i>7)break;
				
				// Copied into a final local so each click listener opens the pager at its own
				// photo rather than at the loop's last value.
				final int index = i;
				ImageView childView = ((ImageView)userGallery.getChildAt(i));
				childView.setVisibility(View.VISIBLE);
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getApplicationContext(),ImagePagerActivity.class);
						intent.putExtra("image_index", index);
						intent.putExtra("image_urls", bigPicPath);
						startActivity(intent);
					}
				});
				
				// RGB_565 stores two bytes per pixel instead of four and drops alpha, which halves
				// bitmap memory for these opaque thumbnails; the URL is built from the preview
				// path by QiniuUtils.
				Picasso.with(this).load(QiniuUtils.getInstance().viewPreviewPic(path[i])).config(Bitmap.Config.RGB_565).into(childView);
			}
		}
	}
	
	private void loadHttpData(){
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("queryUserId", userId);
		// The cancel listener is empty: cancelling only closes the dialog, the request keeps
		// running and onSuccess still fills the screen.
		showProgressDialog("提示", "加载中", new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}			
		});
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserInfo(), params,new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserInfoActivity.this.hideAlertDialog();
				// The body arrives base64-encoded and must be decoded before parsing; a blank
				// decoded string skips every update below.
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try{
						com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
						// The reply must carry a boolean success field, since the returned Boolean
						// is unboxed here.
						if(jsonObj.getBoolean("success")){
							com.alibaba.fastjson.JSONObject data = jsonObj.getJSONObject("data");
							com.alibaba.fastjson.JSONObject userData = data.getJSONObject("userDetail");
							Log.i("return data", userData.toString());
							
							// Each relationship field is true only when it equals the string "1";
							// a missing field or any other value yields false.
							isBlocked = "1".equals(data.getString("blockUser"));
							isRejectMe = "1".equals(data.getString("blockMe"));
							isFollwed = "1".equals(data.getString("followUser"));
							isFan = "1".equals(data.getString("followMe"));
							// Animates whichever bar matches the block state; toggleAllBtns below
							// sets the actual visibility.
							if(isBlocked){
								slideUp(blockTipArea);
							}else{
								slideUp(btnArea);
							}
							if(!CommonUtils.isNullOrEmpty(data.getString("status"))){
								userStatusLinear.setVisibility(View.VISIBLE);
								userStatuTxt.setText(data.getString("status"));
							}
							
							// Must run after all four flags above are assigned, since it reads
							// every one of them.
							toggleAllBtns();			//设置五个按钮显示与否
							
							initParam(userData);
							
							//存储数据到本地
							saveContactUser(data);
							
							JSONArray tagData = data.getJSONArray("tagList");
							
							// The latest-post panel appears only when talkLastestPojo is present
							// and non-null; otherwise it keeps its layout visibility.
							if(data.containsKey("talkLastestPojo") && data.getJSONObject("talkLastestPojo") != null){			//最新动态
								com.alibaba.fastjson.JSONObject talkLastestPojo = data.getJSONObject("talkLastestPojo");
								initDongTai(talkLastestPojo);
							}
							
							initTag(tagData);
							// storeData is a private method of this anonymous callback, so only
							// this success path writes the detail cache.
							storeData(userData);
							
							//初始化相册
							JSONArray photoData = data.getJSONArray("userPicPojos");
							// The reply must include userPicPojos: this log call and
							// storePhotoData both dereference the array without a null check.
							Log.i("photo data", photoData.toString());
							initPhotoParam(photoData);
							storePhotoData(photoData);
							
							//是否显示视频语音
							if(data.containsKey("userMedias")){
								// Video wins over voice: when any type 1 entry has a path, only
								// the video row is set up and VoicePath is not assigned.
								if(containVideoInfo(data.getJSONArray("userMedias"))){
									showVideoLinear(data.getJSONArray("userMedias"));
								}else{
									if(containVoiceInfo(data.getJSONArray("userMedias"))){
										showVoiceLinear(data.getJSONArray("userMedias"));
										VoicePath = getVoicePath(data.getJSONArray("userMedias"));
									}
								}
							}
							
							//是否显示位置信息
							if(data.containsKey("userLoc") && data.getJSONObject("userLoc") != null && data.getJSONObject("userLoc").containsKey("city")){
								userInfoLocation.setText(data.getJSONObject("userLoc").getString("city"));
							}
							
						}else{
							Log.e("msg","data error");
						}
					}catch(com.alibaba.fastjson.JSONException e){
						e.printStackTrace();
					}
					
				}
			}
			
			// Saves or updates the parsed detail, then bounds the table: when it holds 10 or more
			// rows, the row findFirst returns is deleted. Example: the save that makes 10 rows is
			// followed by one delete, leaving 9.
			private void storeData(com.alibaba.fastjson.JSONObject userData){
				UserDetailPojo userDetail = com.alibaba.fastjson.JSONObject.parseObject(userData.toString(), UserDetailPojo.class);
				try {
					db.saveOrUpdate(userDetail);
					List<UserDetailPojo> users = db.findAll(UserDetailPojo.class);
					if(users.size()>=10){
						UserDetailPojo firstUser = db.findFirst(UserDetailPojo.class);
						db.delete(firstUser);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network failure only the dialog closes; views keep their layout values and
				// the flags keep what onCreate set.
				UserInfoActivity.this.hideAlertDialog();
			}
		});
	}
	
	/**
	 * Returns true at the first entry whose mediaType is 1 and whose mediaPath is non-empty; every
	 * entry must carry mediaType, because the Integer is unboxed.
	 */
	private boolean containVideoInfo(JSONArray medias){
		if(medias != null){
			for(int i=0;i<medias.size();i++){
				com.alibaba.fastjson.JSONObject media = medias.getJSONObject(i);
				int type = media.getInteger("mediaType");
				if(type == 1 && (!CommonUtils.isNullOrEmpty(media.getString("mediaPath")))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Visits every entry, so when several have type 1 the last one's preview and media paths win.
	 * A duration that is not numeric makes Long.parseLong throw.
	 */
	private void showVideoLinear(JSONArray medias){
		if(medias != null){
			for(int i=0;i<medias.size();i++){
				com.alibaba.fastjson.JSONObject media = medias.getJSONObject(i);
				if(media.getInteger("mediaType") == 1){
					captureVideoPicUrl = media.getString("previewPath");
					videoUrl = media.getString("mediaPath");
					if(!CommonUtils.isNullOrEmpty(videoUrl)){
						videoIntroLinear.setVisibility(View.VISIBLE);
					}
					if(media.containsKey("duration") && media.getString("duration") != null){
						long seconds = Long.parseLong(media.getString("duration"));
						videoTime.setText(formatLongToTimeStr(seconds));
					}
				}
			}
		}
	}
	
	/**
	 * Treats the input as milliseconds: 125000 becomes 125 seconds, then 2 minutes and 5 seconds,
	 * shown as "02:05".
	 */
	private static String formatLongToTimeStr(Long l) {
        String str = null;
        int minute = 0;
        int second = 0;
        second = l.intValue() / 1000;
        // Seconds are split into minutes only when they exceed 60; 125 gives minute 2 and second
        // 5.
        if (second > 60) {
            minute = second / 60;         //取整
            second = second % 60;         //取余
        }
        // Minutes past 60 wrap and no hour field is shown: 3900000 gives 3900 seconds, 65 minutes,
        // then 5, shown as "05:00".
        if (minute > 60) {
            minute = minute % 60;
        }
        str = getTwoLength(minute) + ":" + getTwoLength(second);
        return str;
    }
	
	/**
	 * Pads one-digit values: 5 gives "05", 12 stays "12".
	 */
	private static String getTwoLength(final int data) {
        return data < 10 ? "0" + data : "" + data;
    }
	
	/**
	 * Returns the full URL of the last type 2 entry, or "" when none exists; the local variable
	 * shadows the field, which only the caller assigns.
	 */
	private String getVoicePath(JSONArray medias){
		String VoicePath = "";
		if(medias != null){
			for(int i=0;i<medias.size();i++){
				com.alibaba.fastjson.JSONObject media = medias.getJSONObject(i);
				if(media.getInteger("mediaType") == 2){
					VoicePath = QiniuUtils.getInstance().getFullVideoUrl(media.getString("mediaPath"));
				}
			}
		}
		return VoicePath;
	}
	
	/**
	 * Returns true at the first type 2 entry with a non-empty mediaPath; every entry must carry
	 * mediaType, because the Integer is unboxed.
	 */
	private boolean containVoiceInfo(JSONArray medias){
		if(medias != null){
			for(int i=0;i<medias.size();i++){
				com.alibaba.fastjson.JSONObject media = medias.getJSONObject(i);
				if(media.getInteger("mediaType") == 2){
					String VoicePath = media.getString("mediaPath");
					if(!CommonUtils.isNullOrEmpty(VoicePath)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Looks only at element 0: type 2 fills the voice row, any other type fills the video row;
	 * each row becomes visible only when its path is non-empty.
	 */
	private void showVoiceLinear(JSONArray medias){
		if(medias != null && medias.size() > 0){
			com.alibaba.fastjson.JSONObject media = medias.getJSONObject(0);
			if(media.getInteger("mediaType") == 2){
				String VoicePath = media.getString("mediaPath");
				if(media.containsKey("duration") && media.getString("duration") != null){
					long seconds = Long.parseLong(media.getString("duration"));
					voiceTime.setText(formatLongToTimeStr(seconds));
				}
				if(!CommonUtils.isNullOrEmpty(VoicePath)){
					voiceIntroLinear.setVisibility(View.VISIBLE);
				}
			}else{
				String VideoPath = media.getString("mediaPath");
				if(media.containsKey("duration") && media.getString("duration") != null){
					long seconds = Long.parseLong(media.getString("duration"));
					videoTime.setText(formatLongToTimeStr(seconds));
				}
				if(!CommonUtils.isNullOrEmpty(VideoPath)){
					videoIntroLinear.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * userDetail must be present. A blockMe that is not numeric is stored as 0.
	 */
	private void saveContactUser(com.alibaba.fastjson.JSONObject jsonData){
		// The userDetail userId serves as both username and id, while the avatar comes from the
		// top-level headPic rather than from userDetail.
		BaseUserInfo user = new BaseUserInfo();
		user.setUsername(jsonData.getJSONObject("userDetail").getString("userId"));
		user.setId(jsonData.getJSONObject("userDetail").getString("userId"));
		user.setNick(jsonData.getJSONObject("userDetail").getString("nickName"));
		// Cached for the chat and moments intents, which pass null if they fire before this reply
		// arrives.
		userNickName = jsonData.getJSONObject("userDetail").getString("nickName");
		user.setUserAvatar(jsonData.getString("headPic"));
		if(!CommonUtils.isNullOrEmpty(jsonData.getString("blockMe"))){
			user.setIsRejected(NumberUtils.toInt(jsonData.getString("blockMe")));
		}
		UserManager.getInstance().saveUserInfo(this, user);
	}
	
	/**
	 * 设置标签
	 * @param tagData
	 */
	private void initTag(JSONArray tagData){
		// Views are removed first so a repeated load does not append duplicate tags.
		WordWrapView group = (WordWrapView) findViewById(R.id.user_info_tag);
		group.removeAllViews();
		if(tagData!=null){
			for(int i=0;i<tagData.size();i++){
				LinearLayout tagLabel = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_view_item, null);
				LinearLayout tagWrap = (LinearLayout) tagLabel.findViewById(R.id.tag_linear);
				// i%5 cycles through five backgrounds, so tag 0 and tag 5 share a color.
				tagWrap.setBackgroundResource(TagUtil.getRandomColorRect(i%5));
				
				TextView tagTxt = (TextView) tagLabel.findViewById(R.id.tag_text);
				tagTxt.setText(((com.alibaba.fastjson.JSONObject)tagData.get(i)).getString("tagName"));
				tagTxt.setTextColor(getResources().getColor(R.color.white));
				tagTxt.setTextSize(11);
				
				group.addView(tagLabel);
			}
		}
	}
	
	/**
	 * Shows the post panel with its preview text; the picture view stays hidden unless a download
	 * path is present, and default_error is shown while it loads.
	 */
	private void initDongTai(com.alibaba.fastjson.JSONObject dongtaiData){
		dongtaiLinear.setVisibility(View.VISIBLE);
		dongtaiTxt.setText(dongtaiData.getString("talkPreviewContent"));
		if(!CommonUtils.isNullOrEmpty(dongtaiData.getString("talkPreviewPathDownload"))){
			dongtaiPic.setVisibility(View.VISIBLE);
			Picasso.with(this).load(dongtaiData.getString("talkPreviewPathDownload")).config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_error).into(dongtaiPic);
		}
	}
	
	/**
	 * 存储相册数据
	 * @param photoObj
	 */
	protected void storePhotoData(JSONArray photoObj){
		// Each element is turned back into text and parsed as a UserPicPojo; a failing save is
		// logged and the loop continues with the next photo. A null array throws here.
		for(int i=0;i<photoObj.size();i++){
			UserPicPojo userDetail = com.alibaba.fastjson.JSONObject.parseObject(photoObj.get(i).toString(), UserPicPojo.class);
			try {
				db.saveOrUpdate(userDetail);
			} catch (DbException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces both arrays even when the reply has zero photos; an empty array makes showPhoto
	 * hide slots 4 to 7 and fill nothing.
	 */
	protected void initPhotoParam(JSONArray photoObj){
		if(photoObj!=null){
			picPath = new String[photoObj.size()];
			bigPicPath = new String[photoObj.size()];
			for(int i=0;i<photoObj.size();i++){
				com.alibaba.fastjson.JSONObject photo = (com.alibaba.fastjson.JSONObject) photoObj.get(i);
				picPath[i] = photo.getString("previewPath");
				bigPicPath[i] = photo.getString("path");
			}
		}
		showPhoto(picPath);
	}
	
	/**
	 * 获取httpUtils对象
	 */
	@Override
	protected HttpUtils getHttpUtils(){
		// Built once and reused by every request; the cookie store from CookieUtil makes each
		// request carry the saved cookies, and the current cache expiry is set to 3000.
		if(httpUtils == null){
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}

	/**
	 * 初始化参数
	 * @param userDetailPojo
	 */
	private void initParam(UserDetailPojo userDetailPojo){
		// A null pojo, such as an empty cache, leaves the screen unchanged; age, loveStatus and
		// price must be non-null because toString is called on them.
		if(userDetailPojo != null){
			updateInitParam(userInfoNick,userDetailPojo.getNickName());						//用户名
			updateInitParam(userInfoDescription,userDetailPojo.getDescription());			//描述信息
			updateInitParam(score,userDetailPojo.getScore());									//积分
			updateInitParam(userInfoAge,userDetailPojo.getAge().toString());									//年龄
			updateInitParam(userInfoConstellation,userDetailPojo.getConstellation());		//星座
			setLoveStatus(userInfoIsSingle,userDetailPojo.getLoveStatus().toString());															//是否已婚
			setPirce(userDetailPojo);														//价格
			setSex(userDetailPojo);															//性别样式
			setChatTime(userDetailPojo);
			setScore(userDetailPojo);
		}
	}
	
	/**
	 * 设置积分
	 * @param userDetailPojo
	 */
	private void setScore(UserDetailPojo userDetailPojo){
		// Clears earlier stars so a second call, from cache then network, does not stack them.
		scoreLinear.removeAllViews();
		String scoreResult = userDetailPojo.getScore();
		// Example: "3.7" adds three full stars, then 0.7 adds a half star, and the text reads
		// "3.7分"; "3.2" gives three stars only. A non-numeric score makes parseFloat throw.
		if(StringUtils.isNotBlank(scoreResult) && StringUtils.isNotEmpty(scoreResult)){
			float floatScore = Float.parseFloat(scoreResult);
			int intScore = (int)floatScore;
			addFullStarView(intScore);
			addHalfStarView(Float.parseFloat(scoreResult) - intScore);
			score.setText(scoreResult+"分");
		}else{
			score.setText("0分");
		}
	}
	
	private void addFullStarView(int viewNum){
		for(int i=0;i<viewNum;i++){
			ImageView startView = new ImageView(this);
			// The 40 by 40 size and the 5 left margin are raw pixel values, since LayoutParams
			// takes pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40,40);
			lp.setMargins(5, 0, 0, 0);
			startView.setImageDrawable(getResources().getDrawable(R.drawable.full_start_icon));			
			startView.setLayoutParams(lp);
			scoreLinear.addView(startView);
		}
	}
	
	private void addHalfStarView(float viewNum){
		// Only a fraction of at least 0.5 earns the half star.
		if(viewNum>=0.5){
			ImageView startView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40,40);
			lp.setMargins(5, 0, 0, 0);
			startView.setImageDrawable(getResources().getDrawable(R.drawable.half_star_icon));			
			startView.setLayoutParams(lp);
			scoreLinear.addView(startView);
		}
	}
	/**
	 * Treats serviceTime as minutes: 1500 gives 1 day, 60 remaining minutes make 1 hour, and
	 * 1500%60 gives 0 minutes, shown as "1天1小时0分钟".
	 */
	private void setChatTime(UserDetailPojo userDetailPojo){
		double chatTime = userDetailPojo.getServiceTime();
		int days = (int) (chatTime/(24*60));
		int hours = (int) (chatTime%(24*60)/(60));
		int minutes = (int) (chatTime%(60));
		String time = days+"天"+hours+"小时"+minutes+"分钟";
		userInfoChatTime.setText(time);
	}
	
	/**
	 * 根据性别显示不同的背景色
	 * @param userDetailPojo
	 */
	private void setSex(UserDetailPojo userDetailPojo){
		// "1" sets the male icon with a blue background, "0" the female icon with a pink one, and
		// any other value leaves both unchanged.
		String sex = userDetailPojo.getSex() == null ? null : userDetailPojo.getSex().toString();
		if(sex!=null && sex.length()>0){
			if(sex.equals("1")){
				Drawable leftIcon = getResources().getDrawable(R.drawable.small_male_icon);
				// setCompoundDrawables draws nothing without bounds, so they are set to the icon's
				// own minimum size first.
				leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
				userInfoAge.setCompoundDrawables(leftIcon, null, null, null);
				agelinea.setBackgroundResource(R.drawable.blue_button_style);
			}
			if(sex.equals("0")){
				Drawable leftIcon = getResources().getDrawable(R.drawable.small_female_icon);
				leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
				userInfoAge.setCompoundDrawables(leftIcon, null, null, null);
				agelinea.setBackgroundResource(R.drawable.pink_button_style);
			}
		}
		
	}
	
	/**
	 * 设置年龄
	 * @param userDetailPojo
	 */
	private void setAge(UserDetailPojo userDetailPojo){
		String birth = userDetailPojo.getBirthday();
		
		if(birth!=null && birth.length()>0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");    
			Calendar c = Calendar.getInstance(); 
			int year = 0;
			int month = 0;
			int day = 0;
			try {
				// Date.getYear counts years from 1900 and getMonth starts at 0, hence the +1; if
				// parsing fails, all three values stay 0.
				c.setTimeInMillis(sdf.parse(birth).getTime());  
				year = sdf.parse(birth).getYear();
				month = sdf.parse(birth).getMonth()+1;
				day = sdf.parse(birth).getDate();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// getConstellation requires month 1 to 12; any other month indexes outside its arrays.
			String Constellation = getConstellation(month, day);
			String age = getAge(year); 
			Log.i("year",year+"");
			Log.i("month",month+"");
			Log.i("day",day+"");
			userInfoAge.setText(age);
			userInfoConstellation.setText(Constellation);
		}
	}
	
	/**
     * 根据出生年份计算年龄 year=111代表1900+111=2011年
     */
    private String getAge(int year){
        // Both values count from 1900 and the result adds one for the birth year: a birth value of
        // 90 against a current value of 120 gives "31岁".
        Date today = new Date();
        int nowYear = today.getYear();
        int age = nowYear - year+1;
        return age+"岁";
    }
    
    /**
     * The thirteen names repeat 摩羯座 at both ends so late December can take index 12. day_ini[m-1]
     * is the first day of the next sign in month m. Example: month 3, day 25 is not below 21, so
     * index 3 returns 白羊座; day 10 returns index 2, 双鱼座.
     */
    public static String getConstellation(int month, int day) {
        String[] constellation = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座",
                "摩羯座" };
        int[] day_ini = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
        if (day < day_ini[month - 1]) {
            return constellation[month - 1];
        } else {
            return constellation[month];
        }
    }
    
	private void setPirce(UserDetailPojo userDetailPojo){
		// The price is shown with its unit suffix, e.g. a price of 5 reads "5倾币/分钟".
		String price = userDetailPojo.getPrice().toString();
		if(price!=null && price.length()>0){
			String wordPrice = userDetailPojo.getPrice().toString()+"倾币/分钟";
			userInfoPriceWord.setText(wordPrice);
		}
	}
	
	private void setLoveStatus(TextView view,String status){
		if(status!=null && status.length()>0){
			// Codes 1 to 5 map to the five labels; any other number leaves the text unchanged, and
			// a non-numeric status makes parseInt throw.
			switch(Integer.parseInt(status)){
			case 1:
				view.setText("保密");
				break;
			case 2:
				view.setText("单身");
				break;
			case 3:
				view.setText("恋爱");
				break;
			case 4:
				view.setText("已婚");
				break;
			case 5:
				view.setText("同性");
				break;
			}
		}
	}
	
	/**
	 * 更新数据 
	 * @param textView
	 * @param param
	 */
	private void updateInitParam(TextView textView,String param){
		// Sets the text only when the displayed CharSequence is not equal to the new string.
		if(!textView.getText().equals(param)){
			textView.setText(param);
		}
	}
	
	private void initParam(com.alibaba.fastjson.JSONObject app){
		
		// The JSON is turned back into text and parsed as UserDetailPojo; loveStatus must be
		// non-null because the log call below invokes toString on it.
		UserDetailPojo userDetail = com.alibaba.fastjson.JSONObject.parseObject(app.toString(), UserDetailPojo.class);
		Log.i("userDetail", userDetail.toString());
		Log.i("userDetail", userDetail.getLoveStatus().toString());
		initParam(userDetail);
	}
	
	/**
	 * 拉黑用户
	 */
	private void blockUser(){
		// On server success, sets the flag, unfollows first if following, saves a local BlockUser
		// row, refreshes buttons and shows the block bar, then notifies the target over pomelo.
		showProgressDialog("提示", "通信中，请稍后...", null);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("blockUser", userId);
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().blockUser(), params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserInfoActivity.this.hideAlertDialog();
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try{
						com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(UserInfoActivity.this, "拉黑成功", Toast.LENGTH_SHORT).show();
							isBlocked = true;
							//如果已经关注，则取消关注
							if(isFollwed){
								unFollowUser();
							}
							BlockUser blockUser = new BlockUser();
							blockUser.setBlockUser(userId);
							try {
								// Stores the target id so later local checks of the block state
								// can find it; unBlockUser deletes the same row.
								getDbUtils().saveOrUpdate(blockUser);
							} catch (DbException e) {
								e.printStackTrace();
							}
							
							toggleAllBtns();
							
							slideUp(blockTipArea);
							// "0" marks a block, while unBlockUser sends "1" for the same command;
							// the reply is ignored.
							PomeloCmdManager.getInstance().sendBlockCmd(UserInfoActivity.this, userId, "0", new DataCallBack() {
								@Override
								public void responseData(JSONObject message) {
								}			    	  
						    });
						}else{
							Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}catch(com.alibaba.fastjson.JSONException e){
						e.printStackTrace();
					}
					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				UserInfoActivity.this.hideAlertDialog();
			}
		});
	}
	
	/**
	 * 解除用户拉黑
	 */
	private void unBlockUser(){
		// Mirrors blockUser: clears the flag, refreshes buttons, shows the button bar, removes the
		// local BlockUser rows for this id and sends the "1" command.
		showProgressDialog("提示", "通信中，请稍后...", null);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("blockUser", userId);
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().unblockUser(), params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserInfoActivity.this.hideAlertDialog();
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try{
						com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(UserInfoActivity.this, "解除拉黑成功", Toast.LENGTH_SHORT).show();
							isBlocked = false;
							toggleAllBtns();
							
							slideUp(btnArea);
							try {
								getDbUtils().delete(BlockUser.class, WhereBuilder.b("blockUser", "=", userId));
							} catch (DbException e) {
								e.printStackTrace();
							}
							PomeloCmdManager.getInstance().sendBlockCmd(UserInfoActivity.this, userId, "1", new DataCallBack() {
								@Override
								public void responseData(JSONObject message) {
								}			    	  
						    });
						}else{
							Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}catch(com.alibaba.fastjson.JSONException e){
						e.printStackTrace();
					}
					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				UserInfoActivity.this.hideAlertDialog();
			}
		});
	}
	
	/**
	 * 关注该用户
	 */
	private void followUser(){
		// Local checks run first, so no request is sent when the target rejects messages or is
		// blocked by this user.
		if(PomeloUtils.getInstance().isRejectByTarget(this, userId)){
			showShortToast("对方拒绝接收消息！");
		}else if(PomeloUtils.getInstance().isBlockedTarget(this, userId)){
			showShortToast("您已将对方拉黑！");
		}else{
			showProgressDialog("提示", "通信中，请稍后...", null);
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("follow", userId);
			getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().followUserUrl(), params,new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					UserInfoActivity.this.hideAlertDialog();
					String result = EncryptUtil.decryptBASE64(responseInfo.result);
					Log.i("response", result);
					if(StringUtils.isNotBlank(result)){
						try{
							com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
							if(jsonObj.getBoolean("success")){
								Toast.makeText(UserInfoActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
								isFollwed = true;
								toggleAllBtns();
								// After the server confirms, the target is told through pomelo;
								// its reply is ignored.
								PomeloCmdManager.getInstance().sendFollowMsg(UserInfoActivity.this, userId, new DataCallBack() {
							    	@Override
									public void responseData(JSONObject message) {
							    		
									}			    	  
							    });
							}else{
								Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						}catch(com.alibaba.fastjson.JSONException e){
							e.printStackTrace();
						}
						
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					UserInfoActivity.this.hideAlertDialog();
				}
			});
		}
	}
	
	/**
	 * 取消关注该用户
	 */
	private void unFollowUser(){
		// Reached from the unfollow and mutual-follow buttons and from blockUser; only isFollwed
		// changes, isFan keeps its value.
		showProgressDialog("提示", "通信中，请稍后...", null);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("follow", userId);
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().unFollowUserUrl(), params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserInfoActivity.this.hideAlertDialog();
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try{
						com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(UserInfoActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
							isFollwed = false;
							toggleAllBtns();
						}else{
							Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}catch(com.alibaba.fastjson.JSONException e){
						e.printStackTrace();
					}
					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				UserInfoActivity.this.hideAlertDialog();
			}
		});
	}
	
	/**
	 * 根据功能来改变按钮的显示与否
	 */
	private void toggleAllBtns(){
		// Three cases: followed and fan shows the mutual button with chat and hides the
		// appointment button; followed only shows unfollow and appointment; not followed shows
		// follow and appointment, with chat hidden.
		if(isFollwed){
			followBtn.setVisibility(View.GONE);
			unFollowBtn.setVisibility(View.VISIBLE);
			startChatBtn.setVisibility(View.GONE);
			yuyueBtn.setVisibility(View.VISIBLE);
			if(isFan){
				bothFollowBtn.setVisibility(View.VISIBLE);
				unFollowBtn.setVisibility(View.GONE);
				startChatBtn.setVisibility(View.VISIBLE);
				yuyueBtn.setVisibility(View.GONE);
			}
		}else{
			followBtn.setVisibility(View.VISIBLE);
			unFollowBtn.setVisibility(View.GONE);
			startChatBtn.setVisibility(View.GONE);
			yuyueBtn.setVisibility(View.VISIBLE);
		}
		// The block state picks exactly one of the two bars.
		if(isBlocked){
			blockTipArea.setVisibility(View.VISIBLE);
			btnArea.setVisibility(View.GONE);
		}else{
			btnArea.setVisibility(View.VISIBLE);
			blockTipArea.setVisibility(View.GONE);
		}
		
		// Runs last so, on the user's own profile, both bars and the more menu are hidden whatever
		// the flags say.
		if(userId.equals(EMChatManager.getInstance().getCurrentUser())){
			btnArea.setVisibility(View.GONE);
			blockTipArea.setVisibility(View.GONE);
			moreLinear.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plays the slide-up animation only; visibility is set elsewhere.
	 */
	private void slideUp(View v){
		Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		v.startAnimation(slideAnimation);
	}
	
	/**
	 * 获取随机颜色值
	 * @return
	 */
	private int getRandomColorRect(){
		// Picks a value 0 to 99 and maps its remainder by 6 to one of six styles; remainders 0 to
		// 3 occur 17 times each and 4 to 5 occur 16 times.
		int randomNum = (int) (Math.random()*100);
		int color = R.drawable.blue_color_button_style;
		switch(randomNum%6){
			case 0:
				color = R.drawable.pink_button_style01;
				break;
			case 1:
				color = R.drawable.blue_color_button_style;
				break;
			case 2:
				color = R.drawable.red_color_button_style;
				break;
			case 3:
				color = R.drawable.yellow_color_button_style;
				break;
			case 4:
				color = R.drawable.green_color_button_style;
				break;
			case 5:
				color = R.drawable.purple_color_button_style;
				break;
		}
		return color;
	}

	/**
	 * Each branch below is a separate if, and only the ids listed in the annotation reach this
	 * method.
	 */
	@OnClick({R.id.top_menu_more,R.id.follow_btn,R.id.un_follow_btn,R.id.both_follow_btn,R.id.start_chat_btn,R.id.play_voice_btn,R.id.dongtai_click_linear})
	private void onClick(View v){
		int vId = v.getId();
		//更多的选项
		if(vId == R.id.top_menu_more){
			// Stops and releases voice playback before the menu opens and resets the icon.
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				playVoiceBtn.setImageResource(R.drawable.chatfrom_voice_playing);
			}
			// The two option arrays differ by block state; item 0 toggles the block either way.
			int optionsRes = isBlocked?R.array.userOpt02:R.array.userOpt01;
			
			new AlertDialog.Builder(this).setItems(optionsRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which 0 blocks or unblocks, 1 opens the report dialog, and any other item
					// opens the gift dialog.
					if(which==0){
						if(isBlocked){
							unBlockUser();
						}else{
							blockUser();
						}
					}else if(which==1){
							reportEdit = new EditText(UserInfoActivity.this);
							reportEdit.setHint("举报内容");
							reportEdit.setTextSize(15);
							reportEdit.setCursorVisible(true);
							reportEdit.setFocusable(true);
							new AlertDialog.Builder(UserInfoActivity.this).setView(reportEdit).setTitle("举报").setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									submitReport();
								}
							}).show();
					}else{
						// A new gift dialog is built only when none is showing, so repeated taps
						// do not stack dialogs.
						if(sendGiftDialog == null || !sendGiftDialog.isShowing()){
							sendGiftDialog = new DialogSendGift(UserInfoActivity.this, "送倾币", "");
							sendGiftDialog.show();
							sendGiftDialog.setOnAcceptButtonClickListener(new View.OnClickListener() {

				                   @Override
				                   public void onClick(View view) {
				                	   sendGiftDialog.dismiss();
				                	   sendGift();
				                   }
				            });
						}
					}
				}
			}).show();
		}
		
		//关注
		if(vId == R.id.follow_btn){
			followUser();
		}
		
		//取消关注
		if(vId == R.id.un_follow_btn||vId == R.id.both_follow_btn){
			unFollowUser();
		}
		
		//开始聊天
		if(vId == R.id.start_chat_btn){
			
			// Playback is stopped and released before leaving for the chat screen.
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				playVoiceBtn.setImageResource(R.drawable.chatfrom_voice_playing);
			}
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("nickName", userNickName);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
		if(vId == R.id.play_voice_btn){
			// The same button starts or stops playback depending on isPlaying.
			if(!isPlaying){
				playVoice(VoicePath);
			}else{
				stopPlayVoice();
			}
		}
		if(vId == R.id.play_video_btn){
			Intent intent = new Intent(this, VideoPlayActivity.class);
			intent.putExtra("videoUrl", videoUrl);
			startActivity(intent);
		}
		if(vId == R.id.dongtai_click_linear){
			Intent intent = new Intent(this, AllMomenByTopicActivity.class);
			// queryType 1 asks the moments screen for this user's posts, with the id and nickname
			// cached from the profile reply.
			intent.putExtra("queryType", 1);					//查询该用户的动态
			intent.putExtra("userId", userId);
			intent.putExtra("userName", userNickName);
			startActivity(intent);
		}
	}
	
	/**
	 * The image is replaced by an animation-list resource, so getDrawable returns an
	 * AnimationDrawable that can be started and later stopped.
	 */
	private void showAnimation(){
		playVoiceBtn.setImageResource(R.anim.item_voice_from_icon);
		drawable = (AnimationDrawable) playVoiceBtn.getDrawable();
		drawable.start();
	}
	/**
	 * 播放语音
	 * @param filePath
	 */
	private void playVoice(String filePath){
		// With the speaker setting on, audio goes to the ring stream on the loudspeaker; otherwise
		// call mode and the voice-call stream route it to the earpiece. prepare runs
		// synchronously, and any exception is swallowed, leaving isPlaying false and no animation.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		if (HXSDKHelper.getInstance().getModel().getSettingMsgSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			// 把声音设定成Earpiece（听筒）出来，设定为正在通话中
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		playVoiceBtn.setVisibility(View.VISIBLE);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			showAnimation();
			isPlaying = true;
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Stops the animation and playback but keeps the player object, then shows the static icon.
	 */
	private void stopPlayVoice(){
		// 停止语音播放动画
		if (drawable != null) {
			drawable.stop();
		}
		// 停止播放语音
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		isPlaying = false;
		playVoiceBtn.setImageResource(R.drawable.find_item_voice03);
	}
	
	/**
	 * 举报用户
	 */
	private void submitReport(){
		// The POST body names the current chat user as reporter and this profile's user as the
		// reported one, with the text typed into reportEdit.
		showProgressDialog("提示", "提交中，请稍后...", null);
		RequestParams params = new RequestParams();
		params.addBodyParameter("reporterId", EMChatManager.getInstance().getCurrentUser());
		params.addBodyParameter("wrongdoerId", userId);
		params.addBodyParameter("content", reportEdit.getText().toString());
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().submitReport(), params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserInfoActivity.this.hideAlertDialog();
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try{
						com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(UserInfoActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}catch(com.alibaba.fastjson.JSONException e){
						e.printStackTrace();
					}
					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				UserInfoActivity.this.hideAlertDialog();
			}
		});
	}
	
	/**
	 * 赠送礼物
	 */
	private void sendGift(){
		// Rejects empty input and input starting with "0": "05" and "0" fail, "50" passes and is
		// sent as typed.
		if(CommonUtils.isNullOrEmpty(sendGiftDialog.getDialogInputText())){
			showShortToast("金额不可为空");
		}else if(sendGiftDialog.getDialogInputText().substring(0, 1).equals("0")){
			showShortToast("金额输入非法");
		}else{
			showProgressDialog("提示", "提交中，请稍后...", null);
			RequestParams params = new RequestParams();
			params.addBodyParameter("senderId", EMChatManager.getInstance().getCurrentUser());
			params.addBodyParameter("receiverId", userId);
			params.addBodyParameter("amount", sendGiftDialog.getDialogInputText());
			getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().sendGift(), params,new RequestCallBack<String>() {
	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					UserInfoActivity.this.hideAlertDialog();
					String result = EncryptUtil.decryptBASE64(responseInfo.result);
					Log.i("response", result);
					if(StringUtils.isNotBlank(result)){
						try{
							com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
							if(jsonObj.getBoolean("success")){
								Toast.makeText(UserInfoActivity.this, "赠送成功", Toast.LENGTH_SHORT).show();
								// The amount is read again from the dismissed dialog object, which
								// still holds the entered text.
								PomeloCmdManager.getInstance().sendGiftMsg(UserInfoActivity.this, userId, sendGiftDialog.getDialogInputText(), new DataCallBack() {
							    	@Override
									public void responseData(JSONObject message) {
							    		
									}			    	  
							    });
							}else{
								Toast.makeText(UserInfoActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						}catch(com.alibaba.fastjson.JSONException e){
							e.printStackTrace();
						}
						
					}
				}
	
				@Override
				public void onFailure(HttpException error, String msg) {
					UserInfoActivity.this.hideAlertDialog();
				}
			});
		}
	}
	
	/**
	 * Opens a greeting dialog; on confirm the same reject and block checks as followUser run
	 * before anything is sent.
	 */
	@SuppressLint("NewApi") @OnClick({R.id.user_info_yuyue_btn})
	private void addAppointmentInfo(View v){
		
		appointmentContent = new EditText(this);
		appointmentContent.setHint("和对方打个招呼吧");
		appointmentContent.setTextSize(15);
		appointmentContent.setCursorVisible(true);
		appointmentContent.setFocusable(true);
		
		new AlertDialog.Builder(this).setView(appointmentContent).setTitle("发起预约").setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(PomeloUtils.getInstance().isRejectByTarget(UserInfoActivity.this, userId)){
					showShortToast("对方拒绝接收消息！");
				}else if(PomeloUtils.getInstance().isBlockedTarget(UserInfoActivity.this, userId)){
					showShortToast("您已将对方拉黑！");
		        }else{
		        	showProgressDialog("提示", "发送中，请稍后...", null);
					// The reply from the pomelo command is forwarded to mHandler as what 0, which
					// hides the progress dialog and toasts the result; the DataResult callback is
					// ignored.
					PomeloCmdManager.getInstance().sendAppointMent(UserInfoActivity.this, userId, "", appointmentContent.getText().toString(), new DataCallBack() {
				    	@Override
						public void responseData(JSONObject message) {
				    		Message msg = new Message();
							msg.what = 0;
							msg.obj = message;
							mHandler.sendMessage(msg);
						}			    	  
				      },new DataResult() {
						@Override
						public void result(boolean result) {
							
						}
					});
		        }
			}
		}).show();
	}
	
	/**
	 * 返回键
	 */
	@OnClick({R.id.top_menu_back,R.id.play_video_btn})
	public void toBack(View v){
		// The back button stops and releases any player before finishing; the video button opens
		// the player with the preview image and video URL set by showVideoLinear.
		int vId = v.getId();
		if(vId == R.id.top_menu_back){
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			finish();
		}
		if(vId == R.id.play_video_btn){
			Intent i = new Intent(this, VideoPlayActivity.class);
			i.putExtra("captureVideoPicUrl", captureVideoPicUrl);
			i.putExtra("videoUrl", videoUrl);
			startActivity(i);
		}
	}
	
	/**
	 * 返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press stops and releases the player before default handling, so the back key
		// never leaves audio running.
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Restores normal audio mode so the call mode set by playVoice does not persist while the
		// screen is hidden.
		super.onPause();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Call mode is restored only while earpiece playback is still running, matching the mode
		// playVoice chose.
		if (mediaPlayer != null && mediaPlayer.isPlaying() && !HXSDKHelper.getInstance().getModel().getSettingMsgSpeaker()) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		}
	}

	/**
	 * 页面销毁事件
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
