package com.renrerel.api11;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the keyword rows SettingDao reads ("word"), the accounts in the order
 * they were added ("account"), each account's chosen lists ("userlist") and its blocked user ids
 * ("block"). Lists and blocks point to their account by its user id.
 */
public class AccountHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "shootingstar.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_WORD = "word";
	public static final String TABLE_ACCOUNT = "account";
	public static final String TABLE_USERLIST = "userlist";
	public static final String TABLE_BLOCK = "block";

	public AccountHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_WORD + " (" 
				+ "name text, " 
				+ "type integer, " 
				+ "word text)");
		// _id grows with every insert, so ordering by it gives the order the accounts were added.
		db.execSQL("create table " + TABLE_ACCOUNT + " (" 
				+ "_id integer primary key autoincrement, " 
				+ "user_id integer, " 
				+ "screen_name text, " 
				+ "token text, " 
				+ "token_secret text)");
		db.execSQL("create table " + TABLE_USERLIST + " (" 
				+ "user_id integer, " 
				+ "list_id integer, " 
				+ "name text)");
		db.execSQL("create table " + TABLE_BLOCK + " (" 
				+ "user_id integer, " 
				+ "blocked_id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
