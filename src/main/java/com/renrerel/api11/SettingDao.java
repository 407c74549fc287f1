/*
 * Stores keyword rows of name, type and word in the word table of the database opened through
 * AccountHelper. loadKeywordList reads all rows for one name and feeds them to a KeywordList,
 * addWord inserts one row, and remove deletes matching rows. Each call opens the database, does
 * its work and closes it again, reusing the single static mDatabase field.
 */
package com.renrerel.api11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingDao {
	private static final String TABLE_NAME = "word";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_WORD = "word";
	private static final String[] WORD_COLUMNS = { COLUMN_WORD, COLUMN_NAME, COLUMN_WORD, COLUMN_TYPE };

	private static SQLiteDatabase mDatabase;
	private AccountHelper mAccountHelper;

	public SettingDao(Context context) {
		mAccountHelper = new AccountHelper(context);
	}

	public void loadKeywordList(KeywordList wordList, String name) {
		mDatabase = mAccountHelper.getReadableDatabase();
		String selection = COLUMN_NAME + " = ?";
		// String.valueOf turns a null name into the text "null", so the query then matches rows
		// stored under that text.
		Cursor cursor = mDatabase.query(TABLE_NAME, WORD_COLUMNS, selection, new String[] { String.valueOf(name) }, null, null, null);
		
		while (cursor.moveToNext()) {
			int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
			String word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
			
			// 1: positive word, -1: negative word
			if (type == 1) {
				wordList.setPositiveWord(word);
			} else if (type == -1) {
				wordList.setNegativeWord(word);
			}
		}
		
		cursor.close();
		mDatabase.close();
	}

	public void addWord(String name, int type, String word) {
		mDatabase = mAccountHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_WORD, word);
		// There is no duplicate check, so adding the same word twice stores two rows.
		mDatabase.insert(TABLE_NAME, null, values);
		
		mDatabase.close();
	}
	
	public boolean remove(String name, String str) {
		mDatabase = mAccountHelper.getWritableDatabase();
		
		String selection = COLUMN_WORD + " = ? and " + COLUMN_NAME + " = ?";
		// Deletes every row with both this word and this name, so duplicates are removed together.
		// Returns true when at least one row was deleted.
		int res = mDatabase.delete(TABLE_NAME, selection , new String[] { String.valueOf(str), String.valueOf(name) });
		
		mDatabase.close();
		return res > 0;
	}
}
