/*
 * Tests MainActivity's start paths besides the plain launch, and the calls the engine makes on it.
 * The paths are the MSDuo activity and its orientation dialog, the foldable check, deep links
 * through AppLinksActivity, the warning shown when the native library is not loaded, and the
 * dock's external presentation. Three shadows record engine init, display rotation, presentation
 * dismissal, touches, and type-3 link data in the shared calls list. Many tests change
 * MainActivity and MainActivityMSDuo statics, display state or MediaRouter routes. tearDown resets
 * each of these, because static values would otherwise carry into the next test.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Presentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.microsoft.device.display.DisplayMask;
import com.teltario.ims.rogproxy.IRogProxy;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.FoldableActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core.InputHandler;
import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.SimplifiedAndroidUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start's other screens (Surface Duo, foldables, deep links, the library warning, the dock
 * display) and the engine's calls on MainActivity. Shadows of the native methods record what the
 * engine is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.Engine.class, ScreensTest.Input.class, ScreensTest.Push.class})
public class ScreensTest {
    // One entry per recorded engine call, in order; tests compare it whole or by its last entry.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implements(JNIBridge.class)
    public static class Engine {
        @Implementation
        protected static void NativeInit() {
            calls.add("engine init");
        }

        @Implementation
        protected static void NativeOnPresentationDisplayDismissed(Surface surface) {
            calls.add("dismissed");
        }

        @Implementation
        protected static void NativeOnDisplayRotation(int rotation) {
            calls.add("rotation " + rotation);
        }
    }

    // Touch coordinates are recorded cut to whole numbers, for example "touch 160,235".
    @Implements(InputHandler.class)
    public static class Input {
        @Implementation
        protected static void NativeOnTouch(int action, int pointerId, float x, float y) {
            calls.add("touch " + (int) x + "," + (int) y);
        }
    }

    @Implements(SimplifiedAndroidUtils.class)
    public static class Push {
        /**
         * Only type 3 is recorded, so calls holds links and leaves out other push tracking.
         */
        @Implementation
        protected static void nativeSendPNDataToTracking(int type, String data) {
            if (type == 3)
                calls.add("link " + data);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        host = new GameHost(folder.newFolder("server"));
    }

    @After
    public void tearDown() {
        if (host.controller != null)
            host.quit();
        host.server.stop();
        // Clears the instances a launch sets. The fields after these go back to the values the
        // tests assume at start, because some tests change them: nativeLoaded false, getpropPath
        // "echo", a dock type of 7.
        MainActivity.instance = null;
        MainActivityMSDuo.instance2 = null;
        // Both language statics are reset to an empty code in one assignment.
        MainActivityMSDuo.languageOverride = MainActivity.languageCode = "";
        MainActivityMSDuo.dualScreenMode = false;
        DisplayMask.deviceHinge = null;
        ReflectionHelpers.setStaticField(MainActivityMSDuo.class, "focusLost", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "inputPaused", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "nativeLoaded", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "extraScreenEnabled", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "dongleType", 0);
        ReflectionHelpers.setStaticField(MainActivityMSDuo.class, "dongleType", 0);
        ReflectionHelpers.setStaticField(MainActivityMSDuo.class, "extraScreen", null);
        // the route is MediaRouter's static state: it would keep an added display in later tests
        MediaRouter router = (MediaRouter) RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        ReflectionHelpers.setField(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO), "mPresentationDisplay", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "rogLevel", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "rogDevice", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "targetFps", 60f);
        ReflectionHelpers.setStaticField(MainActivity.class, "getpropPath", "/system/bin/getprop");
    }

    private static Intent link(String uri) {
        // BROWSABLE and the app's own package make the intent resolve to this app's link activity,
        // as the deep-link test checks.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    // 1. Surface Duo

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void onADuoTheGameStartsInMainActivityMSDuoAndAsksForLandscape() throws Exception {
        // The stored language is French, which is why the dialog's title is French.
        SUtils.setPreference("GAMELANG", "fr", "MSDUO_GAMELANG_PREF");
        // a link starts the game cold: AppLinksActivity, then MainActivity's hand-over
        Intent cold = shadowOf(Robolectric.buildActivity(AppLinksActivity.class,
                link("gloft5dhm://duo/cold?gift=5")).setup().get()).getNextStartedActivity();
        // The hinge rect is a vertical strip in the middle of the screen.
        MainActivityMSDuo duo = host.launchDuo(new Rect(1350, 0, 1434, 1800), cold);

        assertTrue(duo.isDidFinishLaunch());
        // The Duo activity takes MainActivity.instance, so code that reads instance works
        // unchanged.
        assertSame(duo, MainActivity.instance);
        // CutoutHelper and PushNotificationPlugin read what MainActivityMSDuo sets
        ((ViewGroup) duo.findViewById(android.R.id.content)).getChildAt(0)
                .dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertNotNull(MainActivity.instance.cutoutHelper);
        AlertDialog alert = duo.orientationDialog;
        assertTrue(alert.isShowing());
        assertEquals("ALERTE DE JEU", text(alert, R.id.popup_spd_title));
        assertEquals(duo.getString(R.string.sfduo_alert_content_fr), text(alert, R.id.popup_spd_content));
        // A full down/up back press keeps the orientation dialog open and shows the CAN_GO_BACK
        // toast instead.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isShowing());
        assertEquals(duo.getString(R.string.CAN_GO_BACK), ShadowToast.getTextOfLatestToast());
        // Changing language replaces the dialog: the old one closes and the new one is in German.
        duo.setLanguage("de");
        assertEquals(duo.getString(R.string.sfduo_alert_title_de), text(duo.orientationDialog, R.id.popup_spd_title));
        // An unknown code falls back to the English text, and the code is still saved to the Duo
        // preferences.
        duo.setLanguage("xx");
        assertEquals("Please play in Landscape for Best Experience", text(duo.orientationDialog, R.id.popup_spd_content));
        assertFalse(alert.isShowing());
        assertEquals("xx", SUtils.getPreferenceString("GAMELANG", "", "MSDUO_GAMELANG_PREF"));

        ActivityController<AppLinksActivity> linked = Robolectric.buildActivity(AppLinksActivity.class,
                link("gloft5dhm://duo"));
        // Not task root means the game is running, so the link activity hands the link to the
        // running game.
        shadowOf(linked.get()).setIsTaskRoot(false);
        linked.setup();
        // The new link reaches the engine on the next resume, while the cold link was sent exactly
        // once in all.
        host.controller.pause().resume();
        assertEquals("link gloft5dhm://duo", calls.get(calls.size() - 1));
        assertEquals(1, Collections.frequency(calls, "link gloft5dhm://duo/cold?gift=5"));

        // a second launcher start in the running task hands over to a second MainActivityMSDuo;
        // each finishes at once, its destroy leaves the process alive and the game its instance
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, GameHost.launcher());
        shadowOf(again.get()).setIsTaskRoot(false);
        ActivityController<MainActivityMSDuo> second = Robolectric.buildActivity(MainActivityMSDuo.class,
                shadowOf(again.create().get()).getNextStartedActivity());
        assertTrue(again.get().isFinishing());
        again.destroy();
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        second.destroy();
        // Finishing the extra activities must not kill the process the running game lives in.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertSame(duo, MainActivity.instance);
        // A dock broadcast with state 7 sets the dongle type on the running Duo activity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, duo.getDongleType());
    }

    @Test
    public void onADuoEachPresentationOnTheOtherScreenKeepsItsOwnBarsHidden() throws Exception {
        // An external display flagged for presentation is where the dock's presentation goes.
        int other = ShadowDisplayManager.addDisplay("w960dp-h540dp-mdpi", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(other)).setFlags(Display.FLAG_PRESENTATION);
        MainActivityMSDuo duo = host.launchDuo(null);
        // Dongle type 7 shows the first presentation on that display.
        duo.setDongleType(7);
        Presentation first = (Presentation) ShadowDialog.getLatestDialog();
        first.onWindowFocusChanged(true);

        // Disabling and enabling builds a new Presentation rather than reusing the first.
        duo.setExtraScreenEnabled(false);
        duo.setExtraScreenEnabled(true);
        Presentation second = (Presentation) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        second.onWindowFocusChanged(true);
        View bars = second.getWindow().getDecorView();
        // Clearing the bars' flags fires the presentation's listener, which puts its own value
        // back; so each presentation, the second one included, keeps its bars hidden.
        bars.setSystemUiVisibility(0);
        bars.dispatchSystemUiVisibilityChanged(0);

        assertEquals(5894, bars.getSystemUiVisibility());
    }

    // 2. Foldables

    @Test
    @Config(qualifiers = "large-notlong")
    public void aFoldableOpenOnItsLargeScreenRestartsTheGameWhenTheScreenChanges() {
        // The model string and the large-notlong screen make the launch open FoldableActivity for
        // a result, with request code 800.
        ShadowBuild.setModel("SM-F900U");
        host.controller = Robolectric.buildActivity(MainActivity.class, GameHost.launcher()).create().start();
        host.main = host.controller.get();
        ShadowActivity.IntentForResult open = shadowOf(host.main).getNextStartedActivityForResult();
        assertEquals(FoldableActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(800, open.requestCode);

        ActivityController<FoldableActivity> foldable = Robolectric.buildActivity(FoldableActivity.class,
                open.intent).setup();
        assertFalse(foldable.get().isFinishing());
        // Changing to a normal-long screen makes FoldableActivity finish with result 802.
        RuntimeEnvironment.setQualifiers("normal-long");
        foldable.configurationChange();
        assertEquals(802, shadowOf(foldable.get()).getResultCode());
        // Receiving 802 finishes MainActivity and kills the process, so the game starts fresh on
        // the new screen.
        shadowOf(host.main).receiveResult(open.intent, 802, null);
        assertTrue(host.main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // 3. Deep links

    @Test
    public void aLinkStartsTheGameOrReachesTheRunningOneAndTheEngineIsToldItOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent view = link("gloft5dhm://open?item=7");
        // The link resolves to AppLinksActivity, which forwards it to MainActivity with the data
        // kept and then finishes.
        assertEquals(AppLinksActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        AppLinksActivity first = Robolectric.buildActivity(AppLinksActivity.class, view).setup().get();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gloft5dhm://open?item=7", started.getDataString());
        assertTrue(first.isFinishing());

        MainActivity main = host.launch(Robolectric.buildActivity(MainActivity.class, started));
        // The link reaches the engine right after init, and a pause and resume does not send it
        // again.
        assertEquals(List.of("engine init", "link gloft5dhm://open?item=7"), calls);
        host.controller.pause().resume();
        assertEquals(2, calls.size());

        ActivityController<AppLinksActivity> second = Robolectric.buildActivity(AppLinksActivity.class,
                link("gloft5dhm://open?item=8"));
        shadowOf(second.get()).setIsTaskRoot(false);
        // Cleared so the null check below looks only at what the second link starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        second.setup();
        // A link into a running task starts no new activity; it is delivered on the next resume,
        // and only once over two resumes.
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        host.controller.pause().resume();
        host.controller.pause().resume();
        assertEquals(List.of("engine init", "link gloft5dhm://open?item=7", "link gloft5dhm://open?item=8"), calls);
        // The running MainActivity stays the game's instance.
        assertSame(main, MainActivity.instance);
    }

    // 4. The library warning

    @Test
    public void withoutTheNativeLibraryOnlyTheWarningShowsAndItLeadsToTheStore() throws Exception {
        // With nativeLoaded false, setup shows only the warning: nothing is started for a result,
        // the launch never finishes, and the engine is never initialised.
        ReflectionHelpers.setStaticField(MainActivity.class, "nativeLoaded", false);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/lib/arm64";
        host.controller = Robolectric.buildActivity(MainActivity.class, GameHost.launcher()).setup();
        MainActivity main = host.main = host.controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.unofficial_title), text(warning, R.id.textTitle));
        assertEquals(main.getString(R.string.unofficial_msg1) + "\n" + main.getString(R.string.unofficial_msg2),
                text(warning, R.id.textMessage));
        assertEquals(View.VISIBLE, warning.findViewById(R.id.imageView1).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isDidFinishLaunch());
        assertTrue(calls.isEmpty());

        String store = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
        // Both the accept button and a back press open the store page for this package, and the
        // warning stays open.
        warning.findViewById(R.id.button_accept).performClick();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        warning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        warning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        // Exactly two store starts were queued, one for each action.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(warning.isShowing());

        List<String> answers = new ArrayList<String>();
        // The OK-only popup uses the same layout with its image hidden. The callback runs when
        // accept is clicked, and its null return is ignored.
        CustomPopup.ShowCustomPopupOkOnly("Saved", "Your game was saved.", () -> {
            answers.add("ok");
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved", text(popup, R.id.textTitle));
        assertEquals("Your game was saved.", text(popup, R.id.textMessage));
        assertEquals(View.GONE, popup.findViewById(R.id.imageView1).getVisibility());
        popup.findViewById(R.id.button_accept).performClick();
        assertEquals(List.of("ok"), answers);
        // A null message with no callback hides the title view.
        CustomPopup.ShowCustomPopupOkOnly("No title", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.textTitle).getVisibility());
    }

    // 5. The dock and the external display

    @Test
    public void aTwinViewDockGetsThePresentationWhoseTouchesReachTheGameRescaled() throws Exception {
        // The sticky codename broadcast is read during launch, giving level 1 and a true
        // isRogDevice.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("asus.intent.action.PRODUCT_CODENAME")
                .putExtra("product_codename", "jedi"));
        int dockId = ShadowDisplayManager.addDisplay("w960dp-h540dp-mdpi", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        MainActivity main = host.launch();
        assertEquals(1, main.getRogLevel());
        assertTrue(main.isRogDevice());
        Intent docked = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 7);
        // Dock state 7 is stored, but an external display without the dock's name gets no
        // presentation.
        RuntimeEnvironment.getApplication().sendBroadcast(docked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, main.getDongleType());
        assertNull(ShadowDialog.getLatestDialog()); // an external display that is no twin-view dock

        // Once the display carries the dock's name, the same broadcast shows the presentation on
        // it.
        shadowOf(displays.getDisplay(dockId)).setName("HDMI Dock:2");
        RuntimeEnvironment.getApplication().sendBroadcast(docked);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isExtraScreenShowing());
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertEquals(dockId, presentation.getDisplay().getDisplayId());
        assertTrue(presentation.isShowing());
        // Touches on the 960x540 presentation are scaled to the 320x470 main screen: 480 × 320/960
        // = 160 and 270 × 470/540 = 235.
        presentation.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480, 270, 0));
        // While the presentation shows, touches on the main screen are refused and not forwarded.
        assertFalse(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertEquals(List.of("engine init", "touch 160,235"), calls);

        // Disabling dismisses the presentation and tells the engine with the dismissed call.
        main.setExtraScreenEnabled(false);
        assertFalse(presentation.isShowing());
        assertFalse(main.isExtraScreenShowing());
        assertEquals("dismissed", calls.get(calls.size() - 1));
        host.quit();
        main = host.launch();
        // The disabled flag is static, so it survives the relaunch and dock type 7 shows nothing
        // new.
        main.setDongleType(7);
        assertFalse(main.isExtraScreenShowing());
        assertSame(presentation, ShadowDialog.getLatestDialog());
    }

    // 6. The engine's calls on MainActivity

    @Test
    @Config(qualifiers = "w1800dp-h2784dp-mdpi")
    public void onADuoTheEngineSpansTheGameOverTheHinge() throws Exception {
        // Rotation 90 with a horizontal hinge across the screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Rect hinge = new Rect(0, 1350, 1800, 1434);
        MainActivityMSDuo duo = host.launchDuo(hinge);
        assertEquals(hinge, MainActivity.GetHinge(duo));
        assertTrue(MainActivity.IsAppSpanned(duo));
        SurfaceView top = duo.extraSurfaceView;
        assertEquals(View.GONE, top.getVisibility());

        // Spanning posts its layout: the extra surface above the hinge gets height 1350, the
        // hinge's top. The window is the area below the hinge, 1434 to 2784.
        duo.setDuoSpanned(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(1350, top.getLayoutParams().height);
        assertEquals(new Rect(0, 1434, 1800, 2784), duo.windowRect);
        // Orientation is left free while spanned, and the engine is told rotation −1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, duo.getRequestedOrientation());
        assertTrue(calls.contains("rotation -1"));

        // Unspanning hides the top surface and asks for sensor landscape again.
        duo.setDuoSpanned(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, duo.getRequestedOrientation());

        // A hinge at x 1800 lies at the edge of the 1800-wide screen rather than across it, so the
        // app counts as not spanned.
        DisplayMask.deviceHinge = new Rect(1800, 0, 1884, 2784);
        assertFalse(MainActivity.IsAppSpanned(duo));
    }

    /** The gaming service of an ROG phone: records the frame rates it is asked for. */
    static class GamingService extends IRogProxy.Stub {
        /**
         * arg1 of each setFps message, in order.
         */
        final List<Integer> rates = new ArrayList<Integer>();

        @Override
        public void sendMessage(int type, String command, String packageName, String extra, int arg1, int arg2,
                int arg3, int arg4, int arg5, int arg6, Bundle data) {
            if (command.equals("setFps"))
                rates.add(arg1);
        }
    }

    @Test
    public void onAnRogPhoneTheFrameRateStepsUpToTheNextOneTheScreenOffers() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("asus.intent.action.PRODUCT_CODENAME")
                .putExtra("product_codename", "obiwan"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, GameHost.launcher());
        GamingService service = new GamingService();
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext()))
                .setSystemService("RepublicOfGamersService", service);
        MainActivity main = host.launch(controller);
        assertEquals(3, main.getRogLevel());
        assertTrue(main.isRogDevice());
        // Drops any rates sent during the launch.
        service.rates.clear();

        // Each request is raised to the next rate offered: 50→60, 75→90, 100→120. 200 and 130 both
        // give the top rate, 144.
        for (float fps : new float[] {50, 75, 100, 200, 130})
            main.setFps(fps);
        // The list still holds five rates after the pause and resume, so the resume sent no new
        // rate.
        host.controller.pause().resume();
        assertEquals(List.of(60, 90, 120, 144, 144), service.rates);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theOrientationFollowsTheRotationFromTheScreensNaturalShape() throws Exception {
        MainActivity main = host.launch();
        assertTrue(MainActivity.isTablet());
        // A tablet asks for user landscape at launch.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());
        // Each case is a screen shape, a rotation and the expected orientation. For example, a
        // landscape screen at rotation 270 gives reverse landscape, while a portrait screen at
        // rotation 90 stays portrait.
        Object[][] cases = {
                {"land", Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {"land", Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {"land", Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {"port", Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {"port", Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {"port", Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
        for (Object[] c : cases) {
            RuntimeEnvironment.setQualifiers((String) c[0]);
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation((Integer) c[1]);
            host.controller.configurationChange();
            assertEquals(c[0] + " " + c[1], c[2], main.computeOrientation());
        }
        // Applied after the last case, a portrait screen at rotation 90, so portrait is requested.
        main.applyOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void theEnginesPlainCallsDoWhatTheySay() throws Exception {
        MainActivity main = host.launch();
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        main.copyToClipboard("code 123");
        // Both calls post their work, so the looper must idle before the clipboard and
        // keep-screen-on checks.
        main.setKeepScreenOnAsync(true);
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(root.getChildAt(0).getKeepScreenOn());

        // Blocked input makes touches return false and never reach the engine.
        main.setExtraInputBlocked(true);
        assertFalse(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        main.setExtraInputBlocked(false);
        assertTrue(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        // After revertDidFinishLaunch, touches are refused as if the launch never finished, so
        // "touch 10,20" stays the only recorded touch.
        MainActivity.revertDidFinishLaunch();
        assertFalse(main.isDidFinishLaunch());
        assertFalse(main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0)));
        assertEquals(List.of("engine init", "touch 10,20"), calls);

        assertFalse(MainActivity.isTablet());
        assertNull(MainActivity.GetHinge(main));
        assertFalse(MainActivity.IsAppSpanned(main));
        // ReadSystemProp runs the command at getpropPath with the key. With getpropPath set to
        // echo, the output is the key itself, which shows the command's output is what is
        // returned.
        assertEquals("", MainActivity.ReadSystemProp("ro.product.model"));
        ReflectionHelpers.setStaticField(MainActivity.class, "getpropPath", "echo");
        assertEquals("ro.product.model", MainActivity.ReadSystemProp("ro.product.model"));

        // finishApp(true) finishes, kills the process and queues a MainActivity start with
        // CLEAR_TOP, which relaunches the game.
        main.finishApp(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
