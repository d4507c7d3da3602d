/*
 * Runs a native game inside an activity that holds one or two SurfaceViews. On a device that
 * reports the display-mask system feature, it splits them around the hinge when the window spans
 * both screens. Surface callbacks pass each Surface to JNIBridge. Key, generic-motion and touch
 * events reach an InputHandler only once gameStarted is set, which happens when the installer
 * activity returns result 1 and initEngine has run. A Presentation placed on a secondary display
 * through MediaRouter owns another surface and sends its touches back into the activity. Static
 * flags such as extraScreenShown, extraInputBlocked, focusLost and appSpanned2 are shared by the
 * activity, the presentation and the dismiss listener, while onResume and onPause register and
 * remove receivers, the route callback and the hinge listener as pairs.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.ims.rogproxy.RogFeatureManager;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.CrashlyticsUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.CutoutHelper;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.LowProfileListener;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.TopLayer;
import com.solsatra.android.ANMP.Gloft5DHM.GoogleFirebase.GoogleFirebaseUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.FoldableActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.GooglePlayServicesUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.UtilsBatteryStateReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.UtilsNetworkStateReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core.ActivityLifecycleHelper;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core.InputHandler;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.DockEventReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;
import com.solsatra.popupslib.PopUpsManager;
import com.microsoft.device.display.DisplayMask;
import com.microsoft.device.dualscreen.ScreenInfo;
import com.microsoft.device.dualscreen.ScreenInfoListener;
import com.microsoft.device.dualscreen.ScreenManagerProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as the SurfaceHolder callback for its own main surface and as a ScreenInfoListener, which
 * onResume adds to the screen manager and onPause removes.
 */
public class MainActivityMSDuo extends MainActivity implements SurfaceHolder.Callback, ScreenInfoListener {
    /**
     * Presentation for an external display with its own full-screen SurfaceView. The surface is
     * reported to native code once per create/destroy cycle, keys go to the host activity, and
     * touches are rescaled to the host's display before they are forwarded.
     */
    private static final class ExtraScreenPresentation extends Presentation implements SurfaceHolder.Callback2 {
        /**
         * Set by down, pointer-down and move, and cleared by up, cancel, pointer-up or any other
         * action. The host reads it in onWindowFocusChanged so that a focus loss caused by
         * touching this display does not pause the game.
         */
        private boolean touchActive;
        private View.OnSystemUiVisibilityChangeListener uiVisibilityListener;
        /**
         * Makes sure NativeExtraSurfaceChanged is sent only for the first surfaceChanged after
         * creation or after a destroy, because surfaceDestroyed sets it back to true.
         */
        boolean firstSurface;
        private SurfaceView surfaceView;
        private RelativeLayout rootLayout;
        private Display display;
        private MainActivityMSDuo activity;

        public boolean isTouchActive() {
            return touchActive;
        }

        public SurfaceView getSurfaceView() {
            return surfaceView;
        }

        public RelativeLayout getRootLayout() {
            return rootLayout;
        }

        /**
         * Returns the display given to the constructor, which updateExtraScreen compares by
         * reference when it decides whether to replace this presentation.
         */
        @Override
        public Display getDisplay() {
            return display;
        }

        public ExtraScreenPresentation(MainActivityMSDuo host, Display display, int theme) {
            super(host, display, theme);
            this.firstSurface = true;
            this.surfaceView = null;
            this.rootLayout = null;
            this.display = null;
            this.touchActive = false;
            this.activity = host;
            this.display = display;
        }

        /**
         * Builds a RelativeLayout holding one SurfaceView and registers this presentation as the
         * holder callback, so the surface events below arrive here.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Context ctx = getContext();
            this.rootLayout = new RelativeLayout(ctx);
            this.surfaceView = new SurfaceView(ctx);
            this.surfaceView.setEnabled(true);
            this.surfaceView.getHolder().addCallback(this);
            this.rootLayout.addView(this.surfaceView);
            setContentView(this.rootLayout);
            // onCreate runs inside show(), after updateExtraScreen has already stored this
            // presentation in extraScreen, so shouldShowExtraScreen sees a non-null presentation
            // at this point.
            if (this.activity.shouldShowExtraScreen()) {
                AndroidUtils.ChangeVKeyboardViewGroup(getRootLayout());
            }
        }

        /**
         * The immersive-sticky flags hide the status and navigation bars on the external display,
         * and the LAYOUT flags keep the content sized as if those bars were absent.
         */
        private void hideSystemUi() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        private void registerUiListener() {
            // The listener is created once for each presentation and re-hides its own system UI.
            if (uiVisibilityListener == null) {
                uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideSystemUi();
                    }
                };
            }
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        }

        /**
         * Each time focus comes back, the bars are hidden again and the visibility listener is
         * attached, because focus changes can bring the system bars back.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) {
                hideSystemUi();
                registerUiListener();
            }
        }

        /**
         * Hides the bars only. The native side first hears about this surface in surfaceChanged.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            hideSystemUi();
            registerUiListener();
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
        }

        /**
         * Ignored until the game has started. After that only the first change following a create
         * or destroy is forwarded, so later size changes on the same surface never reach native
         * code. A change that arrives before the start leaves firstSurface true, so the first
         * change after the start is still reported.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (!this.activity.gameStarted) {
                return;
            }
            if (this.firstSurface) {
                JNIBridge.NativeExtraSurfaceChanged(holder.getSurface());
                this.firstSurface = false;
            }
        }

        /**
         * Before the start nothing was sent for this surface, so the destroy is not reported and
         * firstSurface keeps its value.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (!this.activity.gameStarted) {
                return;
            }
            JNIBridge.NativeExtraSurfaceDestroyed(holder.getSurface());
            this.firstSurface = true;
        }

        /**
         * Keys are handed to the host, which applies its own orientation-dialog and input-handler
         * checks.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return this.activity.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return this.activity.onKeyUp(keyCode, event);
        }

        /**
         * Tracks touchActive from the masked action, then hands the host a rescaled copy of the
         * event.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.touchActive = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    this.touchActive = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.touchActive = true;
                    break;
                default:
                    this.touchActive = false;
                    break;
            }
            // A copy is used because setLocation changes the event, and the unchanged original
            // still goes to super.onTouchEvent.
            MotionEvent touchEvent = MotionEvent.obtain(event);
            DisplayMetrics metrics = new DisplayMetrics();
            // Maps presentation coordinates onto the host's default display. For example, with a
            // 1920x1080 presentation and a 2340x1080 main display, x = 960 becomes 960 * 2340 /
            // 1920 = 1170 and y stays the same.
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int realW = metrics.widthPixels;
            int realH = metrics.heightPixels;
            touchEvent.setLocation((event.getX() * realW) / getDisplay().getWidth(), (event.getY() * realH) / getDisplay().getHeight());
            // This routes touches the opposite way from the activity. The presentation forwards a
            // touch only when exactly one of extraScreenShown and extraInputBlocked is set;
            // otherwise the touch goes to the default Dialog handling.
            if (this.activity.isExtraScreenShowing() && !this.activity.isExtraInputBlocked()) {
                if (this.activity.dispatchExtraTouch(touchEvent)) {
                    return true;
                }
            } else if (!this.activity.isExtraScreenShowing() && this.activity.isExtraInputBlocked() && this.activity.dispatchExtraTouch(touchEvent)) {
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Surface for the second pane inside the main layout, shown above the hinge when the app spans
     * both screens. initViews registers it as its own holder callback, and it reports to the same
     * native calls as the presentation, gated on the host's isDidFinishLaunch.
     */
    private static final class ExtraSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {
        /**
         * Must be set through setActivity before any surface callback runs, because the callbacks
         * dereference it. initViews sets it before adding the holder callback.
         */
        private MainActivity activity = null;
        private boolean firstSurface = true;

        public ExtraSurfaceView(Context context) {
            super(context);
        }

        public void setActivity(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
        }

        /**
         * Forwards only the first change after a create or destroy, and only once the host reports
         * that launch has finished.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (!this.activity.isDidFinishLaunch()) {
                return;
            }
            if (this.firstSurface) {
                JNIBridge.NativeExtraSurfaceChanged(holder.getSurface());
                this.firstSurface = false;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (!this.activity.isDidFinishLaunch()) {
                return;
            }
            JNIBridge.NativeExtraSurfaceDestroyed(holder.getSurface());
            this.firstSurface = true;
        }

        /**
         * Consumes every touch on this pane, so no touch goes past it and none becomes game input
         * from here.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    static {
        // A load failure is recorded instead of thrown. onCreate then shows a warning and stops
        // before views and receivers exist, and onPause and onResume return early.
        try {
            System.loadLibrary("Android");
            libraryLoaded = true;
        } catch (Throwable unused) {
            libraryLoaded = false;
        }
        // Starting values: focusLost is true so the first focus gain or resume after the start
        // calls gameSession.onResume, and initialSpanned is -1 until onCreate measures it on a
        // dual-screen device.
        screenSizeInches = 0.0d;
        refreshRate = 60.0f;
        focusLost = true;
        primaryScreenSide = true;
        extraScreenEnabled = true;
        extraScreenShown = false;
        extraInputBlocked = false;
        pendingExtraScreenUpdate = false;
        dongleType = 0;
        getPropPath = "/system/bin/getprop";
        dualScreenMode = false;
        appSpanned2 = false;
        initialSpanned = -1;
        languageOverride = "";
    }

    /**
     * Runs the getprop binary with the property name, with stderr merged into stdout, and returns
     * the first output line. It returns "" when there is no output or any exception occurs, and
     * the finally block closes the reader and destroys the process. Callers treat "" as unknown
     * and fall back to dongleType.
     */
    public static String ReadSystemProp(String prop) {
        BufferedReader reader = null;
        Process process = null;
        try {
            process = new ProcessBuilder().command(getPropPath, prop).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String propValue = reader.readLine();
            return propValue != null ? propValue : "";
        } catch (Exception unused) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException unused2) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * While the orientation dialog is showing on a dual-screen device, every touch is swallowed so
     * the game underneath gets none.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (IsDeviceSurfaceDuo(this) && orientationDialog != null && orientationDialog.isShowing()) {
            return true;
        }
        // Falls back to the default handling when exactly one of extraScreenShown and
        // extraInputBlocked is set. Because of short-circuiting, dispatchExtraTouch runs only
        // when both flags are set or both are clear.
        if (((extraScreenShown || extraInputBlocked) && ((!extraScreenShown || !extraInputBlocked) && (extraScreenShown || extraInputBlocked))) || !dispatchExtraTouch(event)) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Checks the package manager on each call, without caching, so every dual-screen branch in
     * this class asks again.
     */
    public static boolean IsDeviceSurfaceDuo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.microsoft.device.display.displaymask");
    }

    /**
     * getRectSize fills a rect at origin 0,0 with the default display's usable width and height.
     */
    public static Rect GetWindowRect(Activity activity) {
        Rect windowRect = new Rect();
        activity.getWindowManager().getDefaultDisplay().getRectSize(windowRect);
        return windowRect;
    }

    /**
     * Returns one of the Surface.ROTATION_* values, or 0 (ROTATION_0) when the window manager
     * throws IllegalStateException.
     */
    public static int GetCurrentRotation(Activity activity) {
        int displayRotation = 0;
        try {
            displayRotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        } catch (IllegalStateException unused) {
        }
        return displayRotation;
    }

    /**
     * Returns null when the device is not dual-screen or no display mask is available, an empty
     * rect when the current rotation has no bounding rect, and otherwise the first bounding rect.
     * layoutSurfaces reads hinge.height() only after IsAppSpanned has returned true, which needs a
     * non-null hinge.
     */
    public static Rect GetHinge(Activity activity) {
        Rect hingeRect = null;
        if (IsDeviceSurfaceDuo(activity)) {
            DisplayMask displayMask = DisplayMask.fromResourcesRectApproximation(activity);
            if (displayMask != null) {
                List<Rect> boundingRects = displayMask.getBoundingRectsForRotation(GetCurrentRotation(activity));
                if (boundingRects.size() == 0) {
                    hingeRect = new Rect(0, 0, 0, 0);
                } else {
                    hingeRect = boundingRects.get(0);
                }
            }
        }
        return hingeRect;
    }

    /**
     * Halves the window's right and bottom edges and tests whether the hinge overlaps that quarter
     * rect. For example, a 2784x1800 window gives (0,0,1392,900); a hinge at (1350,0,1434,1800)
     * overlaps it between x 1350 and 1392, so the result is true. A 1350-wide single-screen window
     * gives a right edge of 675 and no overlap.
     */
    public static boolean IsAppSpanned(Activity activity) {
        Rect hingeRect = GetHinge(activity);
        Rect windowRect = GetWindowRect(activity);
        windowRect.right /= 2;
        windowRect.bottom /= 2;
        // Windows narrower or shorter than 2 px halve to zero, and this guard turns that into
        // false along with a missing hinge.
        if (hingeRect == null || windowRect.width() <= 0 || windowRect.height() <= 0) {
            return false;
        }
        return hingeRect.intersect(windowRect);
    }

    /**
     * Uses languageOverride when it is non-empty and the system language otherwise, upper-cases it
     * and compares it with a fixed set of codes. A null context or an unmatched code returns the
     * built-in English literal.
     */
    public static String GetSurfaceProDuoAlertTitleLoc(Context context) {
        String language = languageOverride.equals("") ? Locale.getDefault().getLanguage() : languageOverride;
        String upperLanguage = language.toUpperCase();
        if (context == null) {
            return "GAME ALERT";
        }
        if (upperLanguage.equals("EN")) {
            return context.getResources().getString(R.string.sfduo_alert_title_en);
        }
        if (upperLanguage.equals("FR")) {
            return context.getResources().getString(R.string.sfduo_alert_title_fr);
        }
        if (upperLanguage.equals("DE")) {
            return context.getResources().getString(R.string.sfduo_alert_title_de);
        }
        if (upperLanguage.equals("ES")) {
            return context.getResources().getString(R.string.sfduo_alert_title_es);
        }
        if (upperLanguage.equals("IT")) {
            return context.getResources().getString(R.string.sfduo_alert_title_it);
        }
        if (upperLanguage.equals("JA")) {
            return context.getResources().getString(R.string.sfduo_alert_title_ja);
        }
        if (upperLanguage.equals("KO")) {
            return context.getResources().getString(R.string.sfduo_alert_title_ko);
        }
        if (upperLanguage.equals("ZH")) {
            return context.getResources().getString(R.string.sfduo_alert_title_zh);
        }
        if (upperLanguage.equals("PT")) {
            return context.getResources().getString(R.string.sfduo_alert_title_pt);
        }
        if (upperLanguage.equals("RU")) {
            return context.getResources().getString(R.string.sfduo_alert_title_ru);
        }
        if (upperLanguage.equals("TR")) {
            return context.getResources().getString(R.string.sfduo_alert_title_tr);
        }
        if (upperLanguage.equals("TH")) {
            return context.getResources().getString(R.string.sfduo_alert_title_th);
        }
        if (upperLanguage.equals("TC")) {
            return context.getResources().getString(R.string.sfduo_alert_title_tc);
        }
        if (upperLanguage.equals("ID")) {
            return context.getResources().getString(R.string.sfduo_alert_title_id);
        }
        if (upperLanguage.equals("AR")) {
            return context.getResources().getString(R.string.sfduo_alert_title_ar);
        }
        return "GAME ALERT";
    }

    /**
     * Resolves the language exactly as the title lookup does and accepts the same codes, so the
     * dialog's title and body always come from one language.
     */
    public static String GetSurfaceProDuoAlertContentLoc(Context context) {
        String language = languageOverride.equals("") ? Locale.getDefault().getLanguage() : languageOverride;
        String upperLanguage = language.toUpperCase();
        if (context == null) {
            return "Please play in Landscape for Best Experience";
        }
        if (upperLanguage.equals("EN")) {
            return context.getResources().getString(R.string.sfduo_alert_content_en);
        }
        if (upperLanguage.equals("FR")) {
            return context.getResources().getString(R.string.sfduo_alert_content_fr);
        }
        if (upperLanguage.equals("DE")) {
            return context.getResources().getString(R.string.sfduo_alert_content_de);
        }
        if (upperLanguage.equals("ES")) {
            return context.getResources().getString(R.string.sfduo_alert_content_es);
        }
        if (upperLanguage.equals("IT")) {
            return context.getResources().getString(R.string.sfduo_alert_content_it);
        }
        if (upperLanguage.equals("JA")) {
            return context.getResources().getString(R.string.sfduo_alert_content_ja);
        }
        if (upperLanguage.equals("KO")) {
            return context.getResources().getString(R.string.sfduo_alert_content_ko);
        }
        if (upperLanguage.equals("ZH")) {
            return context.getResources().getString(R.string.sfduo_alert_content_zh);
        }
        if (upperLanguage.equals("PT")) {
            return context.getResources().getString(R.string.sfduo_alert_content_pt);
        }
        if (upperLanguage.equals("RU")) {
            return context.getResources().getString(R.string.sfduo_alert_content_ru);
        }
        if (upperLanguage.equals("TR")) {
            return context.getResources().getString(R.string.sfduo_alert_content_tr);
        }
        if (upperLanguage.equals("TH")) {
            return context.getResources().getString(R.string.sfduo_alert_content_th);
        }
        if (upperLanguage.equals("TC")) {
            return context.getResources().getString(R.string.sfduo_alert_content_tc);
        }
        if (upperLanguage.equals("ID")) {
            return context.getResources().getString(R.string.sfduo_alert_content_id);
        }
        if (upperLanguage.equals("AR")) {
            return context.getResources().getString(R.string.sfduo_alert_content_ar);
        }
        return "Please play in Landscape for Best Experience";
    }

    /**
     * Returns the most recent instance that passed onCreate's duplicate checks, or null before any
     * has.
     */
    public static Activity getActivityContext() {
        return instance2;
    }

    /**
     * Relaunch checks, then instance registration, metrics, orientation and native-library gating
     * come first, and views, receivers and the ROG manager are set up only when the library
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IsDeviceSurfaceDuo(this)) {
            String className = MainActivityMSDuo.class.getName();
            if (!className.contains("MainActivityMSDuo")) {
                relaunching = true;
                Intent intent = new Intent(this, MainActivityMSDuo.class);
                finish();
                startActivity(intent);
            }
            registerHingeSensor();
            // Measured once here. layoutSurfaces applies its top-inset correction only when this
            // is 0, that is when the app started on one screen.
            initialSpanned = IsAppSpanned(this) ? 1 : 0;
            // Restores the game language saved by setLanguage, so the orientation dialog matches
            // it after a restart.
            languageOverride = SUtils.getPreferenceString("GAMELANG", "", "MSDUO_GAMELANG_PREF");
            languageCode = languageOverride;
        }
        FrameworkApplication.getContext(this);
        DataSharing.Init();
        // onResume reads this to decide whether the installer activity is launched before the game
        // has started.
        googlePlayAvailable = GooglePlayServicesUtils.getInstance().isAvailable(this);
        mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        String deviceName = Build.MODEL;
        Configuration cfg = getResources().getConfiguration();
        // Stored in dp. On foldable models, onConfigurationChanged compares new sizes against this
        // value.
        this.lastScreenSize = new Point(cfg.screenWidthDp, cfg.screenHeightDp);
        // On the listed models the activity is marked foldable and may start FoldableActivity at
        // once with request code 800.
        if (deviceName.contains("SM-F900") || deviceName.contains("SM-F907")) {
            this.isFoldable = true;
            startFoldableIfNeeded(cfg);
        }
        if (deviceName.contains("LM-V500N")) {
        }
        this.pendingIntent = getIntent();
        // A launcher MAIN intent that lands in a task this activity is not the root of finishes at
        // once. relaunching makes onDestroy clear the flag instead of ending the process.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                relaunching = true;
                finish();
                return;
            }
        }
        // On any model other than the one named, an instance that finds instance2 already set
        // finishes and sets relaunching, so its onDestroy does not end the process.
        if (!Build.MODEL.equals("Redmi 4A") && instance2 != null) {
            relaunching = true;
            finish();
            return;
        }
        if (IsDeviceSurfaceDuo(this)) {
            instance2 = this;
            MainActivity.instance = this;
        }
        instance2 = this;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int realW = metrics.widthPixels;
        int realH = metrics.heightPixels;
        // Diagonal in inches as sqrt((w/xdpi)^2 + (h/ydpi)^2). For example, 1080x2340 at 400 dpi
        // gives sqrt(2.7^2 + 5.85^2) ≈ 6.44, so isTablet returns false.
        float screenWidthSq = (realW / metrics.xdpi) * (realW / metrics.xdpi);
        screenSizeInches = Math.sqrt(screenWidthSq + ((realH / metrics.ydpi) * (realH / metrics.ydpi)));
        // The launch shape decides applyOrientation(true): a landscape launch locks to landscape,
        // and a portrait launch requests nothing.
        this.isLandscape = realW > realH;
        applyOrientation(true);
        // Stays false until onActivityResult gets result 1 for request 100, and every input and
        // surface path checks it before touching inputHandler, gameSession or native code.
        this.gameStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        GoogleFirebaseUtils.Init(this);
        CrashlyticsUtils.Init(this);
        // Restored with a default of true, and setExtraScreenEnabled writes it back under the same
        // key.
        extraScreenEnabled = SUtils.getPreferenceBoolean("EXTRA_SCREEN_ENABLED", true, "EXTRA_SCREEN_SETTINGS_SHARED_PREFS");
        // Without the native library the warning is shown, ABI details are logged on a background
        // thread, and onCreate returns before views, receivers or the ROG manager are created.
        if (!libraryLoaded) {
            CustomPopup.ShowUnofficialWarn();
            checkNativeAbi();
            return;
        }
        // The receivers live in static fields. onResume registers them and onPause removes them,
        // and both return early when the library did not load, so the two stay paired.
        networkReceiver = new UtilsNetworkStateReceiver();
        batteryReceiver = new UtilsBatteryStateReceiver();
        dockReceiver = new DockEventReceiver();
        initViews();
        // rogManager2 is created only here, so on older versions it stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initRogManager();
        }
        if (IsDeviceSurfaceDuo(this)) {
            // On dual-screen devices every layout pass refreshes appSpanned2, the native rotation
            // and orientation dialog, and the requested orientation, in that order.
            getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    MainActivityMSDuo.appSpanned2 = MainActivityMSDuo.IsAppSpanned(MainActivityMSDuo.instance2);
                    MainActivityMSDuo.this.updateDualLayout();
                    MainActivityMSDuo.this.updateOrientation();
                }
            });
        }
    }

    /**
     * Unless relaunching is set, destroying this activity ends the whole process. A duplicate that
     * finished in onCreate only clears the flag. On the model named in the check, neither happens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!Build.MODEL.equals("Redmi 4A")) {
            if (!relaunching) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                relaunching = false;
            }
        }
    }

    /**
     * On dual-screen devices this refreshes any active popup and the screen manager, then resets
     * to a single surface with the second pane hidden. Once the game runs, a relayout with the
     * pane shown is queued after the reset.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (IsDeviceSurfaceDuo(this)) {
            if (PopUpsManager.IsPopupShow()) {
                PopUpsManager.GetInstance().getActivePopup().updateLayout();
            }
            ScreenManagerProvider.getScreenManager().onConfigurationChanged();
            layoutSurfaces(false);
            // screenRect stays empty until surfaceChanged runs after the start, so before that no
            // deferred relayout is queued.
            if (!this.screenRect.isEmpty() && !this.windowRect.isEmpty()) {
                float screenRatio = aspectRatio(this.screenRect);
                float windowRatio = aspectRatio(this.windowRect);
                int ratioCompare = screenRatio > windowRatio ? 1 : screenRatio == windowRatio ? 0 : -1;
                if (this.gameStarted && libraryLoaded) {
                    // Posting to the main surface's queue lets layoutSurfaces(true) run after this
                    // configuration pass has finished. instance2 is checked again when the
                    // runnable runs.
                    this.mainSurface.post(new Runnable() {

                        @Override
                        public void run() {
                            if (MainActivityMSDuo.instance2 != null) {
                                MainActivityMSDuo.instance2.layoutSurfaces(true);
                            }
                        }
                    });
                }
            }
        }
        // On foldable models the dp size is compared with lastScreenSize. The stored size and the
        // FoldableActivity check are updated only while the surface exists and the activity is not
        // paused; onResume checks the configuration again directly.
        if (this.isFoldable) {
            Point newSize = new Point(newConfig.screenWidthDp, newConfig.screenHeightDp);
            if (!newSize.equals(this.lastScreenSize) && !this.surfaceLost && !this.paused) {
                this.lastScreenSize = newSize;
                startFoldableIfNeeded(newConfig);
            }
        }
    }

    /**
     * Tears down the presentation like dismissExtraScreen: native code hears about its surface
     * before dismiss(), and both touch-routing flags are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.extraScreen != null) {
            JNIBridge.NativeOnPresentationDisplayDismissed(this.extraScreen.getSurfaceView().getHolder().getSurface());
            this.extraScreen.dismiss();
            this.extraScreen = null;
            extraScreenShown = false;
            extraInputBlocked = false;
        }
    }

    /**
     * Forwards levels from RUNNING_MODERATE (5) to UI_HIDDEN (20) inclusive, so running levels 5,
     * 10 and 15 and UI_HIDDEN reach native code, while background levels 40, 60 and 80 do not.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_MODERATE && level <= TRIM_MEMORY_UI_HIDDEN && libraryLoaded) {
            JNIBridge.NotifyTrimMemory(level);
        }
    }

    /**
     * While the orientation dialog is showing on a dual-screen device, every key is consumed and
     * Back only shows a message. Otherwise LowProfileListener sees the key first, then the input
     * handler once the game has started, and unhandled keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (IsDeviceSurfaceDuo(this) && orientationDialog != null && orientationDialog.isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
            }
            return true;
        }
        LowProfileListener.onKeyDown(this, keyCode);
        // Short-circuiting means inputHandler is dereferenced only when gameStarted is true.
        if (!this.gameStarted || !this.inputHandler.onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Same dialog gate as onKeyDown, but key-up events are not passed to LowProfileListener.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (IsDeviceSurfaceDuo(this) && orientationDialog != null && orientationDialog.isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
            }
            return true;
        } else if (!this.gameStarted || !this.inputHandler.onKeyUp(keyCode, event)) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    /**
     * Joystick and mouse events reach the input handler only after the start, and unhandled ones
     * fall through to super.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!this.gameStarted || !this.inputHandler.onGenericMotionEvent(event)) {
            return super.onGenericMotionEvent(event);
        }
        return true;
    }

    /**
     * focusLost is shared with onPause and onResume, so gameSession gets one onPause per loss and
     * one onResume per regain, whichever callback comes first. While the orientation dialog is
     * showing on a dual-screen device, the session is left unchanged.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!libraryLoaded) {
            return;
        }
        if (hasFocus) {
            LowProfileListener.ActivateImmersiveMode(this);
        } else if (this.extraScreen != null && this.extraScreen.isTouchActive()) {
            return;
        }
        if (!IsDeviceSurfaceDuo(this) || orientationDialog == null || !orientationDialog.isShowing()) {
            if (this.gameStarted) {
                if (hasFocus) {
                    if (focusLost) {
                        this.gameSession.onResume();
                    }
                    focusLost = false;
                } else if (!focusLost) {
                    this.gameSession.onPause();
                    focusLost = true;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
        if (!libraryLoaded) {
            return;
        }
        if (this.gameStarted) {
            if (!focusLost) {
                this.gameSession.onPause();
            }
            focusLost = true;
        }
        // A finishing activity drops gameStarted and calls restartApp, which may schedule a
        // relaunch and then ends the process.
        if (isFinishing()) {
            this.gameStarted = false;
            restartApp();
        }
        // Removes what onResume registered: the three receivers, the route callback and, on
        // dual-screen devices, the screen-info and hinge listeners.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(dockReceiver);
        this.mediaRouter.removeCallback(this.routeCallback);
        if (IsDeviceSurfaceDuo(this)) {
            ScreenManagerProvider.getScreenManager().removeScreenInfoListener(this);
            if (this.hingeSensor != null) {
                this.sensorManager.unregisterListener(this.hingeListener, this.hingeSensor);
            }
        }
    }

    /**
     * The foldable check runs even without the native library. Everything after it needs the
     * library, and before the game has started each resume launches the installer again when Play
     * services are available.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        if (this.isFoldable) {
            startFoldableIfNeeded(getResources().getConfiguration());
        }
        if (!libraryLoaded) {
            return;
        }
        if (this.gameStarted) {
            if (focusLost) {
                this.gameSession.onResume();
            }
            focusLost = false;
        } else if (this.googlePlayAvailable) {
            // The orientation dialog is dismissed and cleared before the installer opens, so
            // updateDualLayout builds a new one later.
            if (IsDeviceSurfaceDuo(this) && orientationDialog != null && orientationDialog.isShowing()) {
                orientationDialog.dismiss();
                orientationDialog = null;
            }
            try {
                Intent installerIntent = new Intent();
                installerIntent.setClassName("com.solsatra.android.ANMP.Gloft5DHM", "com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller");
                installerIntent.putExtras(getIntent());
                // The download type is FULL when either stored flag is true, and MAIN_ONLY when
                // launchedPids contains "2148" or is empty. Otherwise no extra is added and the
                // installer's own default applies.
                if (SUtils.getPreferenceBoolean("2671", false, "ForceDownloadFullData") || SUtils.getPreferenceBoolean("2671", false, "pid_dlc_success")) {
                    installerIntent.putExtra("downloadType", GameInstaller.DownloadType.FULL.getValue());
                } else if (this.launchedPids.contains("2148") || this.launchedPids.isEmpty()) {
                    installerIntent.putExtra("downloadType", GameInstaller.DownloadType.MAIN_ONLY.getValue());
                }
                startActivityForResult(installerIntent, 100);
            } catch (Exception unused) {
            }
        }
        // Registered on every resume and removed on every pause, so each resume adds them once.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(batteryReceiver, UtilsBatteryStateReceiver.getIntentFilter());
        registerReceiver(dockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        this.mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, this.routeCallback);
        if (IsDeviceSurfaceDuo(this)) {
            ScreenManagerProvider.getScreenManager().addScreenInfoListener(this);
            if (this.hingeSensor != null) {
                this.sensorManager.registerListener(this.hingeListener, this.hingeSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // On ROG devices the last stored refresh rate is applied again on each resume.
        if (isRog) {
            setFps(refreshRate);
        }
    }

    /**
     * Once started, every result goes to the session. Before that, request 100 with result 1
     * starts the engine, and any other result finishes and calls restartApp. Request 800 with
     * result 802 from FoldableActivity finishes and restarts whether or not the game has started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.gameStarted) {
            this.gameSession.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 100) {
            if (resultCode == 1) {
                // initEngine creates inputHandler and gameSession before gameStarted becomes
                // true. All code gated on gameStarted relies on those being non-null.
                initEngine();
                this.gameStarted = true;
            } else {
                finish();
                restartApp();
            }
        }
        if (requestCode == 800 && resultCode == 802) {
            finish();
            restartApp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onScreenInfoChanged(ScreenInfo info) {
        info.isDualMode();
    }

    /**
     * Requests an unspecified orientation while spanning and sensor landscape otherwise, but only
     * when that value differs from the last one requested.
     */
    @Override
    public void updateOrientation() {
        if (!IsDeviceSurfaceDuo(this)) {
            return;
        }
        int newOrientation = isSpanActive() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (this.requestedOrientation2 != newOrientation) {
            this.requestedOrientation2 = newOrientation;
            // Posted to the UI thread because callers include the global layout listener and
            // setDuoSpanned. The runnable reads requestedOrientation2 when it runs, so a later
            // change made before it runs wins.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MainActivityMSDuo.this.setRequestedOrientation(MainActivityMSDuo.this.requestedOrientation2);
                }
            });
        }
    }

    /**
     * Works out the rotation to report to native code, with -1 meaning spanned, and then shows or
     * removes the landscape-request dialog.
     */
    @Override
    public void updateDualLayout() {
        MainActivityMSDuo mainActivity;
        if (!IsDeviceSurfaceDuo(this) || (mainActivity = instance2) == null) {
            return;
        }
        int currentRotation = GetCurrentRotation(mainActivity);
        appSpanned2 = IsAppSpanned(this);
        if (!appSpanned2) {
            boolean compatible = true;
            int[] location = new int[2];
            getWindow().getDecorView().getLocationOnScreen(location);
            Rect screenRect = GetWindowRect(this);
            // realW is the long side of the window and realH the short side, whatever the current
            // rotation.
            int realW = screenRect.width() > screenRect.height() ? screenRect.width() : screenRect.height();
            int realH = screenRect.width() > screenRect.height() ? screenRect.height() : screenRect.width();
            boolean cameLandscape = false;
            // The window counts as placed off the first screen when the decor view's x is above 0,
            // or when x is 0 and y lies strictly between 0 and the short side. For example, a
            // location of (1434, 0) sets cameLandscape and (0, 0) does not.
            if (location[0] == 0 && location[1] > 0 && location[1] < realH) {
                cameLandscape = true;
            }
            if (location[0] > 0) {
                cameLandscape = true;
            }
            // A rotation of 90 or 270 is reset to 0 when the window sits off the first screen, so
            // the branch below then shows the dialog for that window.
            if ((currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) && cameLandscape) {
                compatible = false;
            }
            // A single-screen window placed on the second screen reports a landscape rotation; treat it as rotation 0
            if (!compatible) {
                currentRotation = Surface.ROTATION_0;
            }
        }
        if (this.gameStarted && libraryLoaded) {
            JNIBridge.NativeOnDisplayRotation(appSpanned2 ? -1 : currentRotation);
        }
        // In landscape rotations or while spanned, the dialog is dismissed and cleared, so the
        // next portrait state builds a new one with the current language.
        if (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270 || appSpanned2) {
            if (orientationDialog != null && orientationDialog.isShowing()) {
                orientationDialog.dismiss();
                orientationDialog = null;
                return;
            }
            return;
        }
        // The dialog is created once on the UI thread and reused while it is kept. It is neither
        // cancelable nor closed by outside touches, and it is skipped while the activity is
        // finishing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!MainActivityMSDuo.this.isFinishing()) {
                    if (MainActivityMSDuo.this.orientationDialog == null) {
                        String title = MainActivityMSDuo.GetSurfaceProDuoAlertTitleLoc(MainActivityMSDuo.instance2);
                        String content = MainActivityMSDuo.GetSurfaceProDuoAlertContentLoc(MainActivityMSDuo.instance2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityMSDuo.this);
                        builder.setTitle(null);
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
                                }
                                // Returning false lets Back continue to the dialog, but
                                // setCancelable(false) keeps it open, so Back only shows the
                                // message.
                                return false;
                            }
                        });
                        RelativeLayout popupView = (RelativeLayout) LayoutInflater.from(MainActivityMSDuo.instance2).inflate(R.layout.popup_surface_pro_duo, null, false);
                        TextView popupTitle = popupView.findViewById(R.id.popup_spd_title);
                        TextView popupContent = popupView.findViewById(R.id.popup_spd_content);
                        popupTitle.setText(title);
                        popupContent.setText(content);
                        builder.setView(popupView);
                        MainActivityMSDuo.this.orientationDialog = builder.create();
                        MainActivityMSDuo.this.orientationDialog.setCancelable(false);
                        MainActivityMSDuo.this.orientationDialog.setCanceledOnTouchOutside(false);
                    }
                    if (!MainActivityMSDuo.this.orientationDialog.isShowing()) {
                        MainActivityMSDuo.this.orientationDialog.show();
                    }
                    // The size is set after show() on every pass, so it applies both to a new
                    // dialog and to one that was already visible.
                    MainActivityMSDuo.this.orientationDialog.getWindow().setLayout(1200, 900);
                }
            }
        });
    }

    /**
     * Records the span mode reported by the caller, then refreshes the native rotation, the
     * orientation and, on the UI thread, the surface layout. Because isSpanActive needs
     * dualScreenMode, false always leaves a single surface.
     */
    @Override
    public void setDuoSpanned(boolean spanned) {
        if (!IsDeviceSurfaceDuo(this)) {
            return;
        }
        dualScreenMode = spanned;
        updateDualLayout();
        updateOrientation();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivityMSDuo.this.layoutSurfaces(true);
            }
        });
    }

    /**
     * The language is saved for the next launch. A dialog that is showing is rebuilt through
     * updateDualLayout, because its texts are set only when it is created.
     */
    @Override
    public void setLanguage(String lang) {
        languageOverride = lang;
        languageCode = lang;
        SUtils.setPreference("GAMELANG", languageOverride, "MSDUO_GAMELANG_PREF");
        if (orientationDialog != null && orientationDialog.isShowing()) {
            orientationDialog.dismiss();
            orientationDialog = null;
            updateDualLayout();
        }
    }

    /**
     * On non-ROG devices isRog stays false and rogLevel stays 0. Both are static, so every
     * instance reads the same values.
     */
    @Override
    public void initRogManager() {
        this.rogManager2 = new RogFeatureManager(this);
        // The checks run in order, so the newest matching generation sets rogLevel.
        if (this.rogManager2.isROG()) {
            isRog = true;
            if (this.rogManager2.isROGI()) {
                rogLevel = 1;
            }
            if (this.rogManager2.isROGII()) {
                rogLevel = 2;
            }
            if (this.rogManager2.isROGIII()) {
                rogLevel = 3;
            }
        }
    }

    /**
     * Only above Android P. The rate is stored, then rounded up to a supported step: up to 60
     * gives 60, up to 90 gives 90, up to 120 gives 120, and up to 144 gives 144. For example, 75
     * selects 90, and a rate above 144 is stored but no step is set.
     */
    @Override
    public void setFps(float fps) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            refreshRate = fps;
            if (refreshRate <= 60.0f) {
                this.rogManager2.setFps(RogFeatureManager.FPS._60);
            }
            if (refreshRate > 60.0f && refreshRate <= 90.0f) {
                this.rogManager2.setFps(RogFeatureManager.FPS._90);
            }
            if (refreshRate > 90.0f && refreshRate <= 120.0f) {
                this.rogManager2.setFps(RogFeatureManager.FPS._120);
            }
            if (refreshRate > 120.0f && refreshRate <= 144.0f) {
                this.rogManager2.setFps(RogFeatureManager.FPS._144);
            }
        }
    }

    /**
     * Finds the dock from the property, where "2" means twin-view and "3" means desktop. When the
     * property is empty it falls back to dongleType 7 or 8, or a presentation display name
     * containing "station". Without a presentation the result is false; the side and model checks
     * decide the rest.
     */
    @Override
    public boolean shouldShowExtraScreen() {
        boolean twinViewDockFound;
        boolean showScreen;
        boolean desktopDockFound;
        String dongleTypeString = ReadSystemProp("sys.asus.dongletype");
        if (dongleTypeString.isEmpty()) {
            if (dongleType == 7 || (this.extraScreen != null && this.extraScreen.getDisplay().toString().contains("station"))) {
                twinViewDockFound = true;
            } else {
                twinViewDockFound = false;
            }
        } else {
            twinViewDockFound = dongleTypeString.equals("2");
        }
        if (dongleTypeString.isEmpty()) {
            desktopDockFound = dongleType == 8;
        } else {
            desktopDockFound = dongleTypeString.equals("3");
        }
        // On M and later both dock answers come from RogFeatureManager and replace the
        // property-based values above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.rogManager2.isROG()) {
                twinViewDockFound = this.rogManager2.isTwinViewDock();
            } else {
                twinViewDockFound = false;
            }
            desktopDockFound = this.rogManager2.isROG() ? this.rogManager2.isDesktopDock() : false;
        }
        if (this.extraScreen != null) {
            // On the primary side only a twin-view dock counts, with the model allowed by the
            // I001D check or, on M and later, by isROGI. On the other side a desktop dock always
            // shows the screen.
            if (primaryScreenSide) {
                boolean showForPrimary = !AndroidUtils.GetDeviceModel().contains("I001D");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showForPrimary = this.rogManager2.isROGI();
                }
                showScreen = twinViewDockFound && showForPrimary;
            } else {
                boolean showForOtherSide = AndroidUtils.GetDeviceModel().contains("I001D");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showForOtherSide = this.rogManager2.isROGII() || this.rogManager2.isROGIII();
                }
                showScreen = desktopDockFound ? true : twinViewDockFound && showForOtherSide;
            }
        } else {
            showScreen = false;
        }
        return showScreen;
    }

    /**
     * While the main surface is gone, the update is kept in pendingExtraScreenUpdate and
     * surfaceChanged applies it when the surface returns with the extra screen enabled.
     */
    @Override
    public void setDongleType(int type) {
        dongleType = type;
        if (this.surfaceLost) {
            pendingExtraScreenUpdate = true;
        } else {
            updateExtraScreen();
        }
    }

    @Override
    public int getRogLevel() {
        return rogLevel;
    }

    @Override
    public boolean isRogDevice() {
        return isRog;
    }

    /**
     * Posted to the UI thread, and it sets the flag on the main surface, so it holds only while
     * that surface is attached.
     */
    @Override
    public void setKeepScreenOnAsync(final boolean keep) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivityMSDuo.this.keepScreenOn(keep);
            }
        });
    }

    /**
     * Posted to the UI thread and written through the clipboard service of getActivityContext().
     * Below Honeycomb the older text API is used, and any exception is dropped, so a failed copy
     * gives no signal.
     */
    @Override
    public void copyToClipboard(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ((ClipboardManager) MainActivityMSDuo.getActivityContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                    } else {
                        ((android.content.ClipboardManager) MainActivityMSDuo.getActivityContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", text));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * restartOnExit is set before the runnable is posted, so restartApp sees the requested value.
     */
    @Override
    public void finishApp(boolean restart) {
        this.restartOnExit = restart;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivityMSDuo.this.finish();
                MainActivityMSDuo.this.restartApp();
            }
        });
    }

    @Override
    public boolean isExtraScreenShowing() {
        return extraScreenShown;
    }

    @Override
    public boolean isExtraInputBlocked() {
        return extraInputBlocked;
    }

    @Override
    public void setExtraInputBlocked(boolean isBlocked) {
        extraInputBlocked = isBlocked;
    }

    @Override
    public int getDongleType() {
        return dongleType;
    }

    @Override
    public void moveToBack() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivityMSDuo.this.moveTaskToBack(true);
            }
        });
    }

    /**
     * Returns false before the start, so callers fall back to their default touch handling. After
     * the start, inputHandler exists because initEngine created it first.
     */
    @Override
    public boolean dispatchExtraTouch(MotionEvent event) {
        if (this.gameStarted && this.inputHandler.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * Long side over short side, so the result is at least 1 whatever the orientation. For
     * example, 2784x1800 and 1800x2784 both give about 1.547; callers in onConfigurationChanged
     * check for empty rects first.
     */
    @Override
    public float aspectRatio(Rect rect) {
        return rect.width() > rect.height() ? ((float) rect.width()) / rect.height() : ((float) rect.height()) / rect.width();
    }

    @Override
    public void layoutSurfaces(boolean showSecondary) {
        // Always resets to a single full-window main surface with the extra surface hidden, then
        // splits only when the conditions below hold. Runs once from initViews while mainSurface
        // exists but has not been added yet.
        Rect hinge = GetHinge(this);
        Rect appRect = GetWindowRect(this);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams secondaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.mainSurface.setVisibility(View.VISIBLE);
        this.extraSurfaceView.setVisibility(View.GONE);
        this.dualLayout = false;
        this.windowRect = appRect;
        int rotation = GetCurrentRotation(instance2);
        // The split happens only when span mode is active, the window covers the hinge and the
        // rotation is 90 or 270. The main surface takes the bottom pane and the extra surface the
        // top, each (height - hinge height) / 2 tall; for example, 2000 and 80 give 960.
        if (isSpanActive() && IsAppSpanned(instance2) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            int paneHeight = (appRect.height() - hinge.height()) / 2;
            // Applies only when the app started unspanned. The window's visible frame is then
            // offset by a top inset, so the hinge height is rescaled by realHeight / realWidth.
            // For example, 84 / 2784 * 1800 ≈ 54, giving paneHeight = (2784 - 54) / 2 = 1365.
            if (initialSpanned == 0) {
                Rect rect = new Rect();
                instance2.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                float offset = rect.top * 2;
                float realWidth = appRect.width() > appRect.height() ? appRect.width() : appRect.height();
                float realHeight = appRect.width() < appRect.height() ? appRect.width() : appRect.height();
                float paddedWidth = realWidth + offset;
                float heightAR = paddedWidth / realHeight;
                float screenAR = aspectRatio(appRect);
                // The correction applies only when the aspect ratio padded by twice the visible
                // frame's top exceeds the window's own ratio by more than 0.001, so a zero top
                // inset leaves paneHeight unchanged.
                float compareValue = screenAR > heightAR ? screenAR - heightAR : heightAR - screenAR;
                if (compareValue > 0.001f) {
                    float realHingeHeight = hinge.height() / (paddedWidth - offset) * realHeight;
                    paneHeight = (appRect.height() - ((int) realHingeHeight)) / 2;
                }
            }
            mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paneHeight);
            mainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            secondaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paneHeight);
            secondaryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            secondaryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            secondaryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The top pane is made visible only when the caller asks for it.
            // onConfigurationChanged first passes false and later queues true.
            if (showSecondary) {
                this.extraSurfaceView.setVisibility(View.VISIBLE);
            }
            // windowRect becomes the bottom pane's rect, and the touch listener scales touches on
            // the main surface by it.
            this.windowRect = new Rect(appRect.left, appRect.height() - paneHeight, appRect.right, appRect.bottom);
        }
        // True on every dual-screen device, even without a split. The touch listener then scales
        // against windowRect, which is set to the full window above.
        this.dualLayout = IsDeviceSurfaceDuo(this);
        this.mainSurface.setLayoutParams(mainParams);
        this.extraSurfaceView.setLayoutParams(secondaryParams);
    }

    /**
     * Turns the current rotation and the shape of the metrics into an orientation lock for the
     * screen as it is. For example, portrait-shaped metrics at ROTATION_0 give PORTRAIT,
     * landscape-shaped metrics at ROTATION_90 give LANDSCAPE, and square metrics at ROTATION_0
     * reach the last branch and give LANDSCAPE.
     */
    @Override
    public int computeOrientation() {
        int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if ((deviceRotation != Surface.ROTATION_0 && deviceRotation != Surface.ROTATION_180) || height <= width) {
            if ((deviceRotation != Surface.ROTATION_90 && deviceRotation != Surface.ROTATION_270) || width <= height) {
                if (deviceRotation == Surface.ROTATION_0) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (deviceRotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                if (deviceRotation == Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                if (deviceRotation == Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (deviceRotation == Surface.ROTATION_0) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                if (deviceRotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (deviceRotation == Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                if (deviceRotation == Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else if (deviceRotation == Surface.ROTATION_0) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            if (deviceRotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if (deviceRotation == Surface.ROTATION_180) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            if (deviceRotation == Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Runs on the UI thread and does nothing when the value is unchanged. Enabling tries to create
     * the presentation, disabling dismisses any existing one, and the new value is saved so
     * onCreate restores it.
     */
    @Override
    public void setExtraScreenEnabled(final boolean isEnabled) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (MainActivityMSDuo.extraScreenEnabled != isEnabled) {
                    MainActivityMSDuo.extraScreenEnabled = isEnabled;
                    if (isEnabled) {
                        MainActivityMSDuo.this.updateExtraScreen();
                    } else if (MainActivityMSDuo.this.extraScreen != null) {
                        MainActivityMSDuo.this.dismissExtraScreen();
                    }
                    SUtils.setPreference("EXTRA_SCREEN_ENABLED", MainActivityMSDuo.extraScreenEnabled, "EXTRA_SCREEN_SETTINGS_SHARED_PREFS");
                }
            }
        });
    }

    @Override
    public boolean isDualLayout() {
        return this.dualLayout;
    }

    @Override
    public boolean isDidFinishLaunch() {
        return this.gameStarted;
    }

    /**
     * Also refreshes appSpanned2 as a side effect. Both the caller-reported dualScreenMode and the
     * window geometry must agree before spanning counts as active.
     */
    @Override
    public boolean isSpanActive() {
        appSpanned2 = IsAppSpanned(this);
        return dualScreenMode && appSpanned2;
    }

    /**
     * Clears surfaceLost only; native code receives the surface in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceLost = false;
    }

    /**
     * Unlike the extra surfaces, the main surface is reported on every change with its size. On
     * dual-screen devices screenRect is stored long side by short side, so 1365x1800 becomes
     * (0,0,1800,1365).
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.gameStarted) {
            JNIBridge.NativeSurfaceChanged(holder.getSurface(), width, height);
            int length = width > height ? width : height;
            int thickness = width < height ? width : height;
            if (IsDeviceSurfaceDuo(this)) {
                this.screenRect = new Rect(0, 0, length, thickness);
            }
        }
        // Applies a dongle change that setDongleType deferred while the surface was missing,
        // provided the extra screen is enabled.
        if (extraScreenEnabled && pendingExtraScreenUpdate) {
            pendingExtraScreenUpdate = false;
            updateExtraScreen();
        }
    }

    /**
     * A null surface with size 0x0 tells native code the main surface is gone, and surfaceLost
     * makes dongle and foldable updates wait.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceLost = true;
        if (this.gameStarted) {
            JNIBridge.NativeSurfaceChanged(null, 0, 0);
        }
    }

    /**
     * Uses the diagonal computed in onCreate. Before that it is 0, so the result is false.
     */
    public static boolean isTablet() {
        return screenSizeInches > 6.5d;
    }

    /**
     * mainSurface must exist before layoutSurfaces and setTouchListener run, since both use it.
     * The extra surface is added to the layout before the main one.
     */
    private void initViews() {
        this.rootLayout = new RelativeLayout(this);
        this.mainSurface = new SurfaceView(this);
        if (IsDeviceSurfaceDuo(this)) {
            this.extraSurfaceView = new ExtraSurfaceView(this);
            this.extraSurfaceView.setActivity(this);
            this.extraSurfaceView.setEnabled(true);
            this.extraSurfaceView.setFocusable(true);
            this.extraSurfaceView.setFocusableInTouchMode(true);
            this.extraSurfaceView.getHolder().addCallback(this.extraSurfaceView);
            // Called with true, but the top pane becomes visible only when the split conditions in
            // layoutSurfaces hold.
            layoutSurfaces(true);
            setTouchListener();
            this.rootLayout.addView(this.extraSurfaceView);
        }
        this.mainSurface.setEnabled(true);
        this.mainSurface.setFocusable(true);
        this.mainSurface.setFocusableInTouchMode(true);
        this.mainSurface.getHolder().addCallback(this);
        this.rootLayout.addView(this.mainSurface);
        setContentView(this.rootLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P on, each insets pass replaces cutoutHelper with one built from the
            // current display cutout.
            this.rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    MainActivityMSDuo.this.cutoutHelper = new CutoutHelper(insets.getDisplayCutout());
                    return insets;
                }
            });
        }
        TopLayer.SetContainer(this.rootLayout);
        // launchedPids is read here and used in onResume. When the library failed to load it
        // stays null, but onResume returns before reaching it.
        this.launchedPids = FrameworkApplication.getContext(this).getSharedPreferences("MainActivityPrefs", MODE_PRIVATE).getStringSet("pids_launched", new HashSet<>());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {

                @Override
                public void onThermalStatusChanged(int status) {
                    JNIBridge.NativeOnThermalStatusChanged(status);
                }
            });
        }
    }

    /**
     * The input handler and session are created before native initialisation, and immersive mode
     * comes last.
     */
    private void initEngine() {
        initInput();
        nativeInit();
        LowProfileListener.ActivateImmersiveMode(this);
    }

    private void initInput() {
        this.inputHandler = new InputHandler();
        this.gameSession = new ActivityLifecycleHelper();
        this.gameSession.init(this, this.rootLayout);
    }

    private void nativeInit() {
        JNIBridge.NativeInit();
    }

    /**
     * Logs which native ABI directory the app carries against the device's primary ABI, on a
     * background thread. From Lollipop on, the last segment of nativeLibraryDir is used; before
     * that, the second path segment of the first APK entry whose name contains "Android", such as
     * "lib/armeabi-v7a/libAndroid.so" giving "armeabi-v7a".
     */
    private void checkNativeAbi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> archsNative = new ArrayList<>();
                String arch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] split = MainActivityMSDuo.this.getApplicationInfo().nativeLibraryDir.split("/");
                    archsNative.add(split[split.length - 1]);
                } else {
                    try {
                        ZipInputStream zin = new ZipInputStream(new FileInputStream(MainActivityMSDuo.this.getApplicationInfo().publicSourceDir));
                        while (true) {
                            ZipEntry entry = zin.getNextEntry();
                            if (entry == null) {
                                break;
                            } else if (entry.getName().contains("Android")) {
                                archsNative.add(entry.getName().split("/")[1]);
                                break;
                            }
                        }
                        zin.closeEntry();
                        zin.close();
                    } catch (Exception ex) {
                    }
                }
                CrashlyticsUtils.LogException("Can't Load Android" + archsNative + " on " + arch);
            }
        }).start();
    }

    private void keepScreenOn(boolean keepOn) {
        this.mainSurface.setKeepScreenOn(keepOn);
    }

    /**
     * With restartOnExit set, versions above P start the launch intent at once, and older ones set
     * an alarm for 900 ms later with the current intent stripped of extras. In every case the
     * method then ends its own process.
     */
    private void restartApp() {
        if (this.restartOnExit) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
            } else {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 900, PendingIntent.getActivity(this, 0, new Intent(getIntent()).replaceExtras((Bundle) null), 32768));
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            System.exit(0);
        }
    }

    /**
     * Looks up the hinge sensor and builds its listener. onResume registers the listener and
     * onPause removes it, both only when a sensor was found.
     */
    private void registerHingeSensor() {
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);
        // If several sensors match, the last one wins. hingeSensor stays null when none matches,
        // and registration is then skipped.
        for (Sensor sensor : sensors) {
            if (sensor.getName().contains("Hinge Angle")) {
                this.hingeSensor = sensor;
            }
        }
        this.hingeListener = new SensorEventListener() {
            // Readings from other sensors are ignored. The angle is truncated to an int, and
            // values of 200 or less set hingeClosed; for example, 180.6 becomes 180 and sets it,
            // and 201 clears it.
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor == MainActivityMSDuo.this.hingeSensor) {
                    hingeAngle2 = (int) event.values[0];
                    if (hingeAngle2 <= 200) {
                        hingeClosed = true;
                    } else {
                        hingeClosed = false;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Starts FoldableActivity with request code 800 when the screen-size class is large or xlarge
     * and the layout is not long. A result of 802 later finishes and restarts the app.
     */
    private void startFoldableIfNeeded(Configuration cfg) {
        int layout = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ((layout == Configuration.SCREENLAYOUT_SIZE_XLARGE || layout == Configuration.SCREENLAYOUT_SIZE_LARGE) && (cfg.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO) {
            startActivityForResult(new Intent(this, FoldableActivity.class), 800);
        }
    }

    /**
     * Does nothing while the main surface is missing. With a twin-view dock or on a dual-screen
     * device, it picks the selected live-video route's presentation display, replaces a
     * presentation on a different display, and creates one when none exists and the screen is
     * enabled.
     */
    private void updateExtraScreen() {
        boolean isROGTwinViewDock;
        boolean displayChanged;
        Display display;
        if (!this.surfaceLost) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String dongleTypeString = ReadSystemProp("sys.asus.dongletype");
                if (dongleTypeString.isEmpty()) {
                    if (dongleType == 7 || (this.extraScreen != null && this.extraScreen.getDisplay().toString().contains("station"))) {
                        isROGTwinViewDock = true;
                    } else {
                        isROGTwinViewDock = false;
                    }
                } else {
                    isROGTwinViewDock = dongleTypeString.equals("2");
                }
            } else if (this.rogManager2.isROG()) {
                isROGTwinViewDock = this.rogManager2.isTwinViewDock();
            } else {
                isROGTwinViewDock = false;
            }
            if (isROGTwinViewDock || IsDeviceSurfaceDuo(this)) {
                MediaRouter.RouteInfo route = this.mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
                dm.getDisplays();
                // When the route's presentation display is the default display, the default
                // display is used and primaryScreenSide becomes false. Any other case uses the
                // route's presentation display, which may be null, and then no new presentation is
                // created.
                if (route == null || route.getPresentationDisplay() == null || instance2.getWindowManager().getDefaultDisplay().getDisplayId() != route.getPresentationDisplay().getDisplayId()) {
                    displayChanged = true;
                    if (route != null) {
                        display = route.getPresentationDisplay();
                    } else {
                        display = null;
                    }
                } else {
                    display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                    displayChanged = false;
                }
                // The displays are compared by reference. A presentation on a different display is
                // dismissed and the virtual keyboard moves back to the main layout.
                if (!(this.extraScreen == null || this.extraScreen.getDisplay() == display)) {
                    dismissExtraScreen();
                    AndroidUtils.ChangeVKeyboardViewGroup(this.rootLayout);
                }
                primaryScreenSide = displayChanged;
                if (this.extraScreen == null && display != null && extraScreenEnabled) {
                    this.extraScreen = new ExtraScreenPresentation(this, display, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    this.extraScreen.setOnDismissListener(this.dismissListener);
                    try {
                        this.extraScreen.show();
                        // extraScreenShown is computed only after show() succeeds. A display that
                        // has become invalid makes show() throw, and the field is cleared so a
                        // later route change can try again.
                        extraScreenShown = shouldShowExtraScreen();
                    } catch (WindowManager.InvalidDisplayException unused) {
                        this.extraScreen = null;
                    }
                }
            }
        }
    }

    /**
     * Expects extraScreen to be non-null, which its callers check first. Native code is told about
     * the presentation's surface before dismiss() removes the window.
     */
    @Override
    void dismissExtraScreen() {
        JNIBridge.NativeOnPresentationDisplayDismissed(this.extraScreen.getSurfaceView().getHolder().getSurface());
        this.extraScreen.dismiss();
        this.extraScreen = null;
        extraScreenShown = false;
        extraInputBlocked = false;
    }

    /**
     * Clearing gameStarted on the current instance makes input, focus and surface callbacks skip
     * the session and native code until an installer result sets it again.
     */
    public static void revertDidFinishLaunch() {
        if (instance2 != null) {
            instance2.gameStarted = false;
        }
    }

    /**
     * Does nothing while span mode is active. False locks to the orientation now on screen; true
     * locks landscape only when the launch was landscape.
     */
    @Override
    public void applyOrientation(boolean restoreLaunchOrientation) {
        if (IsDeviceSurfaceDuo(this) && isSpanActive()) {
            return;
        }
        if (!restoreLaunchOrientation) {
            setRequestedOrientation(computeOrientation());
        } else if (this.isLandscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    RogFeatureManager rogManager2;
    /**
     * Starts at sensor landscape, so the first updateOrientation call issues a request only when
     * spanning makes the target unspecified.
     */
    public int requestedOrientation2 = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private SensorManager sensorManager;
    private Sensor hingeSensor;
    private SensorEventListener hingeListener;
    /**
     * Last hinge angle read by the sensor listener, truncated to whole degrees.
     */
    public static int hingeAngle2;
    private boolean gameStarted;
    private static UtilsNetworkStateReceiver networkReceiver;
    private static UtilsBatteryStateReceiver batteryReceiver;
    private static DockEventReceiver dockReceiver;
    private boolean googlePlayAvailable;
    /**
     * Read in initViews from "pids_launched" and checked in onResume to pick the installer's
     * download type. It stays null when the native library did not load.
     */
    private Set<String> launchedPids;
    private boolean isFoldable;
    private Point lastScreenSize;
    private boolean restartOnExit = false;
    boolean isLandscape = false;
    private static boolean isRog = false;
    private static int rogLevel = 0;
    /**
     * Last rate stored by setFps, which only stores it above Android P. onResume applies it again
     * on ROG devices.
     */
    private static float refreshRate;
    private static boolean libraryLoaded;
    public static MainActivityMSDuo instance2;
    static double screenSizeInches;
    /**
     * Set only by setDuoSpanned. isSpanActive needs it together with the window geometry.
     */
    public static boolean dualScreenMode;

    /**
     * True while gameSession is paused, so onPause, onResume and focus changes call each session
     * method once per transition.
     */
    private static boolean focusLost;
    private static boolean primaryScreenSide;
    /**
     * Together with extraInputBlocked, decides whether the activity or the presentation forwards
     * touches. Every dismiss path clears both.
     */
    private static boolean extraScreenShown;
    private static boolean extraInputBlocked;
    /**
     * Set when a dongle change arrives while the main surface is missing, and consumed by the next
     * surfaceChanged.
     */
    private static boolean pendingExtraScreenUpdate;
    public static boolean appSpanned2;

    /**
     * -1 until onCreate on a dual-screen device stores 1 for spanned or 0 for single-screen.
     */
    public static int initialSpanned;
    public static boolean hingeClosed;
    private boolean paused = false;
    /**
     * True between surfaceDestroyed and the next surfaceCreated. It defers extra-screen updates
     * and foldable relaunches.
     */
    private boolean surfaceLost = false;
    private MediaRouter mediaRouter;

    /**
     * setDongleType stores it. shouldShowExtraScreen and updateExtraScreen compare it with 7 and 8
     * only when the system property is empty.
     */
    private static int dongleType;

    private static boolean extraScreenEnabled;
    private static String getPropPath;
    private SurfaceView mainSurface = null;
    private RelativeLayout rootLayout;


    public static String languageOverride;
    private InputHandler inputHandler = null;
    private ActivityLifecycleHelper gameSession = null;
    /**
     * Static so the static dismiss listener and every instance share one presentation.
     */
    private static ExtraScreenPresentation extraScreen;
    /**
     * Each route selection, unselection or presentation-display change runs updateExtraScreen
     * again. onResume registers it for live-video routes and onPause removes it.
     */
    private final MediaRouter.SimpleCallback routeCallback = new MediaRouter.SimpleCallback() {

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            MainActivityMSDuo.this.updateExtraScreen();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            MainActivityMSDuo.this.updateExtraScreen();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            MainActivityMSDuo.this.updateExtraScreen();
        }
    };
    /**
     * Runs for any dismiss of a presentation. It acts only when extraScreen still points to that
     * dialog, sending the native dismissal and clearing state as dismissExtraScreen does.
     */
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (MainActivityMSDuo.extraScreen != null && dialog == MainActivityMSDuo.extraScreen) {
                JNIBridge.NativeOnPresentationDisplayDismissed(MainActivityMSDuo.extraScreen.getSurfaceView().getHolder().getSurface());
                MainActivityMSDuo.extraScreen = null;
                MainActivityMSDuo.extraScreenShown = false;
                MainActivityMSDuo.extraInputBlocked = false;
            }
        }
    };
    /**
     * Blocks keys and touches while showing on dual-screen devices. updateDualLayout creates it
     * lazily, and several paths set it back to null so it is rebuilt.
     */
    public AlertDialog orientationDialog = null;
    public ExtraSurfaceView extraSurfaceView = null;
    /**
     * Set by layoutSurfaces. When true, the touch listener rescales touches on the main surface
     * before dispatching them.
     */
    public boolean dualLayout = false;
    /**
     * Size of the main surface as long side by short side, set in surfaceChanged after the start
     * on dual-screen devices.
     */
    public Rect screenRect = new Rect();
    /**
     * The part of the window the main surface covers: the full window, or the bottom pane when
     * split.
     */
    public Rect windowRect = new Rect();

    /**
     * In dual layout, touches are scaled from windowRect to screenRect, long side to long side and
     * short side to short side. For example, a 2784x1350 window and a 1920x1080 surface map (1392,
     * 675) to (960, 540).
     */
    @Override
    public void setTouchListener() {
        this.mainSurface.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivityMSDuo.instance2 != null && MainActivityMSDuo.instance2.isDualLayout()) {
                    int surfaceWidth = MainActivityMSDuo.instance2.screenRect.width();
                    int surfaceHeight = MainActivityMSDuo.instance2.screenRect.height();
                    int windowWidth = MainActivityMSDuo.instance2.windowRect.width();
                    int windowHeight = MainActivityMSDuo.instance2.windowRect.height();
                    // Until both rects have a size, touches are consumed and dropped rather than
                    // passed on unscaled.
                    if (surfaceWidth <= 0 || surfaceHeight <= 0 || windowWidth <= 0 || windowHeight <= 0) {
                        return true;
                    }
                    int surfaceLength = surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight;
                    int surfaceThickness = surfaceWidth < surfaceHeight ? surfaceWidth : surfaceHeight;
                    int windowLength = windowWidth > windowHeight ? windowWidth : windowHeight;
                    int windowThickness = windowWidth < windowHeight ? windowWidth : windowHeight;
                    MotionEvent ev = MotionEvent.obtain(event);
                    ev.setLocation((event.getX() * surfaceLength) / windowLength, (event.getY() * surfaceThickness) / windowThickness);
                    MainActivityMSDuo.instance2.dispatchExtraTouch(ev);
                    return true;
                }
                // Outside dual layout the listener declines the event, so normal dispatch
                // continues and the activity's onTouchEvent can route it.
                return false;
            }
        });
    }
}
