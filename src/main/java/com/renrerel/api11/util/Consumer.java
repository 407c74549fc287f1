/*
 * Supplies the OAuth consumer key and secret, taken from the app's default preferences when they
 * hold a letters-and-digits value and from the built-in defaults otherwise. Each call rereads the
 * preferences.
 */
package com.renrerel.api11.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrerel.api11.ShootingStarApplication;

public class Consumer {
	/**
	 * Fallback used when the stored value is absent or fails the check.
	 */
	private static String defaultConsumerKey = "YOUR_CONSUMER_KEY";
	private static String defaultConsumerSecret = "YOUR_CONSUMER_SECRET";

	/**
	 * 設定のconsumerKeyを返す（不正な値ならデフォルトを返す）
	 */
	public static String consumerKey() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ShootingStarApplication
						.getInstance());
		String tmp = pref.getString("consumerkey", defaultConsumerKey);
		// Any character outside A–Z, a–z and 0–9 rejects the whole value, so a stored "abc-123" or
		// an empty string yields the default.
		if (!tmp.matches("^[a-zA-Z0-9]+$")) {
			tmp = defaultConsumerKey;
		}
		return tmp;
	}

	/**
	 * 設定のconsumerSecretを返す（不正な値ならデフォルトを返す）
	 */
	public static String consumerSecret() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ShootingStarApplication
						.getInstance());
		String tmp = pref.getString("consumersecret", defaultConsumerSecret);
		if (!tmp.matches("^[a-zA-Z0-9]+$")) {
			tmp = defaultConsumerSecret;
		}
		return tmp;
	}
}
