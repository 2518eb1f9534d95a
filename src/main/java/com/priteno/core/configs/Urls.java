/*
 * Builds server endpoint URLs from one base address held by a lazily created shared instance.
 * initUrlsContext sets the base, and every getter returns that base with a fixed path appended,
 * computed fresh on each call so a new base applies at once. Before initUrlsContext runs the base
 * is null, and Java string concatenation then yields paths such as null/status/login.
 */
package com.priteno.core.configs;

public class Urls {
	/**
	 * Created by the first getInstance call and reused on every later call.
	 */
	private static Urls urls;
	/**
	 * Set only by initUrlsContext; since every path begins with a slash, a base that ends in one
	 * produces a double slash.
	 */
	private String baseUrls;

	public static Urls getInstance() {
		if (urls == null) {
			urls = new Urls();
		}
		return urls;
	}

	/**
	 * May be called again at any time; every later getter call uses the new base.
	 */
	public void initUrlsContext(String baseUrls) {
		this.baseUrls = baseUrls;
	}

	/**
	 * Returns the base exactly as stored, which is null before initUrlsContext.
	 */
	public String getBasicUlr() {
		return baseUrls;
	}

	/**
	 * The three login paths share the /status prefix with logoutUrl and getStatuList.
	 */
	public String getLoginUrl() {
		return baseUrls + "/status/login";
	}

	public String getLoginUrlByToken() {
		return baseUrls + "/status/login-by-token";
	}
	
	public String getLoginUrlWithThird() {
		return baseUrls + "/status/loginWithThird";
	}

	// =================register begin=======
	public String completeRegisterWithYhird() {
		return baseUrls + "/regist/completeWithThird";
	}

	public String checkSmsCode() {
		return baseUrls + "/regist/check-phone";
	}

	public String completeRegister() {
		return baseUrls + "/regist/complete";
	}

	// =================register end=======

	public String logoutUrl() {
		return baseUrls + "/status/logout";
	}

	/**
	 * Uploads go to /upload/picture, separate from the /user-pic/update path returned by
	 * getUserUpdateHead.
	 */
	public String uploadImage() {
		return baseUrls + "/upload/picture";
	}

	public String getTelCode() {
		return baseUrls + "/regist/send-code";
	}
	
	public String getCheckTelCode() {
		return baseUrls + "/check/send-msg";
	}
	
	public String getBundCheckTelCode() {
		return baseUrls + "/user/send-bund-msg";
	}
	
	/**
	 * Returns /user/check-bund-msg; getBundCheckTelCode returns the matching /user/send-bund-msg.
	 */
	public String changePhone() {
		return baseUrls + "/user/check-bund-msg";
	}

	/**
	 * Returns /check/check-phone, under the same /check prefix as getCheckTelCode.
	 */
	public String changePassword() {
		return baseUrls + "/check/check-phone";
	}

	public String getStatuList() {
		return baseUrls + "/status/query-list-all";
	}

	public String getUserData() {
		return baseUrls + "/user/query-detail";
	}

	public String getUserhead() {
		return baseUrls + "/user-pic/query-head";
	}

	public String getUserUpdateHead() {
		return baseUrls + "/user-pic/update";
	}

	/**
	 * getServiceList and queryTagList both return /tag/query-list-all, and getSelectedServiceList
	 * and queryTagSelectedList both return /tag-user/query-selected; editing one path leaves its
	 * twin unchanged.
	 */
	public String getServiceList() {
		return baseUrls + "/tag/query-list-all";
	}

	public String getSelectedServiceList() {
		return baseUrls + "/tag-user/query-selected";
	}

	public String setServiceTagChoosed() {
		return baseUrls + "/tag-user/update";
	}

	/**
	 * Same path as deleteTag.
	 */
	public String setServiceTagUnChoosed() {
		return baseUrls + "/tag-user/delete";
	}

	public String getLastestStatuUrl() {
		return baseUrls + "/status-user/query-last";
	}

	/**
	 * Same path as updateStatus.
	 */
	public String submitSelecteStatu() {
		return baseUrls + "/status-user/update";
	}

	public String submitToMatchUserId() {
		return baseUrls + "/match/status";
	}
	
	public String getServiceUserInfo() {
		return baseUrls + "/match/tag-info";
	}
	
	
	public String submitServiceStatu() {
		return baseUrls + "/tag-user/active";
	}
	
	public String toMatchUser() {
		return baseUrls + "/match/tag";
	}

	
	public String getMatchUserInfoUrl() {
		return baseUrls + "/match/status-info";
	}
	
	/**
	 * The GET endpoint UserManager.loadRemoteUserInfo calls; that caller expects a Base64-encoded
	 * JSON body.
	 */
	public String getUserInfo() {
		return baseUrls + "/user/query-other-detail";
	}

	public String updateUserDetail() {
		return baseUrls + "/user/update-detail";
	}

	public String queryOtherPhoto() {
		return baseUrls + "/user-pic/query-other-list";
	}

	public String deleteListPhoto() {
		return baseUrls + "/user-pic/delete-list";
	}

	// -----------------------------------分期提现
	
	
	public String queryAccount() {
		return baseUrls + "/account/query";
	}
	public String queryAccountLog() {
		return baseUrls + "/account-log/query-list";
	}
	
	public String queryBankList() {
		return baseUrls + "/withdrawals/bank/query-list";
	}

	/**
	 * Withdrawals are created at /withdrawals/insert, while the bank list sits under
	 * /withdrawals/bank.
	 */
	public String getCash() {
		return baseUrls + "/withdrawals/insert";
	}

	// --------------------------------------我要约

	public String createOrder() {
		return baseUrls + "/order/create";
	}

	public String cancelOrder() {
		return baseUrls + "/order/cancel";
	}

	/**
	 * Payment orders use the /deposit paths, not the /order paths used to create, cancel and
	 * complete orders.
	 */
	public String createPayOrder() {
		return baseUrls + "/deposit/update";
	}

	public String queryOrderStatu() {
		return baseUrls + "/deposit/query-status";
	}

	public String finishOrderStatu() {
		return baseUrls + "/order/complete";
	}

	public String queryOrder() {
		return baseUrls + "/order/query";
	}

	public String changePasswordByOld() {
		return baseUrls + "/user/change-by-old";
	}

	public String updateAccount() {
		return baseUrls + "/user/update-account";
	}

	public String createAppraise() {
		return baseUrls + "/appraise/create";
	}

	public String queryAppraise() {
		return baseUrls + "/appraise/query-list";
	}

	/**
	 * List form of the /user/query-other-detail path returned by getUserInfo.
	 */
	public String queryOtherUserInfoList() {
		return baseUrls + "/user/query-other-detail-list";
	}

	public String queryBlockUserList() {
		return baseUrls + "/black-list/query-list";
	}

	public String blockUser() {
		return baseUrls + "/black-list/block";
	}

	public String unblockUser() {
		return baseUrls + "/black-list/unblock";
	}

	public String getAppointmentList() {
		return baseUrls + "/appoint/query-list";
	}

	public String queryUserList() {
		return baseUrls + "/user-list/query-list";
	}

	/**
	 * Follow and unfollow share the /user-relations prefix with the follower, fan, count and
	 * friend lists.
	 */
	public String followUserUrl() {
		return baseUrls + "/user-relations/follow";
	}

	public String unFollowUserUrl() {
		return baseUrls + "/user-relations/unfollow";
	}

	public String viewAllFollwingUsers() {
		return baseUrls + "/user-relations/followers";
	}

	public String viewAllFolledFans() {
		return baseUrls + "/user-relations/fans";
	}

	public String getNotifyMsgList() {
		return baseUrls + "/msg/query-list";
	}

	/**
	 * Same path as getSelectedServiceList.
	 */
	public String queryTagSelectedList() {
		return baseUrls + "/tag-user/query-selected";
	}

	/**
	 * Same path as getServiceList.
	 */
	public String queryTagList() {
		return baseUrls + "/tag/query-list-all";
	}

	/**
	 * Same path as setServiceTagUnChoosed.
	 */
	public String deleteTag() {
		return baseUrls + "/tag-user/delete";
	}

	public String submitMatchRequests() {
		return baseUrls + "/match-active/update";
	}

	public String getFriendsNum() {
		return baseUrls + "/user-relations/all-count";
	}

	public String submitReport() {
		return baseUrls + "/tipoff/update";
	}

	public String sendGift() {
		return baseUrls + "/gift/update";
	}

	public String getFriendList() {
		return baseUrls + "/user-relations/friends";
	}

	/**
	 * Same path as submitSelecteStatu.
	 */
	public String updateStatus() {
		return baseUrls + "/status-user/update";
	}

	public String queryAreaVersion() {
		return baseUrls + "/area/query-version";
	}

	public String queryAreaList() {
		return baseUrls + "/area/query-list-all";
	}

	/**
	 * Like every getter here, this only builds the string; no request is made.
	 */
	public String queryServerTime() {
		return baseUrls + "/system-info/query-time-zone";
	}

	public String addUserMedia() {
		return baseUrls + "/user-media/add";
	}

	public String updateUserMedia() {
		return baseUrls + "/user-media/update";
	}

	public String getUserPhone() {
		return baseUrls + "/user/query-phone";
	}

	public String removeMedia() {
		return baseUrls + "/user-media/remove";
	}
	
	/**
	 * Talk paths split by prefix: /talk for posts, /talk-attitude for favours and /talk-response
	 * for comments.
	 */
	public String addNewMomentInfo() {
		return baseUrls + "/talk/insert";
	}
	
	public String getHotTopics() {
		return baseUrls + "/topic/query-list";
	}
	
	public String shareReward() {
		return baseUrls + "/social-share/reward";
	}
	
	public String getTalks() {
		return baseUrls + "/talk/query-list";
	}

	public String addTalkFavourAttitude() {
		return baseUrls + "/talk-attitude/insert";
	}
	
	public String removeTalkFavourAttitude() {
		return baseUrls + "/talk-attitude/delete";
	}
	
	public String saveComment() {
		return baseUrls + "/talk-response/insert";
	}
	
	public String getCommentList() {
		return baseUrls + "/talk-response/query-list";
	}
	
	public String deleteSingleComment() {
		return baseUrls + "/talk-response/delete";
	}
	
	public String deleteTalk() {
		return baseUrls + "/talk/delete";
	}
	

	/**
	 * Reads from /recommend, while queryRecommendTopics reads /topic-hot rather than the /topic
	 * path used by getHotTopics.
	 */
	public String queryRecommend() {
		return baseUrls + "/recommend/query-list-all";
	}
	public String queryRecommendTopics() {
		return baseUrls + "/topic-hot/query-list";
	}
	

	public String queryAllMessageList() {
		return baseUrls + "/talk/query-message-list";
	}
	
	
	public String getfavourList() {
		return baseUrls + "/talk-attitude/query-list-all";
	}
	
	
	public String reportIllegalTalk() {
		return baseUrls + "/tipoff/insert-tipoff-talk";
	}
	
	public String getMomentDetail() {
		return baseUrls + "/talk/query-info";
	}

	public String getAccountName() {
		return baseUrls + "/user/query-account";
	}

	/**
	 * Another /user query path, next to getAccountName and getUserPhone.
	 */
	public String getUserPrice() {
		return baseUrls + "/user/query-price";
	}


}
