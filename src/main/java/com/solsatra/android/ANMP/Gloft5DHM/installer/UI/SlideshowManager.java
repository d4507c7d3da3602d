package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.R;

/**
 * Builds a full-screen background image into the parent. The slideshow, listener and playback
 * methods below have empty bodies; release() only drops the static background image.
 */
public class SlideshowManager implements Runnable, CompletionListener {

    // instance variables
    protected Activity activity = null;
    protected ViewGroup container = null;
    // source of the title text
    protected TitleSource source = null;
    /**
     * This field is static so changeBackground can reach the image without an instance. Each new
     * manager replaces it, so only the latest image is changed.
     */
    protected static ImageView backgroundImage = null;

    public SlideshowManager(Activity _activity, ViewGroup _parent,
            final ImageSlider _slideshow, CompletionListener _listener) {
        // set the views
        activity = _activity;
        container = _parent;

        backgroundImage = new ImageView(activity);
        // With CENTER_CROP, the image covers the parent without distortion.
        container.addView(backgroundImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundImage.setImageResource(R.drawable.no_mini_game_background);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void run() {
    }

    @Override
    public void onFinished(Object _object, boolean _success) {
    }

    @Override
    public void onStep(Object _object) {
    }

    @Override
    public void onAdvance(Object _object) {
    }

    public void release() {
        backgroundImage = null;
    }

    public void start() {
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Returns an empty string, never null, while no title source is set.
     */
    public String getTitle() {
        if (source == null) {
            return "";
        }
        return source.getTitle();
    }

    /**
     * Does nothing until a manager has been constructed, or after release().
     */
    public static void changeBackground() {
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.background);
        }
    }
}
