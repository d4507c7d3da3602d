/*
 * Helpers for EventTracker that map the device's connection type to a GLOT code, give UTC and
 * local timestamps in seconds, and hash data to lowercase hex SHA-1 strings.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.UtilsNetworkStateReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

/**
 * Utility functions for GLOT data formatting and connectivity handling.
 */
public class GlotUtils {

    private static int checkConnectionType(){
        // Delegates to UtilsNetworkStateReceiver with the application context held by SUtils.
        return UtilsNetworkStateReceiver.CheckConnectionType(SUtils.getApplicationContext());
    }

    /**
     * Translate internal connection type to GLOT specific connection type code
     *
     * @return a reference type to specific connection type
     */
    protected static int getConnectivityType() {
        // Connection types 0, 1, 2, 4, 5 and 6 map to fixed GLOT codes; 3 and every other value
        // fall through to 152148.
        switch (checkConnectionType()) {
            case 0:
                return 152141;
            case 1:
                return 152142;
            case 2:
                return 152150;
            case 4:
                return 152143;
            case 5:
                return 152144;
            case 6:
                return 393649;
        }

        return 152148;

    }

    /**
     * Computes the SHA1 digest of a string as a hex string.
     *
     * @param text input string
     * @return SHA1 hex string
     */
    protected static String getSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes uses the platform default charset, so non-ASCII text is hashed as encoded
            // in that charset.
            byte[] digest = md.digest(text.getBytes());
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, so dropping the first one keeps a leading
                // zero: byte 0x0a gives 266, then "10a", then "0a". A 20-byte digest becomes 40
                // characters.
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null if the runtime has no SHA1 digest.
            return null;
        }
    }

    /**
     * @return timestamp in seconds
     */
    protected static long getTS() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Shifts UTC by the zone's raw offset, which leaves out daylight saving. In a +2 hour zone,
     * 7,200,000 ms are added, which is 7,200 seconds after the division.
     */
    protected static long getTSLocal() {
        long tsUTC = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int tzOffsetRaw = tz.getRawOffset();
        return (tsUTC + tzOffsetRaw) / 1000L;
    }

    @SuppressWarnings("unused")
    private static boolean isNetworkAlive() {
        ConnectivityManager cm = (ConnectivityManager) SUtils.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return (info == null) ? false : info.isConnected();
    }

    protected static String getSHA1(byte[] array){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // Same hex encoding as the String overload, applied to the raw bytes without any
            // charset conversion.
            byte[] digest = md.digest(array);

            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
