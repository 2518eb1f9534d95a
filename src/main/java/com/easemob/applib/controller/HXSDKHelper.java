/*
 * Sets up the chat SDK once per app and reports account-level connection events to subclasses. The
 * last constructed instance becomes the shared singleton. A subclass supplies the model that
 * stores the chat id and password, and may override the notifier, options, notification provider
 * and the two disconnect hooks. onInit must run before getModel, getHXId, setHXId, getPassword,
 * setPassword or isLogined, since these read hxModel, which only onInit assigns.
 */
package com.easemob.applib.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.applib.model.HXNotifier;
import com.easemob.applib.model.HXSDKModel;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

import java.util.List;

public abstract class HXSDKHelper {

	private static HXSDKHelper me;

	protected Context appContext;
	protected HXSDKModel hxModel;
	protected HXNotifier notifier;
	protected EMConnectionListener connectionListener;
	private boolean sdkInited;

	protected HXSDKHelper() {
		// Each construction replaces the shared instance. getInstance returns null until a
		// subclass is built.
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized boolean onInit(Context context) {
		if (sdkInited) {
			return true;
		}
		// currentProcessName reads appContext, so it has to be assigned before that call.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		hxModel = createModel();
		String processName = currentProcessName();
		// Only the process whose name equals the model's app process name initialises the SDK. In
		// any other process this returns false without setting sdkInited, so later calls check
		// again. A process name that cannot be found lets initialisation go ahead.
		if (processName != null && !processName.equals(hxModel.getAppProcessName())) {
			return false;
		}
		EMChat.getInstance().init(appContext);
		initHXOptions();
		notifier = createNotifier();
		notifier.init(appContext);
		notifier.setNotificationInfoProvider(getNotificationListener());
		initListener();
		sdkInited = true;
		return true;
	}

	protected abstract HXSDKModel createModel();

	public HXNotifier createNotifier() {
		return new HXNotifier();
	}

	protected void initHXOptions() {
	}

	/**
	 * A null provider makes HXNotifier use the app name, the sender and a message count for its
	 * notification text.
	 */
	protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {
		return null;
	}

	protected void initListener() {
		connectionListener = new EMConnectionListener() {
			@Override
			public void onDisconnected(int error) {
				// Only account removal and a login conflict reach the hooks. Any other disconnect
				// code is ignored here.
				if (error == EMError.USER_REMOVED) {
					onCurrentAccountRemoved();
				} else if (error == EMError.CONNECTION_CONFLICT) {
					onConnectionConflict();
				}
			}
		};
		EMChatManager.getInstance().addConnectionListener(connectionListener);
	}

	protected void onConnectionConflict() {
	}

	protected void onCurrentAccountRemoved() {
	}

	public HXSDKModel getModel() {
		return hxModel;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	public String getHXId() {
		return hxModel.getHXId();
	}

	public void setHXId(String hxId) {
		hxModel.saveHXId(hxId);
	}

	public String getPassword() {
		return hxModel.getPwd();
	}

	public void setPassword(String password) {
		hxModel.savePassword(password);
	}

	public boolean isLogined() {
		String hxId = getHXId();
		// Needs a stored id and a stored password, and the SDK's current user must equal that id.
		return hxId != null && getPassword() != null && hxId.equals(EMChatManager.getInstance().getCurrentUser());
	}

	public void logout(final EMCallBack callback) {
		// Clearing the stored password first makes isLogined false right away, even if the SDK
		// logout later fails.
		setPassword(null);
		EMChatManager.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				if (notifier != null) {
					// Notifications are cleared and the counters reset only after a successful
					// logout.
					notifier.reset();
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(int code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}
		});
	}

	/**
	 * Returns null when the activity manager or the process list is unavailable, or when no entry
	 * matches this process's pid.
	 */
	private String currentProcessName() {
		ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}
}
