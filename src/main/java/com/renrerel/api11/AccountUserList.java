package com.renrerel.api11;

/**
 * A list an account has chosen: its name and its (int) list id.
 */
public class AccountUserList {
	private String mName;
	private int mId;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
}
