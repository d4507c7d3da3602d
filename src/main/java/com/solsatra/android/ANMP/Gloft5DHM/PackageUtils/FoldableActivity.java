package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Shown while a foldable device is open on its large screen. Once the screen is no longer large
 * and square, it answers 802 so that MainActivity restarts on the new screen.
 */
public class FoldableActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkScreen(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreen(newConfig);
    }

    private void checkScreen(Configuration cfg) {
        int size = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean large = size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!large || (cfg.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) != Configuration.SCREENLAYOUT_LONG_NO) {
            setResult(802);
            finish();
        }
    }
}
