package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the activities, the installer and the plugins: the application context
 * and the running activity, preferences kept in named SharedPreferences files, small text files,
 * the overridden settings of a test configuration file, the data folders and the connection state.
 */
public class SUtils {
    private static Context applicationContext;
    private static Activity activity;

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setActivity(Activity act) {
        activity = act;
        setApplicationContext(act);
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Runs on the activity's UI thread when one is set, otherwise posts to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (activity != null)
            activity.runOnUiThread(runnable);
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static SharedPreferences getPreferences(String prefsFile) {
        return applicationContext.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    }

    public static void setPreference(String key, String value, String prefsFile) {
        getPreferences(prefsFile).edit().putString(key, value).apply();
    }

    public static void setPreference(String key, boolean value, String prefsFile) {
        getPreferences(prefsFile).edit().putBoolean(key, value).apply();
    }

    public static void setPreference(String key, int value, String prefsFile) {
        getPreferences(prefsFile).edit().putInt(key, value).apply();
    }

    public static String getPreferenceString(String key, String defaultValue, String prefsFile) {
        return getPreferences(prefsFile).getString(key, defaultValue);
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue, String prefsFile) {
        return getPreferences(prefsFile).getBoolean(key, defaultValue);
    }

    public static int getPreferenceInt(String key, int defaultValue, String prefsFile) {
        return getPreferences(prefsFile).getInt(key, defaultValue);
    }

    /**
     * Shows the string resource named id as a short message. duration is in milliseconds; a
     * message of up to two seconds is shown as a short toast, a longer one as a long toast.
     */
    public static void ShowMessageFromID(final String id, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity != null ? activity : applicationContext;
                int resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
                if (resId == 0)
                    return;
                Toast.makeText(context, resId, duration <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the whole text of the file, or null when it is missing or unreadable.
     */
    public static String ReadFile(String path) {
        try {
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the whole text of a raw resource. A missing resource throws NotFoundException.
     */
    public static String ReadFile(int rawResId) {
        try {
            return readStream(applicationContext.getResources().openRawResource(rawResId));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the file's content with text. Returns false when it cannot be written.
     */
    public static boolean WriteFile(String path, String text) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the value of key from a settings file of "key=value" lines, or null when the file or
     * the key is absent.
     */
    public static String getOverriddenSetting(String file, String key) {
        String text = ReadFile(file);
        if (text == null)
            return null;
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(key))
                return line.substring(eq + 1).trim();
        }
        return null;
    }

    /**
     * True when the key is set to "1" or "true".
     */
    public static boolean getOverriddenSettingBoolean(String file, String key) {
        String value = getOverriddenSetting(file, key);
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /**
     * The application's folder on the external storage, where the game data goes.
     */
    public static String getSDFolder() {
        return Environment.getExternalStorageDirectory() + "/Android/data/" + applicationContext.getPackageName()
                + "/files";
    }

    /**
     * The application's private files folder, where the installer keeps its markers.
     */
    public static String getSaveFolder() {
        return applicationContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns 1 when a network connection is up, 0 otherwise.
     */
    public static int hasConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? 1 : 0;
    }

    /**
     * Compares the installed version code with the one recorded at the previous start and records
     * the current one. Returns true when a different version has been installed since.
     */
    public static boolean checkNewVersionInstalled(Context context) {
        long versionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("VersionPrefs", Context.MODE_PRIVATE);
        long previous = prefs.getLong("InstalledVersionCode", -1);
        if (previous == versionCode)
            return false;
        prefs.edit().putLong("InstalledVersionCode", versionCode).apply();
        return previous != -1;
    }
}
