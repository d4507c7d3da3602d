/*
 * Copies text to and pastes text from the system clipboard, using the Activity that onPluginStart
 * stores in a static field. A copy saves the text in clipboardText and posts the clipboard write
 * to the UI thread, where any failure is swallowed. A paste reads the first item of the primary
 * clip and returns "" on any failure.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class ClipboardPlugin implements PluginCallbacks {
    private static Activity activity = null;
    public static String clipboardText;

    public static void CopyToClipboard(String text) {
        // The posted runnable reads clipboardText when it runs, not when it is posted, so two
        // quick copies can both write the later text. If onPluginStart has not run yet,
        // runOnUiThread sits outside the try and throws.
        clipboardText = text;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ClipboardManager) ClipboardPlugin.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text label", ClipboardPlugin.clipboardText));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static String PasteFromClipboard() {
        try {
            // A missing clip, or an item with no text, throws inside the try, and the method
            // returns "" in that case.
            return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void onPluginStart(Activity pluginActivity, ViewGroup viewGroup) {
        activity = pluginActivity;
    }

    @Override
    public void onPostNativePause() {
    }

    @Override
    public void onPostNativeResume() {
    }

    @Override
    public void onPreNativePause() {
    }

    @Override
    public void onPreNativeResume() {
    }
}
