/*
 * Stores the chat id and password in a private SharedPreferences file and reads the speaker
 * setting from it. The app process name comes from the application info.
 */
package com.easemob.applib.model;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultHXSDKModel extends HXSDKModel {

	private static final String PREFS = "hx_sdk_model";
	private static final String KEY_HX_ID = "hx_id";
	private static final String KEY_PASSWORD = "hx_password";
	private static final String KEY_SPEAKER = "setting_msg_speaker";

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public boolean saveHXId(String hxId) {
		// commit writes synchronously and returns whether the write succeeded.
		return prefs().edit().putString(KEY_HX_ID, hxId).commit();
	}

	@Override
	public String getHXId() {
		return prefs().getString(KEY_HX_ID, null);
	}

	@Override
	public boolean savePassword(String password) {
		// Passing null removes the key, so getPwd then returns null. The helper's logout relies on
		// this.
		return prefs().edit().putString(KEY_PASSWORD, password).commit();
	}

	@Override
	public String getPwd() {
		return prefs().getString(KEY_PASSWORD, null);
	}

	@Override
	public boolean getSettingMsgSpeaker() {
		// Defaults to true when the setting was never written.
		return prefs().getBoolean(KEY_SPEAKER, true);
	}

	@Override
	public String getAppProcessName() {
		return context.getApplicationInfo().processName;
	}
}
