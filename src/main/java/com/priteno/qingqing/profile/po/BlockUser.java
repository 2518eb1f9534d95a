/*
 * Mutable record of one block entry. BlockUserListAdapter shows blockUserNick when it is not
 * blank, otherwise blockUser, and stores blockUser as the row tag.
 */
package com.priteno.qingqing.profile.po;

public class BlockUser {
	/**
	 * The boxed id stays null until set.
	 */
	private Integer id;
	private String optUser;
	private String blockUser;
	private String blockUserNick;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getOptUser() {
		return optUser;
	}

	public void setOptUser(String optUser) {
		this.optUser = optUser;
	}

	public String getBlockUser() {
		return blockUser;
	}

	public void setBlockUser(String blockUser) {
		this.blockUser = blockUser;
	}

	public String getBlockUserNick() {
		return blockUserNick;
	}

	public void setBlockUserNick(String blockUserNick) {
		this.blockUserNick = blockUserNick;
	}
}
