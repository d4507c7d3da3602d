/*
 * Builds GLOT tracking events and posts them as JSON over HTTPS. The public report methods put
 * their arguments into a map and pass it, with a numeric event type, to sendEvent. sendEvent turns
 * the map into the event's data object and wraps it with a per-install counter token, a timestamp
 * and a random uuid. It then merges the event into a copy of the constant base fields set by the
 * constructor, adds a SHA-1 header over the body and submits it through HttpRequest.
 * TrackingCallback reads the response code and closes the request on HttpRequest's pool thread;
 * JSON, submission and callback exceptions are caught and ignored there.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp;

import android.text.TextUtils;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp.HttpRequest.Parameters;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends GLOT events to the server.
 */
public class EventTracker {
    /**
     * Name of the preferences store that holds the TrackingToken counter, which sendEvent reads
     * and advances.
     */
    public static String prefsName = "MainActivityPrefs";
    private static String host = "tracking.example";
    /**
     * Fields shared by every event body. sendEvent refreshes its uuid and timestamps on each send
     * and then copies it, so the events array is never stored here. It is null if building it
     * threw JSONException.
     */
    private JSONObject baseJson;

    /**
     * Sets base parameters for GLOT event data.
     */
    public EventTracker() {
        try {
            baseJson = new JSONObject();
            // Integer.parseInt makes ggid a JSON number rather than a string.
            baseJson.put("ggid", Integer.parseInt("58919"));
            baseJson.put("proto_ver", "HTTP/956");
            baseJson.put("platform", "android");
            baseJson
                    .put("client_id", "2148:58919:6.1.0k:android:googleplay");
            baseJson.put("glot_rev", "956");
            baseJson.put("ver", "6.1.0k");
            baseJson.put("hdidfv", "ab3329ac-18d4-4506-88da-f0c66bf580b4");
            baseJson.put("anon_id", "0");
            baseJson.put("fed_access_token", "N/A");
            baseJson.put("revision", "25124");
        } catch (JSONException exception) {
            baseJson = null;
        }
    }

    /**
     * Runs on HttpRequest's executor thread once call() finishes. try-with-resources closes the
     * request after the body of the block, and getResponseCode must run first because close() sets
     * the connection to null.
     */
    class TrackingCallback implements RequestCallback {
        @Override
        public void onComplete(HttpRequest task, boolean completed) {
            try (HttpRequest request = task) {
                // Reading the response code makes the connection wait for the server's reply; the
                // value itself is discarded.
                if (completed)
                    request.getResponseCode();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates json object for GLOT event data and sends it to the server.
     * 
     * @param type GLOT event type
     * @param data data to send
     */
    private void sendEvent(int type, Map<String, Object> data) {
        try {
            JSONObject json = new JSONObject();

            // Fourteen arguments form seven key-value pairs; an odd count would make create return
            // null.
            Parameters headers = Parameters.create("Connection", "close",
                    "User-Agent", "GLOTv3/Installer", "Accept-Charset",
                    "UTF-8", "X-ETS-platform", "android", "X-ETS-ggi",
                    "58919", "X-ETS-ver", "6.1.0k", "Host", host);

            // Each case fills json, the event's data object, from the map, and an unlisted type
            // leaves it empty. The map must hold an Integer under the case's status or error-type
            // key, because the cast unboxes it.
            switch (type) {
            case 259824:
                int eventStatus = (int) data.get("installer_status");
                if ((eventStatus == 0) || (eventStatus == 1) || (eventStatus == 2) || (eventStatus == 3)) {
                    data.remove(data.get("installer_status").toString());
                    if (data.size() > 0) {
                        for (String key : data.keySet()) {
                            try {
                                // Each value is rounded up to two decimals, so "1.231" becomes
                                // 1.24 and "3" becomes 3.00; a value that is not a decimal number
                                // is sent as 0.
                                json.put(key, new BigDecimal(data.get(key).toString()).setScale(2, BigDecimal.ROUND_CEILING));
                            } catch (NumberFormatException nfe) {
                                json.put(key, new BigDecimal("0"));
                            }
                        }
                    }
                }

                // Written after the loop, so it replaces any value the loop put under this key
                // with the plain int status.
                json.put("installer_status", eventStatus);
                json.put("ver", "6.1.0k");
                json.put("connectivity", GlotUtils.getConnectivityType());
                json.put("gt", 0.0);
                json.put("ses_id", 1);
                json.put("ses_t", 1.078);

                break;
            case 266493:
                int errorType =  (int) data.get("installer_error_type");

                // Only error types 266538 and 266539 copy the map's values; any other type sends
                // just the fields set below.
                switch (errorType)
                {
                    case 266538:
                    case 266539:
                    {
                        data.remove(data.get("installer_error_type").toString());
                        if (data.size() > 0) {
                            for (String key : data.keySet()) {
                                // Values must be integer strings, because a NumberFormatException
                                // is not caught by the JSONException handler and leaves sendEvent.
                                json.put(key, Integer.parseInt(data.get(key).toString()));
                            }
                        }
                         break;
                    }
                }

                json.put("installer_error_type", errorType);
                json.put("ver", "6.1.0k");
                json.put("connectivity", GlotUtils.getConnectivityType());
                json.put("gt", 0.0);
                json.put("ses_id", 1);
                json.put("ses_t", 1.078);
                break;
            case 352520:
                // Mini game events carry only the status and the copied values, without the
                // version, connectivity and session fields that the other two types add.
                int eventStatusCode = (int) data.get("mini_game_status");
                if ((eventStatusCode == 0) || (eventStatusCode == 1) || (eventStatusCode == 2)) {
                    data.remove(data.get("mini_game_status").toString());
                    if (data.size() > 0) {
                        for (String key : data.keySet()) {
                            try {
                                json.put(key, new BigDecimal(data.get(key).toString()).setScale(2, BigDecimal.ROUND_CEILING));
                            } catch (NumberFormatException nfe) {
                                json.put(key, new BigDecimal("0"));
                            }
                        }
                    }
                }

                json.put("mini_game_status", eventStatusCode);
                break;
            }

            String strToken = "TrackingToken";
            // Per-install counter that starts at 1 when the preference is unset and is stored back
            // incremented, so successive events carry tokens "1", "2", "3".
            int token = SUtils.getPreferenceInt(strToken, 1, EventTracker.prefsName);
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("data", json);
            event.put("token", token + "");
            event.put("ts", GlotUtils.getTS());
            event.put("uuid", UUID.randomUUID().toString());
            SUtils.setPreference(strToken, token + 1, EventTracker.prefsName);

            JSONArray events = new JSONArray();
            events.put(event);
            if (baseJson != null) {
                baseJson.put("uuid", UUID.randomUUID().toString());
                baseJson.put("ts", GlotUtils.getTS());
                baseJson.put("ts_local", GlotUtils.getTSLocal());
            }
            // Copying through toString keeps baseJson free of the events array, so later sends
            // start from the same base fields.
            json = new JSONObject(baseJson.toString());
            json.put("events", events);
            String url = "https://" + host;

            // The hash is taken over the same string that is sent as the body, so it has to come
            // after the events array is added.
            headers.add("X-ETS-sha1", GlotUtils.getSHA1(json.toString()));
            HttpRequest request = new HttpRequest(url, json.toString(),
                    "application/json", headers);
            try {
                // execute returns at once; the post runs on HttpRequest's pool and
                // TrackingCallback handles the result.
                request.execute(new TrackingCallback());
            } catch (Exception e) {
            }
        } catch (JSONException exception) {
        }
    }

    /**
     * Reports an installer error.
     * 
     * @param errorType error type
     * @param errorCode error code
     */
    public void reportInstallerError(int errorType, int errorCode) {
        // An error code of -1 sends nothing.
        if (errorCode != -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("installer_error_type", errorType);
            data.put("installer_error_id", errorCode);
            sendEvent(266493, data);
        }
    }

    /**
     * Splits the string into error codes and reports them one by one.
     * @param errorType unused
     * @param errorIds string with all error codes
     */
    public void reportErrorIds(int errorType, String errorIds) {
        // Splitting on single spaces yields empty strings for repeated spaces, and these are
        // skipped. For "12  -1 x" only 12 is sent: -1 is dropped by reportInstallerError, and x
        // fails parsing, with its exception ignored.
        String codes[] = errorIds.split(" ");
        for (String currentCode : codes) {
            if (!TextUtils.isEmpty(currentCode)) {
                try {
                    // Every code is sent with error type 266539, whatever errorType the caller
                    // passes.
                    reportInstallerError(266539, Integer.parseInt(currentCode));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reports installation status.
     * 
     * @param event_status installation status code
     */
    public void reportInstallerStatus(int event_status, Map<String, Object> adds) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("installer_status",
                event_status);
        // Extra entries are added after the status, so an adds entry named installer_status
        // replaces it.
        if (adds != null)
            data.putAll(adds);

        sendEvent(259824, data);
    }

    /**
     * Reports mini game status.
     *
     * @param miniGameStatusCode mini game status code
     */
    public void reportMiniGameStatus(int miniGameStatusCode, Map<String, Object> adds) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("mini_game_status", miniGameStatusCode);
        // Extra entries are added after the status, so an adds entry named mini_game_status
        // replaces it.
        if (adds != null)
            data.putAll(adds);

        sendEvent(352520, data);
    }

}
