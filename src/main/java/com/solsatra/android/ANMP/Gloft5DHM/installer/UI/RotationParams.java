/*
 * Rotation values for applyAnimation, each read only when its has-flag is true; with no setters,
 * callers set each flag alongside its value.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class RotationParams {
    public boolean hasDeltaRotationX = false;

    public boolean hasDeltaRotationY = false;

    public boolean hasRotation = false;

    public boolean hasRotationX = false;

    public boolean hasRotationY = false;

    public float deltaRotationX = 0.0f;

    public float deltaRotationY = 0.0f;

    public float rotation = 0.0f;

    public float rotationX = 0.0f;

    public float rotationY = 0.0f;
}
