// Stands in for the Easemob SDK's file message body: remote address, secret and local download path.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

public class FileMessageBody extends MessageBody implements Parcelable {

	private final String fileName;
	private final String localUrl;
	private final String remoteUrl;
	private final String secret;

	FileMessageBody(String fileName, String localUrl, String remoteUrl, String secret) {
		this.fileName = fileName;
		this.localUrl = localUrl;
		this.remoteUrl = remoteUrl;
		this.secret = secret;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	@Override
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("fileName", fileName);
		json.put("remoteUrl", remoteUrl);
		json.put("secret", secret);
		return json;
	}

	@Override
	public String toString() {
		return "file:\"" + fileName + "\"";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(localUrl);
		dest.writeString(remoteUrl);
		dest.writeString(secret);
	}

	public static final Parcelable.Creator<FileMessageBody> CREATOR = new Parcelable.Creator<FileMessageBody>() {
		@Override
		public FileMessageBody createFromParcel(Parcel in) {
			return new FileMessageBody(in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public FileMessageBody[] newArray(int size) {
			return new FileMessageBody[size];
		}
	};
}
