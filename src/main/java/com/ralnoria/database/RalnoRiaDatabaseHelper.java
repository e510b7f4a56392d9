/*
 * Defines the SQLite schema behind the content provider. onCreate builds seven tables, each with
 * an integer _id key and a json text column. onUpgrade drops every table named in TABLES and then
 * rebuilds them.
 */
package com.ralnoria.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the seven tables that RalnoRiaContentProvider serves. Each row keeps its record's content
 * in the text column json.
 */
public class RalnoRiaDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ralnoria.db";
	/**
	 * Raising this runs onUpgrade on existing databases, which drops every table, so all stored
	 * rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Must name every table onCreate makes. A table left out would survive the drop in onUpgrade,
	 * and its create table would then fail because the table already exists.
	 */
	private static final String[] TABLES = { "profile", "profile_summary", "myprofile", "conversations", "chatMessages",
			"notificationMessages", "association" };

	public RalnoRiaDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// profile_id and user_id are unique: a plain insert of one already there fails, while a
		// replacing insert takes the old row's place.
		db.execSQL("create table profile (_id integer primary key, profile_id integer unique, json text)");
		db.execSQL("create table profile_summary (_id integer primary key, type integer, json text)");
		db.execSQL("create table myprofile (_id integer primary key, json text)");
		db.execSQL("create table conversations (_id integer primary key, json text)");
		db.execSQL("create table chatMessages (_id integer primary key, json text)");
		db.execSQL("create table notificationMessages (_id integer primary key, json text)");
		db.execSQL("create table association (_id integer primary key, user_id integer unique, json text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("drop table if exists " + table);
		}
		onCreate(db);
	}
}
