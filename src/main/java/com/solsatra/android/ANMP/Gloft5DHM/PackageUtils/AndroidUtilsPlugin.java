/*
 * Static bridge between native game code and Android UI, preferences and install flows. All state
 * lives in static fields that are shared by every caller. onPluginStart stores the Activity and
 * ViewGroup, and the two installer launchers depend on that Activity, so they fail if called
 * before start. The dialog helpers post their work to the UI thread, keep the open dialog in
 * currentDialog, and clear it when the dialog is dismissed. The redeem dialog hands the typed code
 * back through redeemCode plus requestRedeemCode. The space alert raises diskError while it is
 * visible and calls onCallCheckForFreeSpace when it closes.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;
import com.solsatra.android.ANMP.Gloft5DHM.UpdateService;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;

public class AndroidUtilsPlugin implements PluginCallbacks {
    /**
     * Set only by onPluginStart. It stays null until then, so the installer launchers throw if
     * called too early.
     */
    private static Activity activity;
    private static ViewGroup viewGroup;
    public static boolean isAlertShowing = false;
    public static AlertDialog currentDialog = null;
    public static boolean diskError = false;
    static String redeemCode = "";
    /**
     * Minimum gap in milliseconds between two accepted back presses, used together with
     * lastBackKeyTime by isBackKeyReady.
     */
    public static int backKeyDelayMs = 500;
    public static long lastBackKeyTime = 0;
    public static boolean isUserMusicPlaying = false;
    /**
     * Name of the preference file used by the string preference helpers. It differs from the
     * "prefdh5" file that holds the crash flag.
     */
    static String prefsName = "customprefdh5";
    /**
     * Holds the value returned by the most recent getStringPreference call.
     */
    static String stringPreference = "";

    public static native void NativeSetActivity(Activity activity);

    public static native void onCallCheckForFreeSpace();

    public static native void onPauseInterrupt();

    public static native int onSendLanguage();

    public static native void onchangeFocus();

    public static native void requestRedeemCode(int i);

    public static boolean GetDiskErrorStatus() {
        return diskError;
    }

    /**
     * Builds a dialog with a custom centered title, a message and a text field, and shows it on
     * the UI thread. The OK button stores the text in redeemCode and calls requestRedeemCode(1).
     * Cancelling calls requestRedeemCode(0) and leaves redeemCode unchanged.
     */
    public static void ShowRedeemCode(final String title, final String message, final String buttonText) {
        SUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SUtils.getActivity());
                TextView titleView = new TextView(SUtils.getActivity());
                titleView.setText(title);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(10, 10, 10, 10);
                titleView.setTextSize(20.0f);
                titleView.setTextColor(SUtils.getActivity().getResources().getColor(android.R.color.holo_blue_dark));
                TextView messageView = new TextView(SUtils.getActivity());
                messageView.setText(message);
                messageView.setGravity(Gravity.CENTER);
                messageView.setPadding(10, 10, 10, 10);
                messageView.setTextSize(18.0f);
                builder.setCustomTitle(titleView);
                final EditText editText = new EditText(SUtils.getActivity());
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setFilters(new InputFilter[]{new InputFilter() {
                    // Rejects the input if it contains any character outside the allowed ranges
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int index = start; index < end; index++) {
                            // A character is rejected only when it lies outside every listed range
                            // and is also below 256, so any character at 256 or above passes.
                            // Returning "" drops the whole inserted chunk, which means a paste
                            // with one bad character inserts nothing.
                            if ((source.charAt(index) < '0' || source.charAt(index) > '9') && ((source.charAt(index) < 'A' || source.charAt(index) > 'Z') && ((source.charAt(index) < 'a' || source.charAt(index) > 'z') && ((source.charAt(index) < 128 || source.charAt(index) > 167) && ((source.charAt(index) < 173 || source.charAt(index) > 173) && ((source.charAt(index) < 181 || source.charAt(index) > 183) && ((source.charAt(index) < 198 || source.charAt(index) > 199) && ((source.charAt(index) < 208 || source.charAt(index) > 216) && ((source.charAt(index) < 224 || source.charAt(index) > 237) && source.charAt(index) < 256))))))))) {
                                return "";
                            }
                        }
                        // Null accepts the input unchanged. The LengthFilter after this one then
                        // caps the field at 12 characters.
                        return null;
                    }
                }, new InputFilter.LengthFilter(12)});
                LinearLayout linearLayout = new LinearLayout(SUtils.getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(messageView);
                linearLayout.addView(editText);
                builder.setView(linearLayout);
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // Any exception from reading the text or from the native call is
                            // swallowed, and currentDialog is cleared afterwards either way.
                            AndroidUtilsPlugin.redeemCode = editText.getText().toString();
                            AndroidUtilsPlugin.requestRedeemCode(1);
                        } catch (Exception ignored) {
                        }
                        AndroidUtilsPlugin.currentDialog = null;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AndroidUtilsPlugin.currentDialog = null;
                        AndroidUtilsPlugin.requestRedeemCode(0);
                    }
                });
                AndroidUtilsPlugin.currentDialog = builder.create();
                AndroidUtilsPlugin.currentDialog.show();
            }
        });
    }

    public static void changeFocusAndroid() {
        onchangeFocus();
    }

    public static boolean getCrashValue() {
        // Reads the flag from the separate "prefdh5" file and returns false when it has never been
        // written.
        return SUtils.getActivity().getSharedPreferences("prefdh5", Context.MODE_PRIVATE).getBoolean("wasclosedbynative", false);
    }

    public static boolean getIsUserMusicPlaying() {
        return isUserMusicPlaying;
    }

    public static String getRedeemCode() {
        return redeemCode;
    }

    public static String getStringPreference(String key) {
        // Reads from the prefsName file with "" as the default and also keeps the result in
        // stringPreference.
        String preferenceString = SUtils.getPreferenceString(key, "", prefsName);
        stringPreference = preferenceString;
        return preferenceString;
    }

    public static boolean hasAdditionalDataInstallerLaunched(String pid) {
        return GameInstaller.hasAdditionalDataInstallerLaunched(pid);
    }

    /**
     * Debounces back presses. The first call, when lastBackKeyTime is 0, always passes. With last
     * = 1000 and a delay of 500, a call at now = 1400 is refused because 1500 > 1400, while a call
     * at now = 1500 passes and sets last to 1500. Refused calls leave the timestamp as it was.
     */
    public static boolean isBackKeyReady() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastTime = lastBackKeyTime;
        if (lastTime != 0 && backKeyDelayMs + lastTime > currentTimeMillis) {
            return false;
        }
        lastBackKeyTime = currentTimeMillis;
        return true;
    }

    public static void launchInstallerAndroid(String pid, String configFile, String packInfoPath, String packName) {
        Intent intent = new Intent();
        intent.setClassName("com.solsatra.android.ANMP.Gloft5DHM", "com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller");
        // Copies the current activity's extras onto the installer intent and then sets
        // downloadType to the DLC_ONLY value.
        intent.putExtras(activity.getIntent());
        intent.putExtra("downloadType", GameInstaller.DownloadType.DLC_ONLY.getValue());
        // Request code 100. The current activity is finished right after, so the installer takes
        // its place.
        activity.startActivityForResult(intent, 100);
        activity.finish();
    }

    public static void launchSilentInstallerAndroid() {
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("isDownloadDLCOnly", true);
        // Android O and later require startForegroundService to start a service that may run in
        // the background. The older API is used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    public static void saveStringPreference(String key, String value) {
        SUtils.setPreference(key, value, prefsName);
    }

    public static void setCrashValue(boolean closedByNative) {
        SharedPreferences.Editor edit = SUtils.getActivity().getSharedPreferences("prefdh5", Context.MODE_PRIVATE).edit();
        edit.putBoolean("wasclosedbynative", closedByNative);
        // commit writes synchronously, so the flag is stored before this method returns.
        edit.commit();
    }

    public static void setNodiskspace(boolean noDiskSpace) {
        diskError = noDiskSpace;
    }

    /**
     * While this alert is visible, isAlertShowing and diskError are both true. Pressing the button
     * or cancelling resets both, clears currentDialog and asks native code to check free space
     * again.
     */
    public static void showAlertAndroid(final String title, final String message, final String buttonText) {
        SUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtilsPlugin.isAlertShowing = true;
                AndroidUtilsPlugin.setNodiskspace(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(SUtils.getActivity());
                TextView titleView = new TextView(SUtils.getActivity());
                titleView.setText(title);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(10, 10, 10, 10);
                titleView.setTextSize(20.0f);
                titleView.setTextColor(SUtils.getActivity().getResources().getColor(android.R.color.holo_blue_dark));
                TextView messageView = new TextView(SUtils.getActivity());
                messageView.setText(message);
                messageView.setGravity(Gravity.CENTER);
                messageView.setPadding(10, 10, 10, 10);
                messageView.setTextSize(18.0f);
                builder.setCustomTitle(titleView);
                // The message TextView is set as the dialog body, so no separate setMessage is
                // used.
                builder.setView(messageView);
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AndroidUtilsPlugin.setNodiskspace(false);
                        AndroidUtilsPlugin.isAlertShowing = false;
                        AndroidUtilsPlugin.currentDialog = null;
                        AndroidUtilsPlugin.onCallCheckForFreeSpace();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AndroidUtilsPlugin.setNodiskspace(false);
                        AndroidUtilsPlugin.isAlertShowing = false;
                        AndroidUtilsPlugin.currentDialog = null;
                        AndroidUtilsPlugin.onCallCheckForFreeSpace();
                    }
                });
                AndroidUtilsPlugin.currentDialog = builder.create();
                AndroidUtilsPlugin.currentDialog.show();
            }
        });
    }

    public static void showRestartAlert(final String title, final String message, final String buttonText) {
        SUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SUtils.getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            AndroidUtilsPlugin.launchInstallerAndroid("2671", "qaTestingConfig2.txt", "/pack2.info", "pack2");
                        } catch (Exception ignored) {
                        }
                        AndroidUtilsPlugin.currentDialog = null;
                    }
                });
                AndroidUtilsPlugin.currentDialog = builder.create();
                AndroidUtilsPlugin.currentDialog.setCancelable(false);
                AndroidUtilsPlugin.currentDialog.show();
            }
        });
    }

    public static void updateIsUserMusicPlaying() {
        // Takes a one-time snapshot of whether any music is playing. getIsUserMusicPlaying returns
        // this value until the method is called again.
        isUserMusicPlaying = ((AudioManager) SUtils.getActivity().getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    @Override
    public void onPluginStart(Activity pluginActivity, ViewGroup pluginViewGroup) {
        activity = pluginActivity;
        viewGroup = pluginViewGroup;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void onPreNativeResume() {
    }

    @Override
    public void onPostNativeResume() {
    }

    @Override
    public void onPreNativePause() {
        // Notifies native code before it pauses. This is the only lifecycle hook in the class that
        // does any work besides start.
        onPauseInterrupt();
    }

    @Override
    public void onPostNativePause() {
    }
}
