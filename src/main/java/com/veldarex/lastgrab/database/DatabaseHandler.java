/*
 * Opens one SQLite database through SQLiteOpenHelper, holding a single campaigns table. The table
 * has an autoincrement row id, an integer campaign id and a text content column. The helper
 * creates the table when the database file is first made. When the stored version is older than
 * DATABASE_VERSION, onUpgrade drops the table and recreates it, and all rows are lost.
 */
package com.veldarex.lastgrab.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the next open call onUpgrade, which wipes the campaigns table.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "lastGrabDatabase.db";

	//==============================================================================================
	// campaigns table name
	//==============================================================================================
	public static String TABLE_CAMPAIGNS = "campaignsTable";

	// campaigns Table Columns names
	public static String COLUMN_CAMPAIGN_ID = "Id";
	/**
	 * No unique constraint is declared on this column, so the same campaign id can be stored in
	 * several rows.
	 */
	public static String COLUMN_CAMPAIGN_CAMPAIGNID = "campaignsID";
	public static String COLUMN_CAMPAIGN_CONTENT = "campaignsContents";



	//==============================================================================================
	// common methods
	//==============================================================================================
	public DatabaseHandler(Context applicationcontext) {
		super(applicationcontext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating the campaigns table
		String CREATE_CAMPAIGNS_TABLE = "CREATE TABLE "+TABLE_CAMPAIGNS + "(" + COLUMN_CAMPAIGN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_CAMPAIGN_CAMPAIGNID
			+ " INTEGER," + COLUMN_CAMPAIGN_CONTENT
			+ " TEXT" + ")";

		// Runs when the database file does not yet exist, and from onUpgrade after the drop.
		db.execSQL(CREATE_CAMPAIGNS_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAMPAIGNS);
		onCreate(db);
	}


}
