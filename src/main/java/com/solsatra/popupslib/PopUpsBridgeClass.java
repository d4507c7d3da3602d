/*
 * Static bridge between native code and the popup. The capitalised methods are entry points that
 * forward to the PopUpsManager singleton, and the On* methods pass events from Java to the native
 * methods declared at the end. InitBridgeLibrary must run first: it initialises the manager and
 * stores the activity used to move work to the UI thread. DestroyPopUps, HidePopUpsView and
 * ShowPopUpsView switch to the UI thread; the other entry points run on the caller's thread.
 */
package com.solsatra.popupslib;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.solsatra.popupslib.PopUpsManager.PopUpsError;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PopUpsBridgeClass
{
    /**
     * Set by InitBridgeLibrary. DestroyPopUps and ShowPopUpsView use it without a null check,
     * while HidePopUpsView skips its work when it is null.
     */
    static Activity activity;

    /**
     * The activity is stored here even if the manager rejects a null activity or layout and
     * reports an error.
     */
    public static void InitBridgeLibrary(Activity activity, RelativeLayout layout)
    {
        PopUpsManager.GetInstance().init(activity, layout);
        PopUpsBridgeClass.activity = activity;
    }

    public static void onScreenSizeChanged()
    {
        PopUpsManager.GetInstance().notifyScreenSizeChanged();
    }

    public static void DestroyPopUps()
    {
        activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    PopUpsManager.GetInstance().destroyComponent();
                }
            });
    }

    public static boolean InitPopUps()
    {
        return PopUpsManager.GetInstance().createViewComponent();
    }

    public static void CallJavascript(final String script)
    {
        PopUpsManager.GetInstance().callJavascript(script);
    }

    public static void EvaluateJavascript(final String script, final long callbackId)
    {
        PopUpsManager.GetInstance().evaluateJavascript(script, callbackId);
    }

    public static void SetBackgroundColor(final int a, final int r, final int g, final int b)
    {
        PopUpsManager.GetInstance().setBackgroundColor(a, r, g, b);
    }

    public static void OpenBrowser(final String url)
    {
        PopUpsBridgeClass.Log(1, "PopUpsAndroid", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsBridgeClass.java", 63);
        PopUpsManager.GetInstance().openBrowser(url);
    }

    /**
     * Blocks the caller until the UI thread has run showComponent, then returns its integer code.
     * Called from the UI thread itself, runOnUiThread runs the task inline, so get returns at
     * once. Any exception, including one thrown inside showComponent, leaves the result at -1
     * (E_UNDEFINED).
     */
    public static int ShowPopUpsView(final String url)
    {
        PopUpsError result = PopUpsError.E_UNDEFINED;
        try
        {
            FutureTask<PopUpsError> task = new FutureTask<PopUpsError>(new Callable<PopUpsError>(){
                @Override
                public PopUpsError call() {
                    return showOnUiThread();
                }

                public PopUpsError showOnUiThread()
                {
                    return PopUpsManager.GetInstance().showComponent(true, url);
                }
            });

            activity.runOnUiThread(task);
            result = task.get();
        }
        catch (Exception ex)
        {
        }

        return result.getValue();
    }

    public static void HidePopUpsView()
    {
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        PopUpsManager.GetInstance().hideComponent();
                    }
                });
        }
    }

    public static int PopUpsViewState()
    {
        return PopUpsManager.GetInstance().getViewState();
    }

    public static void SetPopUpsViewSize(int left, int top, int width, int height)
    {
        PopUpsManager.GetInstance().setViewSize(left, top, width, height);
    }

    public static void OnControllerEvent(int cmd, double value)
    {
        PopUpsManager.GetInstance().sendControllerEvent(cmd, value);
    }

    public static void OnErrorMessage(final int error)
    {
        nativeOnErrorMessage(error);
    }

    public static void OnViewState(final int viewState)
    {
        nativeOnViewState(viewState);
    }

    public static void OnDownloadState(final int downloadPercent)
    {
        nativeOnDownloadState(downloadPercent);
    }

    public static void OnAssetTracking(final String asset)
    {
        nativeOnAssetTracking(asset);
    }

    /**
     * The callers shown here pass 1 for progress messages, 2 for unexpected states and 3 for
     * failures, along with a source path and line for the native log.
     */
    public static void Log(int type, String message, String file, int line)
    {
        nativeLog(type, message, file, line);
    }

    /**
     * marker is the callbackId that was passed to EvaluateJavascript, returned so native code can
     * pair the reply with its request.
     */
    public static void OnJavaScriptEvaluation(String response, long marker)
    {
        nativeOnJavaScriptEvaluation(response, marker);
    }

    /**
     * Implemented in a native library that must be loaded before any of these are called;
     * otherwise Java throws UnsatisfiedLinkError.
     */
    public static native void nativeOnErrorMessage(int error);
    public static native void nativeOnJavaScriptEvaluation(String response, long marker);
    public static native void nativeOnScreenSizeChanged(int orientation);
    public static native void nativeOnViewState(int error);
    public static native void nativeOnDownloadState(int error);
    public static native void nativeOnAssetTracking(String asset);
    public static native void nativeLog(int type, String message, String file, int line);
}
