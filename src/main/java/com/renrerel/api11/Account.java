package com.renrerel.api11;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored Twitter account: the user id, the screen name, the access token and its secret, and
 * the lists chosen for it.
 */
public class Account {
	private long mId;
	private String mScreenName;
	private String mToken;
	private String mTokenSecret;
	private List<AccountUserList> mUserLists = new ArrayList<AccountUserList>();

	public Account(long id, String screenName, String token, String tokenSecret) {
		mId = id;
		mScreenName = screenName;
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	/**
	 * @return the user id of the account
	 */
	public long getId() {
		return mId;
	}

	public String getScreenName() {
		return mScreenName;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public List<AccountUserList> getUserLists() {
		return mUserLists;
	}

	public void setUserLists(List<AccountUserList> userLists) {
		mUserLists = userLists;
	}
}
