package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The container that views shown above the game (popups) are put in.
 */
public class TopLayer {
    private static ViewGroup container;

    public static void SetContainer(ViewGroup viewGroup) {
        container = viewGroup;
    }

    /**
     * Puts the view into the container when it is in none yet, and brings it to the front.
     */
    public static void Present(RelativeLayout view) {
        if (view.getParent() == null && container != null)
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        view.bringToFront();
    }
}
