/*
 * Holds the app's fixed values in nested holder classes grouped by use, so callers refer to them
 * as Constants.GROUP.NAME. Every value is a literal except the storage paths, which are built from
 * the external storage directory when their nested class is first initialized. Numeric codes are
 * kept in separate ranges per group, and string keys are kept distinct within each group.
 */
package com.priteno.core.configs;

import android.os.Environment;

public class Constants {
	/**
	 * ANIMATION_* codes run 1 to 4, while NO_ANIMATION and OPEN_FRAGMENT are both 0 and
	 * CLOSE_FRAGMENT equals ANIMATION_RIGHT_IN, so animation and fragment codes must only be
	 * compared within their own kind.
	 */
	public static final class DEFAULTS {
		public static final int BOTTOM_FUN_MENU_NUM = 3;
		public static final int ANIMATION_RIGHT_IN = 1;
		public static final int ANIMATION_RIGHT_OUT = 2;
		public static final int ANIMATION_BOTTOM_IN = 3;
		public static final int ANIMATION_BOTTOM_OUT = 4;
		public static final int OPEN_FRAGMENT = 0;
		public static final int CLOSE_FRAGMENT = 1;
		public static final int NO_ANIMATION = 0;
		public static final String LIST_IMAGEVIEW = "img";
		public static final String LIST_IMAGEVIEW_ACTIVE = "img_active";
		public static final String LIST_TEXT = "text";
		public static final String LIST_INDEX = "index";
		public static final String LIST_TAG = "tag";
		public static final String LMODE_NEW_INSTALL = "lmode_new_install";
		/**
		 * Read from Environment once, when DEFAULTS is initialized; if external storage is
		 * /storage/emulated/0, ROOT_PATH becomes /storage/emulated/0/qingqing_cache and PATH_IMAGE
		 * adds /images to that.
		 */
		public static final String ROOT_PATH = Environment
				.getExternalStorageDirectory().toString()
				+ "/qingqing_cache";
		public static final String PATH_IMAGE = ROOT_PATH + "/images";
		/**
		 * Sex and passport types are string codes, so they are compared with equals, not as
		 * numbers.
		 */
		public static final String SEX_MALE = "1";
		public static final String SEX_FEMALE = "0";
		public static final String PASSPORT_TYPE01 = "1";
		public static final String PASSPORT_TYPE02 = "2";
		public static final String PASSPORT_TYPE03 = "3";
		public static final String PASSPORT_TYPE04 = "4";
	}

	/**
	 * Every value from 10000 to 10011 is used exactly once, not in numeric order (SPLASH_LOGIN is
	 * 10005), so a new request code should start at 10012 to stay unique.
	 */
	public static final class ACTIVITY_REQUEST {
		public static final String ACTIVITY_REQUEST_CODE = "activityRequestCode";
		public static final String LOGIN_REQUEST_CODE = "requestCode";
		public static final String LOGIN_RESULT = "loginResult";
		public static final int PROFILE_LOGIN = 10000;
		public static final int USER_REGISTER = 10001;
		public static final int USER_FIND_PASSWORD = 10002;
		public static final int SPLASH_LOGIN = 10005;

		public static final int CODE_REQUEST_SELECT_IMAGE = 10003;
		public static final int CODE_REQUEST_CAPTURE_IMAGE = 10004;
		public static final int CODE_REQUEST_CROP_IMAGE = 10006;

		public static final int CODE_REQUEST_SELECT_VIDEO = 10007;
		public static final int CODE_REQUEST_SELECT_VOICE = 10008;
		public static final int CODE_REQUEST_RECORD_VOICE = 10009;
		public static final int CODE_REQUEST_RECORD_VIDEO = 10010;

		public static final int CODE_REQUEST_SELECT_MEDIA = 10011;

	}

	/**
	 * Held as strings, so a numeric code matches only after conversion to the same decimal text.
	 */
	public static final class ERROR_CODE {
		public static final String EXPIRE_LOGIN_ERROR = "1000001";
		public static final String EXPIRE_TIME_ERROR = "1000015";
	}

	/**
	 * Connection states use 1001 to 1003 and message events 8001 to 8010, so both sets can be
	 * handled in one switch without clashing.
	 */
	public static final class SOCKET_INFO {
		public static final int CONNECT_ERROR = 1001;
		public static final int DIS_CONNECT = 1002;
		public static final int CONNECT_SUCCESS = 1003;

		public static final int MSG_START_MATCH_USER = 8001;
		public static final int MSG_MATCH_USER_RESULT = 8002;
		public static final int MSG_STOP_MATCH_USER = 8003;
		public static final int MSG_START_MATCH_SERVER = 8004;
		public static final int MSG_MATCH_SERVER_RESULT = 8005;
		public static final int MSG_ALI_PAY_RESULT = 8006;
		public static final int MSG_STOP_MATCH_SERVER = 8007;
		public static final int SEND_CHARGE_APPLY = 8008;
		public static final int SWITCH_MATCH_USER = 8009;
		public static final int START_CHAT_MSG = 8010;
		

	}

	/**
	 * Every value is a distinct key string, so entries stored under different constants never
	 * overwrite each other.
	 */
	public static final class USERSHARE {
		public static final String UID = "userAccount_share";
		public static final String UPASS = "userPass_share";
		public static final String UIMPASS = "userAccount_impassword";
		public static final String UTOKEN = "userAccount_token";
		public static final String USESSION = "userSession_share"; // user Session
		public static final String USERID = "userAccount_ID"; // user ID
		public static final String USHARE = "userinfo_share_prefrence";
		public static final String ULOGINRESULT = "user_login_result";
		public static final String LOGIN_USER_TEL = "user_login_tel";
		public static final String LOGIN_USER_NAME = "user_login_name";
		public static final String LOGIN_USER_IMAGEE = "user_login_image";
		public static final String USER_INFO_ID = "user_info_id";
		public static final String USER_REAL_NAME = "user_real_name";
		public static final String USER_IS_AGENCY = "user_is_agency";
		public static final String USER_PASSPORT_TYPE = "user_passport_type";
		public static final String USER_PASSPORT_NUM = "user_passport_num";
		public static final String USER_SEX = "user_sex";
		public static final String USER_PASSWORD_QUESTION = "user_password_question";
		public static final String USER_PASSWORD_ANSWER = "user_password_answer";
		public static final String USERADDRESS = "user_address";
	}

	/**
	 * NOTIFY_MSG_USERNAME and APPLY_USERNAME are the reserved names UserManager.getUser checks;
	 * UserUtils repeats their values as literals, so changing them here does not update that
	 * check.
	 */
	public static final class HX_CONSTANTS {
		public static final String NOTIFY_MSG_USERNAME = "item_notify"; // system notify message
		public static final String APPLY_USERNAME = "item_apply"; // apply to be friend
		public static final String CHAT_ROOM = "item_chatroom"; // Chat Room message
		public static final String GROUP_USERNAME = "item_groups"; // group message
		public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";// voice
		public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";// video
		/**
		 * These three charge entries share one comment but hold three different strings.
		 */
		public static final String MESSAGE_APPLY_CHARGE = "is_apply_charge";// 申请扣费
		public static final String MESSAGE_APPLY_CHARGE_RESULT_FLAG = "is_apply_charge_result";// 申请扣费
		public static final String MESSAGE_APPLY_CHARGE_RESULT = "apply_charge_result";// 申请扣费
		public static final String ACCOUNT_REMOVED = "account_removed";
		public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
		/**
		 * The int codes here sit in the 9000s apart from CHARGE_CALL_REQUEST at 1900, and none
		 * repeats another in this group.
		 */
		public static final int MESSAGE_SWITCH_USER = 9005; //切换对话user
		

		public static final int CHARGE_CALL_START = 9002;
		public static final int CHARGE_CALL_CONNECTED = 9001;
		public static final int CHARGE_CALL_CANCEL = 9003;

		public static final int CHARGE_CALL_VOICE_CONNECTED = 9006;
		public static final int CHARGE_CALL_VOICE_CHARGE_START = 9007;
		public static final int CHARGE_CALL_VOICE_CHARGE_CANCEL_ERROR = 9008;

		public static final int CHARGE_CHECK_PAY_USER_ID = 9009; // 支付方ID
		public static final int CHARGE_RETURN_PAY_USER_ID = 9010; // 返回支付方ID
		public static final int FINISH_VOICE_CHARGE = 9011;

		public static final int CHARGE_CALL_REQUEST = 1900; // 扣费提示信息

	}
	
	public static final class REFRESH_TIME {
		public static final String TALKER_ORDER_REFRESH_TIME = "talkerOrderRefreshTime"; // 约聊者
		public static final String LISTENER_ORDER_REFRESH_TIME = "listenerOrderRefreshTime"; // 倾听者刷新时间
	}
	
	
	/**
	 * CAMERA_FOLDER_PATH and TEMP_FOLDER_PATH repeat the literal /DCIM rather than using
	 * DCIM_FOLDER, so changing DCIM_FOLDER leaves them as they are; with storage at
	 * /storage/emulated/0 they become /storage/emulated/0/DCIM/video and
	 * /storage/emulated/0/DCIM/video/Temp. The RESOLUTION_*_VALUE codes order low 0, medium 1,
	 * high 2 in step with the sizes 180, 500 and 1300. VIDEO_CONTENT_URI is the Android media
	 * store URI for videos on external storage.
	 */
	public static final class VIDEO_CONSTANTS {
		/** The Constant UPLOAD_MEDIA_SIZE. */
		public static final int UPLOAD_MEDIA_SIZE = 60;

		/** The Constant TEMP_FOLDER. */
		public static final String TEMP_FOLDER = "/Temp";

		/** The Constant CAMERA_FOLDER. */
		public static final String CAMERA_FOLDER = "/video";

		/** The Constant IMAGE_EXTENSION. */
		public static final String IMAGE_EXTENSION = ".jpg";

		/** The Constant KEY_DELETE_FOLDER_FROM_SDCARD. */
		public static final String KEY_DELETE_FOLDER_FROM_SDCARD = "deleteFolderFromSDCard";

		/** The Constant CAMERA_FOLDER_PATH. */
		public static final String CAMERA_FOLDER_PATH = Environment
				.getExternalStorageDirectory().toString()
				+ "/DCIM"
				+ CAMERA_FOLDER;

		/** The Constant TEMP_FOLDER_PATH. */
		public static final String TEMP_FOLDER_PATH = Environment
				.getExternalStorageDirectory().toString()
				+ "/DCIM"
				+ CAMERA_FOLDER + TEMP_FOLDER;
		/** The Constant TAG_SAVE_FRAME. */
		public static final String TAG_SAVE_FRAME = "saveFrame";
		/** The Constant RESOLUTION_HIGH. */
		public static final int RESOLUTION_HIGH = 1300;

		/** The Constant RESOLUTION_MEDIUM. */
		public static final int RESOLUTION_MEDIUM = 500;

		/** The Constant RESOLUTION_LOW. */
		public static final int RESOLUTION_LOW = 180;
		/**
		 * This code is used for defining the video resolution.
		 */
		public static final int RESOLUTION_HIGH_VALUE = 2;

		/**
		 * This code is used for defining the video resolution.
		 */
		public static final int RESOLUTION_MEDIUM_VALUE = 1;

		/**
		 * This code is used for defining the video resolution.
		 */
		public static final int RESOLUTION_LOW_VALUE = 0;
		/** The Constant FILE_START_NAME. */
		public static final String FILE_START_NAME = "VMS_";
		/** The Constant VIDEO_CONTENT_URI. */
		public static final String VIDEO_CONTENT_URI = "content://media/external/video/media";

		/** The Constant VIDEO_EXTENSION. */
		public static final String VIDEO_EXTENSION = ".mp4";

		/** The Constant DCIM_FOLDER. */
		public static final String DCIM_FOLDER = "/DCIM";
	
		
		/**
		 * RECEIVER_ACTION_SAVE_FRAME is this value followed by .intent.action.SAVE_FRAME.
		 */
		public static final String RECEIVER_CATEGORY_SAVE_FRAME = "com.javacv.recorder";

		/** The Constant RECEIVER_ACTION_SAVE_FRAME. */
		public static final String RECEIVER_ACTION_SAVE_FRAME = "com.javacv.recorder.intent.action.SAVE_FRAME";
		
		public static final String METADATA_REQUEST_BUNDLE_TAG = "requestMetaData";

	}
	
}
