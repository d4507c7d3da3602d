/*
 * Writes push messages and endpoints through the helper's database. The constructor only builds
 * the helper, and open() must run first. Without it, the other calls hit a null database inside
 * their catch blocks and do nothing.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class PushNotificationStore
{
	private SQLiteDatabase dataBase;
	private PushNotificationDbHelper dbHelper;
	private String[] messageColumns = { "_id", "pn_alarm_id", "creation_time", "schedule_time", "message_group", "type", "message_content" };

	public PushNotificationStore(Context context)
	{
		dbHelper = new PushNotificationDbHelper(context);
	}

	public void insertMessage(ContentValues values)
	{
		try
		{
			// insert returns -1 on failure. The new row is then queried by that id and the cursor
			// is closed without its values being read.
			long rowId = this.dataBase.insert("Message", null, values);
			Cursor dbCursor = this.dataBase.query("Message", this.messageColumns, "_id = " + rowId, null, null, null, null);
			dbCursor.moveToFirst();
			dbCursor.close();
		}
		catch (Exception e)
		{}
	}

	public void deleteMessages(String columnName, String value)
	{
		try 
		{
			// The column name is concatenated into the clause, while the value is bound as an
			// argument.
			dataBase.delete("Message", columnName + "=?", new String[] { value });
		} 
		catch (Exception e) {}

	}

	public void open()
	{
		try
		{
			this.dataBase = this.dbHelper.getWritableDatabase();
		}
		catch (SQLException e){}
	}

	public void replaceEndpoint(ContentValues values)
	{
		try
		{
			// replace overwrites an existing Endpoint row with the same _id instead of adding a
			// second one.
			this.dataBase.replace("Endpoint", null, values);
		}
		catch(Exception e) {}
	}
}
