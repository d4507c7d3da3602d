package com.solsatra.glads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.LowProfileListener;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.controller.StandardHIDController;
import com.integralads.avid.library.solsatra.session.AvidAdSessionManager;
import com.moat.analytics.mobile.MoatFactory;
import com.moat.analytics.mobile.WebAdTracker;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GLAdFullScreen extends Activity {
 
  private static int adType;

  static boolean adClosed;

  public static Date firstShowDate;

  public static Date lastShowDate;

  public static Date loadDate;

  public static String adUrl;

  public static String cacheKey;
  
  public static String extraData;
  
  static FrameLayout container;

  static RelativeLayout videoContainer;
  
  static WebView webView = null;
  
  static ViewGroup.LayoutParams layoutParams = null;
  
  static com.integralads.avid.library.solsatra.session.a avidSession = null;

  static VideoView videoView;
  
  static boolean webViewCreated = false;

  static boolean videoPlaying = false;
  
  static boolean jsHandlesBack = false;
  
  public static boolean paused = false;
  
  public static boolean skipped = false;

  public static boolean completed = false;

  public static String baseUrl = null;

  static long startTime = 0;

  public static int creativeId = -1;

  public static int campaignId = -1;

  public static int locationId = -1;
  
  private static String adSdk = null;
  
  private static boolean isVideoSession = false;
  
  private static WebAdTracker webAdTracker;

  static long unusedTime = 0;

  static boolean activityCreated = false;

  static Activity activity = null;

  static int pauseCount = 0;

  static AtomicBoolean busy = new AtomicBoolean(false);

  public static AdSettings settings = new AdSettings();

  static boolean finishRequested = false;

  static String pendingHtml = null;

  static String pendingUri = null;

  private static String pendingBaseUrl = null;

  static boolean pendingFlag = false;
  
  private boolean pausedByFocus = false;

  static void restartAd() {
    skipped = false;
    GLAds.getParentView().postDelayed(new ResetRunnable(), 100);
  }
  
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
        if (pendingHtml.contains("</video>")) {
          container.setBackgroundColor(0xFF000000);
        } else {
          container.setBackgroundColor(0x00000000);
        }
        if (activityCreated)
          activity.setContentView(container);
        else {

          GLAds.getParentView().addView(container,
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
        }

        webView = new WebView(act);
        webView.setVisibility(View.GONE);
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

        if (Build.VERSION.SDK_INT >= 21) {
          webView.getSettings().setMixedContentMode(0);
        }

        if (Build.VERSION.SDK_INT >= 19) {
          webView.getSettings().setLoadWithOverviewMode(true);
        }

        if (Build.VERSION.SDK_INT >= 17) {
          webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        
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

        webView.addJavascriptInterface(new GLAdFullScreen$JSInterface(act, container), "Android");

        WindowManager m = (WindowManager) act
            .getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        
        if (adSdk.equals("moat")) {
          webAdTracker = MoatFactory.create(act).createWebAdTracker(webView);
          webAdTracker.track();
        }

        if (adSdk.equals("avid")) {
          com.integralads.avid.library.solsatra.session.g adSessionContext =
              new com.integralads.avid.library.solsatra.session.g(GLAds.getGameVersion());
          if (isVideoSession) {
            avidSession = AvidAdSessionManager.startAvidVideoAdSession(
                act.getApplicationContext(), adSessionContext);
          } else {
            avidSession = AvidAdSessionManager.startAvidDisplayAdSession(
                act.getApplicationContext(), adSessionContext);
          }
          avidSession.a(webView, act);
        }
        container.addView(webView, layoutParams);
        webViewCreated = true;
      }
    }
  }

  public static void OnControllerEvent(int type, double value) {
    if (GLAds.getParentView() != null) {
      GLAds.getParentView().post(new ControllerEventRunnable(type, value));
    }
  }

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

  static void launchAd(String html, String adUrl, boolean landscape,
      String baseUrl, String realBase,
      String adProvider, boolean isVideoAd) {
    if(GLAds.fullScreenState == 1)
      return;
    
    if (null != GLAds.getParentView()) {
      pendingHtml = html;
      pendingUri = baseUrl;
      pendingBaseUrl = realBase;
      pendingFlag = landscape;
      adSdk = adProvider;
      isVideoSession = isVideoAd;

      FullScreenLoader loader = new FullScreenLoader();
      loader.start();
    }
  }

  static void preloadPage(WebView webView)
  {    
    PageLoadThread thread = new PageLoadThread(webView);
    thread.start();
  }
  
  static Bitmap decodeBitmap(String path) {
    Bitmap b = null;

    return b;
  }

  static void notifyShown() {
    GLAds.getParentView().post(new ShownRunnable());
  }

  static void notifyClosed() {
    GLAds.getParentView().post(new ClosedRunnable());
  }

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

  static boolean canShow() {
    try {
      return GLAds.fullScreenState != 2;
    } catch (Exception e) {
    }
    return false;
  }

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
      
      ResumeThread thread = new ResumeThread();
      thread.start();
    }
  }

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
      GLAdFullScreen$JSInterface.handleBackKey();
    }
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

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
        webView.loadDataWithBaseURL(baseUrl, pendingHtml, "text/html", "UTF-8",null);
      } else {
        String pendingUrl = Utils.getCacheUri(Utils$AdType.FullScreen, pendingUri);
        
        webView.loadUrl(pendingUrl);
      }
 
      pendingHtml = null;
      pendingUri = null;
    }

  }

  @Override
  protected void onDestroy() {
    activityCreated = false;
    activity = null;
    super.onDestroy();
    DestroyThread thread = new DestroyThread(this);
    thread.start();
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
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
    
    LowProfileListener.ActivateImmersiveMode(this);
    super.onResume();
  }


  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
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

}
