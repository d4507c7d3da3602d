/*
 * Reacts to any broadcast it receives by scheduling a one-shot wake-up alarm that broadcasts to
 * ScheduledUpdateReceiver one minute later.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try{
			Intent alarmIntent = new Intent(context, ScheduledUpdateReceiver.class);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a
			// repeated broadcast replaces the pending alarm instead of adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 12345, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);

			//after 1 min
			long time = cal.getTimeInMillis() + 60000;

			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent);
		}catch(Exception e){};
	}
}
