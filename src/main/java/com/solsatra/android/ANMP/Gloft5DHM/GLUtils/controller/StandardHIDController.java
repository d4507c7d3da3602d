/*
 * Checks the input source of key and motion events and, while listening, sends gamepad and
 * joystick input to native engine callbacks. Each Handle method returns true only when it consumed
 * the event, so the caller can pass the rest on. Pause and Resume set one static flag that all
 * three handlers read; it starts as true.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils.controller;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hands game-controller input (gamepad buttons, sticks) to the engine while the listener runs.
 * Input from other devices is left to the caller.
 */
public class StandardHIDController {

    private static boolean listening = true;

    public static boolean HandleInputEventPressed(KeyEvent event) {
        if (!listening || !IsController(event.getSource())) {
            return false;
        }
        NativeOnControllerKey(event.getKeyCode(), true);
        return true;
    }

    public static boolean HandleInputEventReleased(KeyEvent event) {
        if (!listening || !IsController(event.getSource())) {
            return false;
        }
        NativeOnControllerKey(event.getKeyCode(), false);
        return true;
    }

    public static boolean HandleMotionEvent(MotionEvent event) {
        if (!listening || !IsController(event.getSource())) {
            return false;
        }
        // Sends four axes at once; an axis the device does not report reads as 0.
        NativeOnControllerAxes(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
        return true;
    }

    public static void PauseControllerListener() {
        listening = false;
    }

    public static void ResumeControllerListener() {
        listening = true;
    }

    /**
     * Compares against the whole constant, so a source matches only when it carries every bit of
     * SOURCE_GAMEPAD or SOURCE_JOYSTICK. A keyboard source that shares only the button class bit
     * with SOURCE_GAMEPAD therefore does not match.
     */
    private static boolean IsController(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    public static native void NativeOnControllerKey(int keyCode, boolean pressed);

    public static native void NativeOnControllerAxes(float x, float y, float z, float rz);
}
