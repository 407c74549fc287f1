/*
 * Builds web links for a tweet id or screen name, picking one of two sites by the "favstarcancel"
 * preference, read anew on each call.
 */
package com.renrerel.api11.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrerel.api11.ShootingStarApplication;

public class favstar {
	public static boolean get(){
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ShootingStarApplication
						.getInstance());
		// Unset means false, which selects the favstarfm links.
		return pref.getBoolean("favstarcancel", false);
	}
	private static String aclog(){
		return "http://favlog.example";
	}
	private static String favstarfm(){
		return "http://ja.favstar.fm";
	}
	public static String url(final long id){
		return get() ? (aclog()+"/i/"+id) : (favstarfm()+"/t/"+id);
	}
	public static String url(final String screenName){
		return get() ? (aclog()+"/"+screenName+"/timeline") : (favstarfm()+"/users/"+screenName+"/recent");
	}
}
