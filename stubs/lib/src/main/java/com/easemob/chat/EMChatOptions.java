// Stands in for the Easemob SDK's chat options; the notifications themselves are raised by the app's HXNotifier.
package com.easemob.chat;

public class EMChatOptions {

	private OnMessageNotifyListener notifyListener;
	private boolean showNotificationInBackground;

	public void setNotifyText(OnMessageNotifyListener listener) {
		this.notifyListener = listener;
	}

	public void setShowNotificationInBackgroud(boolean show) {
		this.showNotificationInBackground = show;
	}
}
