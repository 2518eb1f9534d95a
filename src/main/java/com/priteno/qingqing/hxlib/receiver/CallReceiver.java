/*
 * BroadcastReceiver that only logs each received intent's "type" and "from" string extras at info
 * level; it takes no other action.
 */
package com.priteno.qingqing.hxlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {
	private static final String TAG = "CallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "incoming " + intent.getStringExtra("type") + " call from " + intent.getStringExtra("from"));
	}
}
