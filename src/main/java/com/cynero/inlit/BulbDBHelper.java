/*
 * Opens the SQLite file Bulbs.db at version 1, creating it on first use, and builds the single
 * bulb table that BulbDBManager reads and writes.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BulbDBHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_TAG_TABLE = "bulb";
	public static final String DATABASE_TAG_PKID = "pkid";
	public static final String DATABASE_TAG_HWID = "hwid";
	public static final String DATABASE_TAG_TITLE = "title";
	public static final String DATABASE_TAG_DATA = "data";
	
	private static final String DATABASE_NAME = "Bulbs.db";
	private static final int DATABASE_VER = 1;
		
	/**
	 * BulbDBManager's positional INSERT depends on the column order pkid, hwid, title, data;
	 * Bulb.mSWID has no column and is not stored.
	 */
	private static final String DATABASE_NEW_TABLE_STRING_FORMATER = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s TEXT, %s INTEGER)";
	
	public BulbDBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VER);		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(DATABASE_NEW_TABLE_STRING_FORMATER, DATABASE_TAG_TABLE, DATABASE_TAG_PKID, DATABASE_TAG_HWID, DATABASE_TAG_TITLE, DATABASE_TAG_DATA));
        
	}

	/**
	 * SQLiteOpenHelper calls this only when DATABASE_VER is above the version stored in an
	 * existing file; the table is left as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
}
