/*
 * Static helpers for an Android ad layer. Init measures the display once and derives the density,
 * a phone-or-tablet flag and a zoom factor; those feed the banner and native-ad RelativeLayout
 * parameters, which are rebuilt whenever a setter changes the stored anchor, position or size. The
 * values live in static fields that several methods share, so Init should run first, or the
 * defaults (density 1, phone, zero display size) are used. SetNativeSettings inflates a layout by
 * resource name and caches its child views in static fields. Logging goes through JNI methods
 * wrapped so that failures are swallowed, and PlacementState tracks which placement names are
 * still available.
 */
package com.solsatra.adsmanager;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JavaUtils {

    /**
     * Error codes as plain ints; nothing in this class reads them.
     */
    public static class Errors {
        public static final int ERROR_NO_AD_AVAILABLE = 9996;
        public static final int ERROR_PROGRAMATIC_SHOW = 9997;
        public static final int ERROR_UNKNOWN = 9991;
        public static final int ERROR_EXCEPTION_RAISED = 8888;
    }

    // display DPI of reference that the pixel-dp conversion
    // is based upon (appears to be 160 in the documentation)
    static final int displayDpiRef = DisplayMetrics.DENSITY_DEFAULT;

    // display DPI of current device
    static int displayDpi = displayDpiRef;

    // used to multiply dp to get px
    static float density = 1.0f;

    // whether the screen diagonal is small enough for a phone
    static boolean isPhone = true;

    // display width in pixels
    static int displayWidthPx;

    // display height in pixels
    static int displayHeightPx;

    // real display width in dp
    static float realScreenWidthDpi = 1.f;

    // real display height in dp
    static float realScreenHeightDpi = 1.f;

    // screen compression of the view and controls
    static float zoomFactor = 1.0f;
    // Banner layout parameters
    static ViewGroup.LayoutParams bannerLayoutParams;
    // Custom font used in native ads
    static Typeface customFont;

    /**
     * Banner sizes are in dp and are turned into pixels by SetupBannerDimensions. The phone size
     * is 320x50 and the tablet size is 728x90.
     */
    public static class Constants {
        public static final int BANNER_WIDTH_DP = 320;
        public static final int BANNER_HEIGHT_DP = 50;
        public static final int TABLET_WIDTH_DP = 728;
        public static final int TABLET_HEIGHT_DP = 90;
        public static final int NATIVE_HEIGHT_DP_100 = 100;
        public static final int NATIVE_HEIGHT_DP_300 = 300;

        /**
         * Anchor codes are matched by the switch statements in ApplyCorrection and
         * SetupLayoutParams. Note that MIDDLE_RIGHT is 6 and MIDDLE_LEFT is 7, so the codes do not
         * follow the order they are listed in.
         */
        public static class Anchor {
            public static final int AD_TOP_LEFT = 0;
            public static final int AD_TOP_RIGHT = 1;
            public static final int AD_TOP_CENTER = 2;
            public static final int AD_BOTTOM_CENTER = 3;
            public static final int AD_BOTTOM_LEFT = 4;
            public static final int AD_BOTTOM_RIGHT = 5;
            public static final int AD_MIDDLE_LEFT = 7;
            public static final int AD_MIDDLE_RIGHT = 6;
            public static final int AD_CENTER = 8;
        }
    }

    /**
     * Thread-safe set of placements, each flagged as available or already popped.
     */
    public static class PlacementState {

        /**
         * Maps each placement name to true while it is available and to false once popped. Null
         * keys are never stored, because the constructor and PushPlacement both skip null.
         */
        private Map<String, Boolean> placementMap;

        /**
         * Null entries are skipped. A name given twice becomes a single available entry.
         */
        public PlacementState(String[] placements) {
            synchronized (this) {
                placementMap = new HashMap<>();
                for (int i = 0; i < placements.length; i++) {
                    if (placements[i] != null) {
                        placementMap.put(placements[i], true);
                    }
                }
            }
        }

        /**
         * Succeeds only for a known placement that is currently available; it then marks the
         * placement as used. The containsKey check runs first, so get never returns null here and
         * unboxing cannot fail.
         */
        public synchronized boolean PopSpecificPlacement(String placement) {
            if (this.placementMap.containsKey(placement) && this.placementMap.get(placement) == true) {
                this.placementMap.put(placement, false);
                return true;
            }
            return false;
        }

        /**
         * Takes the first available placement in HashMap iteration order, which is unspecified, so
         * with several free placements any one of them may be returned. It returns an empty string
         * when none is free.
         */
        public synchronized String PopValidPlacement() {
            Set<String> placements = this.placementMap.keySet();
            Iterator<String> iterator = placements.iterator();
            while (iterator.hasNext()) {
                String placement = iterator.next();
                if (this.placementMap.get(placement) == true) {
                    this.placementMap.put(placement, false);
                    // The null branch cannot fire because keys are never null. The empty string
                    // keeps the return non-null, matching the no-placement result.
                    return placement != null ? placement : "";
                }
            }
            return "";
        }

        /**
         * Marks a placement as available again after a pop, or adds a name that was not in the
         * constructor list.
         */
        public synchronized void PushPlacement(String placement) {

            if (placement != null) {
                this.placementMap.put(placement, true);
            }
        }

        /**
         * Reports whether the name is known at all, whether or not it has been popped.
         */
        public synchronized boolean HasPlacement(String placement) {

            return placementMap.containsKey(placement);
        }
    }

    /**
     * Shrinks the banner by zoomFactor and shifts it so it still touches its anchored edges.
     * Scaling happens around the view's centre, its default pivot, so shrinking leaves a gap of (1
     * - zoom) * size / 2 on each side. For example, zoom 0.8 with a 640 px wide banner gives (0.2
     * * 640) / 2 = 64 px, and a left-anchored banner is moved 64 px left to close that gap. Below
     * API 23 the view is left unscaled.
     */
    static void ApplyCorrection(View view) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        view.setScaleX(zoomFactor);
        view.setScaleY(zoomFactor);
        // The offsets use the stored banner_width and banner_height, so SetupBannerDimensions must
        // have run. With the default zoom of 1 both offsets are 0.
        float offsetXControl = ((1 - zoomFactor) * banner_width) / 2;
        float offsetYControl = ((1 - zoomFactor) * banner_height) / 2;

        // The sign of each offset follows the anchor: a minus sign moves toward the top or left
        // edge, and centred axes get 0. Unknown anchors leave the current translation unchanged.
        switch (_anchor) {
            case (Constants.Anchor.AD_BOTTOM_CENTER): {
                view.setTranslationX(0);
                view.setTranslationY(offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_TOP_CENTER): {
                view.setTranslationX(0);
                view.setTranslationY(-offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_BOTTOM_LEFT): {
                view.setTranslationX(-offsetXControl);
                view.setTranslationY(offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_BOTTOM_RIGHT): {
                view.setTranslationX(offsetXControl);
                view.setTranslationY(offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_TOP_LEFT): {
                view.setTranslationX(-offsetXControl);
                view.setTranslationY(-offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_TOP_RIGHT): {
                view.setTranslationX(offsetXControl);
                view.setTranslationY(-offsetYControl);
                break;
            }
            case (Constants.Anchor.AD_MIDDLE_LEFT): {
                view.setTranslationX(-offsetXControl);
                view.setTranslationY(0);
                break;
            }
            case (Constants.Anchor.AD_MIDDLE_RIGHT): {
                view.setTranslationX(offsetXControl);
                view.setTranslationY(0);
                break;
            }
            case (Constants.Anchor.AD_CENTER): {
                view.setTranslationX(0);
                view.setTranslationY(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the stored native size and builds a new LayoutParams object. A view that already holds
     * the previous object does not see the new position until the new object is set on it.
     */
    static void ChangeNativePosition(int x, int y) {

        _native_pos_x = x;
        _native_pos_y = y;
        SetupNativeLayoutParams();
    }

    /**
     * Must run with AdsManager.activity set to get real metrics. Without it, only the layout
     * params are rebuilt, using the defaults.
     */
    static void Init() {

        if (AdsManager.activity != null) {

            Display display = AdsManager.activity.getWindowManager()
                    .getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            density = dm.density;
            displayDpi = dm.densityDpi;

            // From KitKat on, getRealSize includes system decorations such as the navigation bar.
            // Older devices fall back to the size reported without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Point realSize = new Point();
                display.getRealSize(realSize);
                displayWidthPx = realSize.x;
                displayHeightPx = realSize.y;
            } else {
                displayWidthPx = display.getWidth();
                displayHeightPx = display.getHeight();
            }

            // use this to get screen size in inches
            float w = displayWidthPx / dm.xdpi;
            // Example: 1080x2340 px at about 400 dpi on both axes gives w = 2.7 and h = 5.85
            // inches. The squared diagonal is 7.29 + 34.2 = 41.5, which is under 48, so the device
            // counts as a phone. The 48 threshold is a diagonal of about 6.93 inches.
            float h = displayHeightPx / dm.ydpi;
            // squared diagonal compared against a squared threshold
            isPhone = w * w + h * h < 48.0f;
            // Converts the physical size in inches to dp at the 160 reference density, independent
            // of the density the system reports. A width of 2.5 inches becomes 400 dp.
            realScreenWidthDpi = w * displayDpiRef;
            realScreenHeightDpi = h * displayDpiRef;

            // The ratio is how much smaller the system's dp width is than the physical dp width.
            // For example, screenWidthDp 360 against 400 real dp gives a zoom of 0.9. Landscape
            // uses the height so that the same physical axis is compared.
            if (AdsManager.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                zoomFactor = AdsManager.activity.getResources().getConfiguration().screenHeightDp / realScreenHeightDpi;
            } else {
                zoomFactor = AdsManager.activity.getResources().getConfiguration().screenWidthDp / realScreenWidthDpi;
            }
        }

        // Banner params come first, because they also compute banner_width and banner_height
        // through SetupBannerDimensions.
        SetupLayoutParams();
        SetupNativeLayoutParams();
    }

    // Are methods used for sending AdsManager logs to the Final logger
    public static void AdsManagerLog(String file, String method, String message) {

        // UnsatisfiedLinkError is raised when the native implementation is not loaded. Both
        // catches drop the message, so logging never throws to the caller; the three wrappers
        // below work the same way.
        try {
            AdsManagerLogNative(file, method, message);
        } catch (final UnsatisfiedLinkError e) {

        } catch (final Exception e) {

        }
    }

    public static void AdsManagerLogWarning(String file, String method, String message) {

        try {
            AdsManagerLogWarningNative(file, method, message);
        } catch (final UnsatisfiedLinkError e) {

        } catch (final Exception e) {

        }
    }

    public static void AdsManagerLogInfo(String file, String method, String message) {

        try {
            AdsManagerLogInfoNative(file, method, message);
        } catch (final UnsatisfiedLinkError e) {

        } catch (final Exception e) {

        }
    }

    public static void AdsManagerLogError(String file, String method, String message) {

        try {
            AdsManagerLogErrorNative(file, method, message);
        } catch (final UnsatisfiedLinkError e) {

        } catch (final Exception e) {

        }
    }

    /**
     * Implemented in native code through JNI. Call them only through the wrappers, which absorb
     * link failures.
     */
    public static native void AdsManagerLogNative(String file, String method, String message);

    public static native void AdsManagerLogWarningNative(String file, String method, String message);

    public static native void AdsManagerLogInfoNative(String file, String method, String message);

    public static native void AdsManagerLogErrorNative(String file, String method, String message);

    /**
     * Returns true when the class can be loaded by name. On any failure it logs the class name and
     * the stack trace at error level and returns false.
     */
    public static boolean LogErrorIfClassIsMissing(String className) {

        try {
            Class<?> testClass = Class.forName(className);
            if (testClass != null) {
                return true;
            }
        } catch (final ClassNotFoundException e) {
            AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[585]",
                    "LogErrorIfClassIsMissing", "class = (" + className + ")");
            LogException("LogErrorIfClassIsMissing", "LogErrorIfClassIsMissing", e);
        } catch (final Throwable e) {
            AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[591]",
                    "LogErrorIfClassIsMissing", "class = (" + className + ")");
            LogException("LogErrorIfClassIsMissing", "LogErrorIfClassIsMissing", e);
        }
        return false;
    }

    /**
     * Prints the full stack trace into a string and logs it with the localized message as one
     * error entry. A null exception logs nothing.
     */
    public static void LogException(String file, String function, Throwable exception) {
        if (exception != null) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            String stacktrace = result.toString();
            AdsManagerLogError(file, function, "Exception message=(" + exception.getLocalizedMessage()
                    + ") stackTrace = (" + stacktrace + ")");
        }
    }

    /**
     * Same as the three-argument form, but with no fallback.
     */
    public static void PostAndLogException(ViewGroup parentViewGroup, Runnable action) {

        PostAndLogException(parentViewGroup, action, null);
    }

    /**
     * Runs action later on the UI thread through View.post and logs any Exception it throws, then
     * runs fallback. Throwables that are not Exceptions are not caught.
     */
    public static void PostAndLogException(ViewGroup parentViewGroup, final Runnable action,
            final Runnable fallback) {

        // Without a parent view there is nothing to post to, so fallback runs immediately on the
        // calling thread and action is never run.
        if (parentViewGroup == null) {
            AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[226]",
                    "PostAndLogExcepions", "Invalid parentViewGroup");
            if (fallback != null) {
                fallback.run();
            }
            return;
        }
        parentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                // A null action throws NullPointerException here, which is caught, logged, and
                // followed by fallback like any other failure.
                try {
                    action.run();
                } catch (Exception e) {
                    LogException("PostAndLogExcepions", "PostAndLogExcepions", e);
                    if (fallback != null) {
                        fallback.run();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the view has no parent, since null is not an instance of ViewManager.
     */
    static void RemoveViewFromParent(View view) {

        final ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewManager) {
            ((ViewManager) viewParent).removeView(view);
        }
    }

    /**
     * Clears the position, size, layout name and cached child views. It leaves nativeAdView,
     * nativeLayoutParams and customFont as they are.
     */
    static void ResetNativeSettings() {

        _native_pos_x = 0;
        _native_pos_y = 0;
        _native_size_x = 0;
        _native_size_y = 0;
        _native_layout_name = "";
        nativeAdIcon = null;
        nativeAdFavIcon = null;
        nativeAdTitle = null;
        nativeAdBody = null;
        nativeAdSocialContext = null;
        nativeAdCallToAction = null;
        nativeMediaView = null;
        closeAdButton = null;
        hasCloseButton = false;
    }

    /**
     * Replaces the banner position and anchor together, then rebuilds the banner params and
     * dimensions from them.
     */
    static void SetBannerPositionAndAnchor(int x, int y, int anchor) {

        _positionX = x;
        _positionY = y;
        _anchor = anchor;
        SetupLayoutParams();
    }

    // Native ads related methods
    static boolean SetNativeSettings(int x, int y, int pos_x, int pos_y, String layout_name, String font) {

        // The reset comes first so that any view id missing from the new layout leaves a null
        // field, not a view from an earlier layout.
        ResetNativeSettings();
        _native_pos_x = pos_x;
        _native_pos_y = pos_y;
        _native_size_x = x;
        _native_size_y = y;
        _native_layout_name = layout_name;

        // An empty font name skips loading, and customFont keeps whatever value it had before. If
        // the asset lookup throws, the name is retried as a file path.
        if (!"".equals(font)) {
            try {

                customFont = Typeface.createFromAsset(AdsManager.activity.getResources().getAssets(), font);
            } catch (Exception e) {
                AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[351]",
                        "SetNativeSettings", "Custom font loading failed using createFromAsset");
                try {
                    customFont = Typeface.createFromFile(font);
                } catch (Exception ex) {
                    AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[358]",
                            "SetNativeSettings", "Custom font loading failed using createFromFile");
                }
            }
        }

        // getIdentifier returns 0 when no layout has this name. That case skips inflation and
        // returns false.
        int layoutResourceId = AdsManager.activity.getResources().getIdentifier(_native_layout_name,
                "layout",
                AdsManager.activity.getPackageName());
        if (layoutResourceId != 0) {
            // The host view is passed as root only so that layout params are generated for the
            // inflated root; attachToRoot is false, so nothing is added to it yet.
            nativeAdView = AdsManager.activity.getLayoutInflater().inflate(layoutResourceId, AdsManager.hostView, false);

            // Have the ids in the XML layout set to match these
            int nativeAdIconViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_icon", "id", AdsManager.activity.getPackageName());
            int nativeAdFavIconViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_small_icon", "id", AdsManager.activity.getPackageName());
            int nativeAdTitleViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_title", "id", AdsManager.activity.getPackageName());
            int nativeAdBodyViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_body", "id", AdsManager.activity.getPackageName());
            int nativeAdSocialContextViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_social_context", "id", AdsManager.activity.getPackageName());
            int nativeAdCallToActionViewId = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_call_to_action", "id", AdsManager.activity.getPackageName());
            int nativeAdMedia = AdsManager.activity.getResources().getIdentifier(
                    "native_ad_media", "id", AdsManager.activity.getPackageName());
            int closeButton = AdsManager.activity.getResources().getIdentifier(
                    "close_button", "id", AdsManager.activity.getPackageName());

            // Each child view is looked up only if its id name exists in the package. The casts
            // assume the layout uses the matching widget types for those ids.
            if (nativeAdIconViewId != 0) {
                nativeAdIcon = (ImageView) nativeAdView.findViewById(nativeAdIconViewId);
            }

            if (nativeAdFavIconViewId != 0) {
                nativeAdFavIcon = (FrameLayout) nativeAdView.findViewById(nativeAdFavIconViewId);
            }

            if (nativeAdTitleViewId != 0) {
                nativeAdTitle = (TextView) nativeAdView.findViewById(nativeAdTitleViewId);
                // Only the title, body and call-to-action text get the custom font.
                if (nativeAdTitle != null) {
                    nativeAdTitle.setTypeface(customFont);
                }
            }
            if (nativeAdBodyViewId != 0) {
                nativeAdBody = (TextView) nativeAdView.findViewById(nativeAdBodyViewId);
                if (nativeAdBody != null) {
                    nativeAdBody.setTypeface(customFont);
                }
            }

            if (nativeAdSocialContextViewId != 0) {
                nativeAdSocialContext = (TextView) nativeAdView.findViewById(nativeAdSocialContextViewId);
            }

            if (nativeAdCallToActionViewId != 0) {
                nativeAdCallToAction = (Button) nativeAdView.findViewById(nativeAdCallToActionViewId);
                if (nativeAdCallToAction != null) {
                    nativeAdCallToAction.setTypeface(customFont);
                }
            }

            if (nativeAdMedia != 0) {
                nativeMediaView = nativeAdView.findViewById(nativeAdMedia);
            }

            // hasCloseButton becomes true only when the id exists and the view is actually found
            // in the inflated layout.
            if (closeButton != 0) {
                closeAdButton = (Button) nativeAdView.findViewById(closeButton);
                if (closeAdButton != null) {
                    hasCloseButton = true;
                }
            }
            SetupNativeLayoutParams();

        } else {
            AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[368]",
                    "SetNativeSetting",
                    String.format("Layout %s was not found. Check AdsManager_config", _native_layout_name));
            // This returns before SetupNativeLayoutParams, so the params still hold the previous
            // size; after the reset, the position and size fields are set but the layout name
            // stays.
            return false;
        }
        return true;
    }

    /**
     * Converts dp to pixels by multiplying by density and truncating. For example, density 2.625
     * gives 320 x 2.625 = 840 and 50 x 2.625 = 131.25, truncated to 131.
     */
    static void SetupBannerDimensions() {

        if (isPhone) {
            banner_width = (int) (Constants.BANNER_WIDTH_DP * density);
            banner_height = (int) (Constants.BANNER_HEIGHT_DP * density);
        } else {
            banner_width = (int) (Constants.TABLET_WIDTH_DP * density);
            banner_height = (int) (Constants.TABLET_HEIGHT_DP * density);
        }
        AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Android/JavaUtils.java[562]",
                "SetupBannerDimensions", " width=(" + banner_width
                + "), height=(" + banner_height + ")");
    }

    static void SetupLayoutParams() {

        SetupBannerDimensions();

        // The defaults give bottom-centre placement. Unknown anchor codes fall through to the
        // default and keep them.
        int[] params = { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM };
        switch (_anchor) {
            case Constants.Anchor.AD_TOP_LEFT:
                params[0] = RelativeLayout.ALIGN_PARENT_TOP;
                params[1] = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case Constants.Anchor.AD_TOP_RIGHT:
                params[0] = RelativeLayout.ALIGN_PARENT_TOP;
                params[1] = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case Constants.Anchor.AD_TOP_CENTER:
                params[0] = RelativeLayout.ALIGN_PARENT_TOP;
                params[1] = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case Constants.Anchor.AD_BOTTOM_LEFT:
                params[0] = RelativeLayout.ALIGN_PARENT_LEFT;
                params[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case Constants.Anchor.AD_BOTTOM_RIGHT:
                params[0] = RelativeLayout.ALIGN_PARENT_RIGHT;
                params[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case Constants.Anchor.AD_BOTTOM_CENTER:
                params[0] = RelativeLayout.CENTER_HORIZONTAL;
                params[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case Constants.Anchor.AD_MIDDLE_LEFT:
                params[0] = RelativeLayout.CENTER_VERTICAL;
                params[1] = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case Constants.Anchor.AD_MIDDLE_RIGHT:
                params[0] = RelativeLayout.CENTER_VERTICAL;
                params[1] = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case Constants.Anchor.AD_CENTER:
                params[0] = RelativeLayout.CENTER_VERTICAL;
                params[1] = RelativeLayout.CENTER_HORIZONTAL;
                break;
            default:
                break;
        }

        // In the margins below, a non-negative position is an offset from the left or top edge. A
        // negative position becomes the right or bottom margin instead: _positionX = -20 gives
        // left 0 and right 20, and _positionY = 30 gives top 30 and bottom 0.
        bannerLayoutParams = new RelativeLayout.LayoutParams(banner_width, banner_height);
        ((RelativeLayout.LayoutParams) bannerLayoutParams).addRule(params[0]);
        ((RelativeLayout.LayoutParams) bannerLayoutParams).addRule(params[1]);
        ((RelativeLayout.LayoutParams) bannerLayoutParams).setMargins(
                (_positionX < 0) ? 0 : _positionX,
                (_positionY < 0) ? 0 : _positionY,
                (_positionX < 0) ? -_positionX : 0,
                (_positionY < 0) ? -_positionY : 0);
    }

    /**
     * Native ads are always laid out from the top-left corner, with the stored size in pixels.
     */
    static void SetupNativeLayoutParams() {

        nativeLayoutParams = new RelativeLayout.LayoutParams(_native_size_x, _native_size_y);
        nativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The margin is capped so the view's far edge stays inside the display. For example, x 900
        // on a 1080 px display with width 300 gives min(900, 780) = 780.
        int marginLeft = Math.min(_native_pos_x, displayWidthPx - _native_size_x);
        int marginTop = Math.min(_native_pos_y, displayHeightPx - _native_size_y);

        nativeLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
    }

    // Banner related variables
    static int _positionX;
    static int _positionY;
    /**
     * Bottom centre is the default until SetBannerPositionAndAnchor changes it.
     */
    static int _anchor = Constants.Anchor.AD_BOTTOM_CENTER;
    /**
     * These stay 0 until SetupBannerDimensions runs, so ApplyCorrection before Init computes zero
     * offsets.
     */
    static int banner_width = 0;
    static int banner_height = 0;

    // Native related variables

    static View nativeAdView;
    static ImageView nativeAdIcon;
    static FrameLayout nativeAdFavIcon;
    static TextView nativeAdTitle;
    static TextView nativeAdBody;
    static TextView nativeAdSocialContext;
    static Button nativeAdCallToAction;
    static View nativeMediaView;
    /**
     * Stays null until Init, ChangeNativePosition or a successful SetNativeSettings builds it.
     */
    static RelativeLayout.LayoutParams nativeLayoutParams;
    static int _native_pos_x;
    static int _native_pos_y;
    static int _native_size_x;
    static int _native_size_y;
    static String _native_layout_name;
    static Button closeAdButton;
    /**
     * Stays false after ResetNativeSettings until a layout with a close_button view is inflated.
     */
    static boolean hasCloseButton;

}
