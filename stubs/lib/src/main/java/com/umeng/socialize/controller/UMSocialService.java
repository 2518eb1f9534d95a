// Stands in for Umeng social's service: a sign-in completes on the main thread with a stand-in identity, a share reports done.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	private static final int STATUS_OK = 200;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final SocializeConfig config = new SocializeConfig();
	private final List<SocializeListeners.SnsPostListener> postListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private String shareContent = "";

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * Umeng runs the platform's real authorization here; this stub logs nobody in and hands
	 * onComplete, on the main thread, a fixed uid, openid and token built from the platform name.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		value.putString("uid", uid(platform));
		value.putString("openid", uid(platform));
		value.putString("access_token", token(platform));
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String uid = uid(platform);
		String nickName = platform.getLabel() + "用户";
		String avatar = setting(context, "qiniuNormalBaseUrl") + "third-party/avatar.jpg";
		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", uid);
		info.put("openid", uid);
		info.put("access_token", token(platform));
		info.put("screen_name", nickName);
		info.put("nickname", nickName);
		info.put("profile_image_url", avatar);
		info.put("headimgurl", avatar);
		info.put("gender", "1");
		info.put("sex", "1");
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(STATUS_OK, info);
			}
		});
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		if (!postListeners.contains(listener)) {
			postListeners.add(listener);
		}
	}

	/**
	 * Umeng's openShare posts to the chosen platform; this stub posts nothing, ignores forceLogin,
	 * and just reports success to every registered listener.
	 */
	public void openShare(Activity activity, boolean forceLogin) {
		final SHARE_MEDIA[] platforms = SHARE_MEDIA.values();
		String[] labels = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			labels[i] = platforms[i].getLabel();
		}
		new AlertDialog.Builder(activity).setTitle("分享：" + shareContent).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (SocializeListeners.SnsPostListener listener : new ArrayList<SocializeListeners.SnsPostListener>(postListeners)) {
					listener.onStart();
					listener.onComplete(platforms[which], STATUS_OK);
				}
			}
		}).show();
	}

	private static String uid(SHARE_MEDIA platform) {
		return "stand-in-" + platform.name().toLowerCase() + "-1";
	}

	private static String token(SHARE_MEDIA platform) {
		return "stand-in-token-" + platform.name().toLowerCase();
	}

	private static String setting(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}
}
