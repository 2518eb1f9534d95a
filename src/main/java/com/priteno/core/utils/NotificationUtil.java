/*
 * Posts a status-bar notification that opens the given activity Intent when tapped, dismisses
 * itself on tap and uses the default sound, vibration and lights.
 */
package com.priteno.core.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationUtil {
	private NotificationManager manager;
	private Context mContext;

	public NotificationUtil(Context mContext) {
		this.mContext = mContext;
		manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notifyMsg(int icon, String title, String content, int notifyId,
			Intent intent) {
		Notification notification = new Notification(icon, title,
				System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
				notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(mContext.getApplicationContext(),
				title, content, pendingIntent);
		// Plain assignment makes auto-cancel the only flag set.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		// Reusing a notifyId updates the existing notification instead of adding another.
		manager.notify(notifyId, notification);
	}

}
