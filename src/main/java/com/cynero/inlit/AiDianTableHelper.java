/*
 * Keeps a single tb_aiDian row with uid 1. addAiDianData calls queryAiDian to learn whether that
 * row exists, then runs an UPDATE or INSERT built from escaped, quoted values. Each method puts a
 * new DatabaseProvider in the static db field and closes it in finally; failures inside the try
 * blocks are logged, not rethrown.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AiDianTableHelper {
	  private static final String TAG = "AiDianTableHelper";
	   static DatabaseProvider db ;

	   // Doubles single quotes so a value cannot break out of its SQL string literal
	   private static String escape(String value) {
		   // A null argument stays null, and concatenation then writes it as the text null between
		   // the quotes.
		   return value == null ? null : value.replace("'", "''");
	   }

		  
	   public static void addAiDianData(Context context,String name,String pwd,long colors_id,String mec_id,String mec_pwd){
			  
			  List<AiDian> lt  = queryAiDian(context);
			  System.out.println("lt = "+ lt.size());
			  String sql ="";
			  // Any row returned for uid 1 selects the UPDATE; colors_id goes in as its decimal
			  // digits inside quotes.
			  if(lt.size()>0){
				  sql = "UPDATE tb_aiDian SET name = '"+escape(name)+"', pwd = '"+escape(pwd)+"', colors_id = '"+colors_id+"', mec_id = '"+escape(mec_id)+"', mec_pwd = '"+escape(mec_pwd)+"' WHERE uid = '1'";
			  }else{
				  sql = "INSERT INTO tb_aiDian (uid,name,pwd,colors_id,mec_id,mec_pwd) VALUES (1,'"+escape(name)+"','"+escape(pwd)+"','"+colors_id+"','"+escape(mec_id)+"','"+escape(mec_pwd)+"')";
			  }
	
		 	  db = new DatabaseProvider(context);
			  
			  try {
				  db.openWritableDatabase();
				  db.execSQL(sql);
				  System.out.println("sql executed");
				  Log.e(TAG, "插入OK");
				} catch (Exception e) {
				    Log.e(TAG, "插入数据出错");
				    Log.e(TAG, "错误="+e.getMessage());
				}finally{
				    db.closeDatabase();
				}
			  
		  }
	   
	   public static List<AiDian> queryAiDian(Context context){
		  db = new DatabaseProvider(context);  
		  Cursor cursor = null;
		  List<AiDian> lt = new ArrayList<AiDian>();
		  // Opened outside the try, so a failure here reaches the caller without being logged.
		  db.openReadableDatabase();
		  String selection = "uid = ?";
	      String[] selectionArgs = {"1"};
		  try {
			 cursor = db.query("tb_aiDian", null, selection, selectionArgs, null);

	         
	          while (cursor.moveToNext()) {
	              // Columns are read by position 0 to 5, matching the constructor's parameter
	              // order.
	              AiDian ad = new AiDian(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getLong(3),cursor.getString(4),cursor.getString(5));
	              lt.add(ad);
	              System.out.println("0 ===="+cursor.getInt(0));
	          }
	              return lt;
		  } catch (Exception e) {
			 Log.e(TAG, "查询出错");
			 Log.e(TAG, "错误="+e.getMessage());
		  }finally{
			 if (cursor != null) {
				 cursor.close();
			 }
			 db.closeDatabase();
		  }
		return lt;
	  }
}
