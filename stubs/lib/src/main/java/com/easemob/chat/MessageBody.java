// Stands in for the Easemob SDK's message body base.
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;

public abstract class MessageBody {

	abstract JSONObject toJson();
}
