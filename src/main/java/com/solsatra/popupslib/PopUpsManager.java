/*
 * Lazily created singleton that holds the activity, the root layout and at most one popup view
 * component. Bridge calls are forwarded to that component, most of them after a null check. It
 * also reports errors to native code, opens URLs in an external app, and shows a spinner progress
 * dialog. The expected order is init, then createViewComponent, then show or hide calls, then
 * destroyComponent. destroyComponent clears the activity and layout, so init must run again
 * afterwards.
 */
package com.solsatra.popupslib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;

public class PopUpsManager
{
    /**
     * Created on the first GetInstance call and never cleared afterwards.
     */
    private static PopUpsManager instance;
    private int mode = 0;
    private int state = 0;
    private PopUpsViewComponent viewComponent = null;
    private ProgressDialog progressDialog;
    private RelativeLayout layout;
    private Activity activity;

    /**
     * The integer code, not the ordinal, is the value passed across to native code.
     */
    public enum ViewState
    {
        E_VS_UNDEFINED(-1),
        E_VS_NOT_DOWNLOAD(0),
        E_VS_INVISIBLE(1),
        E_VS_VISIBLE(2);

        private final int code;

        ViewState(final int code)
        {
            this.code = code;
        }

        public int getValue()
        {
            return code;
        }
    }

    public enum PopUpsError
    {
        E_UNDEFINED(-1),
        E_SUCCESSFUL(0),
        E_FILE_NOT_VALID(1),
        E_FILE_DOWNLONDING(2),
        E_FILE_DOWNLOND_FAILED(3),
        E_BRIDGE_CLASS_NEVER_INIT(4),
        E_UNZIP_FAILED(5),
        E_FAILED_TO_CREATE_WEBVIEW(6);

        private final int code;

        PopUpsError(final int code)
        {
            this.code = code;
        }

        public int getValue()
        {
            return code;
        }
    }

    private PopUpsManager()
    {
    }

    public static PopUpsManager GetInstance()
    {
        if(instance == null)
        {
            instance = new PopUpsManager();
        }

        return instance;
    }

    /**
     * Always returns true, because a constructor never yields null; any existing component is
     * replaced.
     */
    public boolean createViewComponent()
    {
        viewComponent = new PopUpsViewComponent(this);

        return viewComponent != null;
    }

    public void notifyScreenSizeChanged()
    {
        // Passes the Configuration orientation constant, for example 1 for portrait or 2 for
        // landscape.
        PopUpsBridgeClass.nativeOnScreenSizeChanged(activity.getResources().getConfiguration().orientation);
    }

    public void setViewSize(int left, int top, int width, int height)
    {
        if(viewComponent != null)
        {
            getViewComponent().setPlacement(left, top, width, height);
        }
    }

    public static boolean handleBackKey()
    {
        if(null != instance)
        {
            return instance.onBackKey();
        }

        return false;
    }

    public void callJavascript(final String script)
    {
        if(viewComponent != null)
        {
            viewComponent.runJavascript(script);
        }
    }

    public void evaluateJavascript(final String script, final long callbackId)
    {
        if(viewComponent != null)
        {
            viewComponent.evaluateScript(script, callbackId);
        }
    }

    public void setBackgroundColor(final int a, final int r, final int g, final int b)
    {
        viewComponent.setBackgroundArgb(a, r, g, b);
    }

    private boolean onBackKey()
    {
        if(viewComponent != null)
        {
            return viewComponent.requestExit();
        }

        return false;
    }

    /**
     * True only for code 2, which the component returns once a show is requested and a WebView
     * exists, even while the page is still loading.
     */
    public static boolean IsPopupShow()
    {
        if(null != instance)
            return instance.getViewState() == ViewState.E_VS_VISIBLE.getValue();

        return false;
    }

    public PopUpsError showComponent(boolean bShow, final String url)
    {
        PopUpsError retVal = PopUpsError.E_UNDEFINED;

        // With no component, native code gets code 6 and the same value is returned.
        if(getViewComponent() == null)
        {
            retVal = PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
            reportError(retVal.getValue());
        }
        else
        {
            retVal = getViewComponent().showComponent(bShow, url);
        }

        return retVal;
    }

    public void hideComponent()
    {
        if(getViewComponent() != null)
            getViewComponent().hide();
    }

    public int getViewState()
    {
        if(getViewComponent() != null)
            return getViewComponent().getViewState();

        return ViewState.E_VS_UNDEFINED.getValue();
    }

    /**
     * Does nothing unless both a component and an activity exist. showProgress must run before
     * activity is nulled, because it posts through this.activity.
     */
    public void destroyComponent()
    {
        if(viewComponent == null)
            return;

        if(activity != null)
        {
            viewComponent.dispose();
            showProgress("", false);
            viewComponent = null;
            layout = null;
            activity = null;
        }
    }

    /**
     * Null or empty URLs are ignored. Any exception from parsing or starting the activity, such as
     * no app being able to open the URL, is swallowed.
     */
    public void openBrowser(String url)
    {
        if (url == null || url.isEmpty())
            return;

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Runs on the UI thread. Showing replaces any open dialog with a new non-cancelable spinner;
     * hiding releases the current dialog and drops the reference.
     */
    public void showProgress(final String message, final boolean show)
    {
        this.activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(show)
                {
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                }
                else if(progressDialog != null)
                {
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        });
    }

    public void sendControllerEvent(int cmd, double value)
    {
        viewComponent.sendControllerEvent(cmd, value);
    }

    public PopUpsViewComponent getViewComponent()
    {
        return viewComponent;
    }

    public PopUpsViewComponent getActivePopup()
    {
        return viewComponent;
    }

    public void reportError(int code)
    {
        PopUpsBridgeClass.OnErrorMessage(code);
    }

    /**
     * If either argument is null, it reports -1 and keeps the previous activity and layout.
     */
    public void init(Activity activity, RelativeLayout layout)
    {
        if(activity == null || layout == null)
        {
            reportError(PopUpsError.E_UNDEFINED.getValue());
            return;
        }

        this.activity = activity;
        this.layout = layout;
    }

    public RelativeLayout getMainLayout()
    {
        return layout;
    }

    public Activity getActivity()
    {
        return activity;
    }
}
