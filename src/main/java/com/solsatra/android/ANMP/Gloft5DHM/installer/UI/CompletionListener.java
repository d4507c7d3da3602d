/*
 * Callbacks through which animators and players report steps, advances and completion, passing
 * themselves as the caller.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

public interface CompletionListener {
    public void onStep(Object obj);

    public void onAdvance(Object obj);

    public void onFinished(Object obj, boolean success);
}
