package com.solsatra.android.ANMP.Gloft5DHM;

import android.content.Context;

/**
 * Holds the context that SendInfoPlugin hands over when the plugin starts.
 */
public class SendInfo {
	private static Context context = null;

	public static void setContext(Context ctx) {
		context = ctx;
	}
}
