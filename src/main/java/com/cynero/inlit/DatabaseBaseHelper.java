/*
 * Builds and upgrades the app's SQLite schema by running the statement lists SQL_TABLE_CREATE and
 * SQL_TABLE_UPGRADE from IDatabaseConfig, each list inside one transaction. The database name and
 * version also come from that interface, and SQLiteOpenHelper picks which callback runs when the
 * database is opened.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseBaseHelper extends SQLiteOpenHelper implements IDatabaseConfig
{
    private static final String TAG = "DatabaseBaseHelper";
    private Context mContext = null;
    
    // Use the default impl
    public DatabaseBaseHelper(Context context)
    {
        // Raising DATABASE_VERSION is what triggers onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    // Use the default impl
    public DatabaseBaseHelper(Context context, SQLiteDatabase.CursorFactory factory)
    {
        // A CursorFactory lets queries return custom Cursor subclasses; the other constructor
        // passes null for the default cursor.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        mContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.i(DATABASE_LOG_TAG, "Create database.");
        System.out.println("\u521b\u5efa\u6570\u636e\u5e93\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
        Log.e("morgan add data base-------------","ok");
        Log.i(DATABASE_LOG_TAG, "Begin transaction.");
        // All create statements share one transaction: if any throws, setTransactionSuccessful is
        // skipped and the tables created so far are rolled back.
        db.beginTransaction();
        try
        {
            for (String sql : SQL_TABLE_CREATE)
                db.execSQL(sql);

            db.setTransactionSuccessful();
            Log.i(DATABASE_LOG_TAG, "Database created.");
        }
        catch (SQLException e)
        {
            // Both catch blocks log and print the stack trace only; the exception does not
            // propagate out of onCreate.
            Log.e(TAG, "Create database error.SQLException.");
            Log.e(DATABASE_LOG_TAG, "Create database error.SQLException.");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Create database error.Unknow Exception.");
            Log.e(DATABASE_LOG_TAG, "Create database error.Unknow Exception.");
            e.printStackTrace();
        }
        finally
        {
            // In finally, so the transaction is always closed; it commits only if
            // setTransactionSuccessful was reached.
            db.endTransaction();
            Log.i(DATABASE_LOG_TAG, "Transaction end.");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i(DATABASE_LOG_TAG, "Upgrade database.");
        Log.i(DATABASE_LOG_TAG, "Begin transaction.");
        db.beginTransaction();
        try
        {
            // The same fixed list runs whatever oldVersion and newVersion are.
            for (String sql : SQL_TABLE_UPGRADE)
                db.execSQL(sql);

            db.setTransactionSuccessful();
            Log.i(DATABASE_LOG_TAG, "Database upgraded.");
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Upgrade database error.SQLException.");
            Log.e(DATABASE_LOG_TAG, "Upgrade database error.SQLException.");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Upgrade database error.Unknow Exception.");
            Log.e(DATABASE_LOG_TAG, "Upgrade database error.Unknow Exception.");
            e.printStackTrace();
        }
        finally
        {
            // Like onCreate, a failed statement rolls back every upgrade statement and the error
            // stays inside this method.
            db.endTransaction();
            Log.i(DATABASE_LOG_TAG, "Transaction end.");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }
    
}
