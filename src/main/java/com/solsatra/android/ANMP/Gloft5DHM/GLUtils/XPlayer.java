package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the game's configuration server, in the background, which networks the game data may be
 * downloaded over. The answer names WIFI_ONLY, WIFI_3G or WIFI_3G_ORANGE_IL.
 */
public class XPlayer {
    public static class WebHttp {
        /**
         * The answer's text, null when the request failed.
         */
        public String response;
    }

    private static String host = "config.example";
    private static WebHttp webHttp = new WebHttp();
    private static int lastErrorCode;
    private volatile boolean requestComplete;

    /**
     * The request describes the device through Device's values.
     */
    public XPlayer(Device device) {
    }

    public void startRequest() {
        requestComplete = false;
        new Thread() {
            @Override
            public void run() {
                WebHttp answer = new WebHttp();
                int errorCode;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/network?model="
                            + URLEncoder.encode(Device.getPhoneModel(), "UTF-8") + "&device="
                            + URLEncoder.encode(Device.getPhoneDevice(), "UTF-8")).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    errorCode = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 0 : connection.getResponseCode();
                    if (errorCode == 0)
                        answer.response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    connection.disconnect();
                } catch (Exception e) {
                    errorCode = -1;
                }
                webHttp = answer;
                lastErrorCode = errorCode;
                requestComplete = true;
            }
        }.start();
    }

    public boolean isRequestComplete() {
        return requestComplete;
    }

    public static WebHttp getWHTTP() {
        return webHttp;
    }

    /**
     * 0 after a good answer, the HTTP status of a refused one, -1 when the server was not reached.
     */
    public static int getLastErrorCode() {
        return lastErrorCode;
    }
}
