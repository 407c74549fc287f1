package com.renrerel.api11;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

/**
 * The positive and negative (NG) words stored under one name, loaded from the database when the
 * list is made.
 */
public class KeywordList {
	private Context mContext;
	private String mName;
	private List<String> mPositiveWords = new ArrayList<String>();
	private List<String> mNegativeWords = new ArrayList<String>();

	public KeywordList(Context context, String name) {
		mContext = context;
		mName = name;
		new SettingDao(context).loadKeywordList(this, name);
	}

	public List<String> getPositiveWords() {
		return mPositiveWords;
	}

	public List<String> getNegativeWords() {
		return mNegativeWords;
	}

	/**
	 * Adds a positive word in memory only (used while loading).
	 */
	public void setPositiveWord(String word) {
		mPositiveWords.add(word);
	}

	/**
	 * Adds a negative word in memory only (used while loading).
	 */
	public void setNegativeWord(String word) {
		mNegativeWords.add(word);
	}

	/**
	 * Adds a positive word and stores it (type 1).
	 */
	public void addPositiveWord(String word) {
		mPositiveWords.add(word);
		new SettingDao(mContext).addWord(mName, 1, word);
	}

	/**
	 * Adds a negative word and stores it (type -1).
	 */
	public void addNegativeWord(String word) {
		mNegativeWords.add(word);
		new SettingDao(mContext).addWord(mName, -1, word);
	}

	/**
	 * Removes every copy of the word, positive or negative, from memory and from the database.
	 */
	public void delete(String word) {
		mPositiveWords.removeAll(Collections.singleton(word));
		mNegativeWords.removeAll(Collections.singleton(word));
		new SettingDao(mContext).remove(mName, word);
	}
}
