// Stands in for the Easemob SDK's text message body.
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("message", message);
		return json;
	}

	@Override
	public String toString() {
		return "txt:\"" + message + "\"";
	}
}
