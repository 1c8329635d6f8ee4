package com.appspot.sohguanh.IntervalCameraAd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class is an Android provide database helper that deals with the DB creation and upgrades
 */
public class IntervalCameraDBHelper extends SQLiteOpenHelper {
	/**
	 * Constant to store the name of this ALARM table
	 */
	public final static String TABLE_NAME = "alarm";
	/**
	 * Constant to store the name of the APP_WIDGET table
	 */
	public final static String TABLE_NAME_2 = "app_widgets";
	/**
	 * Constant to store the database name
	 */
	private static final String DATABASE_NAME = "IntervalCameraAd.db";
	/**
	 * Constant to store the database version
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Constant that stores the statement for creating the alarm table
	 */
	private final static String DB_TABLE_CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" +
        "NEXT_ACTIVE TEXT, " +
        "ITERATION INTEGER, " +
        "ALARM_DATE NUMERIC NOT NULL);";
	/**
	 * Statement for creating an index in the alarm table
	 */
	private final static String DB_INDEX_CREATE =
		"CREATE INDEX IDX_1 ON " + TABLE_NAME + " (NEXT_ACTIVE);";
	/**
	 * Statement for creating the app_widgets table
	 */
	private final static String DB_TABLE_CREATE_2 =
	    "CREATE TABLE " + TABLE_NAME_2 + " (" +
	    "WIDGET_ID NUMERIC PRIMARY KEY NOT NULL);";
	
	/**
	 * Constructor with name and version
	 * 
	 * @param context
	 */
	public IntervalCameraDBHelper(Context context) {
		// The version stays at 1 and onUpgrade is empty, so a schema change needs a new version
		// and upgrade code or existing tables stay unchanged.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Refer to the super class method, but refined according to the needs of the application
	 * 
	 * @param db
	 */
	 public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not yet exist, so these three statements
		// run once in order.
		db.execSQL(DB_TABLE_CREATE); //create the DB
		// The index on NEXT_ACTIVE serves lookups filtered by that flag.
		db.execSQL(DB_INDEX_CREATE); //create an index in the table
		// WIDGET_ID is a primary key, so inserting the same widget id twice fails.
		db.execSQL(DB_TABLE_CREATE_2); //create the app_widget table
	 }

	 /**
	  * Database upgrades are not handled.
	  * 
	  * @param db 
	  * @param oldVersion
	  * @param newVersion
	  */
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
