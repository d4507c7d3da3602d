/*
 * Work is split between two threads. A worker thread runs the blocking installer, and each
 * callback the installer makes is posted to the UI thread, because views may only be changed
 * there. Progress redraws are coalesced through progressPosted, so at most one refresh is queued
 * at any time. The worker ends by setting the activity result on the UI thread, and onDestroy
 * cancels the installer.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.R;

/**
 * The data installer's screen. It is started for result (request 100) with the extra
 * "downloadType", runs SilentInstaller on a worker thread and shows the layouts that SilentInstaller
 * names. It answers 1 once the game data is in place; otherwise it shows the error screen and
 * answers RESULT_CANCELED when the user leaves it.
 */
public class GameInstaller extends Activity {
    /**
     * getValue returns the ordinal, so FULL is 0, MAIN_ONLY 1 and DLC_ONLY 2; reordering the
     * constants changes the numbers that are passed on.
     */
    public enum DownloadType {
        FULL, MAIN_ONLY, DLC_ONLY;

        /**
         * The number that SilentInstaller.DownloadType.getValue(int) turns back into the type.
         */
        public int getValue() {
            return ordinal();
        }
    }

    private SilentInstaller installer;
    /**
     * Volatile because the worker thread sets it in onProgress and the UI thread clears it in
     * progressUpdate.
     */
    private volatile boolean progressPosted = false;

    public static void addErrorNumber(int errorNo) {
        SilentInstaller.addErrorNumber(errorNo);
    }

    public static boolean hasAdditionalDataInstallerLaunched(String pid) {
        return SilentInstaller.hasAdditionalDataInstallerLaunched(pid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SilentInstaller reads the context when its class loads
        SUtils.setApplicationContext(this);
        // A missing extra falls back to FULL's value, 0.
        SilentInstaller.DownloadType type = SilentInstaller.DownloadType.getValue(
                getIntent().getIntExtra("downloadType", DownloadType.FULL.getValue()));
        installer = new SilentInstaller(getApplicationContext(), type) {
            @Override
            public void showLayout(final int layoutId, final int messageId) {
                // showLayout is called on the worker thread, so the layout change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(layoutId, messageId);
                    }
                });
            }

            @Override
            public void onProgress() {
                // While a refresh is already queued, later calls post nothing. If 50 progress
                // calls arrive before the UI thread runs, there is still only one redraw, and it
                // reads the latest progress.
                if (!progressPosted) {
                    progressPosted = true;
                    runOnUiThread(progressUpdate);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                // Both calls block this thread until the installer is done, and initialize must
                // come first.
                installer.initialize();
                installer.runInstaller();
                // Success needs both conditions: state 21 and the success flag.
                final boolean installed = installer.state == 21 && installer.success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (installed) {
                            // 1 is the custom result code the caller receives on success.
                            setResult(1);
                            finish();
                        } else {
                            setResult(RESULT_CANCELED);
                            // State 4 already shows its own error (no storage)
                            if (installer.state != 4)
                                show(R.layout.data_downloader_buttons_layout, 8);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // installer is always set in onCreate, so it can be cancelled here to stop the worker's
        // run when the screen goes away.
        installer.cancel();
        super.onDestroy();
    }

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before progress is read, so a progress call that arrives during
            // this read queues another refresh instead of being lost.
            progressPosted = false;
            ProgressBar bar = findViewById(R.id.data_downloader_progressbar);
            // The bar is null when the current layout has none. With a progress of 0.25 and a max
            // of 100, the bar shows 25.
            if (bar != null)
                bar.setProgress((int) (SilentInstaller.getCurrentProgress() * bar.getMax()));
        }
    };

    private void show(int layoutId, int messageId) {
        // The whole content view is replaced, which is why the message, button and bar are looked
        // up again after this.
        setContentView(layoutId);
        TextView message = findViewById(R.id.data_downloader_message);
        if (message != null) {
            int text = getMessage(messageId);
            // A message number with no string maps to 0 and shows empty text.
            message.setText(text != 0 ? getString(text) : "");
        }
        View button = findViewById(R.id.data_downloader_button);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity leaves with the last result it set; while the install is still
                    // running, that is the default RESULT_CANCELED.
                    finish();
                }
            });
        // The new layout's bar starts at its default value, so it is filled in at once.
        progressUpdate.run();
    }

    /**
     * The text for each message number that SilentInstaller passes to showLayout.
     */
    private static int getMessage(int messageId) {
        // Numbers not listed here, such as 1 or 21, give 0, which means no text.
        switch (messageId) {
            case 0:
                return R.string.INSTALLER_PREPARING;
            case 2:
                return R.string.INSTALLER_UPDATE_AVAILABLE;
            case 3:
                return R.string.INSTALLER_WIFI_FAILED;
            case 8:
                return R.string.INSTALLER_DOWNLOAD_FAILED;
            case 9:
                return R.string.INSTALLER_MOBILE_LIMIT;
            case 14:
                return R.string.INSTALLER_CHECKING;
            case 15:
                return R.string.INSTALLER_DATA_UNAVAILABLE;
            case 17:
                return R.string.INSTALLER_UPDATE_CHECK_FAILED;
            case 18:
                return R.string.INSTALLER_NO_STORAGE;
            case 19:
                return R.string.INSTALLER_CHECKING_UPDATE;
            case 20:
                return R.string.INSTALLER_ENABLING_WIFI;
            case 22:
                return R.string.INSTALLER_VERIFYING;
            case 23:
                return R.string.INSTALLER_WAITING_WIFI;
            case 27:
                return R.string.INSTALLER_INSTALLING;
            default:
                return 0;
        }
    }
}
