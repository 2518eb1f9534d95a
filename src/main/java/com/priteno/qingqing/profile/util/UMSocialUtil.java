/*
 * Sets up Umeng social sharing with SSO handlers for five platforms, the share text, and one
 * shared listener that shows a toast for each share result and, on success, posts to the
 * share-reward URL. setRegisterListener must run before any share completes, because the listener
 * reads the context and the HttpUtils that it stores.
 */
package com.priteno.qingqing.profile.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.priteno.core.configs.Urls;
import com.priteno.qingqing.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

public class UMSocialUtil {
	public static final String QQ_APPID = "local-qq-appid";

	private static final int SHARE_OK = 200;
	/**
	 * Paired by index with SSO_PLATFORMS, so both arrays must keep the same length and order.
	 */
	private static final int[] SSO_REQUEST_CODES = { 32973, 10103, 10104, 5668, 5669 };
	private static final SHARE_MEDIA[] SSO_PLATFORMS = { SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
			SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE };

	/**
	 * Both are set by setRegisterListener, and a later call replaces them for the one shared
	 * listener.
	 */
	private static Context appContext;
	private static HttpUtils rewardHttpUtils;
	private static final SocializeListeners.SnsPostListener SHARE_LISTENER = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int status) {
			// Any status other than 200 shows the failure toast and skips the reward request.
			if (status != SHARE_OK) {
				Toast.makeText(appContext, "分享失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(appContext, "分享成功", Toast.LENGTH_SHORT).show();
			// Posts with no request params; a failed reward is only logged.
			rewardHttpUtils.send(HttpRequest.HttpMethod.POST, Urls.getInstance().shareReward(), null,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Log.e("UMSocialUtil", "share reward failed: " + msg);
						}
					});
		}
	};

	public static void addCustomPlatforms(UMSocialService mController, Activity activity) {
		for (int i = 0; i < SSO_PLATFORMS.length; i++) {
			mController.getConfig().setSsoHandler(new UMSsoHandler(SSO_PLATFORMS[i], SSO_REQUEST_CODES[i]));
		}
	}

	public static void setShareContent(UMSocialService mController, Activity activity) {
		mController.setShareContent("我在" + activity.getString(R.string.app_name) + "等你，快来一起聊聊吧");
	}

	public static void setRegisterListener(UMSocialService mController, Context context, HttpUtils httpUtils) {
		// The application context is kept rather than the passed one, so the static field does not
		// hold an activity.
		appContext = context.getApplicationContext();
		rewardHttpUtils = httpUtils;
		mController.registerListener(SHARE_LISTENER);
		// The share panel opens only for an Activity context.
		if (context instanceof Activity) {
			mController.openShare((Activity) context, false);
		}
	}
}
