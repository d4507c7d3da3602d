package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hands the activity's touch, key and controller input to the engine.
 */
public class InputHandler {
    public static native void NativeOnTouch(int action, int pointerId, float x, float y);

    /** Returns true when the engine uses the key. */
    public static native boolean NativeOnKey(int keyCode, int action);

    /** Returns true when the engine uses the motion. */
    public static native boolean NativeOnGenericMotion(int source, int action, float x, float y);

    /**
     * A move reports every pointer; a press or a release reports the pointer it concerns.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++)
                NativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
        } else {
            int index = event.getActionIndex();
            NativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return NativeOnKey(keyCode, KeyEvent.ACTION_DOWN);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return NativeOnKey(keyCode, KeyEvent.ACTION_UP);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return NativeOnGenericMotion(event.getSource(), event.getActionMasked(), event.getX(), event.getY());
    }
}
