/*
 * Scale targets for applyAnimation: scaleX and scaleY are absolute factors, and the delta fields
 * add to the current scale. Each setter stores a value and raises its has-flag, which
 * applyAnimation checks, so an unset field is skipped rather than applied as zero. For example,
 * setScaleX(2) with delta 1 yields scaleX(2), while scaleY stays untouched.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class ScaleParams {
    public float scaleX = 0.0f;

    public float scaleY = 0.0f;

    public float deltaScaleX = 0.0f;

    public float deltaScaleY = 0.0f;

    public boolean hasScaleX = false;

    public boolean hasScaleY = false;

    public boolean hasDeltaScaleX = false;

    public boolean hasDeltaScaleY = false;

    public float getDeltaScaleX() {
        return deltaScaleX;
    }

    public float getDeltaScaleY() {
        return deltaScaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setDeltaScaleX(float _x) {
        this.deltaScaleX = _x;
        this.hasDeltaScaleX = true;
    }

    public void setDeltaScaleY(float _y) {
        this.deltaScaleY = _y;
        this.hasDeltaScaleY = true;
    }

    public void setScaleX(float _x) {
        this.scaleX = _x;
        this.hasScaleX = true;
    }

    public void setScaleY(float _y) {
        this.scaleY = _y;
        this.hasScaleY = true;
    }
}
