/*
 * Shows the signed-in user's profile screen: name, description, avatar and coin balance, plus rows
 * that open related activities. Views are bound by ViewUtils.inject before anything loads. The
 * newest cached UserDetailPojo row for the cookie's userId is drawn first. Two HTTP requests then
 * fetch fresh user data and the account balance. Fresh user data is redrawn and saved into a local
 * table kept near 50 rows. onResume sends both requests again, and every helper comes from the
 * ProfilePluginI passed to the constructor, so it must be set before onCreateView runs.
 */
package com.priteno.qingqing.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.LoginActivity;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.profile.activity.AppraiseListActivity;
import com.priteno.qingqing.profile.activity.BlockUserListActivity;
import com.priteno.qingqing.profile.activity.InfoEditActivity;
import com.priteno.qingqing.profile.activity.SetActivity;
import com.priteno.qingqing.profile.activity.UserOrderListActivity;
import com.priteno.qingqing.profile.activity.WalletActivity;
import com.priteno.qingqing.profile.po.UserDetailPojo;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.priteno.qingqing.profile.util.UMSocialUtil;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.apache.commons.lang3.StringUtils;

/*****
 * 个人信息界面
 */
@ContentView(R.layout.my_info_layout)
@SuppressLint("ValidFragment")
public class ProfileListFragment extends Fragment
{

	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Every ViewInject field is bound by ViewUtils.inject in onCreateView and stays null until
	 * then, so nothing may touch these views earlier.
	 */
	@ViewInject(R.id.my_info_heade)
	private ImageView headeImage;
	
	@ViewInject(R.id.my_info_name_text)
	private TextView nameText;
	
	@ViewInject(R.id.my_info_description_text)
	private TextView descriptionText;
	
	@ViewInject(R.id.my_info_appraisal_linear)
	private LinearLayout appraisalBtn;
	
	@ViewInject(R.id.my_info_wallet_btn)
	private LinearLayout walletBtn;
	
	@ViewInject(R.id.my_info_edit_linea)
	private LinearLayout editBtn;
	
	@ViewInject(R.id.my_info_block_linear)
	private LinearLayout blockUserBtn;
	
	@ViewInject(R.id.my_info_balance)
	private TextView balance;
	
	@ViewInject(R.id.me_info_set_linea)
	private LinearLayout setBtn;
	
	/**
	 * Last amount from a successful account response, 0 until one arrives; toWallet forwards it
	 * unchanged.
	 */
	private int balanceValue;
	
	private AlertDialog confirmDialog ; 

	/**
	 * Source of the HttpUtils and DbUtils used by every load and store step; it is set only by the
	 * constructor.
	 */
	private ProfilePluginI profilePlugin;
	
	private SharedPreferences mShare;
	
	private DbUtils db;
	
	private String headerUrl;
	
	/**
	 * Read from the cookie in onCreateView and used as the filter for the local cache query.
	 */
	private String userId;
	
	public ProfileListFragment(ProfilePluginI plugin)
	{
		 profilePlugin = plugin;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mView = inflater.inflate(R.layout.my_info_layout, null);
		// Injection must come before loadLocalData, because showParam writes into the injected
		// views.
		ViewUtils.inject(this, mView);
		mShare = this.getActivity().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE);
		db = 	profilePlugin.getDbUtils();
		userId = CookieUtil.getCookieValue(getActivity(), "userId");
		Log.i("userId", userId);
		// The cache is read synchronously first, so cached values show at once while the
		// asynchronous requests below are still pending.
		loadLocalData();
		loadHttpData();
		return mView;
	}
	
	private void loadLocalData(){
		
		// Rows for this userId, ordered by id with the descending flag set and limited to one, so
		// findFirst returns the newest cached entry or null when none exists.
		Selector selector = Selector.from(UserDetailPojo.class).where(WhereBuilder.b("userId", "=", userId)).orderBy("id",true).limit(1);
		 try
		{
			 UserDetailPojo userDetailPojo = db.findFirst(selector);
			 showParam(userDetailPojo);
		} catch (DbException e)
		{
			// On a database error the views keep their layout defaults and the HTTP results can
			// still fill them later.
			e.printStackTrace();
		}
	}
	private void showParam(UserDetailPojo userDetail){
		// A null pojo, from an empty cache, leaves the views untouched; the stored head picture
		// key is turned into a preview URL that Picasso loads asynchronously.
		if(userDetail != null){
			updateInitParam(this.nameText, userDetail.getNickName());
			updateInitParam(this.descriptionText, userDetail.getDescription());
			Picasso.with(headeImage.getContext()).load(QiniuUtils.getInstance().viewPreviewPic(userDetail.getHeadPic())).into(this.headeImage);
		}
	}
	/**
	 * The response keeps headPic next to userDetail rather than inside it, so it is copied onto
	 * the parsed pojo before display.
	 */
	private void initParam(JSONObject data){
		String headPic = data.getString("headPic");
		JSONObject userData = data.getJSONObject("userDetail");
		UserDetailPojo userDetail = JSONObject.parseObject(userData.toString(), UserDetailPojo.class);
		if(userDetail != null){
			   userDetail.setHeadPic(headPic);
			   showParam(userDetail);
		}
	}
	private void updateInitParam(TextView textView,String param){
		// setText is skipped only when the shown text equals param; any other case, including a
		// null param, goes to setText.
		if(!textView.getText().equals(param)){
			textView.setText(param);
		}
	}
	private void loadHttpData(){
		// User data request; on success it updates the views and then the local cache.
		profilePlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserData(), null, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				// The body is decoded with decryptBASE64 before JSON parsing; a blank result is
				// ignored silently.
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("result", result);
				if (StringUtils.isNotBlank(result))
				{
					JSONObject jsonObj;
					try
					{
						jsonObj = JSON.parseObject(result);
						boolean resuslt = jsonObj.getBoolean("success");
						// Only a response whose success flag is true changes the views or the
						// cache; a parse error is only printed.
						if (resuslt)
						{
							JSONObject data = jsonObj.getJSONObject("data");
							// The views are drawn before the save, so a database failure in
							// storeData cannot hold back the display.
							initParam(data);
							storeData(data);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			// Parses userDetail a second time, attaches headPic, then saveOrUpdate inserts or
			// replaces the row.
			private void storeData(JSONObject data)
			{
				JSONObject userData = data.getJSONObject("userDetail");
				String picUrl = data.getString("headPic");
				UserDetailPojo userDetail = JSONObject.parseObject(userData.toString(), UserDetailPojo.class);
				userDetail.setHeadPic(picUrl);
				try
				{
					db.saveOrUpdate(userDetail);
					// Keeps the table near 50 rows: with 51 rows after a save, the row returned by
					// an unordered findFirst is deleted, leaving 50. Only one row goes per save.
					if(db.findAll(UserDetailPojo.class).size() > 50){
						db.delete(db.findFirst(UserDetailPojo.class));
					}
				} catch (DbException e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg)
			{
			}
		});
		// Account request; only the data object of a successful response reaches initAccount.
		profilePlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAccount(), null, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				if (StringUtils.isNotBlank(result))
				{
					JSONObject jsonObj;
					try
					{
						jsonObj = JSON.parseObject(result);
						boolean resuslt = jsonObj.getBoolean("success");
						if (resuslt)
						{
							JSONObject userData = jsonObj.getJSONObject("data");
							Log.i("余额", result);
							initAccount(userData);
							storeAccount(userData);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			
			@Override
			public void onFailure(HttpException error, String msg)
			{
			}
		});
	}
	protected void storeAccount(JSONObject userData)
	{
		
	}

	protected void initAccount(JSONObject userData)
	{
		if(userData != null){
			// The integer amount is both kept in balanceValue and shown with the coin suffix, so
			// an amount of 120 shows as "120倾币". A null data object clears the label instead.
			balanceValue = userData.getInteger("amount");
			balance.setText(userData.getInteger("amount")+"倾币");
		}else{
			balance.setText("");
		}
	}

	private void displayHttpPhoto(JSONObject userData){
		if(userData != null){
			String previewPath = userData.getString("previewPath");
			this.headerUrl = previewPath;
			 Log.i("httpcache", "ok:"+previewPath);
			 Picasso.with(getActivity()).load(QiniuUtils.getInstance().viewPreviewPic(headerUrl)).placeholder(R.drawable.default_avatar).into(headeImage);
		}else{
			headeImage.setImageResource(R.drawable.default_avatar);
		}

	}
	private void initPhoto(JSONObject userData){
		Selector selector = Selector.from(UserPicPojo.class).where(WhereBuilder.b("userId", "=", userId)).orderBy("id",true).limit(1);
		try
		{
			UserPicPojo userPic = db.findFirst(selector);
			if(userPic != null && userData != null){
			   
			   if(!userPic.getPath().equals(userData.getString("path"))){
				   
				       displayHttpPhoto(userData);
			       
			   }else{
			    	displayHttpPhoto(userData);
			   }
			}else{
				displayHttpPhoto(userData);
			}
		} catch (DbException e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	 @Override
	    public void onHiddenChanged(boolean hidden) {
	       super.onHiddenChanged(hidden);
	       // Analytics page start is recorded when the fragment becomes visible and page end when
	       // it is hidden, so each start pairs with the end that follows.
	       if (!hidden) {
	    	   MobclickAgent.onPageStart("DiscoverListFragment"); //统计页面
	       } else {
	    	   MobclickAgent.onPageEnd("DiscoverListFragment");
	       }
	    }
	 
	 /**
		 * onresume方法
		 */
		@Override
		public void onResume()
		{
			super.onResume();
			// Runs on each resume, so coming back from the edit or wallet screens refreshes the
			// profile and the balance.
			loadHttpData();
		}

	@OnClick(R.id.my_info_block_linear)
	public void toBlockUser(View v){
		Intent in = new Intent(this.getActivity(),BlockUserListActivity.class);
		this.startActivity(in);
	}
	
	@OnClick(R.id.my_info_edit_linea)
	public void toEditInfo(View v){
		Intent in = new Intent(this.getActivity(),InfoEditActivity.class);
		this.startActivity(in);
	}
	
	@OnClick(R.id.me_info_set_linea)
	public void toSet(View v){
		Intent in = new Intent(this.getActivity(), SetActivity.class);
		this.startActivity(in);
	}
	
	
	@OnClick(R.id.my_info_moment_linea)
	public void toViewMyMoments(View v){
		// queryType 1 with the chat manager's current user id and the display name "我" asks the
		// moments screen for this user's own posts.
		Intent in = new Intent(this.getActivity(),AllMomenByTopicActivity.class);
		in.putExtra("queryType", 1);//me
		in.putExtra("userId", EMChatManager.getInstance().getCurrentUser());
		in.putExtra("userName", "我");
		this.startActivity(in);
	}
	
	@OnClick(R.id.my_info_order_linear)
	public void toOrder(View v){
		Intent in = new Intent(this.getActivity(),UserOrderListActivity.class);
		this.startActivity(in);
	}
	
	@OnClick(R.id.my_info_wallet_btn)
	public void toWallet(View v){
		// Passes the last known balance, which is 0 if the account request has not yet succeeded.
		Intent in = new Intent(this.getActivity(),WalletActivity.class);
		in.putExtra("balanceValue", balanceValue);
		this.startActivity(in);
	}
	
	@OnClick(R.id.my_info_appraisal_linear)
	public void toAppraisal(View v){
		Intent in = new Intent(this.getActivity(),AppraiseListActivity.class);
		this.startActivity(in);
	}
	@OnClick(R.id.my_info_heade)
	public void editHeader(View v){
		// A tap on the avatar opens the same edit screen as the edit row.
		Intent in = new Intent(this.getActivity(),InfoEditActivity.class);
		this.startActivity(in);
	}

	private void connectEaseMobServer()
	{
		EMChatManager.getInstance().logout(new EMCallBack()
		{

			public void  onSuccess()
			{
				Log.i("logout", "ok");
				CookieUtil.clearCookies(getActivity());
				SharedPreferences.Editor editor = mShare.edit();
				editor.putString("userPass_share", "");
				editor.putString("user_login_name", "");
				editor.putString("user_login_tel", "");
				editor.putString("user_login_image", "");
				editor.putString("user_address", "");
				editor.putString("user_sex", "");
				editor.putString("user_real_name", "");
				editor.putString("user_info_id", "");
				editor.putString("user_passport_type", "");
				editor.putString("user_passport_num", "");
				editor.putString("user_password_question", "");
				editor.putString("user_password_answer", "");
				editor.putBoolean("user_login_result", false);
				editor.commit();
				Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
				ProfileListFragment.this.startActivity(loginIntent);
				getActivity().overridePendingTransition(R.anim.fade_enter,R.anim.fade_exit);
				getActivity().finish();
			}

			public void onProgress(int progress, String status)
			{
				
			}

			public void onError(int code, String message)
			{
				Log.e("logout", "error");
			}
		});
	}
	
	private void configPlatforms()
	{
		UMSocialUtil.addCustomPlatforms(mController, this.getActivity());
		// 设置分享内容
		UMSocialUtil.setShareContent(mController, this.getActivity());
		UMSocialUtil.setRegisterListener(mController, this.getActivity(), profilePlugin.getHttpUtils());
	}
}
