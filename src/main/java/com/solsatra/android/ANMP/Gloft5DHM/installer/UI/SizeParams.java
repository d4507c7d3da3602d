package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

/**
 * enabled marks whether width and height are set.
 */
class SizeParams {
    public boolean enabled = false;

    public int width = 0;

    public int height = 0;
}
