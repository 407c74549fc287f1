package com.renrerel.api11;

import java.util.ArrayList;
import java.util.List;

import twitter4j.User;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the accounts kept in AccountHelper's database. Accounts are indexed in the
 * order they were added. Each method opens the database and closes it before returning.
 * The default account's user id is kept in the SharedPreferences "account"; the first account
 * added becomes the default, and while none is set (or the set one is gone) the first account is
 * the default.
 */
public class AccountManager {
	private static final String PREF_NAME = "account";
	private static final String KEY_DEFAULT_ID = "default_id";

	private static final String[] ACCOUNT_COLUMNS = { "user_id", "screen_name", "token", "token_secret" };
	private static final String[] USERLIST_COLUMNS = { "list_id", "name" };

	private Context mContext;
	private AccountHelper mAccountHelper;

	public AccountManager(Context context) {
		mContext = context;
		mAccountHelper = new AccountHelper(context);
	}

	/**
	 * Builds an account from the user's profile and its access token.
	 */
	public Account parseAccount(User user, String token, String tokenSecret) {
		return new Account(user.getId(), user.getScreenName(), token, tokenSecret);
	}

	public int getAccountsCount() {
		SQLiteDatabase db = mAccountHelper.getReadableDatabase();
		Cursor cursor = db.query(AccountHelper.TABLE_ACCOUNT, new String[] { "_id" }, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * @param index - place in the order the accounts were added
	 * @return the account with its lists, or null when there is no such account
	 */
	public Account getAccount(int index) {
		SQLiteDatabase db = mAccountHelper.getReadableDatabase();
		Cursor cursor = db.query(AccountHelper.TABLE_ACCOUNT, ACCOUNT_COLUMNS, null, null, null, null, "_id");
		Account account = null;
		if (cursor.moveToPosition(index)) {
			account = readAccount(db, cursor);
		}
		cursor.close();
		db.close();
		return account;
	}

	/**
	 * @return the default account, the first account when no default is stored, or null when
	 *         there are no accounts
	 */
	public Account getDefaultAccount() {
		long id = getPreferences().getLong(KEY_DEFAULT_ID, -1);
		SQLiteDatabase db = mAccountHelper.getReadableDatabase();
		Cursor cursor = db.query(AccountHelper.TABLE_ACCOUNT, ACCOUNT_COLUMNS, "user_id = ?",
				new String[] { String.valueOf(id) }, null, null, "_id");
		Account account = null;
		if (cursor.moveToFirst()) {
			account = readAccount(db, cursor);
		}
		cursor.close();
		db.close();
		if (account == null) {
			account = getAccount(0);
		}
		return account;
	}

	/**
	 * Makes the account at index (in the order added) the default.
	 */
	public void setDefaultAccount(int index) {
		Account account = getAccount(index);
		if (account != null) {
			getPreferences().edit().putLong(KEY_DEFAULT_ID, account.getId()).commit();
		}
	}

	/**
	 * Stores the account and its lists after the accounts already stored. The first account
	 * becomes the default.
	 */
	public void addAccount(Account account) {
		SQLiteDatabase db = mAccountHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user_id", account.getId());
		values.put("screen_name", account.getScreenName());
		values.put("token", account.getToken());
		values.put("token_secret", account.getTokenSecret());
		db.insert(AccountHelper.TABLE_ACCOUNT, null, values);
		insertUserLists(db, account);
		db.close();

		if (getAccountsCount() == 1) {
			setDefaultAccount(0);
		}
	}

	/**
	 * Removes the account with its lists and its blocked ids.
	 */
	public void delete(Account account) {
		SQLiteDatabase db = mAccountHelper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(account.getId()) };
		db.delete(AccountHelper.TABLE_ACCOUNT, "user_id = ?", args);
		db.delete(AccountHelper.TABLE_USERLIST, "user_id = ?", args);
		db.delete(AccountHelper.TABLE_BLOCK, "user_id = ?", args);
		db.close();
	}

	/**
	 * Replaces the stored lists of the account with its current lists.
	 */
	public void update(Account account) {
		SQLiteDatabase db = mAccountHelper.getWritableDatabase();
		db.delete(AccountHelper.TABLE_USERLIST, "user_id = ?", new String[] { String.valueOf(account.getId()) });
		insertUserLists(db, account);
		db.close();
	}

	/**
	 * Replaces the stored blocked user ids of the account.
	 */
	public void setBlockingUsers(long[] ids, Account account) {
		SQLiteDatabase db = mAccountHelper.getWritableDatabase();
		// One transaction, so a long block list is written at once.
		db.beginTransaction();
		try {
			db.delete(AccountHelper.TABLE_BLOCK, "user_id = ?", new String[] { String.valueOf(account.getId()) });
			for (int i = 0; i < ids.length; i++) {
				ContentValues values = new ContentValues();
				values.put("user_id", account.getId());
				values.put("blocked_id", ids[i]);
				db.insert(AccountHelper.TABLE_BLOCK, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Builds the account at the cursor's row and loads its lists.
	 */
	private Account readAccount(SQLiteDatabase db, Cursor cursor) {
		Account account = new Account(cursor.getLong(cursor.getColumnIndex("user_id")),
				cursor.getString(cursor.getColumnIndex("screen_name")),
				cursor.getString(cursor.getColumnIndex("token")),
				cursor.getString(cursor.getColumnIndex("token_secret")));

		List<AccountUserList> lists = new ArrayList<AccountUserList>();
		Cursor c = db.query(AccountHelper.TABLE_USERLIST, USERLIST_COLUMNS, "user_id = ?",
				new String[] { String.valueOf(account.getId()) }, null, null, null);
		while (c.moveToNext()) {
			AccountUserList list = new AccountUserList();
			list.setId(c.getInt(c.getColumnIndex("list_id")));
			list.setName(c.getString(c.getColumnIndex("name")));
			lists.add(list);
		}
		c.close();
		account.setUserLists(lists);
		return account;
	}

	private void insertUserLists(SQLiteDatabase db, Account account) {
		List<AccountUserList> lists = account.getUserLists();
		for (int i = 0; i < lists.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("user_id", account.getId());
			values.put("list_id", lists.get(i).getId());
			values.put("name", lists.get(i).getName());
			db.insert(AccountHelper.TABLE_USERLIST, null, values);
		}
	}
}
