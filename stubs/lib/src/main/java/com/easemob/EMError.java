// Stands in for the Easemob SDK's error codes.
package com.easemob;

public class EMError {

	public static final int GENERAL_ERROR = 1;
	public static final int UNABLE_CONNECT_TO_SERVER = 2;
	public static final int INVALID_PASSWORD_USERNAME = 3;
	public static final int USER_REMOVED = 4;
	public static final int CONNECTION_CONFLICT = 5;
}
