/*
 * Holds username, nick and avatar key strings as mutable instance fields.
 */
package com.easemob.applib.model.po;

public class HXUser {
	public  String userName="username";
	public  String COLUMN_NAME_NICK = "nick";
	public  String COLUMN_NAME_AVATAR = "avatar";
}
