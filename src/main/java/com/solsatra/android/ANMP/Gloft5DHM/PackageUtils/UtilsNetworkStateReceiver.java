/*
 * Keeps a static connection-type code up to date: each broadcast the receiver gets recomputes the
 * code from the active network and stores it in connectionType, so other code can read the current
 * type without a Context. CheckConnectionType can also be called directly for a fresh answer.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Follows the connection type: 0 none, 1 Wi-Fi, 2 2G, 3 another kind, 4 3G, 5 4G, 6 5G.
 */
public class UtilsNetworkStateReceiver extends BroadcastReceiver {
    /**
     * Stays 0 (no connection) until onReceive runs for the first time.
     */
    public static int connectionType = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        connectionType = CheckConnectionType(context);
    }

    public static int CheckConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so the method returns 0
        // instead of throwing.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected())
            return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return 1;
        // Any connection that is neither Wi-Fi nor mobile, for example Ethernet, is reported as 3.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return 3;
        // Mobile links are graded by subtype: NETWORK_TYPE_LTE gives 5 and NETWORK_TYPE_HSPA gives
        // 4. Subtypes not listed, including NETWORK_TYPE_UNKNOWN, fall through to 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 5;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 6;
            default:
                return 3;
        }
    }
}
