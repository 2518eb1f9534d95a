/*
 * Mutable holder for one TalkExtPojo, a list of TalkPicPojos, a list of TalkAttitudeExtPojos and
 * one MyAttitudeExtPojo, with plain accessors and no checks, so each field stays null until set.
 */
package com.priteno.qingqing.moment.po;

import java.util.List;

public class FreshNewsItem {
	private TalkExtPojo talkExtPojo;
	/**
	 * The setters keep the list passed in, not a copy, so later changes the caller makes to that
	 * list show through the getter.
	 */
	private List<TalkPicPojos> talkPicPojosList;
	private List<TalkAttitudeExtPojos> talkAttitudeList;
	private MyAttitudeExtPojo myAttitudeExtPojo;

	public TalkExtPojo getTalkExtPojo() {
		return talkExtPojo;
	}

	public void setTalkExtPojo(TalkExtPojo talkExtPojo) {
		this.talkExtPojo = talkExtPojo;
	}

	public List<TalkPicPojos> getTalkPicPojosList() {
		return talkPicPojosList;
	}

	public void setTalkPicPojosList(List<TalkPicPojos> talkPicPojosList) {
		this.talkPicPojosList = talkPicPojosList;
	}

	public List<TalkAttitudeExtPojos> getTalkAttitudeList() {
		return talkAttitudeList;
	}

	public void setTalkAttitudeList(List<TalkAttitudeExtPojos> talkAttitudeList) {
		this.talkAttitudeList = talkAttitudeList;
	}

	public MyAttitudeExtPojo getMyAttitudeExtPojo() {
		return myAttitudeExtPojo;
	}

	public void setMyAttitudeExtPojo(MyAttitudeExtPojo myAttitudeExtPojo) {
		this.myAttitudeExtPojo = myAttitudeExtPojo;
	}

}
