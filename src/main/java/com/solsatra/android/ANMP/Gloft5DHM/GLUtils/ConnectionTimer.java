package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionTimer extends TimerTask
{
	private static Timer timer;
	
	public static void start(long delayTime)
	{
		timer = new Timer();
		timer.schedule(new ConnectionTimer(), delayTime);
	}
	
	public static void stop()
	{
		timer.cancel();
	}
	
	// Connection timed out: abort the pending request and flag the timeout.
	@Override
	public void run()
	{
		WebHttp wh = XPlayer.getWHTTP();
		wh.cancel();
		wh.timedOut = true;
		wh.inProgress = false;
	}
}
