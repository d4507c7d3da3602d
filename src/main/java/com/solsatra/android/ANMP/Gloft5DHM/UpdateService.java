/*
 * Runs a background install or download pass on the IntentService worker thread, only once
 * external storage is readable and Wi-Fi is connected. On Android O and later it first runs in the
 * foreground behind a silent notification.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller;

public class UpdateService extends IntentService
{    
    public UpdateService() {
        super("hello");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence name = getString(R.string.app_name);
			if(TextUtils.isEmpty(name.toString())) name = "Dungeon Hunter 5";
			String descriptionText = getString(R.string.app_name);
			if(TextUtils.isEmpty(descriptionText)) descriptionText = "Dungeon Hunter 5";
			// IMPORTANCE_NONE with sound, lights and vibration off keeps the foreground
			// notification from disturbing the user.
			int importance = NotificationManager.IMPORTANCE_NONE;
			NotificationChannel channel = new NotificationChannel("com.solsatra.android.ANMP.Gloft5DHM"+"_channel_00", name, importance);
			channel.setDescription(descriptionText);
			channel.setSound(null, null);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			Notification.Builder builder = new Notification.Builder(this)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("")
			.setSmallIcon(R.drawable.installer_icon)
			.setAutoCancel(true)
			.setChannelId("com.solsatra.android.ANMP.Gloft5DHM"+"_channel_00");
			Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
			builder.setLargeIcon(icon);
			startForeground(1, builder.build());
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean isDownloadDLCOnly = intent.getBooleanExtra("isDownloadDLCOnly", false);
		// A full run happens only while no main activity context is present, so it does not
		// compete with a running game; DLC-only requests run regardless.
		if (!isDownloadDLCOnly && MainActivity.getActivityContext() != null ) return;
		boolean sdcardReady = false;
   		try {
			// throws when external storage is not available
			int fileCount = this.getExternalFilesDir(null).listFiles().length;
   			sdcardReady = true;
		} catch (Exception ex) {
		}
		if(!sdcardReady) return;
		// Waits five seconds in one-second steps before starting, ignoring interrupts.
		for(int i = 5; i > 0; --i)
		try {
			Thread.sleep(1000);
		} catch(Exception exception) {}
		SilentInstaller installer;
		if(isDownloadDLCOnly)
			installer = new SilentInstaller(this, SilentInstaller.DownloadType.DLC_ONLY);
		else
			installer = new SilentInstaller(this);
		installer.initialize();
		// The installer runs only on Wi-Fi; otherwise the intent is dropped and nothing here
		// retries it.
		if(installer.isWifiConnected()) {
			installer.runInstaller();
			return;
		}
	}
}
