/*
 * Keeps one shared SQLite handle in static fields and offers static read, insert, update and
 * delete calls on the bulb table. openBulbs must run before the others. While the handle is null,
 * the writes do nothing, queryBulb returns null, queryAll returns an empty list, and getBulbs
 * returns whatever list was last loaded, or null if none was. Rows are looked up by hwid, and
 * updated and deleted by pkid.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulbDBManager {
	private static final String TAG = "BulbDBManager";
	
	private static final String DATABASE_INSERT_RAW_STRING_FORMATER = "INSERT INTO %s VALUES(?, ?, ?, ?)";
	private static final String DATABASE_UPDATE_RAW_STRING_FORMATER = "UPDATE %s SET %s=?,%s=?,%s=? WHERE %s=?";
	private static final String DATABASE_DELETE_RAW_STRING_FORMATER = "DELETE FROM %s WHERE %s=?";
	private static final String DATABASE_LOAD_TABLE_STRING_FORMATER = "SELECT * FROM %s";
	private static final String DATABASE_QUERY_RAW_STRING_FORMATER = "SELECT * FROM %s WHERE %s=?";
	
	private static BulbDBHelper mHelper = null;
	private static SQLiteDatabase mDb = null;
	
	/**
	 * Created once, then cleared and refilled on every load, so an adapter holding this reference
	 * sees new rows after notifyDataSetChanged.
	 */
	private static List<Map<String, Object>> mListBulb = null;
	
	private static void loadBulbs()
	{
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery(String.format(DATABASE_LOAD_TABLE_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE), null);
            
			if (mListBulb == null) {
				mListBulb = new ArrayList<Map<String, Object>>();
			} else {
				mListBulb.clear();
			}
			
            while (cursor.moveToNext()) {
            	Map<String, Object> map = new HashMap<String, Object>();
            	
            	// Keys are the column names plus Bulb.DATA_TAG_BRIGHT for the derived percentage,
            	// and they double as the adapter's field names.
            	map.put(BulbDBHelper.DATABASE_TAG_PKID, cursor.getInt(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_PKID)));
            	map.put(BulbDBHelper.DATABASE_TAG_HWID, cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_HWID)));
            	map.put(BulbDBHelper.DATABASE_TAG_TITLE, cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_TITLE)));
            	long data = cursor.getLong(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_DATA));
            	map.put(BulbDBHelper.DATABASE_TAG_DATA, data);
            	Log.d(TAG, String.format("BulbDBHelper.DATABASE_TAG_DATA:%x", data));
            	// Gives the same percentage as Bulb.getBright(0): a brightness byte of 0xFF gives
            	// 255/255*100 = 100, and 0x40 gives 25.1, truncated to 25.
            	map.put(Bulb.DATA_TAG_BRIGHT, (int)(((float)((data & Bulb.MASK_BRIGHT) >> Bulb.SHIFT_BRIGHT)/255L) * 100L));
            	mListBulb.add(map);
            }
            
            cursor.close();        
		}		
	}
	
	public static void openBulbs(Context context)
	{
		// Reuses both the open handle and the helper, so repeated calls, as from onCreate and then
		// onResume, open the file once.
		if (mDb == null) {
			if (mHelper == null) {
				mHelper = new BulbDBHelper(context);
			}
			
			mDb = mHelper.getWritableDatabase();
		}
	}
	
	public static Bulb queryBulb(String hwid)
	{
		Bulb bulb = null;
		if (mDb != null) {      
	            // hwid is passed as a bound argument; only the first matching row is read, and the
	            // Bulb it returns has a null swid.
	            Cursor cursor = mDb.rawQuery(String.format(DATABASE_QUERY_RAW_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE, BulbDBHelper.DATABASE_TAG_HWID), new String[]{hwid});
	            if (cursor.moveToNext()) {
	            	bulb = new Bulb(cursor.getInt(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_PKID)),
	            					cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_HWID)),
	            					null,
	            					cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_TITLE)),
	            					cursor.getLong(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_DATA)));
	            }
	            
	            cursor.close();		
		}
		
        return bulb;
	}
	
	public static List<Bulb> queryAll()
	{
		List<Bulb> bulb = new ArrayList<Bulb>();
		if (mDb != null) {		
	            Cursor cursor = mDb.rawQuery(String.format(DATABASE_LOAD_TABLE_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE), null);
	            while (cursor.moveToNext()) {
	            	// Here swid is an empty string, not null as in queryBulb.
	            	bulb.add(new Bulb(cursor.getInt(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_PKID)), 
	            			cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_HWID)), 
	            			"",
						    cursor.getString(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_TITLE)),
						    cursor.getLong(cursor.getColumnIndex(BulbDBHelper.DATABASE_TAG_DATA))));
	            }
	            
	            cursor.close();
	            
	            return bulb;
		}
		
        return bulb;
	}
	
	public static void insertBulb(Bulb bulb)
	{
		if (mDb != null) {
			Log.d(TAG, "insertBulb into db");
			// If execSQL throws, endTransaction runs without the success mark, so the insert is
			// rolled back and the exception still reaches the caller.
			mDb.beginTransaction();
			try {
				// null pkid lets AUTOINCREMENT assign it
				mDb.execSQL(String.format(DATABASE_INSERT_RAW_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE), new Object[]{null, bulb.mHWID, bulb.mTitle, bulb.mData});
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
	}
	
	public static void updateBulb(Bulb bulb)
	{
		if (mDb != null) {
			Log.d(TAG, "updateBulb into db");
			Log.d(TAG, String.format("BulbDBHelper.DATABASE_TAG_DATA:%x", bulb.mData));
			mDb.beginTransaction();
			try {
				// Arguments go in the order hwid, title, data, pkid, matching the SET columns and
				// then the WHERE key; the row is found by pkid, so the Bulb must carry the pkid
				// read from the table.
				mDb.execSQL(String.format(DATABASE_UPDATE_RAW_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE, BulbDBHelper.DATABASE_TAG_HWID, BulbDBHelper.DATABASE_TAG_TITLE, BulbDBHelper.DATABASE_TAG_DATA, BulbDBHelper.DATABASE_TAG_PKID), new Object[]{bulb.mHWID, bulb.mTitle, bulb.mData, bulb.mPKID});
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
	}	

	public static void deleteBulb(Bulb bulb)
	{
		if (mDb != null)
		{
			mDb.beginTransaction();
			try {
				// Deletes by pkid alone; the passed Bulb's other fields are not used.
				mDb.execSQL(String.format(DATABASE_DELETE_RAW_STRING_FORMATER, BulbDBHelper.DATABASE_TAG_TABLE, BulbDBHelper.DATABASE_TAG_PKID), new Object[]{bulb.mPKID});
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}		
		}
		
	}
	
	public static void closeBulbs()
	{
		// mHelper is kept, so a later openBulbs reopens through the same helper; the handle is
		// shared, so closing it here closes it for every caller.
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
	
	public static List<Map<String, Object>> getBulbs()
	{
		Log.d(TAG, "getBulbs >>>>>");
		// Reloads from the table on every call, so the returned list reflects the database at this
		// moment.
		loadBulbs();
		
		return mListBulb;
	}
}
