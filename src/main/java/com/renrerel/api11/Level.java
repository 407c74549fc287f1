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
	public static final int PP_NIGHT_HEAD_MAX = 5;
	public static final int PP_MULTIPLE_MAX = 15;

	private SharedPreferences setting;
	private TwitterNotification notification;

	private int level;
	private int experience;
	private boolean eps;

	public int PP_nightHead;
	public int PP_multiple;

	/**
	 * Without a notification; used where only the switches are read or written.
	 */
	public Level(Context context) {
		setting = context.getSharedPreferences("lvSystem", Context.MODE_PRIVATE);
		level = setting.getInt("level", 1);
		experience = setting.getInt("experience", 0);
		PP_nightHead = setting.getInt("PP_nightHead", PP_NIGHT_HEAD_MAX);
		PP_multiple = setting.getInt("PP_multiple", PP_MULTIPLE_MAX);
		eps = setting.getBoolean("eps", false);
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
	 * Writes level, experience and PP to the store; eps and the switches are stored when set.
	 */
	public void save() {
		SharedPreferences.Editor edit = setting.edit();
		edit.putInt("level", level);
		edit.putInt("experience", experience);
		edit.putInt("PP_nightHead", PP_nightHead);
		edit.putInt("PP_multiple", PP_multiple);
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

	// hidden switches, set on SecretActivity; read from the store and stored at once, so a screen
	// opened earlier sees each change and never writes an old value back
	/**
	 * Favourites are only shown, never sent.
	 */
	public boolean AirFav() {
		return setting.getBoolean("AirFav", false);
	}

	/**
	 * True keeps a favourite on a second tap.
	 */
	public boolean toggle() {
		return setting.getBoolean("toggle", false);
	}

	/**
	 * The paste button appends a vuvuzela's noise.
	 */
	public boolean vuvuzela() {
		return setting.getBoolean("vuvuzela", false);
	}

	public void setAirFav(boolean flag) {
		setting.edit().putBoolean("AirFav", flag).commit();
	}

	public void setToggle(boolean flag) {
		setting.edit().putBoolean("toggle", flag).commit();
	}

	public void setVuvuzela(boolean flag) {
		setting.edit().putBoolean("vuvuzela", flag).commit();
	}
}
