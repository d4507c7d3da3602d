/*
 * Shows an HTML ad full screen in a WebView inside its own activity, and can play a native video
 * over the page when the page asks for it. launchAd stores the page in static pending fields and
 * starts FullScreenLoader, which waits while an earlier teardown holds busy, sets the full-screen
 * state to 1 and starts this activity. onCreate then sets the orientation, builds the views in
 * setUpViews and loads the pending page. Nearly all state is static and shared by the activity,
 * the JavaScript bridge and the posted runnables. onDestroy starts DestroyThread, which releases
 * the views and trackers, tracks the close if it has not been tracked, and sets the state back to
 * 0 through ClosedRunnable.
 */
package com.solsatra.glads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.LowProfileListener;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.controller.StandardHIDController;
import com.integralads.avid.library.solsatra.session.AbstractAvidAdSession;
import com.integralads.avid.library.solsatra.session.AvidAdSessionManager;
import com.integralads.avid.library.solsatra.session.ExternalAvidAdSessionContext;
import com.moat.analytics.mobile.MoatFactory;
import com.moat.analytics.mobile.WebAdTracker;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GLAdFullScreen extends Activity {
 
  /**
   * 1 when the ad data's "ad" field is "video", else 0; it picks the format value of every tracked
   * event.
   */
  private static int adType;

  /**
   * Set when trackClose sends its event and cleared in onCreate; onPauseAd and DestroyThread track
   * only while it is false, so the close is not sent twice.
   */
  static boolean adClosed;

  public static Date firstShowDate;

  public static Date lastShowDate;

  /**
   * Set only the first time handleAdData parses data; nothing here resets it.
   */
  public static Date loadDate;

  /**
   * The address PageLoadThread loads into the given view.
   */
  public static String adUrl;

  public static String cacheKey;
  
  public static String extraData;
  
  static FrameLayout container;

  static RelativeLayout videoContainer;
  
  /**
   * Created by setUpViews, destroyed and nulled by DestroyThread, which is why the runnables check
   * it for null.
   */
  static WebView webView = null;
  
  static ViewGroup.LayoutParams layoutParams = null;
  
  static AbstractAvidAdSession avidSession = null;

  static VideoView videoView;
  
  /**
   * Keeps setUpViews from building a second web view until DestroyThread clears it.
   */
  static boolean webViewCreated = false;

  /**
   * True while the native video overlay is shown; it routes the back key to
   * JSInterface.handleBackKey.
   */
  static boolean videoPlaying = false;
  
  /**
   * Set by the page through checkBackPressed; when true, back runs the page's onBackPressed
   * instead of cancelling the ad.
   */
  static boolean jsHandlesBack = false;
  
  /**
   * Set by onPause and cleared by onResume; pauseWebPage does nothing while it is set.
   */
  public static boolean paused = false;
  
  /**
   * Cleared by restartAd; trackSkip reads it together with completed.
   */
  public static boolean skipped = false;

  /**
   * Set when the native video plays to its end.
   */
  public static boolean completed = false;

  public static String baseUrl = null;

  /**
   * Milliseconds when the ad data was handled; every tracked duration is measured from it in whole
   * seconds.
   */
  static long startTime = 0;

  /**
   * -1 means no creative was given, and then no event is tracked.
   */
  public static int creativeId = -1;

  public static int campaignId = -1;

  public static int locationId = -1;
  
  /**
   * "moat" or "avid" picks the tracker in setUpViews, which calls equals on it, so launchAd must
   * have set it.
   */
  private static String adSdk = null;
  
  private static boolean isVideoSession = false;
  
  private static WebAdTracker webAdTracker;

  static long unusedTime = 0;

  /**
   * True between onCreate and onDestroy; setUpViews then builds the views in this activity instead
   * of the parent view.
   */
  static boolean activityCreated = false;

  static Activity activity = null;

  static int pauseCount = 0;

  /**
   * Held from the start of DestroyThread's teardown until its UI-thread cleanup ends;
   * FullScreenLoader waits on it.
   */
  static AtomicBoolean busy = new AtomicBoolean(false);

  public static AdSettings settings = new AdSettings();

  /**
   * Set when onCreate finds no pending page and finishes at once; DestroyThread clears it and
   * skips the teardown.
   */
  static boolean finishRequested = false;

  /**
   * Set by launchAd and cleared once onCreate has loaded it; null in onCreate means there is
   * nothing to show.
   */
  static String pendingHtml = null;

  /**
   * An empty string means pendingHtml is loaded inline; otherwise the cached copy of this address
   * is loaded.
   */
  static String pendingUri = null;

  private static String pendingBaseUrl = null;

  /**
   * Passed to the activity as the "landscape" intent extra.
   */
  static boolean pendingLandscape = false;
  
  /**
   * True only after pauseWebPage told the page to pause, so resumeWebPage sends onResumeActive
   * once per such pause.
   */
  private boolean pausedByFocus = false;

  /**
   * Clears skipped and reloads the page 100 ms later on the parent view's thread.
   */
  static void restartAd() {
    skipped = false;
    GLAds.getParentView().postDelayed(new ResetRunnable(), 100);
  }
  
  /**
   * Called when the window loses focus; it skips the page call while onPause has marked the
   * activity paused.
   */
  protected void pauseWebPage() {
    if (!paused) {
      pausedByFocus = true;
      webView.loadUrl("javascript:onPauseActive()");
    }
  }
  
  protected void resumeWebPage() {
    if (pausedByFocus) {
      pausedByFocus = false;
      webView.loadUrl("javascript:onResumeActive()");
    }
  }
  
  /**
   * Builds the container and web view once per ad, in the created activity or, before that, on top
   * of the parent view. It needs pendingHtml and adSdk to be set, and without a parent view it
   * builds nothing and leaves webViewCreated false.
   */
  @SuppressLint("NewApi")
  static void setUpViews() {
    if (!webViewCreated) {
      Activity act;
      if (activityCreated)
        act = activity;
      else {
        act = (Activity) Utils.getContext();
      }
      if (GLAds.getParentView() != null) {
        container = new FrameLayout(act);
        // A page with a video tag gets a black backdrop; other pages stay see-through.
        if (pendingHtml.contains("</video>")) {
          container.setBackgroundColor(Color.BLACK);
        } else {
          container.setBackgroundColor(Color.TRANSPARENT);
        }
        if (activityCreated)
          activity.setContentView(container);
        else {

          GLAds.getParentView().addView(container,
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
        }

        webView = new WebView(act);
        // Hidden until ShownRunnable shows it after notifyShown.
        webView.setVisibility(View.GONE);
        // Alpha 1 out of 255, so the page draws over an almost fully transparent backdrop.
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        LowProfileListener.ActivateImmersiveMode(act);

        webView.setOnTouchListener(new TouchBlocker());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          webView.getSettings().setLoadWithOverviewMode(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        
        // Both branches allow pages to open windows; only the plain branch also turns off file URL
        // access.
        AdWebViewClient wvClient = new AdWebViewClient(AdUrls.fullScreen);
        webView.setWebViewClient(wvClient);
        if (settings.useAdChromeClient()) {
          webView.getSettings().setSupportMultipleWindows(true);
          webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
          webView.setWebChromeClient(new AdChromeClient(wvClient, webView));
        } else {
          webView.getSettings().setSupportMultipleWindows(true);
          webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
          webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
          webView.getSettings().setAllowFileAccessFromFileURLs(false);
          webView.setWebChromeClient(new PlainChromeClient());
        }

        if (!TextUtils.isEmpty(settings.userAgent)) {
          webView.getSettings().setUserAgentString(settings.userAgent);
        }

        // The page reaches JSInterface as "Android"; its methods are called on the WebView's
        // bridge thread, not the UI thread.
        webView.addJavascriptInterface(new JSInterface(act, container), "Android");

        WindowManager windowManager = (WindowManager) act
            .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        
        // The Moat tracker is stopped and dropped in DestroyThread.
        if (adSdk.equals("moat")) {
          webAdTracker = MoatFactory.create(act).createWebAdTracker(webView);
          webAdTracker.track();
        }

        // A video or display session is started by isVideoSession; DestroyThread drops it.
        if (adSdk.equals("avid")) {
          ExternalAvidAdSessionContext adSessionContext =
              new ExternalAvidAdSessionContext(GLAds.getGameVersion());
          if (isVideoSession) {
            avidSession = AvidAdSessionManager.startAvidVideoAdSession(
                act.getApplicationContext(), adSessionContext);
          } else {
            avidSession = AvidAdSessionManager.startAvidDisplayAdSession(
                act.getApplicationContext(), adSessionContext);
          }
          avidSession.registerAdView(webView, act);
        }
        container.addView(webView, layoutParams);
        // Set only here, after the web view is in the container, so a failed attempt can be
        // retried.
        webViewCreated = true;
      }
    }
  }

  /**
   * Posted to the parent view's thread; with no parent view the event is dropped.
   */
  public static void OnControllerEvent(int type, double value) {
    if (GLAds.getParentView() != null) {
      GLAds.getParentView().post(new ControllerEventRunnable(type, value));
    }
  }

  /**
   * Parses the ad data and tracks the start. Unparsable data changes nothing and sends nothing.
   * With {"creative_id":7,"ad":"video"} the ids become 7, -1, -1, adType becomes 1, and a START
   * event with the video format is sent. Without creative_id the id is -1 and only startTime and
   * loadDate are set.
   */
  static void handleAdData(String adData) {
    AdEvent adEvent = new AdEvent();
    JSONObject creatives = null;
    try {
      creatives = new JSONObject(adData);
    } catch (JSONException e) {
    }

    if (null != creatives) {
      creativeId = creatives.optInt("creative_id", -1);
      campaignId = creatives.optInt("campaign_id", -1);
      locationId = creatives.optInt("location_id", -1);

      if (creatives.optString("ad", "").equals("video")) {
        adType = 1;
      } else {
        adType = 0;
      }

      startTime = System.currentTimeMillis();
      if (loadDate == null) {
        loadDate = new Date();
      }

      if (creativeId != -1) {
        adEvent.category = 165062;
        adEvent.action = 165063;
        adEvent.type = AdEventType.START;
        adEvent.creativeId = creativeId;
        adEvent.campaignId = campaignId;
        adEvent.locationId = locationId;
        adEvent.format = (adType == 1) ? 182346 : 182345;
        adEvent.duration = 0;
        adEvent.label = "0";
        GLAds.trackEvent(adEvent);
      }
    }
  }

  /**
   * Ignored while a full-screen ad is in state 1, and with no parent view nothing is stored. The
   * page, address and tracker choice wait in static fields until FullScreenLoader and onCreate use
   * them.
   */
  static void launchAd(String html, String adUrl, boolean landscape,
      String pageUri, String realBase,
      String adProvider, boolean isVideoAd) {
    if(GLAds.fullScreenState == 1)
      return;
    
    if (null != GLAds.getParentView()) {
      pendingHtml = html;
      pendingUri = pageUri;
      pendingBaseUrl = realBase;
      pendingLandscape = landscape;
      adSdk = adProvider;
      isVideoSession = isVideoAd;

      new FullScreenLoader().start();
    }
  }

  static void preloadPage(WebView webView)
  {    
    // The thread only posts the load to the view's own thread.
    new PageLoadThread(webView).start();
  }
  
  /**
   * BitmapFactory returns null when the file cannot be decoded, and then the video has no poster.
   */
  static Bitmap decodeBitmap(String path) {
    return BitmapFactory.decodeFile(path);
  }

  static void notifyShown() {
    GLAds.getParentView().post(new ShownRunnable());
  }

  static void notifyClosed() {
    GLAds.getParentView().post(new ClosedRunnable());
  }

  /**
   * Duration is in whole seconds: a close 2.5 s after startTime sends 2. adClosed is set only when
   * the event is sent.
   */
  static void trackClose() {
    if (creativeId != -1) {
      AdEvent adEvent = new AdEvent();
      adEvent.category = 165062;
      adEvent.action = 165064;
      adEvent.type = AdEventType.CLOSE;
      adEvent.creativeId = creativeId;
      adEvent.campaignId = campaignId;
      adEvent.locationId = locationId;
      adEvent.format = (adType == 1) ? 182346 : 182345;
      adEvent.label = "0";
      adEvent.duration = (int) (((System.currentTimeMillis() - startTime) / 1000));
      GLAds.trackEvent(adEvent);
      adClosed = true;
    }
  }

  static void trackSkip() {
    if (creativeId != -1) {
      AdEvent adEvent = new AdEvent();
      adEvent.category = 165062;
      // A video that completed without a skip sends the same action as a close; every other case
      // sends the skip action.
      adEvent.action = (completed && !skipped) ? 165064 : 165065;    
      adEvent.type = AdEventType.SKIP;
      adEvent.creativeId = creativeId;
      adEvent.campaignId = campaignId;
      adEvent.locationId = locationId;
      adEvent.format = (adType == 1) ? 182346 : 182345;
      adEvent.label = "0";
      adEvent.duration = (int) (((System.currentTimeMillis() - startTime) / 1000));
      GLAds.trackEvent(adEvent);
    }
  }

  /**
   * Sent when the native video plays to its end.
   */
  static void trackPlayFinish() {
    if (creativeId != -1) {

      AdEvent adEvent = new AdEvent();
      adEvent.category = 165062;
      adEvent.action = 226049;
      adEvent.type = 0;
      adEvent.creativeId = creativeId;
      adEvent.campaignId = campaignId;
      adEvent.locationId = locationId;
      adEvent.format = (adType == 1) ? 182346 : 182345;
      adEvent.label = "0";
      adEvent.duration = (int) (((System.currentTimeMillis() - startTime) / 1000));
      GLAds.trackEvent(adEvent);
    }
  }

  /**
   * Called from onPauseAd while the ad is not closed, so each pause of a showing ad sends one
   * view.
   */
  static void trackView() {
    if (creativeId != -1) {
      AdEvent adEvent = new AdEvent();
      adEvent.category = 165062;
      adEvent.action = 165064;
      adEvent.type = AdEventType.VIEW;
      adEvent.creativeId = creativeId;
      adEvent.campaignId = campaignId;
      adEvent.locationId = locationId;
      adEvent.format = (adType == 1) ? 182346 : 182345;
      adEvent.label = "0";
      adEvent.duration = (int) (((System.currentTimeMillis() - startTime) / 1000));
      GLAds.trackEvent(adEvent);
    }
  }

  /**
   * Only state 2 blocks a new ad; an exception also gives false.
   */
  static boolean canShow() {
    try {
      return GLAds.fullScreenState != 2;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Acts only in state 1: it tracks a view, suspends a playing video, and pauses the page on the
   * parent view's thread.
   */
  @SuppressLint("NewApi")
  static void onPauseAd() {
    if (GLAds.fullScreenState == 1) {
      if (!adClosed) {
         GLAdFullScreen.trackView();
      }      

      if (videoPlaying && videoView != null) {
        try {
          videoView.suspend();
        } catch (Exception e) {
        }
      }
      if (webView != null) {
        GLAds.getParentView().post(new PauseRunnable());
      }
    }
  }

  @SuppressLint("NewApi")
  static void onResumeAd() {
    if (GLAds.fullScreenState == 1) {
      
      // The thread only posts the resume to the parent view's thread.
      new ResumeThread().start();
    }
  }

  /**
   * A playing video is ended first; otherwise the page handles back if it asked to, else the ad is
   * cancelled.
   */
  static void handleBack() {    
    if (!videoPlaying) {
      if (jsHandlesBack && webView != null) {
        try {
          webView.loadUrl("javascript:onBackPressed()");
        } catch (Exception e) {
        }
      } else {
        GLAds.cancelFullScreenAd(false, false);
      }
    } else {
      JSInterface.handleBackKey();
    }
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  /**
   * Without a pending page the activity finishes at once and marks finishRequested, so
   * DestroyThread closes nothing. The views are built before adClosed is cleared and the page is
   * loaded, and the pending fields are cleared last, so a recreated activity finds nothing and
   * finishes.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activityCreated = true;
    activity = this;
    Intent intent = getIntent();

    if (pendingHtml == null) {
      finishRequested = true;
      finish();
    } else {
      if (intent.getBooleanExtra("landscape", false)) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
      setUpViews();
      adClosed = false;
      settings.onFullScreenCreated();      
      
      if("".equals(pendingUri)) {
        // baseUrl was copied from the launch by FullScreenLoader before the activity started.
        webView.loadDataWithBaseURL(baseUrl, pendingHtml, "text/html", "UTF-8",null);
      } else {
        webView.loadUrl(Utils.getCacheUri(Utils.AdType.FullScreen, pendingUri));
      }
 
      pendingHtml = null;
      pendingUri = null;
    }

  }

  @Override
  protected void onDestroy() {
    // The static references are cleared before the teardown thread runs, so setUpViews stops using
    // this activity.
    activityCreated = false;
    activity = null;
    super.onDestroy();
    new DestroyThread(this).start();
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    // Controller input goes to StandardHIDController first; only unconsumed events reach the
    // activity.
    if (StandardHIDController.HandleMotionEvent(event)) {
      return true;
    }
  
    return super.onGenericMotionEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (StandardHIDController.HandleInputEventPressed(event)) {
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (StandardHIDController.HandleInputEventReleased(event)) {
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }



  /**
   * Marks the activity paused, pauses the ad and the controller listener, then calls through to
   * the platform.
   */
  @Override
  protected void onPause() {
    paused = true;
    pauseCount++;
    onPauseAd();  
    StandardHIDController.PauseControllerListener();

    super.onPause();
  }

  @Override
  protected void onResume() {
    paused = false;

    onResumeAd();
    StandardHIDController.ResumeControllerListener();
    
    // Immersive mode is applied again each time the activity resumes.
    LowProfileListener.ActivateImmersiveMode(this);
    super.onResume();
  }


  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Errors from the page calls are swallowed.
    if (webView != null) {
      try {
        if (hasFocus)
          resumeWebPage();
        else
          pauseWebPage();
        
      } catch (Exception e) {
      }
    }
  }

  /**
   * The page's bridge. Its methods run on the bridge thread, so UI work is sent to the UI thread.
   */
  static class JSInterface {


    Context context;

    ViewGroup container;

    /**
     * Name of the page function called after the back key ends the video.
     */
    private static String backCallback = null;

    JSInterface(Context context,
        ViewGroup container) {
      this.context = context;
      this.container = container;
    }

    /**
     * Only acts while a video plays: it stops the video, removes its views and then calls the
     * page's back callback.
     */
    public static  void handleBackKey() {
      if (GLAdFullScreen.videoPlaying) {
        GLAdFullScreen.videoPlaying = false;

        GLAdFullScreen.videoView.stopPlayback();
        GLAdFullScreen.videoView = null;
        GLAdFullScreen.videoContainer.removeAllViews();
        GLAdFullScreen.container.removeView(GLAdFullScreen.videoContainer);
        GLAdFullScreen.videoContainer = null;

        GLAdFullScreen.webView.loadUrl("javascript:" + backCallback
            + "()");
      }
    }

    @JavascriptInterface
    public void checkBackPressed(String ret) {
      if(ret != null && ret.equals("true")) {
        GLAdFullScreen.jsHandlesBack = true;
      } else {
        GLAdFullScreen.jsHandlesBack = false;
      }
    }

    @JavascriptInterface
    public void playVideo(final String videoPath, final String closeJSCallback,
        final String backJSCallback, String posterPath) {
      if (!GLAdFullScreen.videoPlaying) {
        JSInterface.backCallback = backJSCallback;
        final Bitmap poster = GLAdFullScreen.decodeBitmap(posterPath);

        ((Activity)context).runOnUiThread(new PlayVideoRunnable(this, videoPath, backJSCallback, closeJSCallback, poster));

      }
    }

  }

  // Plays the page's video over the ad. When it ends, the page's close callback runs; the back key
  // ends it early through handleBackKey.
  static class PlayVideoRunnable implements Runnable {
    private final JSInterface owner;
    private final String videoPath;
    private final String closeJSCallback;
    private final Bitmap poster;

    PlayVideoRunnable(JSInterface owner, String videoPath, String backJSCallback,
        String closeJSCallback, Bitmap poster) {
      this.owner = owner;
      this.videoPath = videoPath;
      this.closeJSCallback = closeJSCallback;
      this.poster = poster;
    }

    @Override
    public void run() {
      // Set first so a back key during setup already routes to handleBackKey.
      videoPlaying = true;
      videoContainer = new RelativeLayout(owner.context);
      videoContainer.setBackgroundColor(Color.BLACK);
      videoView = new VideoView(owner.context);
      if (poster != null) {
        videoView.setBackground(new BitmapDrawable(owner.context.getResources(), poster));
      }
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      videoContainer.addView(videoView, params);
      owner.container.addView(videoContainer, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // After handleBackKey has ended the video, a late completion does nothing, so the views
          // are not removed twice.
          if (!videoPlaying) {
            return;
          }
          videoPlaying = false;
          completed = true;
          trackPlayFinish();
          videoView = null;
          videoContainer.removeAllViews();
          owner.container.removeView(videoContainer);
          videoContainer = null;
          webView.loadUrl("javascript:" + closeJSCallback + "()");
        }
      });
      videoView.setVideoPath(videoPath);
      videoView.start();
    }
  }

  // Keeps the ad page from scrolling: moves are consumed, taps reach the page.
  static class TouchBlocker implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return event.getAction() == MotionEvent.ACTION_MOVE;
    }
  }

  // The web view's default chrome behaviour.
  static class PlainChromeClient extends WebChromeClient {
  }

  // Reloads the ad page (restartAd).
  static class ResetRunnable implements Runnable {
    @Override
    public void run() {
      if (webView != null) {
        webView.reload();
      }
    }
  }

  // Hands a controller event to the page, as the popups do.
  static class ControllerEventRunnable implements Runnable {
    private final int type;
    private final double value;

    ControllerEventRunnable(int type, double value) {
      this.type = type;
      this.value = value;
    }

    @Override
    public void run() {
      if (webView != null) {
        // Locale.US keeps the decimal point a dot whatever the device locale, so 0.5 is sent as
        // 0.500000.
        webView.loadUrl("javascript:" + String.format(Locale.US, "onControllerEvent(%d, %f)", type, value));
      }
    }
  }

  // Opens the full-screen activity for the pending ad once an earlier ad's teardown is over; the
  // activity builds the views and loads the page (onCreate).
  static class FullScreenLoader extends Thread {
    @Override
    public void run() {
      // Polls every 10 ms until an earlier teardown ends; an interrupt drops the launch without
      // changing the state.
      while (busy.get()) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          return;
        }
      }
      // State 1 is set before the activity starts, so launchAd ignores further requests from here
      // on.
      GLAds.fullScreenState = 1;
      baseUrl = pendingBaseUrl;
      GLAds.getParentView().post(new Runnable() {
        @Override
        public void run() {
          Context context = GLAds.getParentView().getContext();
          Intent intent = new Intent(context, GLAdFullScreen.class);
          intent.putExtra("landscape", pendingLandscape);
          context.startActivity(intent);
        }
      });
    }
  }

  // Loads the ad's address into the given web view ahead of showing it.
  static class PageLoadThread extends Thread {
    private final WebView view;

    PageLoadThread(WebView view) {
      this.view = view;
    }

    @Override
    public void run() {
      view.post(new Runnable() {
        @Override
        public void run() {
          // Loads the static adUrl.
          view.loadUrl(adUrl);
        }
      });
    }
  }

  // The page is loaded: it becomes visible and the engine is told the ad is shown.
  static class ShownRunnable implements Runnable {
    @Override
    public void run() {
      if (webView != null) {
        webView.setVisibility(View.VISIBLE);
      }
      GLAds.onFullScreenShown();
    }
  }

  // The ad is gone: another one may be shown and the engine is told.
  static class ClosedRunnable implements Runnable {
    @Override
    public void run() {
      // State 0 lets the next ad launch.
      GLAds.fullScreenState = 0;
      GLAds.onFullScreenClosed();
    }
  }

  /**
   * Pauses the page on the parent view's thread, as onPauseAd requests.
   */
  static class PauseRunnable implements Runnable {
    @Override
    public void run() {
      if (webView != null) {
        webView.onPause();
      }
    }
  }

  // Resumes the page and the video that onPauseAd suspended.
  static class ResumeThread extends Thread {
    @Override
    public void run() {
      GLAds.getParentView().post(new Runnable() {
        @Override
        public void run() {
          if (webView != null) {
            webView.onResume();
          }
          if (videoPlaying && videoView != null) {
            videoView.resume();
          }
        }
      });
    }
  }

  // Tears the ad down once its activity is destroyed: the trackers stop, the web view goes, the
  // close is tracked and the engine told. An activity that finished at once for want of an ad
  // (finishRequested) closes nothing.
  static class DestroyThread extends Thread {
    private final Activity destroyed;

    DestroyThread(Activity destroyed) {
      this.destroyed = destroyed;
    }

    @Override
    public void run() {
      if (finishRequested) {
        finishRequested = false;
        return;
      }
      // Set before the cleanup is queued, so a loader started meanwhile waits for it.
      busy.set(true);
      destroyed.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (webAdTracker != null) {
            webAdTracker.stopTracking();
            webAdTracker = null;
          }
          avidSession = null;
          if (webView != null) {
            webView.destroy();
            webView = null;
          }
          container = null;
          webViewCreated = false;
          jsHandlesBack = false;
          videoPlaying = false;
          videoView = null;
          videoContainer = null;
          // Tracks the close unless trackClose already sent it.
          if (!adClosed) {
            trackClose();
          }
          notifyClosed();
          // Released last, after notifyClosed has been posted.
          busy.set(false);
        }
      });
    }
  }
}
