package com.solsatra.android.ANMP.Gloft5DHM.PushNotification;

import android.app.Activity;
import android.os.Bundle;

/**
 * Push data of the launch for PushNotificationPlugin, and the engine's push tracking calls.
 */
public class SimplifiedAndroidUtils
{
	// The extras of the intent that launched the activity; empty when it carried none.
	public static Bundle pnData = new Bundle();
	public static boolean shouldResetPNTracking = false;

	public static native void nativeResetPNDataTracking();

	public static native void nativeSendPNDataToTracking(int type, String data);

	public static native void nativeSendRegistrationData(String data);

	public static void Init(Activity activity)
	{
		Bundle extras = activity.getIntent().getExtras();
		pnData = (extras != null) ? extras : new Bundle();
	}
}
