/*
 * Constants for the app's SQLite database: its file name, version, log tag, the statements that
 * create or rebuild the tb_aiDian table, and seed inserts for tb_city and tb_district. The create
 * and upgrade arrays define only tb_aiDian.
 */
package com.cynero.inlit;

public interface IDatabaseConfig
{
	String DATABASE_NAME = "vr_code_business.db";
	
	int DATABASE_VERSION = 1;
	
	String DATABASE_LOG_TAG = "Database";
	
	/**
	 * uid is the integer primary key; the other five columns are nullable text of up to 100
	 * characters.
	 */
	String[] SQL_TABLE_CREATE =
	{
		"CREATE TABLE [tb_aiDian] ("
			+ "[uid] INTEGER  NOT NULL PRIMARY KEY,"
			+ "[name] VARCHAR(100) NULL,"
			+ "[pwd] VARCHAR(100) NULL,"
			+ "[colors_id] VARCHAR(100) NULL,"
			+ "[mec_id] VARCHAR(100) NULL,"
			+ "[mec_pwd] VARCHAR(100) NULL "
			+ ");"		            
	};	
	
	/**
	 * The drop must come before the create, because CREATE TABLE without IF NOT EXISTS fails on an
	 * existing table. Upgrading therefore discards all existing rows.
	 */
	String[] SQL_TABLE_UPGRADE =
	{
		"Drop Table If Exists [tb_aiDian];",
		
		"CREATE TABLE [tb_aiDian] ("
			+ "[uid] INTEGER  NOT NULL PRIMARY KEY,"
			+ "[name] VARCHAR(100) NULL,"
			+ "[pwd] VARCHAR(100) NULL,"
			+ "[colors_id] VARCHAR(100) NULL," 
			+ "[mec_id] VARCHAR(100) NULL,"
			+ "[mec_pwd] VARCHAR(100) NULL "
			+ ");"		            			
	};
	
	//tb_city
	String[] SQL_ADD_CITY =
	{
		"INSERT INTO tb_city (uid,city_name) VALUES (0,'其他');",
		"INSERT INTO tb_city (uid,city_name) VALUES (1,'新界');",
		"INSERT INTO tb_city (uid,city_name) VALUES (2,'九龍半島');",
		"INSERT INTO tb_city (uid,city_name) VALUES (3,'香港島');",
		"INSERT INTO tb_city (uid,city_name) VALUES (4,'離島');",
		
	};
	
	/**
	 * The district row uses city_uid 0, which matches the city row with uid 0.
	 */
	String[] SQL_ADD_DISTRICT =
	{
		//tb_district
		"INSERT INTO tb_district (uid,district_name,city_uid) VALUES (0, '其他', 0);",
	};
	
	 /**
	  * toString returns the table name, so a constant can be placed directly into SQL text.
	  */
	 enum TABLE_NAME
	{
   		TABLE_AIDI("tb_aiDian");	
		
    	public final String value;
    	
    	private TABLE_NAME(String value)
    	{
    		this.value = value;
    	}
    	
		@Override
		public String toString()
		{
			return value;
		}
	}
}
