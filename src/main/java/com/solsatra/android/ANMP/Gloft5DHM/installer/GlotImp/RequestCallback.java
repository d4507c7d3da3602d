package com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp;

/**
 * An Interface that allow you to get callbacks from http async. request
 * notifyCallback
 */
public interface RequestCallback {
    /**
     * Runs on the executor thread. connected is false after an IOException.
     */
    public void onComplete(HttpRequest request, boolean connected);
}
