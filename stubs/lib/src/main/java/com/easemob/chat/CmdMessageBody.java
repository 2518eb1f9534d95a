// Stands in for the Easemob SDK's command message body.
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;

public class CmdMessageBody extends MessageBody {

	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	@Override
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("action", action);
		return json;
	}

	@Override
	public String toString() {
		return "cmd:\"" + action + "\"";
	}
}
