package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.os.Build;

import java.util.UUID;

/**
 * What the servers are told about the device.
 */
public class Device {
    /**
     * The device's identifier for this app: made once and kept in the preferences.
     */
    public static String getHDIDFV() {
        String id = SUtils.getPreferenceString("HDIDFV", "", "DevicePrefs");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            SUtils.setPreference("HDIDFV", id, "DevicePrefs");
        }
        return id;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneDevice() {
        return Build.DEVICE;
    }

    /**
     * The proxy the system publishes for the active network (http.proxyHost, http.proxyPort).
     */
    public static CarrierInfo getCarrier() {
        return new CarrierInfo(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", -1));
    }
}
