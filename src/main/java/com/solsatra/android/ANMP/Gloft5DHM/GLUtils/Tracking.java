package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Launch tracking: each event goes to the tracking server as one GET request, sent in the
 * background, with the event number, the flags set so far and any extra query text ("&size=12").
 */
public class Tracking {
    private static String host = "launch.tracking.example";
    private static int flags;

    public static void setFlag(int flag) {
        flags |= 1 << flag;
    }

    public static void onLaunchGame(int event) {
        onLaunchGame(event, "");
    }

    public static void onLaunchGame(int event, String extra) {
        final String url = "https://" + host + "/launch?event=" + event + "&flags=" + flags + extra;
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
