/*
 * Shows an HTML pop-up in a WebView placed over the app's main layout and reports its state
 * through PopUpsBridgeClass. showComponent(true, url) removes any earlier WebView, builds a new
 * container and WebView, and starts loading the url. The PageClient callbacks send page start,
 * finish, error and link events back to handlers in the outer class, which make the view visible
 * once the page has loaded and a show is still requested. Hiding also rebuilds an empty WebView.
 * The flags showRequested, visible, navigating and loaded are shared by those handlers,
 * showComponent and getViewState, and setPlacement must run before any view is created.
 */
package com.solsatra.popupslib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.TopLayer;
import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;

import java.util.Locale;

public class PopUpsViewComponent {
    private static final String SOURCE_FILE =
            "D:/Projects/DH5/trunk_porting/code_workspace/lib/popupslib/src/PopUpsLib/os/android/PopUpsViewComponent.java";

	/**
	 * Kept as a field so setPlacement can resize the WebView and add it back to the new container
	 * with the same params object.
	 */
	RelativeLayout.LayoutParams webParams;
    private WebView webView; 
    /**
     * Holds the last value passed to showComponent; handlePageFinished and getViewState read it to
     * decide whether a loaded page counts as shown.
     */
    private boolean showRequested = false;
    /**
     * Tracks whether the WebView was last made visible; onLoadError calls hide only while this is
     * true.
     */
    private boolean visible = false;
    /**
     * Only ever set to true, when any page starts loading; after that, getViewState reports
     * invisible through this branch.
     */
    private boolean navigating = false;
    /**
     * Reset when a view is created and on a load error, and set when a page finishes without a
     * pending error; the UI-thread runnable in showComponent shows the view only while this is
     * true.
     */
    private boolean loaded = false;
    private PageClient client;
    private PopUpsManager manager;
    /**
     * Pixel position and size from setPlacement; null until then, and createContainer and
     * createLayoutParams dereference it.
     */
    private Placement placement;
    /**
     * Full-size RelativeLayout in the main layout whose top and left padding moves the WebView to
     * the placement position.
     */
    private RelativeLayout container;
    public PopUpsViewComponent(PopUpsManager manager) {
        this.manager = manager;
    }
    
    // runs in UI Thread
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(placement.width, placement.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        return params;
    }
    // runs in UI Thread
    private void createWebView() {
        createContainer();
        client = new PageClient();
        webView = new WebView(manager.getActivity());
        loaded = false;
        configureWebView(webView);
		webParams = createLayoutParams();

        container.addView(webView, webParams);
        TopLayer.Present(container);
        webView.bringToFront();
        PopUpsBridgeClass.Log(1, "Creating web view", SOURCE_FILE, 169);
    }
    
    // runs in UI Thread
    private void destroyWebView() {
        if (null != webView) {
            webView.setVisibility(View.GONE);
            manager.getMainLayout().removeView(container);
            container = null;

            webView.destroy();
            webView = null;
        }
        if (null != client) {
            client = null;
        }
    }

    /**
     * Passes itself with each callback so the outer handlers can set failed and pending for this
     * page load.
     */
    private class PageClient extends WebViewClient {

        public boolean failed;
        /**
         * Set on a load error so the onPageFinished that follows for the failed page is ignored;
         * cleared when the next page starts.
         */
        public boolean pending = false;

        // callback from UI Thread
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(this, view, url);
        }
        
        // callback from UI Thread
        @Override 
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onLoadError(this, view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
            // Keeps the default WebViewClient handling, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, err);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handlePageFinished(this, view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            handlePageStarted(this, view, url, favicon);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // report the renderer crash and hide the view
            super.onRenderProcessGone(view, detail);
            // Passes "Crash:" as the url, so asset tracking receives that marker; returning true
            // tells WebView the loss of the renderer was handled.
            handleUrlLoading(this, view, "Crash:");
            return true;
        }
    }
    
    // runs in UI Thread
    private void onLoadError(PageClient page, WebView view, int errorCode, String description, String failingUrl) {
        // pending makes handlePageFinished skip the finish event that still arrives for this
        // failed load, so an error page is never shown.
        page.failed = page.pending = true;
        loaded = false;
        PopUpsBridgeClass.Log(3, "failed loading url" + failingUrl, SOURCE_FILE, 342);
        PopUpsBridgeClass.OnErrorMessage(PopUpsManager.PopUpsError.E_UNDEFINED.getValue());
        if (visible) {
            hide();
        }
    }
    
    private void handlePageFinished(PageClient page, WebView view, String url) {
        if (page.pending) {
            return;
        }

        // Reported before the real visibility is decided, so the bridge hears visible even when
        // showRequested is false.
        PopUpsBridgeClass.OnViewState(PopUpsManager.ViewState.E_VS_VISIBLE.getValue());
        PopUpsBridgeClass.Log(1, "Page finished loading " + url, SOURCE_FILE, 354);
        
        // The value read here is replaced in both branches below.
        int visibility = view.getVisibility();
        if(!showRequested){   
        	PopUpsBridgeClass.Log(2, "Control not visible", SOURCE_FILE, 359);
            visibility = View.GONE;
            visible = false;
        }
        else{
        	PopUpsBridgeClass.Log(1, "Control visible", SOURCE_FILE, 363);
        	visibility = View.VISIBLE;
            visible = true;
        }
        loaded = true;
        PopUpsBridgeClass.Log(1, "Setting visibility " + visibility + " expected " + View.VISIBLE, SOURCE_FILE, 369);
        view.setVisibility(visibility);
    }
    
    /**
     * A new navigation clears the previous load's error flags so that this page's finish can show
     * the view.
     */
    private void handlePageStarted(PageClient page, WebView view, String url, Bitmap favicon) {
        PopUpsBridgeClass.Log(1, "navigating to " + url, SOURCE_FILE, 376);
        page.failed = false;
        page.pending = false;
        navigating = true;
    }

    // runs in UI Thread
    private boolean handleUrlLoading(PageClient page, WebView view, String url) {
        hide();
        PopUpsBridgeClass.OnAssetTracking(url);
        return true;
    }
    
    // runs in UI Thread
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
        
		webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards page console output to the log with its script line number; returning
                // true marks the message as handled.
                String message = consoleMessage.message()+" -- From line "+
                consoleMessage.lineNumber();
                PopUpsBridgeClass.Log(1, message, SOURCE_FILE, 259);
                return true;
            }
        });
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        int android_version = Build.VERSION.SDK_INT;
        webView.setHorizontalScrollBarEnabled(false); 
		webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden, so nothing appears until handlePageFinished or showComponent's runnable
        // sets it visible.
        webView.setVisibility(View.GONE);
        // Software layers only for API 11 up to 20; for example API 19 uses software rendering
        // while API 21 keeps the default.
        if (android_version >= Build.VERSION_CODES.HONEYCOMB && android_version < Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
    }
    
    /**
     * The container fills the main layout; its start and top padding from the placement offsets
     * the WebView inside it.
     */
    private void createContainer() {
        container = new RelativeLayout(manager.getActivity());
        container.setPaddingRelative(placement.left, placement.top, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        manager.getMainLayout().addView(container, params);
    }
    
   	/**
   	 * Loads the script as a javascript: url on the UI thread and gives no result back; the null
   	 * check runs inside the runnable because the view may be destroyed before it runs.
   	 */
   	public void runJavascript(String js) {
        final String url = "javascript:"+js;
       	manager.getActivity().runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				if (null != webView)
					webView.loadUrl(url);
			}
		});
    } 
    
    /**
     * The result arrives later through OnJavaScriptEvaluation with the caller's token so replies
     * can be matched to requests; the view is checked again inside the posted runnable because it
     * may be cleared before it runs.
     */
    public void evaluateScript(final String js, final long token) {
        PopUpsBridgeClass.Log(1, "Calling Javascript: " + js, SOURCE_FILE, 104);
        

        if (null == webView) {
            return;
        }
        final String finalScript = "javascript:" + js;
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (null == webView)
                    return;
                webView.evaluateJavascript(finalScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        PopUpsBridgeClass.OnJavaScriptEvaluation(s, token);
                    }
                });
            }
        });
    }
    
    /**
     * Goes through showComponent(false), which rebuilds an empty WebView, then reports the
     * invisible state whether or not the clickable change fails.
     */
    public void hide() {
        showComponent(false, "");
    	try{
            if(container != null) {
                container.setClickable(false);
            }
        }catch(Exception e){
        	PopUpsBridgeClass.Log(3, "HideComponent error: " + e.getMessage(), SOURCE_FILE, 324);
        }
    	
        PopUpsBridgeClass.OnViewState(PopUpsManager.ViewState.E_VS_INVISIBLE.getValue());
    }
    public void sendControllerEvent(int code, double value) {
        // Locale.US keeps a dot as the decimal separator on any device locale; code 3 and value
        // 0.5 give "onControllerEvent(3, 0.500000)".
        runJavascript(String.format(Locale.US, "onControllerEvent(%d, %f)", code, value));
    }
    

    /**
     * Unlike destroyWebView, this also removes the WebView from the container before destroying
     * it, and clears both references.
     */
    public void dispose() {
        if (null != webView) {
            webView.setVisibility(View.GONE);
            manager.getMainLayout().removeView(container);
            
            container.removeView(webView);
            webView.destroy();
            webView = null;
            container = null;
        }
        if (null != client) {
            client = null;
        }
    }
    
    /**
     * Fits the view to the current display and does nothing when the manager, activity, container
     * or WebView is missing; without a placement the view fills the whole screen with no offset.
     */
    public void updateLayout() {
        if (null == manager) {
            return;
        }
        if (null == manager.getActivity()) {
            return;
        }
        if (null == container) {
            return;
        }
        if (null == webView) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        manager.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int left = 0, top = 0;
        // Example: left 40, width 720, height 400 on a 1000 x 800 display gives leftRatio 40/800 =
        // 0.05, left 50, new width 900 and new height 400/720 * 900 = 500; being landscape, top =
        // (800 - 500) / 2 = 150.
        if (placement != null) {
            // keep the placement's margins and aspect ratio relative to the screen
            float leftRatio = (float)placement.left / (2 * placement.left + placement.width);
            float topRatio = (float)placement.top / (2 * placement.top + placement.height);
            float leftPixels = leftRatio * width;
            left = (int)leftPixels;
            // A fixed 84 pixels is taken off the height before halving in portrait; on a square
            // display both branches leave top at 0.
            int statusHeight = 84;
            top = height > width ? (int)(topRatio * ((height - statusHeight) / 2)) : 0;
            int newWidth = (int)(width - leftPixels * 2.0f);
           	int newHeight = (int)((float)placement.height / placement.width * newWidth);
           	if (height < width) top = (height - newHeight) / 2;
           	width = newWidth;
           	height = newHeight;
       }
        container.setPadding(left, top, 0, 0);
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        webView.setLayoutParams(lp);
    }

    /**
     * Needs an existing WebView; each argument is a 0 to 255 channel value for Color.argb.
     */
    public void setBackgroundArgb(int a, int r, int g, int b) {
        webView.setBackgroundColor(Color.argb(a, r, g, b));
    }

    /**
     * Returns E_SUCCESSFUL only when show is true and loading started on the new view; the hide
     * path returns E_UNDEFINED.
     */
    public PopUpsManager.PopUpsError showComponent(final boolean show, String filename){
        // Stored first so the page callbacks for the load started below see the current request.
        showRequested = show;
    	PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() start", SOURCE_FILE, 182);
        PopUpsManager.PopUpsError result = PopUpsManager.PopUpsError.E_UNDEFINED;
    	
        if (false == show && null == webView) {
            // handled requested destroy and desired end state already achieved
            PopUpsBridgeClass.Log(2, "PopUpsViewComponent.ShowComponent() error: (false == bShow && null == webView) is true", SOURCE_FILE, 186);
            return result;
        }
        
        if (show) {
            PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() creating view", SOURCE_FILE, 193);
            // create the window, but don't show it
            destroyWebView();
            createWebView();
            
            if (null != webView) {
                 PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() loading file", SOURCE_FILE, 197);

                if(manager != null) {
                    // Loading is asynchronous; the view is made visible later by
                    // handlePageFinished, not here.
                    webView.loadUrl(filename);
                    result = PopUpsManager.PopUpsError.E_SUCCESSFUL;
                }
            } else {
                result = PopUpsManager.PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
            }
        }

        webView.getVisibility();

        // hiding recreates an empty web view
        if (! show) {
            // The rebuilt view has loaded false, so the runnable below keeps it hidden.
            destroyWebView();
            createWebView();
        }
        
        // Reads loaded when it runs, not when posted: for a view just created it is false and the
        // view stays hidden, so an immediate show applies only if a page has already finished.
        manager.getActivity().runOnUiThread(new Runnable() {
			@Override 
			public void run() {
		        if (loaded)
		        {
		        	if( true == show ){
		        		PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() runOnUiThread: show: true", SOURCE_FILE, 218);
		        	}
		        	else {
		        		PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() runOnUiThread: show: false", SOURCE_FILE, 220);
		        	}

		            webView.setVisibility(show ? View.VISIBLE : View.GONE);
		            visible = show;
		        } else {
		        	PopUpsBridgeClass.Log(1, "setting visibility ", SOURCE_FILE, 225);
		            webView.setVisibility(View.GONE);
		            visible = false;
		        }
			}
		});


        
        // When MainActivity.IsDeviceSurfaceDuo reports true, updateLayout is posted so it runs on
        // the UI thread after work already queued there.
        if ( webView != null && manager != null && manager.getActivity() != null && MainActivity.IsDeviceSurfaceDuo(manager.getActivity())) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Code here will run in UI thread
                    updateLayout();
                }
            });
        }
        return result;
    }
    
    /**
     * Check order matters: a requested show with a view reports visible even before the page
     * loads; UNDEFINED is left only for a loaded, non-navigating state that is visible or has no
     * view.
     */
    public int getViewState() {
        
        if (null != webView  && showRequested) {
            return PopUpsManager.ViewState.E_VS_VISIBLE.getValue();
        } else if (null != webView && !visible && loaded) {
             return PopUpsManager.ViewState.E_VS_INVISIBLE.getValue();
        } else if( navigating){
            return PopUpsManager.ViewState.E_VS_INVISIBLE.getValue();
        } else if (!loaded) {
             return PopUpsManager.ViewState.E_VS_INVISIBLE.getValue();
        }
        return PopUpsManager.ViewState.E_VS_UNDEFINED.getValue();
    }
    
    /**
     * Always returns false; only when a show is requested and a view exists is the page asked to
     * run redir('exit:').
     */
    public Boolean requestExit() {
        // optimistic estimate if not visible or no control exists
        if (null != webView && showRequested) {
            runJavascript("redir('exit:');");
        }
        return false;
    }
    
    /**
     * The placement is stored at once; the container is rebuilt on the UI thread only if one
     * exists, otherwise the next createWebView uses the new placement.
     */
    public void setPlacement(int x, int y, int width, int height) {
        placement = new Placement(x, y, width, height);
        // rebuild the container at the updated position and re-attach the webView
        manager.getActivity().runOnUiThread(new Runnable() {
			@Override 
			public void run() {
                if(container != null) {
                    manager.getMainLayout().removeView(container);
                    container.removeView(webView);
                	container = null;
                	container = new RelativeLayout(manager.getActivity());
                container.setPadding(placement.left, placement.top, 0, 0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                manager.getMainLayout().addView(container, params);
                
                webParams.width = placement.width;
                webParams.height = placement.height;
                container.addView(webView, webParams);
                webView.bringToFront();
                }
            }
		});
    }

    /**
     * Pixel offsets and size used for the container padding and the WebView's layout params.
     */
    private class Placement {
        public int left, top, width, height;
        public Placement(int _left, int _top, int _width, int _height) {
            left = _left; top = _top; width = _width; height = _height;
        }
    }
}
