/*
 * Storage contract the chat helper needs: persist the chat id and password, read the speaker
 * setting, and name the app's main process.
 */
package com.easemob.applib.model;

public abstract class HXSDKModel {

	public abstract boolean saveHXId(String hxId);

	public abstract String getHXId();

	public abstract boolean savePassword(String password);

	public abstract String getPwd();

	public abstract boolean getSettingMsgSpeaker();

	public abstract String getAppProcessName();
}
