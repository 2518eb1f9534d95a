/*
 * Posts a single, repeatedly updated notification for incoming chat messages and plays a throttled
 * vibration and tone. The sender set and message counter grow with each message until reset clears
 * them and cancels the notification. An optional provider can override the title, ticker, text,
 * icon and launch intent; any null or zero value falls back to a default. init must run before
 * reset or any notification call, since they use appContext.
 */
package com.easemob.applib.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.util.HashSet;
import java.util.Set;

public class HXNotifier {

	public interface HXNotificationInfoProvider {

		String getDisplayedText(EMMessage message);

		String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		String getTitle(EMMessage message);

		int getSmallIcon(EMMessage message);

		Intent getLaunchIntent(EMMessage message);
	}

	/**
	 * Every message reuses this id, so each new message replaces the previous notification instead
	 * of adding another.
	 */
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "chat_messages";
	private static final long TONE_INTERVAL = 1000;

	protected Context appContext;
	protected HXNotificationInfoProvider notificationInfoProvider;
	/**
	 * Distinct senders since the last reset, passed to the provider as fromUsersNum.
	 */
	private final Set<String> fromUsers = new HashSet<String>();
	private int notificationNum;
	private long lastToneTime;

	public void init(Context context) {
		appContext = context;
	}

	public void setNotificationInfoProvider(HXNotificationInfoProvider provider) {
		notificationInfoProvider = provider;
	}

	public synchronized void reset() {
		fromUsers.clear();
		notificationNum = 0;
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ID);
	}

	public synchronized void onNewMsg(EMMessage message) {
		// Messages the SDK marks as silent produce neither a notification nor a sound.
		if (EMChatManager.getInstance().isSlientMessage(message)) {
			return;
		}
		sendNotification(message, false);
		viberateAndPlayTone(message);
	}

	protected synchronized void sendNotification(EMMessage message, boolean isForeground) {
		fromUsers.add(message.getFrom());
		// Example: three messages from two users after a reset give a default text of "3条新消息", and
		// the provider receives 2 users and 3 messages.
		notificationNum++;
		String appName = appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo()).toString();
		String title = appName;
		String ticker = message.getFrom();
		String text = notificationNum + "条新消息";
		int icon = 0;
		Intent launch = null;
		if (notificationInfoProvider != null) {
			String t = notificationInfoProvider.getTitle(message);
			title = t != null ? t : appName;
			String d = notificationInfoProvider.getDisplayedText(message);
			ticker = d != null ? d : ticker;
			String l = notificationInfoProvider.getLatestText(message, fromUsers.size(), notificationNum);
			text = l != null ? l : text;
			icon = notificationInfoProvider.getSmallIcon(message);
			launch = notificationInfoProvider.getLaunchIntent(message);
		}
		// A provider icon of 0 means none was given, so the app's own icon is used.
		if (icon == 0) {
			icon = appContext.getApplicationInfo().icon;
		}
		if (launch == null) {
			launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		}
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Android 8 and later require a channel before a notification can be posted.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(appContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(appContext);
		}
		builder.setSmallIcon(icon).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(text);
		if (!isForeground) {
			builder.setTicker(ticker);
		}
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Android 6 and later accept FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT lets each
			// notification replace the extras of the previous intent.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, launch, flags));
		}
		manager.notify(NOTIFY_ID, builder.build());
	}

	public void viberateAndPlayTone(EMMessage message) {
		if (message != null && EMChatManager.getInstance().isSlientMessage(message)) {
			return;
		}
		long now = System.currentTimeMillis();
		synchronized (this) {
			// Example: messages at 0 ms and 600 ms sound once; a third at 1000 ms sounds again,
			// because 1000 - 0 is not below 1000. Only the check-and-set is locked, so two threads
			// cannot both pass within one interval.
			if (now - lastToneTime < TONE_INTERVAL) {
				return;
			}
			lastToneTime = now;
		}
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			// Pattern is a 0 ms wait, 180 ms vibration, 80 ms pause and 120 ms vibration. The -1
			// means the pattern does not repeat.
			vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
		}
		Ringtone ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
