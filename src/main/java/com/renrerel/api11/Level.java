package com.renrerel.api11;

import android.content.Context;
import android.content.SharedPreferences;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * The player's level, experience, skill points and hidden switches, kept in the SharedPreferences
 * "lvSystem" (the same store BackupActivity restores into). Experience counts within the current
 * level; reaching level * 100 moves up one level.
 */
public class Level {
	private static final int PP_NIGHT_HEAD_MAX = 5;
	private static final int PP_MULTIPLE_MAX = 15;

	private SharedPreferences setting;
	private TwitterNotification notification;

	private int level;
	private int experience;
	private boolean eps;
	private boolean airFav;
	private boolean toggle;
	private boolean vuvuzela;

	public int PP_nightHead;
	public int PP_multiple;

	/**
	 * Without a notification; used where only the switches are read or written.
	 */
	public Level(Context context) {
		setting = context.getSharedPreferences("lvSystem", 0);
		level = setting.getInt("level", 1);
		experience = setting.getInt("experience", 0);
		PP_nightHead = setting.getInt("PP_nightHead", PP_NIGHT_HEAD_MAX);
		PP_multiple = setting.getInt("PP_multiple", PP_MULTIPLE_MAX);
		eps = setting.getBoolean("eps", false);
		airFav = setting.getBoolean("AirFav", false);
		toggle = setting.getBoolean("toggle", false);
		vuvuzela = setting.getBoolean("vuvuzela", false);
	}

	/**
	 * The notification announces level-ups and shows the experience.
	 */
	public Level(Context context, TitlePageIndicator indicator,
			TwitterNotification n) {
		this(context);
		notification = n;
	}

	public int getLv() {
		return level;
	}

	/**
	 * Experience needed to leave the current level.
	 */
	private int need() {
		return level * 100;
	}

	/**
	 * Adds experience; each level reached refills both PP, is announced and saved. Called on the
	 * main thread and on Command's worker threads (TwitterNotification is thread-safe).
	 */
	public void add(int exp) {
		experience += exp;
		boolean levelUp = false;
		while (experience >= need()) {
			experience -= need();
			level++;
			levelUp = true;
		}
		if (levelUp) {
			PP_nightHead = PP_NIGHT_HEAD_MAX;
			PP_multiple = PP_MULTIPLE_MAX;
			notification.show("レベルアップ！ Lv" + level);
			save();
		}
	}

	/**
	 * Writes the whole state to the store.
	 */
	public void save() {
		SharedPreferences.Editor edit = setting.edit();
		edit.putInt("level", level);
		edit.putInt("experience", experience);
		edit.putInt("PP_nightHead", PP_nightHead);
		edit.putInt("PP_multiple", PP_multiple);
		edit.putBoolean("eps", eps);
		edit.putBoolean("AirFav", airFav);
		edit.putBoolean("toggle", toggle);
		edit.putBoolean("vuvuzela", vuvuzela);
		edit.commit();
	}

	public void showExp() {
		notification.show("Lv " + level + " EXP " + experience + " / " + need());
	}

	public boolean getEps() {
		return eps;
	}

	/**
	 * Stored at once, so the level text is used only once even without a save.
	 */
	public void setEps(boolean flag) {
		eps = flag;
		setting.edit().putBoolean("eps", flag).commit();
	}

	// skills unlocked by level
	public boolean directReply() { return level >= 10; }

	public boolean MilkyWay() { return level >= 20; }

	public boolean introduce() { return level >= 30; }

	public boolean Multiple() { return level >= 40; }

	// hidden switches, set on SecretActivity
	/**
	 * Favourites are only shown, never sent.
	 */
	public boolean AirFav() {
		return airFav;
	}

	/**
	 * True keeps a favourite on a second tap.
	 */
	public boolean toggle() {
		return toggle;
	}

	/**
	 * The paste button appends a vuvuzela's noise.
	 */
	public boolean vuvuzela() {
		return vuvuzela;
	}

	public void setAirFav(boolean flag) {
		airFav = flag;
	}

	public void setToggle(boolean flag) {
		toggle = flag;
	}

	public void setVuvuzela(boolean flag) {
		vuvuzela = flag;
	}
}
