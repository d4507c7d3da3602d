/*
 * Shows a WebView popup inside a RelativeLayout container that is added to the manager's layout.
 * The container is padded by the left/top offsets and the WebView is sized to width/height. Each
 * showComponent call (except hiding when no view exists) destroys and rebuilds the WebView, loads
 * the URL when showing, and leaves the view hidden until a page finishes loading. PageClient
 * forwards WebView callbacks to private handlers that update the shared flags visibleRequested,
 * visible, loadStarted and pageLoaded, which getViewState reads to report a state code. Any
 * navigation started from inside the page is reported through PopUpsBridgeClass and hides the
 * popup.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.TopLayer;
import com.solsatra.android.ANMP.Gloft5DHM.PopUpsManager.PopUpsError;
import com.solsatra.android.ANMP.Gloft5DHM.PopUpsManager.ViewState;
import java.util.Locale;

public class PopUpsViewComponent
{
    /**
     * Source of the activity and the root layout into which the container is inserted.
     */
    private PopUpsManager manager;
    private WebView webView;
    private RelativeLayout container;
    private PageClient webClient;
    /**
     * Set only by setBounds, and read by createContainer and buildLayoutParams, so setBounds must
     * run before the first showComponent(true, ...) builds a view.
     */
    private Bounds bounds;
    /**
     * The last bShow passed to showComponent; onPageFinished2 and getViewState decide visibility
     * from it rather than from the view itself.
     */
    private boolean visibleRequested = false;
    /**
     * Visibility as last applied to the WebView by the UI-thread runnable in showComponent or by
     * onPageFinished2.
     */
    private boolean visible = false;
    /**
     * Kept so setBounds can resize the same params when it moves the WebView into a new container.
     */
    RelativeLayout.LayoutParams webViewParams;
    /**
     * Set by onPageStarted2; nothing in this class sets it back to false, so after the first load
     * getViewState never reports UNDEFINED.
     */
    private boolean loadStarted = false;
    /**
     * True only after onPageFinished2 accepts a load; createWebView and onLoadError reset it, and
     * showComponent's runnable keeps the view GONE while it is false.
     */
    private boolean pageLoaded = false;
    private boolean errorOccurred = false;
    private boolean loadFinished = false;
    private final boolean ready = true;
    String title = "";

    /**
     * Pixel geometry: left/top become container padding and width/height become the WebView's
     * layout size.
     */
    private class Bounds
    {
        public int left;
        public int top;
        public int width;
        public int height;

        public Bounds(int left, int top, int width, int height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    public PopUpsViewComponent(PopUpsManager manager)
    {
        this.manager = manager;
    }

    /**
     * The new bounds are stored at once, but the on-screen views are rebuilt only if a container
     * exists; otherwise they take effect at the next createWebView. For example, setBounds(10, 20,
     * 300, 200) gives a container padded 10 from the left and 20 from the top, holding a 300x200
     * WebView.
     */
    public void setBounds(int left, int top, int width, int height)
    {
        bounds = new Bounds(left, top, width, height);
        manager.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(container != null)
                {
                    manager.getLayout().removeView(container);
                    container.removeView(webView);
                    container = null;
                    container = new RelativeLayout(manager.getActivity());
                    // This sets absolute left padding, whereas createContainer sets start padding,
                    // so under a right-to-left layout the two paths put the offset on opposite
                    // sides.
                    container.setPadding(bounds.left, bounds.top, 0, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    manager.getLayout().addView(container, params);
                    webViewParams.width = bounds.width;
                    webViewParams.height = bounds.height;
                    container.addView(webView, webViewParams);

                    if(container != null)
                        TopLayer.Present(container);

                    webView.bringToFront();
                }
            }
        });
    }

    /**
     * The script runs as a javascript: URL, so any result is discarded. Posting to the WebView
     * queues it on the UI thread whatever thread calls this. The call is silently dropped when no
     * WebView exists.
     */
    public void runJavascript(final String script)
    {
        if(webView == null)
            return;

        final String url = "javascript:" + script;

        webView.post(new Runnable()
        {
            public void run()
            {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Runs the script on the UI thread and passes the value reported by WebView.evaluateJavascript
     * to native code together with callbackId, so the caller can match the asynchronous reply to
     * its request.
     */
    public void evaluateJavascript(final String script, final long callbackId)
    {
        PopUpsBridgeClass.Log(1, "Calling Javascript: " + script, "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 110);
        if(webView == null)
            return;

        final String url = "javascript:" + script;

        webView.post(new Runnable()
        {
            public void run()
            {
                webView.evaluateJavascript(url, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        // The raw ValueCallback hands over an Object, so it is cast back to String
                        // here.
                        deliverResult((String) o);
                    }

                    public void deliverResult(String result) {
                        PopUpsBridgeClass.OnJavaScriptEvaluation(result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Runs on the caller's thread with no null check, so a WebView must already exist. Each
     * channel is 0 to 255; for example (255, 255, 0, 0) is opaque red.
     */
    public void setBackgroundColor(final int a, final int r, final int g, final int b)
    {
        webView.setBackgroundColor(Color.argb(a, r, g, b));
    }

    public void sendControllerEvent(int cmd, double t)
    {
        // Locale.US keeps the decimal point a dot. For example, cmd 3 and t 0.5 give
        // "onControllerEvent(3, 0.500000)", since %f prints six decimals.
        String js = String.format(Locale.US, "onControllerEvent(%d, %f)", cmd, t);
        runJavascript(js);
    }

    /**
     * Tears down the current WebView and its container. When no WebView exists it does nothing,
     * and the container reference is left as it is.
     */
    private void destroyView()
    {
        if(webView != null)
        {
            webView.setVisibility(View.GONE);
            manager.getLayout().removeView(container);
            container = null;
            webView.destroy();
            webView = null;
        }

        if(webClient != null)
        {
            webClient = null;
        }
    }

    /**
     * Fixed-size params anchored to the container's top-left corner; the position on screen comes
     * only from the container's padding.
     */
    private RelativeLayout.LayoutParams buildLayoutParams()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width, bounds.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        return params;
    }

    /**
     * Creates views directly, so it must run on the UI thread. The container comes first because
     * the WebView is added to it, and webClient must exist before configureWebView installs it.
     * pageLoaded is reset so the new view stays hidden until its own page finishes.
     */
    private void createWebView()
    {
        createContainer();
        webClient = new PageClient();
        webView = new WebView(manager.getActivity());
        pageLoaded = false;
        configureWebView(webView);
        webViewParams = buildLayoutParams();
        container.addView(webView, webViewParams);
        TopLayer.Present(container);
        webView.bringToFront();
        PopUpsBridgeClass.Log(1, "Creating web view", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 175);
    }

    private void createContainer()
    {
        container = new RelativeLayout(manager.getActivity());
        container.setPaddingRelative(bounds.left, bounds.top, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        manager.getLayout().addView(container, params);
    }

    /**
     * Returns E_SUCCESSFUL after a load is started, E_FAILED_TO_CREATE_WEBVIEW if no view results,
     * and E_UNDEFINED for every hide. Hiding also replaces the view with a fresh blank, hidden
     * one, so the container stays in the layout.
     */
    public PopUpsError showComponent(final boolean bShow, final String url)
    {
        this.visibleRequested = bShow;
        PopUpsError result = PopUpsError.E_UNDEFINED;

        PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() start", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 188);

        // Hiding when no view exists returns E_UNDEFINED without building anything.
        if(false == bShow && null == webView)
        {
            PopUpsBridgeClass.Log(2, "PopUpsViewComponent.ShowComponent() error: (false == bShow && null == webView) is true", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 192);
            return result;
        }

        if(bShow)
        {
            PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() creating view", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 199);
            destroyView();
            createWebView();

            if(webView != null)
            {
                PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() loading file", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 203);
                if(manager != null)
                {
                    webView.loadUrl(url);
                    result = PopUpsError.E_SUCCESSFUL;
                }
            }
            else
            {
                result = PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
            }
        }

        webView.getVisibility();

        if(!bShow)
        {
            destroyView();
            createWebView();
        }

        manager.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // createWebView has just cleared pageLoaded. When this is called on the UI thread,
                // runOnUiThread runs the runnable inline and takes the else branch. In that case
                // onPageFinished2 is what finally shows the view.
                if(pageLoaded)
                {
                    if(true == bShow)
                    {
                        PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() runOnUiThread: show: true", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 224);
                    }
                    else
                    {
                        PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() runOnUiThread: show: false", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 226);
                    }

                    webView.setVisibility(bShow ? View.VISIBLE : View.GONE);
                    visible = bShow;
                }
                else
                {
                    PopUpsBridgeClass.Log(1, "setting visibility ", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 231);
                    webView.setVisibility(View.GONE);
                    visible = false;
                }
            }
        });

        return result;
    }

    /**
     * The view starts GONE and transparent, so nothing appears until onPageFinished2 applies the
     * requested visibility.
     */
    private void configureWebView(WebView webView)
    {
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient()
        {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Page console output goes to the native log; returning true marks the message as
                // handled by this client.
                PopUpsBridgeClass.Log(1, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber(), "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 251);
                return true;
            }
        });

        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        int buildVersion = Build.VERSION.SDK_INT;
        final boolean BUILD_VERSION_HIGHER_THAN_HC = buildVersion >= Build.VERSION_CODES.HONEYCOMB;
        final boolean BUILD_VERSION_LESS_THAN_LOLLIPOP = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        webView.setBackgroundColor(Color.TRANSPARENT); // make the webview background transparent
        webView.setVisibility(View.GONE);
        // Both flags use the non-short-circuit &, so both are evaluated. Software rendering
        // applies only from API 11 through API 20.
        if(BUILD_VERSION_HIGHER_THAN_HC & BUILD_VERSION_LESS_THAN_LOLLIPOP)
        {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * A new PageClient is made for each WebView, so failed and finished describe only that view's
     * current load.
     */
    private class PageClient extends WebViewClient
    {
        public boolean failed = false;
        public boolean finished = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            return shouldOverrideUrl(this, webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            onLoadError(this, webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error)
        {
            // The default WebViewClient handling cancels the request, so a page with a certificate
            // error does not load.
            super.onReceivedSslError(webView, handler, error);
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
            onPageFinished2(this, webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            onPageStarted2(this, webView, url, favicon);
        }
    }

    /**
     * The checks run in order, so a requested show wins. Right after showComponent(true), while
     * the page is still loading, this already reports VISIBLE. After a hide, visibleRequested is
     * false and loadStarted is true, which gives INVISIBLE. UNDEFINED is reached only when
     * pageLoaded is true and loadStarted is false.
     */
    public int getViewState()
    {
        if(webView != null && visibleRequested)
            return ViewState.E_VS_VISIBLE.getCode();

        if(webView != null && !visible && pageLoaded)
            return ViewState.E_VS_INVISIBLE.getCode();

        if(loadStarted)
            return ViewState.E_VS_INVISIBLE.getCode();

        if(!pageLoaded)
            return ViewState.E_VS_INVISIBLE.getCode();

        return ViewState.E_VS_UNDEFINED.getCode();
    }

    /**
     * Public teardown that detaches the WebView from its container before destroying it. The load
     * flags are left unchanged.
     */
    public void destroy()
    {

        if(webView != null)
        {
            webView.setVisibility(View.GONE);
            manager.getLayout().removeView(container);
            container.removeView(webView);
            webView.destroy();
            webView = null;
            container = null;
        }

        if(webClient != null)
        {
            webClient = null;
        }
    }

    /**
     * Sends the page a redir('exit:') call only when a show was requested; a navigation that
     * follows would reach shouldOverrideUrl and hide the popup. It returns false every time, so
     * callers see the key as unhandled.
     */
    public Boolean handleBack()
    {
        if(webView != null && visibleRequested)
            runJavascript("redir('exit:');");

        return false;
    }

    /**
     * Reports INVISIBLE to native code whatever showComponent returned. A failure while making the
     * container non-clickable is logged at level 3 instead of being thrown.
     */
    public void hideComponent()
    {
        showComponent(false, "");

        try
        {
            if(container != null)
                container.setClickable(false);
        }
        catch(Exception e)
        {
            PopUpsBridgeClass.Log(3, "HideComponent error: " + e.getMessage(), "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 315);
        }

        PopUpsBridgeClass.OnViewState(ViewState.E_VS_INVISIBLE.getCode());
    }

    /**
     * Returning true stops the WebView from loading the URL, so each link opened inside the page
     * is only reported and then closes the popup. Calls to loadUrl from this class do not pass
     * through here.
     */
    private boolean shouldOverrideUrl(PageClient client, WebView view, String url)
    {
        PopUpsBridgeClass.OnAssetTracking(url);
        hideComponent();
        return true;
    }

    /**
     * Marking the client as failed makes onPageFinished2 ignore the finish that follows this load.
     * Native code receives -1 (E_UNDEFINED), and the popup is hidden only if it is currently
     * shown.
     */
    private void onLoadError(PageClient client, WebView webView, int errorCode, String description, String failingUrl)
    {
        client.failed = true;
        pageLoaded = false;
        loadFinished = false;
        errorOccurred = true;
        PopUpsBridgeClass.Log(3, "failed loading url" + failingUrl, "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 333);
        PopUpsBridgeClass.OnErrorMessage(PopUpsError.E_UNDEFINED.getCode());

        if(visible)
            hideComponent();
    }

    /**
     * Only the first accepted finish of a load that has not failed reaches the state change.
     * Native code gets VISIBLE before the visibleRequested check, and the view is then set to
     * View.VISIBLE (0) or View.GONE (8), which is why the log compares against 0.
     */
    private void onPageFinished2(PageClient client, WebView webView, String url)
    {
        if(client.finished || client.failed)
            return;

        PopUpsBridgeClass.OnViewState(ViewState.E_VS_VISIBLE.getCode());
        PopUpsBridgeClass.Log(1, "Page finished loading " + url, "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 345);

        int visibility = webView.getVisibility();

        if(!visibleRequested)
        {
            PopUpsBridgeClass.Log(2, "Control not visible", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 350);
            visibility = View.GONE;
            visible = false;
        }
        else
        {
            PopUpsBridgeClass.Log(1, "Control visible", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 354);
            visibility = View.VISIBLE;
            visible = true;
        }

        pageLoaded = true;
        PopUpsBridgeClass.Log(1, "Setting visibility " + visibility + " expected 0", "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 360);
        webView.setVisibility(visibility);
        loadFinished = true;
        errorOccurred = true;
    }

    /**
     * Clearing the client flags lets a new load's finish be handled even after an earlier load
     * failed.
     */
    private void onPageStarted2(PageClient client, WebView webView, String url, Bitmap favicon)
    {
        PopUpsBridgeClass.Log(1, "navigating to " + url, "E:/DH5/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java", 367);
        client.failed = false;
        client.finished = false;
        loadStarted = true;
    }
}
