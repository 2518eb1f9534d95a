/*
 * Extends the serializable OrderPojo with a boxed id and the talker and listener avatar strings.
 * It declares its own serialVersionUID, so its serialized form is versioned apart from the parent.
 */
package com.priteno.qingqing.profile.po;

public class OrderExtPojo extends OrderPojo {
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String talkerAvatar;
	private String listenerAvatar;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTalkerAvatar() {
		return talkerAvatar;
	}

	public void setTalkerAvatar(String talkerAvatar) {
		this.talkerAvatar = talkerAvatar;
	}

	public String getListenerAvatar() {
		return listenerAvatar;
	}

	public void setListenerAvatar(String listenerAvatar) {
		this.listenerAvatar = listenerAvatar;
	}
}
