// Stands in for Umeng feedback's agent: holds the user's contact info and the one conversation.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {

	private final Conversation conversation;
	private UserInfo userInfo = new UserInfo();

	public FeedbackAgent(Context context) {
		conversation = new Conversation(context.getApplicationContext(), this);
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public Conversation getDefaultConversation() {
		return conversation;
	}
}
