/*
 * Application subclass that sets up the app's shared services once per process and then serves as
 * the app-wide context. onCreate publishes the instance, sets the URL base, configures the Qiniu
 * helper and its UploadManager, stores a resource array in the local config map, hands itself to
 * FrameManager and starts the HX helper. The user and logout methods only forward to that helper.
 * Both static fields are assigned in onCreate, so getInstance and hxSDKHelper return null before
 * it runs.
 */
package com.priteno.qingqing.app;

import android.app.Application;
import android.content.res.Resources;

import com.easemob.EMCallBack;
import com.priteno.core.configs.Urls;
import com.priteno.core.framework.FrameManager;
import com.priteno.core.interfaces.OcAppContextI;
import com.priteno.core.interfaces.PlugInManagerContextI;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.hxlib.OcHXSDKHelper;
import com.priteno.qingqing.pomeloClient.PomeloClientService;
import com.priteno.qingqing.pomeloClient.PomeloHelper;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.util.HashMap;
import java.util.Map;

public class OcApplicationContext extends Application implements OcAppContextI {

	private static OcApplicationContext instance;
	public static String currentUserNick = "";
	public static OcHXSDKHelper hxSDKHelper;
	private final Map<String, Object> localConfigMapper = new HashMap<String, Object>();

	public static OcApplicationContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other setup so code reached from the calls below can already get this
		// instance through getInstance.
		instance = this;
		Resources res = getResources();
		Urls.getInstance().initUrlsContext(res.getString(R.string.baseUrl));
		// Passes twelve string resources to QiniuUtils in one call, so the Qiniu helper is
		// configured before the upload manager below is built.
		QiniuUtils.getInstance().initKyes(res.getString(R.string.qiniuAk), res.getString(R.string.qiniuSk),
				res.getString(R.string.qiniuThumbSpace), res.getString(R.string.qiniuNormalSpace),
				res.getString(R.string.qiniuVideoSpace), res.getString(R.string.qiniuThumbBaseUrl),
				res.getString(R.string.qiniuNormalBaseUrl), res.getString(R.string.qiniuVideoBaseUrl),
				res.getString(R.string.qiniuTalkPicPreviewBaseUrl), res.getString(R.string.qiniuTalkPicBaseUrl),
				res.getString(R.string.qiniuTalkPicPreviewSpace), res.getString(R.string.qiniuTalkPicSpace));
		// The one upload host is used for both Zone arguments, so every upload goes to the same
		// address.
		ServiceAddress upHost = new ServiceAddress(res.getString(R.string.qiniuUpHost));
		QiniuUtils.uploadManager = new UploadManager(new Configuration.Builder().zone(new Zone(upHost, upHost)).build());
		// Filled before FrameManager receives this context, so the array is already in the map if
		// FrameManager reads getLocalConfigMapper during its init.
		localConfigMapper.put("mainFunmodel", res.getStringArray(R.array.mainFunmodel));
		FrameManager.getInstance().initFunPluginsManagerContext(this);
		hxSDKHelper = new OcHXSDKHelper();
		hxSDKHelper.onInit(this);
	}

	public static PomeloHelper getPomeloHelper() {
		return PomeloClientService.getPomeloHelper();
	}

	/**
	 * Forwards to the HX helper; calling this before onCreate fails because hxSDKHelper is still
	 * null.
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	public void logout(EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	@Override
	public Application getApplication() {
		return this;
	}

	@Override
	public PlugInManagerContextI getPlugInManagerContext() {
		return FrameManager.getInstance();
	}

	@Override
	public Map<String, Object> getLocalConfigMapper() {
		return localConfigMapper;
	}
}
