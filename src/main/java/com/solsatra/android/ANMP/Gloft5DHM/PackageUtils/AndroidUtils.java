package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;

public class AndroidUtils {
    /** The view group that hosts the virtual keyboard's input view. */
    private static ViewGroup vKeyboardViewGroup;

    public static void ChangeVKeyboardViewGroup(ViewGroup viewGroup) {
        vKeyboardViewGroup = viewGroup;
    }

    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    public static boolean GetPreferenceBool(String key, String prefsFile, Boolean defaultValue) {
        return SUtils.getPreferenceBoolean(key, defaultValue, prefsFile);
    }

    /**
     * Free bytes available on the file system that holds path, 0 when it cannot be read.
     */
    public static long GetDiskFreeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String RetrieveSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The folder the game data is installed in: the one the installer chose, or the default.
     */
    public static String RetrieveDataPath() {
        String folder = SUtils.getPreferenceString("SDFolder", "", "MainActivityPrefs");
        return folder.equals("") ? SUtils.getSDFolder() : folder;
    }
}
