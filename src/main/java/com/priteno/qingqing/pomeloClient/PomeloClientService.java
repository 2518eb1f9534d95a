/*
 * Android service that brings up the shared PomeloHelper: onCreate makes sure the static helper
 * exists, each onStartCommand initialises it with the socket URL and port from resources and the
 * current chat user, and onDestroy asks PomeloCmdManager to exit, ignoring the reply.
 */
package com.priteno.qingqing.pomeloClient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.easemob.chat.EMChatManager;
import com.priteno.qingqing.R;
import com.valtano.netease.pomelo.DataCallBack;

import org.json.JSONObject;

public class PomeloClientService extends Service {
	/**
	 * Shared static helper, created once by getPomeloHelper() and kept by onCreate.
	 */
	public static PomeloHelper pomeloHelper;

	public PomeloClientService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means binding offers no interface; the service works through start calls.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		getPomeloHelper();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		pomeloHelper.init(this, getResources().getString(R.string.socketUrl),
				getResources().getInteger(R.integer.socketPort),
				EMChatManager.getInstance().getCurrentUser());
		// START_STICKY has the system restart the service after it is killed, which runs
		// onStartCommand and so init again.
		return START_STICKY;
	}

	public static PomeloHelper getPomeloHelper() {
		if (pomeloHelper == null) {
			pomeloHelper = new PomeloHelper();
		}
		return pomeloHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PomeloCmdManager.getInstance().exit(this, new DataCallBack() {
			@Override
			public void responseData(JSONObject message) {

			}
		});
	}
}
