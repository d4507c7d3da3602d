/*
 * Defines the SQLite schema for stored push messages and transport endpoints in a version 1
 * database file. Every text column in both tables is not null, so an insert that leaves one out
 * fails.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushNotificationDbHelper extends SQLiteOpenHelper
{

	public PushNotificationDbHelper(Context context)
	{
		super(context, "PN.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL("create table Message(_id integer primary key autoincrement, pn_alarm_id text not null, creation_time text not null, schedule_time text not null, message_group text not null, type text not null, message_content text not null);");
		database.execSQL("create table Endpoint(_id integer primary key, transport text not null, registration_id text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS Message");
		database.execSQL("DROP TABLE IF EXISTS Endpoint");
		// Raising the version passed to the constructor drops both tables, so all stored messages
		// and endpoints are lost before the schema is rebuilt.
		onCreate(database);
	}
}
