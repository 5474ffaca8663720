/*
 * Wraps one Android SQLite handle, kept in the db field, behind logging methods that open, close,
 * query, write and run transactions. Each read first checks that db is non-null, open and
 * read-only, and each write that it is non-null, open and writable. If the check fails, it calls
 * openReadableDatabase or openWritableDatabase, which replace db with a handle from the
 * DatabaseBaseHelper built in the constructor. getReadableDatabase and getWritableDatabase instead
 * return a separate handle and do not touch db. Transaction calls act only on the current db, so
 * callers open a writable handle before beginTransaction, and any read in between swaps db for a
 * readable one.
 */
package com.cynero.inlit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * 提供外部接口以及实现原子操作接口
 */
public class DatabaseProvider implements IDatabaseConfig {
    private static final String TAG = "DatabaseProvider";
    /**
     * Stored by the constructors and exposed through getContext; the helper gets its own reference
     * at construction time.
     */
    private Context context; 
    /**
     * Only recorded for getCursorFactory; the constructor passes the factory straight to the
     * helper, so a later setCursorFactory call does not affect the handles that are opened.
     */
    private SQLiteDatabase.CursorFactory cursorFactory;// 定义一个用来创建Cursor的工厂，一般可以传入null  
    private DatabaseBaseHelper databaseHelper;// 定义一个用来创建数据库的辅助类  
    /**
     * The shared handle used by every query, write and transaction method; it is null until an
     * open succeeds and becomes null again after closeDatabase.
     */
    private SQLiteDatabase db; // 数据库操作  
  
    /**
     * 需要传入context以及创建cursor所需的cursor工厂
     */
    public DatabaseProvider(Context context, SQLiteDatabase.CursorFactory factory) {  
    	// The same factory reaches both the helper and the cursorFactory field.
    	databaseHelper = new DatabaseBaseHelper(context, factory);
        setContext(context);  
        setCursorFactory(factory);  
    } 
  
    /**
     * 只需要传入Context
     */
    public DatabaseProvider(Context context) {  
    	// This form leaves cursorFactory null.
    	databaseHelper = new DatabaseBaseHelper(context);
        setContext(context);  
    } 
  
    /**
     * Returns a handle without storing it in db, so closeDatabase never sees it and the caller
     * must close it; returns null when the helper throws SQLiteException.
     */
    public SQLiteDatabase getReadableDatabase() {  
        SQLiteDatabase db = null;
        
        try {
        	Log.d(TAG,"getReadableDatabase");
            db = databaseHelper.getReadableDatabase();  
        } catch (SQLiteException ex) { 
        	Log.e(TAG,"database cannot be opened!");
        	Log.e(DATABASE_LOG_TAG,"database cannot be opened!");
            ex.printStackTrace();  
        } 
        
        return db;
    }
    
    /**
     * Same as getReadableDatabase but asks the helper for a writable handle; it also returns null
     * on SQLiteException.
     */
    public SQLiteDatabase getWritableDatabase() {  
        SQLiteDatabase db = null;
        
        try {
        	Log.d(TAG,"getWritableDatabase");
            db = databaseHelper.getWritableDatabase();  
        } catch (SQLiteException ex) { 
        	Log.e(TAG,"database cannot be opened!");
        	Log.e(DATABASE_LOG_TAG,"database cannot be opened!");
            ex.printStackTrace();  
        }
        
        return db;
    }
    
    /**
     * Stores the helper's readable handle in db and returns true; on SQLiteException it returns
     * false and leaves db as it was, which may be null.
     */
    public boolean openReadableDatabase() {
    	boolean ret = false;
        
        try {
        	Log.d(TAG,"openReadableDatabase");
        	db = databaseHelper.getReadableDatabase();  
        	ret = true;
        } catch (SQLiteException ex) { 
        	Log.e(TAG,"database cannot be opened!");
        	Log.e(DATABASE_LOG_TAG,"database cannot be opened!");
            ex.printStackTrace();  
        }
        
        return ret;
    }
    
    /**
     * Writable counterpart of openReadableDatabase, called by every write method to replace a
     * missing, closed or read-only db.
     */
    public boolean openWritableDatabase() {
    	boolean ret = false;
        
        try {
        	Log.d(TAG,"openWritableDatabase");
        	db = databaseHelper.getWritableDatabase();  
        	ret = true;
        } catch (SQLiteException ex) { 
        	Log.e(TAG,"database cannot be opened!");
        	Log.e(DATABASE_LOG_TAG,"database cannot be opened!");
            ex.printStackTrace();  
        }
        
        return ret;
    }
    
    /**
     * Returns false when nothing is open; otherwise it closes db and returns true.
     */
    public boolean closeDatabase() {  
    	boolean ret;
    	
    	Log.d(TAG,"close database");
    	if ( db == null ) {
    		Log.e(DATABASE_LOG_TAG, "database is null!");
    		ret = false;
    	} else {
    		db.close();
    		// Clearing the field makes the null checks in the other methods trigger a reopen
    		// instead of using a closed handle.
    		db = null;
    		ret = true;
    	}
    	
        return ret;
    }
    
    /**
     * Starts a transaction on the current db only and never opens one, so a false return means
     * openWritableDatabase has to be called first.
     */
    public boolean beginTransaction(){
    	boolean ret;
    	
    	Log.d(TAG,"beginTransaction");
        if (db == null || db.isOpen() == false) {
        	Log.e(DATABASE_LOG_TAG, "database is null or didn't open!");
        	ret = false;
        } else {
        	db.beginTransaction();
        	ret = true;
        }  
        
        return ret;
    }
    
    /**
     * Marks the current transaction for commit at endTransaction; when db is null or closed it
     * does nothing and returns false.
     */
    public boolean setTransactionSuccessful(){
    	boolean ret;
    	
    	Log.d(TAG,"setTransactionSuccessful");
        if (db == null || db.isOpen() == false) {
        	Log.e(DATABASE_LOG_TAG, "database is null or didn't open!");
        	ret = false;
        } else {
        	db.setTransactionSuccessful();
        	ret = true;
        }  
        
        return ret;
    }
    
    /**
     * Ends the transaction on db, committing only if setTransactionSuccessful ran after
     * beginTransaction; returns false when db is null or closed.
     */
    public boolean endTransaction(){
    	boolean ret;
    	
    	Log.d(TAG,"endTransaction");
    	if (db == null || db.isOpen() == false) {
          	Log.e(DATABASE_LOG_TAG, "database is null or didn't open!");
          	ret = false;
        }  else {
        	db.endTransaction();
        	ret = true;
        }
        
        return ret;
    }
    
    /**
     * Runs a query with no bind arguments and returns its cursor. It returns null if any exception
     * is thrown, for example when db is still null after a failed reopen.
     */
    public Cursor rawQuery(String sql){
        Cursor cursor = null;  
        
        // A writable handle also fails this test, so a read that follows a write replaces db with
        // the helper's readable handle.
        if    ((db == null) || (db.isReadOnly() == false) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or isn't read only or didn't open!");  
            openReadableDatabase();
        } 
        try{  
            cursor = db.rawQuery(sql, null);  
            Log.d(DATABASE_LOG_TAG,"query success!");
        } catch (Exception ex) {
        	Log.e(TAG,"query faild!");
        	Log.e(DATABASE_LOG_TAG,"query faild!");
            ex.printStackTrace();  
        } 
        
        return cursor;  
    }
    
    /**
     * Same as rawQuery(String) but binds selectionArgs to the ? placeholders in order.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs){
        Cursor cursor = null;  
        
        if    ((db == null) || (db.isReadOnly() == false) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or isn't read only or didn't open!");  
            openReadableDatabase();
        } 
        try{  
            cursor = db.rawQuery(sql, selectionArgs);  
            Log.d(DATABASE_LOG_TAG,"query success!");
        } catch (Exception ex) {
        	Log.e(TAG,"query faild!");
        	Log.e(DATABASE_LOG_TAG,"query faild!");
            ex.printStackTrace();  
        } 
        
        return cursor;  
    }
    
    /**
     * Runs a statement with bind arguments; unlike execSQL(String), it logs a SQLException and
     * then rethrows it to the caller.
     */
    public void execSQL(String sql, Object[] bindArgs){
        if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        } 
        try{  
            db.execSQL(sql, bindArgs);
            Log.d(DATABASE_LOG_TAG, "execute success!");  
        } catch (SQLException ex) {
        	Log.e(TAG, "execute error!");  
        	Log.e(DATABASE_LOG_TAG, "execute error!");  
            ex.printStackTrace();
            throw ex;  
        } 
    }
    
    /**
     * Runs a statement with no bind arguments; a SQLException is logged and not rethrown, so the
     * caller gets no sign of the failure.
     */
    public void execSQL(String sql){
        if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        } 
        try{  
            db.execSQL(sql);  
            Log.d(DATABASE_LOG_TAG, "execute success!");  
        } catch (SQLException ex) {
        	Log.e(TAG, "execute error!");  
        	Log.e(DATABASE_LOG_TAG, "execute error!");  
            ex.printStackTrace();
        } 
    }

    /**
     * Full query; unlike rawQuery it catches nothing, so an SQLite error, or a null db after a
     * failed open, reaches the caller as an exception.
     */
    public Cursor query(String table, String[] columns, String selection,  
                        String[] selectionArgs, String groupBy, String having,  
                        String orderBy, String limit) { 
    	
    	Cursor cursor = null;
    	
    	if    ((db == null) || (db.isReadOnly() == false) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or isn't read only or didn't open!");  
            openReadableDatabase();
        } 
    	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        Log.d(DATABASE_LOG_TAG, "query success!");  
        
        return cursor;
    }  
  
    /**
     * Each shorter overload passes null for the clauses it leaves out and forwards to the
     * eight-argument query.
     */
    public Cursor query(String table, String[] columns, String selection,  
            String[] selectionArgs, String groupBy, String having,  
            String limit) { 
    	return query(table, columns, selection, selectionArgs, groupBy, having, null, limit);  
    }
    
    public Cursor query(String table, String[] columns, String selection,  
            String[] selectionArgs, String limit) { 
    	return query(table, columns, selection, selectionArgs, null, null, null, limit);  
    }
    
    public Cursor query(String table, String[] columns, String limit) { 
    	return query(table, columns, null, null, null, null, null, limit);  
    }
    
    /**
     * Example: query("t", "10") becomes query("t", null, null, null, null, null, null, "10"),
     * which reads every column of at most ten rows of t.
     */
    public Cursor query(String table, String limit) { 
    	return query(table, null, null, null, null, null, null, limit);  
    }
  
    /**
     * Inserts one row and returns its row id, or -1 when SQLiteDatabase.insert reports a failure;
     * nullColumnHack names a column that is set to NULL when values is empty.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) { 
    	long ret;
    	
    	if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        }
    	
        ret = db.insert(table, nullColumnHack, values);
        Log.d(DATABASE_LOG_TAG, "insert success!");
        
        return ret; 
    }
  
    /**
     * Same as the three-argument insert with nullColumnHack set to null.
     */
    public long insert(String table, ContentValues values) { 
        long ret; 
        
        if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        }
        
        ret = db.insert(table, null, values);
        Log.d(DATABASE_LOG_TAG, "insert success!");
        
        return ret;  
    }
    
    /**
     * Compiles and runs a complete INSERT statement and returns the new row id; ret stays -1 when
     * compiling or executing throws SQLException.
     */
    public long insert(String sql) {
    	long ret = -1;
    	
    	if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        }
    	SQLiteStatement statement = null;
    	try {
            statement = db.compileStatement(sql);
            ret = statement.executeInsert();  
            Log.d(DATABASE_LOG_TAG, "insert success!");  
        } catch (SQLException ex) {  
        	Log.e(TAG, "insert error!");  
        	Log.e(DATABASE_LOG_TAG, "insert error!");  
            ex.printStackTrace();  
        } finally {
            // Closed in finally so the compiled statement is released on both success and failure;
            // statement is still null when compileStatement threw.
            if (statement != null) statement.close();
        }
    	
    	return ret;
    }
  
    /**
     * Returns the number of rows changed; a null whereClause updates every row.
     */
    public int update(String table, ContentValues values,  
            String whereClause, String[] whereArgs) { 
    	int ret;
    	
    	if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        }
    	
        ret = db.update(table, values, whereClause, whereArgs);
        Log.d(DATABASE_LOG_TAG, "update success!");
        
        return ret;
    }  
  
    /**
     * Returns the count reported by SQLiteDatabase.delete; a null whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
    	int ret;
    	
    	if    ((db == null) || (db.isReadOnly() == true) || (db.isOpen() == false)) {
        	Log.e(DATABASE_LOG_TAG, "database is null or is read only or didn't open!");    
            openWritableDatabase();
        } 
    	
        ret = db.delete(table, whereClause, whereArgs);
        Log.d(DATABASE_LOG_TAG, "delete success!");
        
        return ret;
    }

    /**
     * Handles opened through the helper directly are not stored in db, so this class's methods do
     * not close or reuse them.
     */
    public DatabaseBaseHelper getDatabaseHelper() {
        return this.databaseHelper;  
    }
  
    public Context getContext() {  
        return context;  
    }  
  
    public void setContext(Context context) {  
        this.context = context;  
    }  
  
    public SQLiteDatabase.CursorFactory getCursorFactory() {
        return cursorFactory;
    }

    public void setCursorFactory(SQLiteDatabase.CursorFactory cursorFactory) {
        this.cursorFactory = cursorFactory;
   }
}
