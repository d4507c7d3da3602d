/*
 * Hosts a native game: a static block loads the native library, and onCreate measures the screen,
 * fixes the orientation, builds the rendering surfaces and registers listeners. On each onResume
 * before launch completes, it starts the installer activity with request 100. A result of 1 runs
 * initEngine and sets didFinishLaunch, which from then on gates input forwarding and every native
 * surface call. It also drives an extra Presentation on a secondary display (chosen through
 * MediaRouter and dock state) and, on dual-screen devices, splits the window into two panes around
 * the hinge. Static fields such as instance, relaunching and extraPresentation are shared across
 * activity objects in the process. Destroying the activity kills the process unless relaunching
 * was set first.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.DockEventReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.FoldableActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.GooglePlayServicesUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.UtilsBatteryStateReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.UtilsNetworkStateReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core.ActivityLifecycleHelper;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core.InputHandler;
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
 * The main activity, representing the game itself.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, ScreenInfoListener {
    /**
     * Set in onCreate and used as the single-instance guard; static helpers, posted runnables and
     * listeners reach the live activity through it, so it outlives any one activity object within
     * the process.
     */
    public static MainActivity instance = null;

    /**
     * Raised just before a deliberate finish() so that onDestroy skips killing the process;
     * onDestroy clears it again.
     */
    public static boolean relaunching = false;

    /**
     * The three receivers are created in onCreate only when the native library loaded, registered
     * in onResume and unregistered in onPause, so those calls must stay paired.
     */
    private static UtilsNetworkStateReceiver networkReceiver;
    private static UtilsBatteryStateReceiver batteryReceiver;
    /**
     * Stays 0 unless initRogManager runs. Its checks run in sequence, so a later matching level
     * overwrites an earlier one.
     */
    private static int rogLevel = 0;
    /**
     * Remembered so that onResume can reapply the rate on ROG devices after the activity returns.
     */
    private static float targetFps = 60.0f;
    private static boolean rogDevice = false;
    /**
     * Non-null only while a presentation exists; every dismiss path (dismissExtraScreen, the
     * dismiss listener, onStop) sets it back to null.
     */
    private static ExtraScreenPresentation extraPresentation;

    private static DockEventReceiver dockReceiver;

    /**
     * Written from the hinge sensor listener; hingeFolded is derived from it on each reading.
     */
    public static int hingeAngle = 0;
    public static boolean hingeFolded = false;
    /**
     * When false, onCreate shows a warning and most lifecycle callbacks return early, so nothing
     * touches JNIBridge.
     */
    private static boolean nativeLoaded = false;

    static {
        // Catching Throwable also covers UnsatisfiedLinkError, so a missing or mismatched library
        // leaves the class usable and only clears the flag.
        try {
            System.loadLibrary("Android");
            nativeLoaded = true;

        } catch (Throwable t) {
            nativeLoaded = false;
        }
    }

    /**
     * Physical diagonal in inches, computed once in onCreate from pixel size and dpi; isTablet
     * compares it against 6.5.
     */
    static double screenDiagonal = 0.0;
    /**
     * Starts true so that the first resume or focus gain after launch calls
     * lifecycleHelper.onResume exactly once; the flag keeps onPause and onResume calls to the
     * helper strictly alternating.
     */
    private static boolean inputPaused = true;

    /**
     * True when the presentation sits on a display other than the activity's own;
     * shouldShowExtraScreen applies different dock and model rules for each case.
     */
    private static boolean extraOnSecondary = true;
    /**
     * Loaded from preferences in onCreate (default true) and persisted again by
     * setExtraScreenEnabled.
     */
    private static boolean extraScreenEnabled = true;
    /**
     * extraScreenShowing and extraInputBlocked together choose which window forwards touches;
     * pendingExtraUpdate records a dongle change that arrived while the surface was gone so
     * surfaceChanged can replay it.
     */
    private static boolean extraScreenShowing = false,
                           extraInputBlocked = false,
                           pendingExtraUpdate = false;

    /**
     * Set through setDongleType. When the system property is empty, 7 counts as a twin-view dock
     * and 8 as a desktop dock.
     */
    private static int dongleType = 0;
    /**
     * Command run by ReadSystemProp, with the property name as its only argument.
     */
    private static String getpropPath = "/system/bin/getprop";
    /**
     * Set by setDuoSpanned. isSpanActive requires both this and the current appSpanned, so
     * spanning alone does not enable the split layout.
     */
    public static boolean spanAllowed = false;
    public static boolean appSpanned = false;
    /**
     * -1 until onCreate on a dual-screen device records 1 (spanned at launch) or 0. layoutSurfaces
     * applies its pane-height correction only for 0.
     */
    public static int initialSpanState = -1;

    /**
     * An empty value means the alert texts follow the default locale; setLanguage fills it and
     * onCreate restores it from preferences.
     */
    public static String languageCode = "";
    private SensorManager sensorManager;
    private Sensor hingeSensor;
    private SensorEventListener hingeListener;

    /**
     * Needs mainSurface from initViews and must run on the UI thread; setKeepScreenOnAsync posts
     * it there.
     */
    private void keepScreenOn(boolean on) {
        mainSurface.setKeepScreenOn(on);
    }

    /**
     * Keeps the last listed sensor whose name contains the given text and builds its listener.
     * Registration waits for onResume; if no sensor matches, hingeSensor stays null and
     * onResume/onPause skip it.
     */
    private void registerHingeSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (sensor.getName().contains("Hinge Angle"))
                hingeSensor = sensor;
        }
        hingeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Get Sensor Values
                if (event.sensor == hingeSensor) {
                    // The reading is truncated to int, so 200.9 becomes 200 and counts as folded,
                    // while 201.0 does not.
                    hingeAngle = (int) event.values[0];
                    if (hingeAngle <= 200)
                        hingeFolded = true;
                    else
                        hingeFolded = false;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Returns current application rotation enum as int.
     */
    public static int GetCurrentRotation(Activity activity) {
        // Defaults to 0, which equals Surface.ROTATION_0, when the display lookup throws
        // IllegalStateException.
        int rotation = 0;
        try {
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            rotation = display.getRotation();
        } catch (IllegalStateException e) {
        }
        return rotation;
    }

    /**
     * Returns the Rect of the hinge.
     */
    public static Rect GetHinge(Activity activity) {
        // Returns null on devices without the display-mask feature. Callers must allow for that;
        // IsAppSpanned, for example, then reports false.
        if (IsDeviceSurfaceDuo(activity) == false) {
            return null;
        }

        Rect hingeRect = null;
        // Stays null if no mask is available. An empty bounding list yields a zero-size rect,
        // which IsAppSpanned's intersect never matches, so the app is treated as unspanned.
        DisplayMask mask = DisplayMask.fromResourcesRectApproximation(activity);
        if (mask != null) {
            List<Rect> hingeList = mask
                    .getBoundingRectsForRotation(GetCurrentRotation(activity));
            // Only the first bounding rect is used, taken for the current rotation, so the hinge
            // rect swaps axes as the device rotates.
            hingeRect = hingeList.size() == 0
                    ? new Rect(0, 0, 0, 0)
                    : hingeList.get(0);
        }
        return hingeRect;
    }

    public static String GetSurfaceProDuoAlertContentLoc(Context context) {
        // An explicit languageCode wins over the default locale, and the result is uppercased, so
        // "fr" from the locale matches "FR". Any unmatched code, or a null context, falls back to
        // the English literal.
        String language = "";
        if (MainActivity.languageCode.equals("")) {
            language = Locale.getDefault().getLanguage();
        } else {
            language = MainActivity.languageCode;
        }
        language = language.toUpperCase();

        if (context == null) {
            return "Please play in Landscape for Best Experience";
        }

        if (language.equals("EN"))
            return context.getResources().getString(R.string.sfduo_alert_content_en);
        else if (language.equals("FR"))
            return context.getResources().getString(R.string.sfduo_alert_content_fr);
        else if (language.equals("DE"))
            return context.getResources().getString(R.string.sfduo_alert_content_de);
        else if (language.equals("ES"))
            return context.getResources().getString(R.string.sfduo_alert_content_es);
        else if (language.equals("IT"))
            return context.getResources().getString(R.string.sfduo_alert_content_it);
        else if (language.equals("JA"))
            return context.getResources().getString(R.string.sfduo_alert_content_ja);
        else if (language.equals("KO"))
            return context.getResources().getString(R.string.sfduo_alert_content_ko);
        else if (language.equals("ZH"))
            return context.getResources().getString(R.string.sfduo_alert_content_zh);
        else if (language.equals("PT"))
            return context.getResources().getString(R.string.sfduo_alert_content_pt);
        else if (language.equals("RU"))
            return context.getResources().getString(R.string.sfduo_alert_content_ru);
        else if (language.equals("TR"))
            return context.getResources().getString(R.string.sfduo_alert_content_tr);
        else if (language.equals("TH"))
            return context.getResources().getString(R.string.sfduo_alert_content_th);
        else if (language.equals("TC"))
            return context.getResources().getString(R.string.sfduo_alert_content_tc);
        else if (language.equals("ID"))
            return context.getResources().getString(R.string.sfduo_alert_content_id);
        else if (language.equals("AR"))
            return context.getResources().getString(R.string.sfduo_alert_content_ar);
        else
            return "Please play in Landscape for Best Experience";
    }

    public static String GetSurfaceProDuoAlertTitleLoc(Context context) {
        // Same language resolution as the content lookup; a null context or an unlisted code
        // returns the literal title.
        String language = "";
        if (MainActivity.languageCode.equals("")) {
            language = Locale.getDefault().getLanguage();
        } else {
            language = MainActivity.languageCode;
        }
        language = language.toUpperCase();

        if (context == null) {
            return "GAME ALERT";
        }

        if (language.equals("EN"))
            return context.getResources().getString(R.string.sfduo_alert_title_en);
        else if (language.equals("FR"))
            return context.getResources().getString(R.string.sfduo_alert_title_fr);
        else if (language.equals("DE"))
            return context.getResources().getString(R.string.sfduo_alert_title_de);
        else if (language.equals("ES"))
            return context.getResources().getString(R.string.sfduo_alert_title_es);
        else if (language.equals("IT"))
            return context.getResources().getString(R.string.sfduo_alert_title_it);
        else if (language.equals("JA"))
            return context.getResources().getString(R.string.sfduo_alert_title_ja);
        else if (language.equals("KO"))
            return context.getResources().getString(R.string.sfduo_alert_title_ko);
        else if (language.equals("ZH"))
            return context.getResources().getString(R.string.sfduo_alert_title_zh);
        else if (language.equals("PT"))
            return context.getResources().getString(R.string.sfduo_alert_title_pt);
        else if (language.equals("RU"))
            return context.getResources().getString(R.string.sfduo_alert_title_ru);
        else if (language.equals("TR"))
            return context.getResources().getString(R.string.sfduo_alert_title_tr);
        else if (language.equals("TH"))
            return context.getResources().getString(R.string.sfduo_alert_title_th);
        else if (language.equals("TC"))
            return context.getResources().getString(R.string.sfduo_alert_title_tc);
        else if (language.equals("ID"))
            return context.getResources().getString(R.string.sfduo_alert_title_id);
        else if (language.equals("AR"))
            return context.getResources().getString(R.string.sfduo_alert_title_ar);
        else
            return "GAME ALERT";
    }

    /**
     * Gets the Rect of the app window.
     */
    public static Rect GetWindowRect(Activity activity) {
        // getRectSize fills a rect anchored at 0,0 with the default display's size, so left and
        // top are always 0 and width/height equal right/bottom.
        Rect windowRect = new Rect();
        activity.getWindowManager().getDefaultDisplay().getRectSize(windowRect);
        return windowRect;
    }

    /**
     * Set by finishApp; restartApp reads it to decide whether to arrange a relaunch before killing
     * the process.
     */
    private boolean restartOnExit = false;

    private RelativeLayout rootLayout = null;
    private SurfaceView mainSurface = null;
    private InputHandler inputHandler = null;
    private ActivityLifecycleHelper lifecycleHelper = null;
    /**
     * Captured once in onCreate as width > height; applyOrientation(true) uses it to restore
     * landscape, and a portrait launch leaves the orientation alone.
     */
    boolean landscape = false;

    /**
     * Replaced on each window-insets pass from API 28, so it always reflects the most recent
     * cutout.
     */
    public CutoutHelper cutoutHelper = null;
    /**
     * pendingIntent holds the latest launch or new intent; intentHandled is reset to false each
     * time one arrives.
     */
    public Intent pendingIntent = null;
    public boolean intentHandled = false;

    /**
     * didFinishLaunch turns true only after the installer returns result 1; until then input and
     * native surface calls are ignored.
     */
    private boolean paused = false, surfaceGone = false, didFinishLaunch;
    private boolean foldable = false;

    /**
     * Read from preferences in initViews; it falls back to an empty set when the key is absent,
     * which onResume treats like a first start.
     */
    private Set<String> launchedPids;
    /**
     * Last seen screen size in dp; onConfigurationChanged restarts the foldable flow only when
     * this changes.
     */
    private Point lastScreenSize;

    /**
     * Runs after a library load failure, on a background thread because the older path reads the
     * whole APK. It logs the library folder found next to the device's primary ABI. On API 21+ the
     * folder is the last segment of nativeLibraryDir, for example ".../lib/arm64" gives "arm64".
     * Before that, it is the second segment of the first APK entry under "lib/" whose name
     * contains "Android". Exceptions are ignored, so the logged list may be "[]".
     */
    private void checkNativeAbi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String abi = "";
                List<String> foldersWithAndroidLibs = new ArrayList<String>();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    abi = Build.SUPPORTED_ABIS[0];
                    // Take the library folder from the native library path instead of reading the APK
                    String[] nativeLibPathArray = getApplicationInfo().nativeLibraryDir.split("/");
                    foldersWithAndroidLibs.add(nativeLibPathArray[nativeLibPathArray.length - 1]);
                } else {
                    abi = Build.CPU_ABI;

                    try {
                        FileInputStream fis = new FileInputStream(getApplicationInfo().publicSourceDir);
                        ZipInputStream zis = new ZipInputStream(fis);
                        ZipEntry ze = null;
                        while ((ze = zis.getNextEntry()) != null) {
                            if (ze.getName().startsWith("lib/") && ze.getName().contains("Android")) {
                                // "lib/x86/libAndroid.so" splits into "lib", "x86",
                                // "libAndroid.so", so index 1 yields "x86"; the loop stops at the
                                // first match.
                                foldersWithAndroidLibs.add(ze.getName().split("/")[1]);
                                break;
                            }
                        }
                        zis.closeEntry();
                        zis.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                CrashlyticsUtils.LogException("Can't Load Android" + foldersWithAndroidLibs + " on " + abi);
            }
        }).start();
    }

    /**
     * Starts FoldableActivity (request 800) only when the size class is LARGE or XLARGE and the
     * screen is not "long". onActivityResult restarts the app if that activity returns 802.
     */
    private void startFoldableIfNeeded(Configuration cfg) {
        int layout = cfg.screenLayout;
        if (((layout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (layout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE)
                && (cfg.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
                == Configuration.SCREENLAYOUT_LONG_NO) {
            startActivityForResult(new Intent(this, FoldableActivity.class), 800);
        }
    }

    private void updateExtraScreen() {
        // Nothing is created while the main surface is gone. setDongleType sets pendingExtraUpdate
        // instead, and surfaceChanged replays this call later.
        if (surfaceGone) {
            return;
        }

        boolean onSecondary, dockEnabled = false, twinViewDockFound = false, stationDisplay = false;
        // Below API 23 the dock state comes from the system property. An empty value falls back to
        // dongleType 7 or a presentation display whose name contains "station"; otherwise only "2"
        // enables it. From API 23 only rogManager decides, and only on ROG devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String prop = ReadSystemProp("sys.asus.dongletype");
            if (prop.isEmpty()) {
                twinViewDockFound = dongleType == 7;
                stationDisplay = extraPresentation != null
                        && extraPresentation.getDisplay().toString().contains("station");
                dockEnabled = twinViewDockFound || stationDisplay;
            } else {
                dockEnabled = prop.equals("2");
            }

        } else {
            if (rogManager.isROG()) {
                twinViewDockFound = rogManager.isTwinViewDock();
                dockEnabled = twinViewDockFound;
            } else {
                dockEnabled = false;
            }
        }

        // Without an enabled dock, only dual-screen devices continue to the display selection.
        if (!dockEnabled && !IsDeviceSurfaceDuo(this))
            return;

        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        DisplayManager displayManager = (DisplayManager) getApplicationContext().getSystemService(DISPLAY_SERVICE);
        displayManager.getDisplays();

        Display selectedDisplay = null;
        // If the route's presentation display is the activity's own display, the default display
        // is used and onSecondary is false; any other display is used with onSecondary true.
        if (route != null && route.getPresentationDisplay() != null) {
            int currentDisplayId = instance.getWindowManager().getDefaultDisplay().getDisplayId();
            int routeDisplayId = route.getPresentationDisplay().getDisplayId();
            if (currentDisplayId == routeDisplayId) {
                selectedDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                onSecondary = false;
            } else {
                selectedDisplay = route.getPresentationDisplay();
                onSecondary = true;
            }

        } else {
            // Without a route display, selectedDisplay stays null (so no presentation is created)
            // while onSecondary is still marked true.
            onSecondary = true;
            if (route != null)
                selectedDisplay = route.getPresentationDisplay();
        }

        if (extraPresentation != null) {
            // The display is compared by reference. A change, including a change to null, tears
            // down the old presentation and returns the virtual keyboard view group to rootLayout.
            if (extraPresentation.getDisplay() != selectedDisplay) {
                dismissExtraScreen();
                AndroidUtils.ChangeVKeyboardViewGroup(rootLayout);
            }
        }

        // Stored before the presentation is created because show() runs its onCreate, which calls
        // shouldShowExtraScreen and reads this flag.
        extraOnSecondary = onSecondary;
        if (extraPresentation == null && selectedDisplay != null) {
            // A disabled extra screen blocks creation only; a presentation that already exists on
            // the same display is left alone here.
            if (!extraScreenEnabled) {
                return;
            }

            // Assigned to the static field before show() so that shouldShowExtraScreen, called
            // from the presentation's onCreate, sees it as non-null.
            extraPresentation = new ExtraScreenPresentation(this, selectedDisplay,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            extraPresentation.setOnDismissListener(dismissListener);
            // If the display vanished in the meantime, show() throws InvalidDisplayException; the
            // field is cleared so a later route callback can try again.
            try {
                extraPresentation.show();
                extraScreenShowing = shouldShowExtraScreen();
            } catch (WindowManager.InvalidDisplayException e) {
                extraPresentation = null;
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause; any presentation-display or selection change
     * re-runs the whole display decision.
     */
    private final MediaRouter.SimpleCallback routeCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            updateExtraScreen();
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            updateExtraScreen();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            updateExtraScreen();
        }
    };
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The identity check limits the cleanup to the current presentation, so a dialog that
            // was already replaced or cleared triggers nothing. Native code is told about the
            // surface before the references drop.
            if (extraPresentation != null && dialog == extraPresentation) {
                JNIBridge.NativeOnPresentationDisplayDismissed(extraPresentation.getSurfaceView()
                        .getHolder().getSurface());

                extraPresentation = null;
                extraScreenShowing = false;
                extraInputBlocked = false;
            }
        }
    };

    /**
     * Reads the value of a system property.
     */
    public static String ReadSystemProp(String propName) {
        // Runs the getprop command and returns the first output line, or "" when there is no
        // output or anything throws. stderr is merged into the read stream, so an error message
        // would come back as the value. The reader is closed and the process destroyed in every
        // case.
        java.lang.Process process = null;
        BufferedReader reader = null;
        try {
            process = new ProcessBuilder()
                    .command(getpropPath, propName)
                    .redirectErrorStream(true)
                    .start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            return line != null ? line : "";

        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
            if (process != null)
                process.destroy();
        }
        return "";
    }

    /**
     * Created only on dual-screen devices in initViews; layoutSurfaces dereferences it, so it must
     * not run elsewhere.
     */
    public SecondarySurfaceView secondarySurface = null;

    /**
     * Return the instance of the current running activity.
     */
    public static Activity getActivityContext() {
        return instance;
    }

    /**
     * Returns true if the current device is a tablet by checking the screen diagonal.
     */
    public static boolean isTablet() {
        // Example: 1080x1920 pixels at 440 dpi gives about 2.45 by 4.36 inches, a diagonal of
        // about 5.0, so this returns false.
        return screenDiagonal > 6.5;
    }

    /**
     * Called only from onActivityResult once the installer reports success. Input helpers are
     * built before native init, and immersive mode is turned on last.
     */
    private void initEngine() {
        initInput();
        nativeInit();
        LowProfileListener.ActivateImmersiveMode(this);
    }

    private void initInput() {
        inputHandler = new InputHandler();
        lifecycleHelper = new ActivityLifecycleHelper();
        // Needs rootLayout from initViews, so this must run after onCreate built the views.
        lifecycleHelper.init(this, rootLayout);
    }

    private void nativeInit() {
        JNIBridge.NativeInit();
    }

    /**
     * This always ends by killing the process. restartOnExit only decides whether a relaunch is
     * arranged first. Above API 28 the launcher intent is started directly. On older versions an
     * alarm fires it 900 ms from now, after this process has been killed.
     */
    private void restartApp() {
        if (restartOnExit) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent restartIntent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());

                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);

            } else {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The relaunch reuses the current intent with its extras dropped and
                // FLAG_ACTIVITY_CLEAR_TASK added, so it starts a fresh task.
                PendingIntent intent = PendingIntent.getActivity(this, 0,
                        new Intent(getIntent()).replaceExtras((Bundle) null).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        0);

                alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 900, intent);
            }
        }

        // Either way the process ends here; code after a restartApp call should not expect to run.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            System.exit(0);
        }
    }

    /**
     * Static so that outside callers can use it; with no live instance it does nothing. Afterwards
     * input and native surface calls stop being forwarded.
     */
    public static void revertDidFinishLaunch() {
        if (instance != null)
            instance.didFinishLaunch = false;
    }

    public void applyOrientation(boolean restoreLaunchOrientation) {
        // While the split layout is active on a dual-screen device the requested orientation is
        // left untouched, because updateOrientation owns it then.
        if (IsDeviceSurfaceDuo(this) && isSpanActive())
            return;

        // false locks the current physical orientation via computeOrientation. true restores
        // landscape only if the launch was landscape, using the user-landscape variant where API
        // 18+ offers it.
        if (restoreLaunchOrientation == false)
            setRequestedOrientation(computeOrientation());
        else if (landscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Tests whether the hinge overlaps the top-left quarter of the display (right and bottom
     * halved). Example: a 2000x1000 window gives the quarter (0,0,1000,500); a vertical hinge at
     * (980,0,1020,1000) overlaps it, so the app counts as spanned. No hinge or an empty quarter
     * returns false.
     */
    public static boolean IsAppSpanned(Activity activity) {
        Rect hingeRect = GetHinge(activity);
        Rect windowRect = GetWindowRect(activity);
        windowRect.right = windowRect.right / 2;
        windowRect.bottom = windowRect.bottom / 2;
        if (hingeRect == null || windowRect.width() <= 0 || windowRect.height() <= 0)
            return false;

        return hingeRect.intersect(windowRect);
    }

    /**
     * Dual-screen handling keys off this system feature name rather than the device model.
     */
    public static boolean IsDeviceSurfaceDuo(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature("com.microsoft.device.display.displaymask");
    }

    /**
     * Only acts on dual-screen devices. Layout and orientation are refreshed right away, and the
     * view changes are posted to the UI thread because callers may be on another thread.
     */
    public void setDuoSpanned(boolean spanned) {
        if (IsDeviceSurfaceDuo(this) == false) {
            return;
        }
        spanAllowed = spanned;
        updateDualLayout();
        updateOrientation();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSurfaces(true);
            }
        });
    }

    /**
     * The choice is persisted for the next launch. If the landscape alert is showing it is
     * dismissed and rebuilt through updateDualLayout, so its text picks up the new language.
     */
    public void setLanguage(String language) {
        MainActivity.languageCode = language;
        SUtils.setPreference("GAMELANG", language, "MSDUO_GAMELANG_PREF");
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
            updateDualLayout();
        }
    }

    /**
     * This re-reads the system property on each call, and from API 23 rogManager's answers replace
     * the property values. When the presentation is on the secondary display, it shows only with
     * dockEnabled and the model check passing. Otherwise desktopDockFound alone is enough.
     */
    public boolean shouldShowExtraScreen() {
        String dockEnabledPropVal = ReadSystemProp("sys.asus.dongletype");
        boolean dockEnabled = false, twinViewDockFound = false, desktopDockFound = false;
        // With an empty property the twin-view state comes from dongleType 7 or a "station"
        // display and the desktop state from dongleType 8; otherwise the property values "2" and
        // "3" decide.
        twinViewDockFound = dockEnabledPropVal.isEmpty()
                ? dongleType == 7 || (extraPresentation != null
                        && extraPresentation.getDisplay().toString().contains("station"))
                : dockEnabledPropVal.equals("2");
        desktopDockFound = dockEnabledPropVal.isEmpty() ? dongleType == 8
                : dockEnabledPropVal.equals("3");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dockEnabled = twinViewDockFound;
        } else {
            dockEnabled = rogManager.isROG() ? rogManager.isTwinViewDock() : false;
            desktopDockFound = rogManager.isROG() ? rogManager.isDesktopDock() : false;
        }

        boolean showScreen = false;
        if (extraPresentation != null) {
            // On the secondary display before API 23, any model whose string does not contain
            // "I001D" passes. From API 23 only isROGI passes, and a twin-view dock is still
            // required.
            if (extraOnSecondary) {
                boolean modelToCheck = !AndroidUtils.GetDeviceModel().contains("I001D");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    modelToCheck = rogManager.isROGI();
                }
                showScreen = dockEnabled && modelToCheck;
            } else {
                // On the activity's own display the model test is inverted: a matching model
                // before API 23, or ROG II/III from API 23, together with a twin-view dock. A
                // desktop dock alone also shows it.
                boolean modelToCheck = AndroidUtils.GetDeviceModel().contains("I001D");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    modelToCheck = rogManager.isROGII() || rogManager.isROGIII();
                }
                showScreen = desktopDockFound || (dockEnabled && modelToCheck);
            }
        }
        return showScreen;
    }

    /**
     * topRect is rebuilt in surfaceChanged as the main surface's long-by-short size; bottomRect is
     * set by layoutSurfaces to the touch pane. The touch listener scales between the two.
     */
    public Rect topRect = new Rect();
    public Rect bottomRect = new Rect();
    /**
     * Set true by every layoutSurfaces call on a dual-screen device, whether or not the panes were
     * split; the touch listener then rescales events.
     */
    public boolean dualLayout = false;
    public AlertDialog alertDialog = null;

    /**
     * Recomputes spanning and the rotation reported to native code: -1 when spanned, otherwise the
     * display rotation. When the app is not spanned and not already in a landscape rotation, it
     * shows a blocking landscape prompt; landscape or spanning removes the prompt.
     */
    public void updateDualLayout() {
        if (IsDeviceSurfaceDuo(this) == false) {
            return;
        }
        if (instance == null) {
            return;
        }

        int rotation = GetCurrentRotation(instance);

        appSpanned = IsAppSpanned(this);
        if (appSpanned == false) {
            int[] locationOnScreen = new int[2];
            Rect appRect;

            getWindow().getDecorView().getLocationOnScreen(locationOnScreen);
            appRect = GetWindowRect(this);
            int xLength = appRect.width() > appRect.height() ? appRect.width() : appRect.height();
            int yLength = appRect.width() < appRect.height() ? appRect.width() : appRect.height();
            boolean portrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? true : false;
            boolean appAtTop = false;
            // The window counts as on one screen when it starts at x 0 with a top inside the short
            // side, or starts right of x 0.
            if ((locationOnScreen[0] == 0 && (locationOnScreen[1] > 0 && locationOnScreen[1] < yLength) // Not full width
                    || (locationOnScreen[0] > 0))) { // Off-center
                appAtTop = true;
            }

            // Only a window found at that position while the rotation is landscape is reported as
            // ROTATION_0. Example: rotation 90 with the decor at x 1350 becomes 0, so the prompt
            // below is shown.
            if (portrait != appAtTop && appAtTop == true) {
                rotation = Surface.ROTATION_0;
            }
        }
        // Native code is only told once launch finished and the library loaded; before that the
        // rotation is still used for the prompt.
        if (didFinishLaunch && nativeLoaded)
            JNIBridge.NativeOnDisplayRotation(appSpanned ? -1 : rotation);

        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) || appSpanned) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }

        } else {
            // Posted because updateDualLayout is also reached from setDuoSpanned and setLanguage,
            // which may run off the UI thread. The dialog is built once and reused until
            // dismissed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (alertDialog == null) {
                            final String title = GetSurfaceProDuoAlertTitleLoc(instance);
                            final String content = GetSurfaceProDuoAlertContentLoc(instance);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            alertDialogBuilder.setTitle(null);
                            alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                    // Back shows a message and returns false, yet the dialog is
                                    // not cancelable, so the prompt still stays up.
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
                                    }

                                    return false;
                                }
                            });

                            LayoutInflater inflater = LayoutInflater.from(instance);
                            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.popup_surface_pro_duo, null, false);
                            TextView tvTitle = layout.findViewById(R.id.popup_spd_title);
                            TextView tvContent = layout.findViewById(R.id.popup_spd_content);
                            tvTitle.setText(title);
                            tvContent.setText(content);

                            alertDialogBuilder.setView(layout);
                            alertDialog = alertDialogBuilder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.setCanceledOnTouchOutside(false);
                        }

                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }

                        // The fixed 1200x900 size is applied after show() on every pass, not only
                        // when the dialog is first built.
                        alertDialog.getWindow().setLayout(1200, 900);
                    }
                }
            });
        }
    }

    /**
     * Requires a non-null extraPresentation, and callers check before calling. Native code is told
     * before dismiss() so the surface is still valid when it releases it.
     */
    void dismissExtraScreen() {
        JNIBridge.NativeOnPresentationDisplayDismissed(
                extraPresentation.getSurfaceView().getHolder().getSurface());
        extraPresentation.dismiss();
        extraPresentation = null;
        extraScreenShowing = false;
        extraInputBlocked = false;
    }

    /**
     * Sets Screen FPS and syncs it with app FPS.
     */
    public void setFps(float fps) {
        // Only from API 29. The rate is rounded up to the next supported step: 75 selects 90, 60
        // or below selects 60, and anything above 144 changes nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            targetFps = fps;
            if (targetFps <= 60)
                rogManager.setFps(RogFeatureManager.FPS._60);
            if ((targetFps > 60) && (targetFps <= 90))
                rogManager.setFps(RogFeatureManager.FPS._90);
            if ((targetFps > 90) && (targetFps <= 120))
                rogManager.setFps(RogFeatureManager.FPS._120);
            if ((targetFps > 120) && (targetFps <= 144))
                rogManager.setFps(RogFeatureManager.FPS._144);
        }
    }

    RogFeatureManager rogManager;

    /**
     * Init ROG Manager to get capabilities.
     */
    public void initRogManager() {
        // Called only from onCreate on API 23+ when the library loaded; rogDevice and rogLevel
        // stay at their defaults elsewhere.
        rogManager = new RogFeatureManager(this);
        if (rogManager.isROG()) {
            rogDevice = true;
            if (rogManager.isROGI())
                rogLevel = 1;
            if (rogManager.isROGII())
                rogLevel = 2;
            if (rogManager.isROGIII())
                rogLevel = 3;

        }
    }

    public void copyToClipboard(final String text) {
        // Posted to the UI thread and reaches the service through the static instance; the older
        // text clipboard is used before API 11, and any exception is dropped silently.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivityContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivityContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("message", text);
                        clipboard.setPrimaryClip(clip);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void finishApp(boolean restart) {
        // The flag must be set before the posted runnable runs, because restartApp reads it right
        // after finish().
        restartOnExit = restart;
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
                restartApp();
            }
        });
    }

    public int getDongleType() {
        return dongleType;
    }

    /**
     * Works out the device's natural orientation from the rotation and the current metrics, then
     * returns the fixed orientation matching the present rotation. Example: rotation 90 with
     * 2400x1080 metrics implies a portrait-natural device, giving LANDSCAPE; rotation 90 with
     * 1080x2400 gives PORTRAIT. Square screens take the landscape-natural branch.
     */
    public int computeOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180)
                && height > width
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270)
                && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    public int getRogLevel() {
        return rogLevel;
    }

    /**
     * Returns the long side over the short side, so the result is at least 1; 2400x1080 gives
     * about 2.22. A zero side gives Infinity under float division, or NaN when both sides are
     * zero.
     */
    public float aspectRatio(Rect windowRect) {
        float length = windowRect.width() > windowRect.height() ? windowRect.width() : windowRect.height();
        float width = windowRect.width() < windowRect.height() ? windowRect.width() : windowRect.height();
        return ((length > width) ? (length / width) : (width / length));
    }

    public void setTouchListener() {
        mainSurface.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // In dual layout, touches on the main surface are rescaled from the touch pane
                // size (bottomRect) to the game size (topRect) and passed to the game. Outside
                // dual layout, returning false leaves normal view handling.
                if (MainActivity.instance != null && MainActivity.instance.isDualLayout() == true) {
                    // The game may have a different aspect ratio than the screen
                    int mainWidth = MainActivity.instance.topRect.width();
                    int mainHeight = MainActivity.instance.topRect.height();
                    int touchWidth = MainActivity.instance.bottomRect.width();
                    int touchHeight = MainActivity.instance.bottomRect.height();

                    // Events are swallowed while either rect is still empty, since scaling would
                    // otherwise divide by zero.
                    if (mainWidth <= 0 || mainHeight <= 0
                            || touchWidth <= 0 || touchHeight <= 0) {
                        return true;
                    }

                    int mainLength = mainWidth > mainHeight ? mainWidth : mainHeight;
                    int mainThickness = mainWidth >= mainHeight ? mainHeight : mainWidth;
                    int touchLength = touchWidth > touchHeight ? touchWidth : touchHeight;
                    int touchThickness = touchWidth >= touchHeight ? touchHeight : touchWidth;

                    MotionEvent proxyEvent = MotionEvent.obtain(event);
                    // x is scaled along the long sides and y along the short sides. Example: with
                    // a 2000x900 game and an 1800x800 pane, (900,400) maps to (1000,450).
                    float scaledX = (event.getX() * mainLength) / touchLength;
                    float scaledY = (event.getY() * mainThickness) / touchThickness;
                    proxyEvent.setLocation(scaledX, scaledY);

                    MainActivity.instance.dispatchExtraTouch(proxyEvent);
                    return true;

                } else
                    return false;
            }
        });
    }

    public boolean isExtraScreenShowing() {
        return extraScreenShowing;
    }

    public boolean isDidFinishLaunch() {
        return didFinishLaunch;
    }

    public boolean isSpanActive() {
        // Also refreshes the static appSpanned as a side effect, so callers see the current
        // spanning state afterwards.
        appSpanned = IsAppSpanned(this);
        return spanAllowed && appSpanned;
    }

    public boolean isDualLayout() {
        return dualLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After launch every result goes to the lifecycle helper. Before launch only the installer
        // result (request 100) matters: 1 starts the engine, and anything else finishes and ends
        // the process.
        if (didFinishLaunch) {
            lifecycleHelper.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == 100) {
            if (resultCode == 1) {
                initEngine();
                didFinishLaunch = true;

            } else {
                finish();
                restartApp();
            }
        }

        // Checked regardless of launch state, so a FoldableActivity result of 802 always ends the
        // process.
        if (requestCode == 800 && resultCode == 802) {
            finish();
            restartApp();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On dual-screen devices an open popup is relaid, the screen manager notified and the
        // panes laid out without the secondary pane. If both rects are known after launch, a
        // posted second layout then shows it.
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return;
            if (PopUpsManager.IsPopupShow()) {
                PopUpsManager.GetInstance().getActivePopup().updateLayout();
            }
            ScreenManagerProvider.getScreenManager().onConfigurationChanged();
            layoutSurfaces(false);

            if (topRect.isEmpty() == false && bottomRect.isEmpty() == false) {
                if (didFinishLaunch && nativeLoaded) {
                    // Allow time for the configuration to settle before laying out again
                    mainSurface.post(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null)
                                instance.layoutSurfaces(true);
                        }
                    });
                }
            }
        }

        // The foldable flow restarts only when the dp size actually changed while the surface
        // exists and the activity is not paused.
        if (foldable) {
            Point current = new Point(newConfig.screenWidthDp, newConfig.screenHeightDp);
            if (!current.equals(lastScreenSize) && !surfaceGone && !paused) {
                lastScreenSize = current;
                startFoldableIfNeeded(newConfig);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IsDeviceSurfaceDuo(this)) {
            String className = this.getClass().getName();
            if (className.contains("MainActivityMSDuo"))
                return;
            if (className.contains("MainActivityMSDuo") == false) {
                // relaunching keeps onDestroy from killing the process while MainActivityMSDuo
                // starts in its place. The launch's action, link and extras go with it, not the
                // launcher's category.
                relaunching = true;
                // The intent is built from getIntent() before finish() and startActivity run.
                Intent intent = new Intent(this, MainActivityMSDuo.class).setAction(getIntent().getAction())
                        .setData(getIntent().getData()).putExtras(getIntent());
                finish();
                startActivity(intent);
            }

            // From here on the dual-screen setup runs for this activity object even though it was
            // finished above.
            registerHingeSensor();
            initialSpanState = IsAppSpanned(this) ? 1 : 0;
            languageCode = SUtils.getPreferenceString("GAMELANG", "", "MSDUO_GAMELANG_PREF");
        }

        FrameworkApplication.getContext(this);

        DataSharing.Init();
        playServicesReady = GooglePlayServicesUtils.getInstance().isAvailable(this);
        mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

        // These two model strings mark the device as foldable; startFoldableIfNeeded is then also
        // rechecked in onResume and on configuration changes.
        String deviceModel = Build.MODEL;
        Configuration cfg = getResources().getConfiguration();
        lastScreenSize = new Point(cfg.screenWidthDp, cfg.screenHeightDp);
        if (deviceModel.contains("SM-F900") || deviceModel.contains("SM-F907")) {
            foldable = true;
            startFoldableIfNeeded(cfg);
        }
        if (deviceModel.contains("LM-V500N")) {
        }

        // The launch intent is kept as the first pending intent; onNewIntent replaces it later.
        pendingIntent = getIntent();
        intentHandled = false;

        // A launcher MAIN intent that is not the task root means the game is already running in
        // another task. This copy finishes with relaunching set, so its onDestroy does not kill
        // the shared process.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                relaunching = true;
                finish();
                return;
            }
        }

        if (Build.MODEL.equals("Redmi 4A") == false && instance != null) {
            // Prevent a second instance from running.
            relaunching = true;
            finish();
            return;
        }

        if (IsDeviceSurfaceDuo(this)) {
            instance = this;
        }
        instance = this;

        // Get screen size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float screenHeightInches = height / dm.ydpi;
        float screenWidthInches = width / dm.xdpi;
        // Example: 1080x2340 at 400 dpi gives 2.7 by 5.85 inches, a diagonal of about 6.44, just
        // under the tablet threshold.
        screenDiagonal = Math.sqrt(screenHeightInches * screenHeightInches + screenWidthInches * screenWidthInches);

        // Set the initial orientation. It will change depending on the context.
        landscape = width > height;
        applyOrientation(true);
        didFinishLaunch = false;

        // From API 28 the window may extend into cutout areas on the short edges; CutoutHelper
        // later reports the cutout itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        GoogleFirebaseUtils.Init(this);
        CrashlyticsUtils.Init(this);

        extraScreenEnabled = SUtils.getPreferenceBoolean("EXTRA_SCREEN_ENABLED", true,
                "EXTRA_SCREEN_SETTINGS_SHARED_PREFS");

        // Receivers, views and ROG state exist only when the library loaded; the lifecycle
        // callbacks check nativeLoaded before touching them.
        if (nativeLoaded) {
            networkReceiver = new UtilsNetworkStateReceiver();
            batteryReceiver = new UtilsBatteryStateReceiver();
            dockReceiver = new DockEventReceiver();
            initViews();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                initRogManager();
            }
            if (IsDeviceSurfaceDuo(this)) {
                // Track spanning changes on every layout pass.
                getWindow().getDecorView().getRootView().getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                appSpanned = IsAppSpanned(instance);
                                updateDualLayout();
                                updateOrientation();
                            }
                        });
            }
        } else {
            // Without the library the activity stays without content, showing the warning and
            // logging the ABI mismatch in the background.
            CustomPopup.ShowUnofficialWarn();
            checkNativeAbi();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Except on the model also excluded in onCreate, destroying the activity kills the process
        // unless relaunching was set before finish(). The flag is then cleared for the next
        // instance. MainActivityMSDuo's own onDestroy does this for it.
        if (Build.MODEL.equals("Redmi 4A") == false && !(this instanceof MainActivityMSDuo)) {
            if (relaunching == false) {
                // Kill the process unless the activity is being relaunched.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            relaunching = false;

        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The subclass named MainActivityMSDuo gets plain framework handling; for this class,
        // events reach the game only after launch.
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return super.onGenericMotionEvent(event);
        }
        if (didFinishLaunch && inputHandler.onGenericMotionEvent(event))
            return true;

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On dual-screen devices the landscape prompt consumes every key, showing a message for
        // back, so no input reaches the game behind it.
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo")) {
                return super.onKeyDown(keyCode, event);
            } else if (alertDialog != null && alertDialog.isShowing()) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
                }
                return true;
            }
        }
        // The low-profile listener sees each key before the launch check, even those later
        // forwarded to the game.
        LowProfileListener.onKeyDown(this, keyCode);

        if (didFinishLaunch && inputHandler.onKeyDown(keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return super.onKeyUp(keyCode, event);
            else if (alertDialog != null && alertDialog.isShowing()) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SUtils.ShowMessageFromID("CAN_GO_BACK", 300);
                }
                return true;
            }
        }
        if (didFinishLaunch && inputHandler.onKeyUp(keyCode, event))
            return true;

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only recorded here; intentHandled goes back to false so the new intent counts as
        // unhandled.
        intentHandled = false;
        pendingIntent = intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return;
        }
        // paused is set even when the library failed to load, since onConfigurationChanged reads
        // it to gate the foldable flow.
        paused = true;

        if (!nativeLoaded)
            return;

        // The helper is paused only if it is currently running, keeping the calls paired with
        // onResume and focus changes.
        if (didFinishLaunch) {
            if (!inputPaused)
                lifecycleHelper.onPause();
            inputPaused = true;
        }
        // When finishing, restartApp ends the process right here, so the unregistering below only
        // happens for a normal pause.
        if (isFinishing()) {
            didFinishLaunch = false;
            restartApp();
        }

        // These unregister exactly what onResume registered; both callbacks return early under the
        // same nativeLoaded condition.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(dockReceiver);
        mediaRouter.removeCallback(routeCallback);

        if (IsDeviceSurfaceDuo(this)) {
            ScreenManagerProvider.getScreenManager().removeScreenInfoListener(this);
            if (hingeSensor != null)
                sensorManager.unregisterListener(hingeListener, hingeSensor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return;
        }
        paused = false;

        if (foldable)
            startFoldableIfNeeded(getResources().getConfiguration());

        if (!nativeLoaded)
            return;

        // After launch the helper resumes once. Before launch, with Play services available, the
        // installer is started on every resume until it reports a result.
        if (didFinishLaunch) {
            if (inputPaused)
                lifecycleHelper.onResume();
            inputPaused = false;

        } else if (playServicesReady) {
            if (IsDeviceSurfaceDuo(this)) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
            try {
                Intent installerIntent = new Intent();
                installerIntent.setClassName("com.solsatra.android.ANMP.Gloft5DHM",
                        "com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller");

                // The installer receives the extras of the intent that launched this activity.
                installerIntent.putExtras(getIntent());

                // force download of the full data when requested
                if (SUtils.getPreferenceBoolean("2671", false, "ForceDownloadFullData")
                        || SUtils.getPreferenceBoolean("2671", false, "pid_dlc_success")) {
                    installerIntent.putExtra("downloadType", GameInstaller.DownloadType.FULL.getValue());

                } else if (launchedPids.contains("2148") || launchedPids.isEmpty()) {
                    // on first start or for pid 2148 download the main data only
                    installerIntent.putExtra("downloadType", GameInstaller.DownloadType.MAIN_ONLY.getValue());
                }
                startActivityForResult(installerIntent, 100);
            } catch (Exception e) {
            }
        }

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(batteryReceiver, UtilsBatteryStateReceiver.getIntentFilter());
        registerReceiver(dockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));

        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
        if (IsDeviceSurfaceDuo(this)) {
            ScreenManagerProvider.getScreenManager().addScreenInfoListener(this);
            if (hingeSensor != null)
                sensorManager.registerListener(hingeListener, hingeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The stored target rate is reapplied because the refresh rate set through rogManager may
        // not survive leaving the app.
        if (rogDevice) {
            setFps(targetFps);
        }
    }

    @Override
    public void onScreenInfoChanged(ScreenInfo newScreenInfo) {
        newScreenInfo.isDualMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors dismissExtraScreen. A later route callback or setDongleType recreates the
        // presentation through updateExtraScreen.
        if (extraPresentation != null) {
            JNIBridge.NativeOnPresentationDisplayDismissed(
                    extraPresentation.getSurfaceView().getHolder().getSurface());
            extraPresentation.dismiss();
            extraPresentation = null;
            extraScreenShowing = false;
            extraInputBlocked = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dual-screen prompt swallows touches while it is showing.
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return super.onTouchEvent(event);
            else if (alertDialog != null && alertDialog.isShowing())
                return true;
        }
        // The activity forwards touches when the two flags agree, and the presentation when they
        // differ, so for any flag pair exactly one of the two windows feeds the game.
        if ((!extraScreenShowing && !extraInputBlocked)
                || (extraScreenShowing && extraInputBlocked)) {
            if (dispatchExtraTouch(event))
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return;
        }
        // Forwards the foreground pressure levels from TRIM_MEMORY_RUNNING_MODERATE through
        // TRIM_MEMORY_UI_HIDDEN; the background levels above that range are not passed on.
        if (level >= TRIM_MEMORY_RUNNING_MODERATE &&
                level <= TRIM_MEMORY_UI_HIDDEN && nativeLoaded) {
            JNIBridge.NotifyTrimMemory(level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (IsDeviceSurfaceDuo(this)) {
            if (this.getClass().getName().contains("MainActivityMSDuo"))
                return;
        }
        if (!nativeLoaded)
            return;

        // Focus gain re-enters immersive mode. Losing focus while the presentation is being
        // touched is ignored, so touching the extra display does not pause the game.
        if (hasFocus) {
            LowProfileListener.ActivateImmersiveMode(this);

        } else if (extraPresentation != null) {
            // Keep running while the extra screen is being touched
            if (extraPresentation.isTouching())
                return;
        }

        // While the dual-screen prompt is up, focus changes do not pause or resume the game.
        if (IsDeviceSurfaceDuo(this)) {
            if (alertDialog != null && alertDialog.isShowing())
                return;
        }

        // The same inputPaused pairing as onPause/onResume, so focus loss and pause cannot
        // double-pause the helper.
        if (didFinishLaunch) {
            if (hasFocus) {
                if (inputPaused)
                    lifecycleHelper.onResume();
                inputPaused = false;

            } else if (!inputPaused) {
                lifecycleHelper.onPause();
                inputPaused = true;
            }
        }
    }

    public boolean isRogDevice() {
        return rogDevice;
    }

    public boolean isExtraInputBlocked() {
        return extraInputBlocked;
    }

    /**
     * Caches the last requested value so that updateOrientation posts only real changes.
     */
    public int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    public void updateOrientation() {
        if (IsDeviceSurfaceDuo(this) == false) {
            return;
        }
        // An active split layout lets the system rotate freely; otherwise the window is held to
        // sensor landscape.
        final int orientation = (isSpanActive() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (requestedOrientation != orientation) {
            requestedOrientation = orientation;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(requestedOrientation);
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // After launch the new surface and size go to native code; on dual-screen devices topRect
        // takes the long-by-short size, for example 1080x2340 giving 2340x1080.
        if (didFinishLaunch) {
            JNIBridge.NativeSurfaceChanged(holder.getSurface(), width, height);
            int length = width > height ? width : height;
            int thickness = width >= height ? height : width;
            if (IsDeviceSurfaceDuo(this)) {
                topRect = new Rect(0, 0, length, thickness);
            }
        }

        // Replays a dongle change that setDongleType deferred while the surface was gone.
        if (extraScreenEnabled && pendingExtraUpdate) {
            pendingExtraUpdate = false;
            updateExtraScreen();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceGone = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceGone blocks updateExtraScreen until surfaceCreated clears it; native code gets a
        // null surface of size 0x0 so it stops rendering to the old one.
        surfaceGone = true;
        if (didFinishLaunch) {
            JNIBridge.NativeSurfaceChanged(null, 0, 0);
        }
    }

    /**
     * Moves app to background.
     */
    public void moveToBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // moveTaskToBack(true) moves the whole task back even if this activity is not its
                // root.
                moveTaskToBack(true);
            }
        });
    }

    public void setExtraInputBlocked(boolean blocked) {
        extraInputBlocked = blocked;
    }

    public void setDongleType(int type) {
        // Takes effect at once when a surface exists; otherwise it waits for the next
        // surfaceChanged.
        dongleType = type;
        if (surfaceGone) {
            pendingExtraUpdate = true;
        } else
            updateExtraScreen();
    }

    public boolean dispatchExtraTouch(final MotionEvent event) {
        // The single entry point by which both windows' touches reach the game; before launch it
        // reports the event as unhandled.
        if (didFinishLaunch)
            return inputHandler.onTouchEvent(event);
        return false;
    }

    /**
     * Lays out the main and secondary surfaces. By default the main surface fills the window and
     * the secondary is hidden. A split happens only with span active, the hinge overlapping and a
     * landscape rotation: the height minus the hinge becomes two equal panes, main at the bottom
     * and secondary at the top. Example: 1800 high with an 84 high hinge gives 858-pixel panes.
     * hingeRect is only dereferenced in that branch, where it is non-null.
     */
    public void layoutSurfaces(boolean showSecondary) {
        Rect hingeRect = GetHinge(this);
        Rect windowRect = GetWindowRect(this);
        RelativeLayout.LayoutParams mainlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams secondlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainSurface.setVisibility(View.VISIBLE);
        secondarySurface.setVisibility(View.GONE);
        dualLayout = false;

        bottomRect = windowRect;
        int rotation = GetCurrentRotation(instance);
        if (isSpanActive() && IsAppSpanned(instance)
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            int panesHeight = windowRect.height() - hingeRect.height();
            int paneHeight = panesHeight / 2;

            // Only for a launch that began unspanned. The visible frame's top inset is doubled and
            // compared as an aspect ratio; if it differs from the plain ratio by more than 0.001,
            // the hinge height is rescaled to the short side instead.
            if (initialSpanState == 0) {
                Rect rootRect = new Rect();
                instance.getWindow().getDecorView().getWindowVisibleDisplayFrame(rootRect);
                float newSpanHeight, finalHeight;
                rootRect.top = rootRect.top * 2;
                float windowLength = windowRect.width() > windowRect.height() ? windowRect.width() : windowRect.height();
                float windowThickness = windowRect.width() < windowRect.height() ? windowRect.width() : windowRect.height();
                float correctHeight = (windowLength + rootRect.top) / windowThickness;
                float correctAspect = aspectRatio(windowRect);
                // Floating point precision
                float aspectDifference = correctAspect > correctHeight
                        ? (correctAspect - correctHeight)
                        : (correctHeight - correctAspect);
                if (aspectDifference > 0.001f) {
                    // The rootRect.top terms cancel, leaving hinge height over window length.
                    // Example: 84/2784 times 1800 gives about 54.3, truncated to 54, so the panes
                    // become (1800-54)/2 = 873.
                    newSpanHeight = (hingeRect.height() / (windowLength + rootRect.top - rootRect.top));
                    newSpanHeight = windowThickness * newSpanHeight;
                    finalHeight = ((windowRect.height() - (int) newSpanHeight) / 2);
                    paneHeight = (int) finalHeight;
                }

            }

            mainlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, paneHeight);
            mainlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mainlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mainlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            secondlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, paneHeight);
            secondlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            secondlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            secondlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            if (showSecondary) secondarySurface.setVisibility(View.VISIBLE);
            // bottomRect is the bottom pane, where the main surface sits; the touch listener
            // scales from its size. windowRect.left is always 0 here.
            bottomRect = new Rect(windowRect.left, windowRect.height() - paneHeight,
                    windowRect.right, windowRect.bottom);
        }
        dualLayout = IsDeviceSurfaceDuo(this);
        mainSurface.setLayoutParams(mainlp);
        secondarySurface.setLayoutParams(secondlp);
    }

    public void setExtraScreenEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and does nothing if unchanged. Enabling tries to create a
                // presentation, disabling dismisses the current one, and the new value is
                // persisted either way.
                if (extraScreenEnabled == enabled)
                    return;
                extraScreenEnabled = enabled;

                if (enabled == true)
                    updateExtraScreen();
                else if (extraPresentation != null)
                    dismissExtraScreen();
                SUtils.setPreference("EXTRA_SCREEN_ENABLED", extraScreenEnabled,
                        "EXTRA_SCREEN_SETTINGS_SHARED_PREFS");
            }
        });
    }

    public void setKeepScreenOnAsync(final boolean keepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keepScreenOn(keepOn);
            }
        });
    }

    /**
     * Second pane surface for the dual layout. It swallows all touches, because the main surface's
     * listener handles input, and hands its surface to native code once per creation.
     * setMainActivity must be called before any surface callback, as initViews does.
     */
    private static final class SecondarySurfaceView extends SurfaceView implements
            SurfaceHolder.Callback2 {
        private MainActivity mainActivity = null;
        /**
         * Stays true through changes that arrive before launch, so the first change after launch
         * still passes the surface to native code; surfaceDestroyed resets it.
         */
        private boolean surfaceNeedsInit = true;

        public SecondarySurfaceView(Context context) {
            super(context);
        }

        public void setMainActivity(MainActivity activity) {
            mainActivity = activity;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mainActivity.isDidFinishLaunch() == false) {
                return;
            }

            if (surfaceNeedsInit) {
                JNIBridge.NativeExtraSurfaceChanged(holder.getSurface());
                surfaceNeedsInit = false;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mainActivity.isDidFinishLaunch() == false) {
                return;
            }

            JNIBridge.NativeExtraSurfaceDestroyed(holder.getSurface());
            surfaceNeedsInit = true;
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
        }
    }

    /**
     * Presentation window on the extra display, holding one full-screen SurfaceView whose surface
     * goes to native code once per creation. It forwards keys to the activity and scales touches
     * from its own display size to the main display before handing them to the game.
     */
    private static final class ExtraScreenPresentation extends Presentation implements
            SurfaceHolder.Callback2 {
        private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = null;
        /**
         * Same once-per-creation rule as the secondary surface: set false when native code gets
         * the surface, true again when it is destroyed.
         */
        boolean needsInit = true;
        /**
         * Read by the activity's onWindowFocusChanged so that focus moving to this display does
         * not pause the game.
         */
        private boolean touching = false;

        private SurfaceView surfaceView = null;
        private RelativeLayout layout = null;
        /**
         * Kept from the constructor; getDisplay returns this same object, which updateExtraScreen
         * compares by reference.
         */
        private Display display = null;
        private MainActivity mainActivity;

        public ExtraScreenPresentation(MainActivity activity, Display display, int theme) {
            super(activity, display, theme);
            this.mainActivity = activity;
            this.display = display;
        }

        @Override
        public Display getDisplay() {
            return display;
        }

        private void hideSystemUi() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION       // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION              // hide navigation
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        /**
         * The listener is built once per presentation and installed on this window at each focus
         * gain or surface creation. It re-hides system UI whenever that UI reappears.
         */
        private void installUiVisibilityListener() {
            // The listener is created once per presentation; later calls only reattach it, so
            // repeated focus or surface events do not pile up objects.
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

        public RelativeLayout getLayout() {
            return layout;
        }

        public SurfaceView getSurfaceView() {
            return surfaceView;
        }

        public boolean isTouching() {
            return touching;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Context context = getContext();
            layout = new RelativeLayout(context);

            surfaceView = new SurfaceView(context);
            surfaceView.setEnabled(true);
            surfaceView.getHolder().addCallback(this);
            layout.addView(surfaceView);

            setContentView(layout);
            // When the extra screen is meant to show, the virtual keyboard view group moves onto
            // this layout; updateExtraScreen moves it back to rootLayout when the display changes.
            if (mainActivity.shouldShowExtraScreen())
                AndroidUtils.ChangeVKeyboardViewGroup(getLayout());
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Forward key events to the main activity.
            return mainActivity.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return mainActivity.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down, pointer-down and move set touching; up, pointer-up, cancel and any other
            // action clear it.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    touching = true;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    break;

                default:
                    touching = false;
                    break;
            }

            MotionEvent proxyEvent = MotionEvent.obtain(event);

            // The game may have a different aspect ratio than the screen
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int rootWidth = dm.widthPixels;
            int rootHeight = dm.heightPixels;
            // Coordinates are scaled from this display's size to the main display's. Example: with
            // a 1920x1080 extra display and 2340x1080 main metrics, x 960 becomes 1170 and y stays
            // the same.
            float scaledX = (event.getX() * rootWidth) / getDisplay().getWidth();
            float scaledY = (event.getY() * rootHeight) / getDisplay().getHeight();
            proxyEvent.setLocation(scaledX, scaledY);

            // The complement of the activity's own condition, so the game receives each touch from
            // only one of the two windows.
            if ((mainActivity.isExtraScreenShowing() && !mainActivity.isExtraInputBlocked())
                    || (!mainActivity.isExtraScreenShowing() && mainActivity.isExtraInputBlocked())) {
                if (mainActivity.dispatchExtraTouch(proxyEvent)) {
                    return true;

                }
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // System UI is hidden again on each focus gain and each surface creation, and the
            // visibility listener keeps it hidden when it reappears.
            if (hasFocus) {
                hideSystemUi();
                installUiVisibilityListener();
            }
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            hideSystemUi();
            installUiVisibilityListener();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Reads the outer activity's private flag directly; before launch the surface is not
            // passed on and needsInit stays true.
            if (mainActivity.didFinishLaunch == false) {
                return;
            }

            if (needsInit) {
                JNIBridge.NativeExtraSurfaceChanged(holder.getSurface());
                needsInit = false;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mainActivity.didFinishLaunch == false) {
                return;
            }

            JNIBridge.NativeExtraSurfaceDestroyed(holder.getSurface());
            needsInit = true;
        }
    }

    /**
     * Builds the view tree. mainSurface is created before layoutSurfaces runs because that method
     * sets its layout params. On dual-screen devices the secondary surface is added to rootLayout
     * before the main surface.
     */
    private void initViews() {
        rootLayout = new RelativeLayout(MainActivity.this);

        // Create a SurfaceView for rendering the game into.
        mainSurface = new SurfaceView(this);
        if (IsDeviceSurfaceDuo(this)) {
            secondarySurface = new SecondarySurfaceView(this);

            secondarySurface.setMainActivity(this);
            secondarySurface.setEnabled(true);
            secondarySurface.setFocusable(true);
            secondarySurface.setFocusableInTouchMode(true);
            secondarySurface.getHolder().addCallback(secondarySurface);

            layoutSurfaces(true);
            setTouchListener();
            rootLayout.addView(secondarySurface);
        }

        mainSurface.setEnabled(true);
        mainSurface.setFocusable(true);
        mainSurface.setFocusableInTouchMode(true);
        mainSurface.getHolder().addCallback(this);
        rootLayout.addView(mainSurface);

        setContentView(rootLayout);

        // Initialize CutoutHelper from the window insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // A new helper replaces the old one on each insets pass, and the insets are
                    // returned unchanged.
                    cutoutHelper = new CutoutHelper(insets.getDisplayCutout());
                    return insets;
                }
            });
        }

        // Set as container for top layer items
        TopLayer.SetContainer(rootLayout);

        // Pids already launched
        SharedPreferences prefs = FrameworkApplication.getContext(this)
                .getSharedPreferences("MainActivityPrefs", MODE_PRIVATE);
        // getStringSet returns the supplied empty set when the key is missing, so onResume can
        // tell a first start by isEmpty().
        launchedPids = prefs.getStringSet("pids_launched", new HashSet<String>());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // From API 29, each thermal status change is forwarded straight to native code.
            pm.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    JNIBridge.NativeOnThermalStatusChanged(status);
                }
            });
        }
    }

    /**
     * Obtained in onCreate; onResume and onPause add and remove routeCallback on it.
     */
    private MediaRouter mediaRouter;
    /**
     * Checked in onResume before launch: the installer is only started when Play services were
     * available at creation.
     */
    private boolean playServicesReady;
}
