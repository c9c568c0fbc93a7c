/*
 * Creates and versions the local SQLite database that stores favourite takeaway shops in a single
 * table of text columns. Android calls onCreate when the database file is first made and onUpgrade
 * when DB_VERSION is higher than the stored version; the upgrade path drops the table and rebuilds
 * it, so every saved row is lost.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	public static final String TABLE = "table_favorite_takeaway";

	public static final String TAG = "MySQLiteOpenHelper";

	public MySQLiteOpenHelper(Context context) {
		// Passes a null cursor factory, so queries use the default cursors.
		super(context, DB_NAME, null, DB_VERSION);
		Log.i(TAG, "new MySQLiteOpenHelper()");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate()");
		// _id is the autoincrement row key, while id holds the shop's identifier and is UNIQUE, so
		// inserting the same shop id twice fails the constraint.
		db.execSQL("create table "+TABLE+"(_id integer primary key autoincrement,"+
				"id text UNIQUE," +
				"name text," +
				"list_image text," +
				"country text," +
				"province text," +
				"city text," +
				"district text," +
				"bussdist text," +
				"address text," +
				"transinfo text," +
				"contact text," +
				"volume text," +
				"opentime text," +
				"popularity text," +
				"source text," +
				"mixreview text," +
				"lastmodified text," +
				"status text," +
				"class1 text," +
				"class2 text," +
				"coords text," +
				"longitude text," +
				"latitude text," +
				"valid text," +
				"elevated text," +
				"price text," +
				"lookups text," +
				"comments text," +
				"describe text," +
				"menu text," +
				"extra text," +
				"landmarks text," +
				"field_stall text," +
				"field_indexed_cat text," +
				"field_indexed_special text," +
				"field_indexed_predetermine text," +
				"field_indexed_environment text," +
				"field_privateroom text," +
				"field_indexed_dish text," +
				"field_indexed_recommendation text," +
				"field_indexed_takeout text,"+
				"field_diliver_range text,"+
				"field_minconsume text,"+
				"field_diliver_fee text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade()");
		super.onOpen(db);
		// Data is not migrated: the old table is dropped and rebuilt by onCreate whatever
		// oldVersion and newVersion are.
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}

	public static final String DB_NAME = "favorite_takeaway_new.db";
	/**
	 * Raising this value triggers onUpgrade on existing installs.
	 */
	public static final int DB_VERSION = 3;
}
