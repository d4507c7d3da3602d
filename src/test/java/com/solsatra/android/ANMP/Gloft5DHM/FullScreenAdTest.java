/*
 * Drives the full-screen web ad through the entry points the engine and the page use. Shadows
 * append what reaches the engine and the game to one shared list. Each test launches the game
 * through GameHost and calls GLAdFullScreen's statics by reflection. It then starts the activity
 * that launchAd requested over the paused game, and plays the WebView client's page-finished
 * callback and the page's "Android" calls by hand. The ad's state lives in statics that outlive
 * each activity, so tearDown first closes any live ad and then resets those statics and GLAds'
 * state before quitting the game.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.glads.AdEvent;
import com.solsatra.glads.GLAdFullScreen;
import com.solsatra.glads.GLAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The full-screen web ad as the engine drives it after a launch: GLAdFullScreen's statics and
 * GLAds.cancelFullScreenAd, the activity that launchAd asks for, and the page's "Android" object.
 * Robolectric's WebView runs no page: the test plays the page's calls and its client's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FullScreenAdTest.Engine.class, FullScreenAdTest.Game.class})
public class FullScreenAdTest {
    // Shared by both shadows and compared in order by the assertions. It is synchronized so that
    // entries added off the test thread are not lost, and setUp clears it after the game's launch
    // so only the ad's calls remain.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** What the engine is told about the full-screen ad. */
    @Implements(GLAds.class)
    public static class Engine {
        @Implementation
        protected static void trackEvent(AdEvent e) {
            // Flattens each event into "track type action creative/campaign/location format" so a
            // test compares one string. For example, handleAdData with VIDEO_AD gives ids 7/8/9
            // from its JSON.
            calls.add("track " + e.type + " " + e.action + " " + e.creativeId + "/" + e.campaignId + "/"
                    + e.locationId + " " + e.format);
        }

        @Implementation
        protected static void onFullScreenShown() {
            calls.add("shown");
        }

        @Implementation
        protected static void onFullScreenClosed() {
            calls.add("closed");
        }
    }

    @Implements(JNIBridge.class)
    public static class Game {
        /**
         * Recorded so the tests can see the game resume when the ad closes, before the engine
         * hears "closed".
         */
        @Implementation
        protected static void NativeOnResume() {
            calls.add("game resume");
        }
    }

    // The script's checkBackPressed never runs under Robolectric, so tests that need the back key
    // call it through page().
    static final String PAGE = "<html><body><script>Android.checkBackPressed('true');</script>"
            + "<a href='https://ads.test/offer'>offer</a></body></html>";
    static final String BASE = "https://ads.test/fullscreen/";
    // The ids 7, 8 and 9 reappear as 7/8/9 in every tracked event. With "ad":"video" the events
    // end in 182346, and without it (as in backGoesToThePage...) they end in 182345.
    static final String VIDEO_AD = "{\"creative_id\":7,\"campaign_id\":8,\"location_id\":9,\"ad\":\"video\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;
    // Null until launch() builds the ad activity; tearDown uses it to find an ad still open.
    private ActivityController<GLAdFullScreen> ad;

    @Before
    public void setUp() throws Exception {
        host = new GameHost(folder.newFolder("server"));
        host.launch();
        // launch() leaves started activities queued. Draining them keeps launch(boolean)'s
        // getNextStartedActivity from taking a leftover intent instead of the ad's.
        while (shadowOf(host.main).getNextStartedActivity() != null)
            ;
        calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A test may have closed the ad itself, leaving it destroyed. Only a live ad is finished
        // and closed, so its close callbacks run before the statics below are reset.
        if (ad != null && !ad.get().isDestroyed()) {
            ad.get().finish();
            close();
        }
        set(GLAds.class, "fullScreenState", 0);
        set(GLAdFullScreen.class, "pendingHtml", null);
        GLAdFullScreen.creativeId = GLAdFullScreen.campaignId = GLAdFullScreen.locationId = -1;
        GLAdFullScreen.completed = GLAdFullScreen.skipped = GLAdFullScreen.paused = false;
        GLAdFullScreen.loadDate = GLAdFullScreen.firstShowDate = GLAdFullScreen.lastShowDate = null;
        // The game quits only after the ad is gone, and the parent view is cleared afterwards so
        // no later launchAd finds this test's view.
        host.quit();
        GLAds.setParentView(null);
        host.server.stop();
    }

    /** Calls a static of GLAdFullScreen as the engine does (JNI ignores Java's access). */
    private static Object engine(String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count. Method.invoke unboxes
        // arguments such as true, 3 or 0.5 into the primitive parameters.
        for (Method method : GLAdFullScreen.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Calls the page's "Android" object as the page's script would. */
    private Object page(String name, Object... args) throws Exception {
        // Looks up whatever GLAdFullScreen registered as "Android" on its current WebView. Methods
        // are matched by name alone, so the argument count is checked only by invoke.
        Object android = shadowOf(webView()).getJavascriptInterface("Android");
        for (Method method : android.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(android, args);
            }
        throw new NoSuchMethodException(name);
    }

    // Passes null as the instance, so it works only for static fields, whatever their access.
    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static WebView webView() throws Exception {
        // The WebView is held in a static of GLAdFullScreen. closingTellsTheEngine... shows it is
        // null after the ad closes.
        return (WebView) get(GLAdFullScreen.class, "webView");
    }

    private static String lastPageCall() throws Exception {
        // Robolectric records the javascript: URLs given to loadUrl, so the last one is the
        // activity's latest call into the page.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static int state() throws Exception {
        // 0 once the ad has fully closed; close() polls for it and tearDown writes it back.
        return (Integer) get(GLAds.class, "fullScreenState");
    }

    /** Runs the main looper until the ad's own threads have posted what is awaited. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds, before failing. The
        // sleep gives the ad's other threads time to post to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Starts the activity that launchAd asks for, over the paused game. */
    private GLAdFullScreen launch(boolean landscape) throws Exception {
        // Arguments go in launchAd's order: the page, an empty string, the landscape flag, another
        // empty string, BASE, "none" and false. Only the page, the flag and BASE are asserted on.
        engine("launchAd", PAGE, "", landscape, "", BASE, "none", false);
        // An array so the lambda can hand back the intent it took off the queue.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(host.main).getNextStartedActivity()) != null);
        assertEquals(GLAdFullScreen.class.getName(), started[0].getComponent().getClassName());
        // The game is paused before the ad starts, as Android would do when another activity comes
        // to the front.
        host.controller.pause();
        // setup() runs create, start and resume, so the WebView exists and has been given PAGE
        // when launch returns.
        ad = Robolectric.buildActivity(GLAdFullScreen.class, started[0]).setup();
        return ad.get();
    }

    /** The finishing ad gives way to the game, and its teardown runs. */
    private void close() throws Exception {
        // Android's order for handing the screen back: the ad pauses, the game resumes, then the
        // ad stops and is destroyed. The rest of the close completes later, so state() is polled
        // until it returns to 0.
        ad.pause();
        host.controller.resume();
        ad.stop().destroy();
        until(() -> {
            try {
                return state() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void pageFinished() throws Exception {
        // Fires the client callback that a real page load would. The idle runs what it posts, such
        // as making the view visible and telling the engine "shown".
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), BASE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAdOpensTheAdWithItsPageAndItShowsWhenThePageHasLoaded() throws Exception {
        engine("handleAdData", VIDEO_AD);
        // handleAdData alone already tracks one event, with type 1 and the ids taken from the
        // JSON.
        assertEquals(List.of("track 1 165063 7/8/9 182346"), calls);

        GLAdFullScreen activity = launch(true);

        // true asks for sensor landscape; closingTellsTheEngine... shows false gives sensor
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals(BASE, load.baseUrl);
        assertEquals(PAGE, load.data);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
        // The page stays hidden and the engine hears nothing until onPageFinished.
        assertEquals(View.GONE, webView().getVisibility());
        assertFalse(calls.contains("shown"));

        pageFinished();

        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals("shown", calls.get(calls.size() - 1));
    }

    @Test
    public void backGoesToThePageOnlyWhenThePageAskedForIt() throws Exception {
        engine("handleAdData", "{\"creative_id\":7,\"campaign_id\":8,\"location_id\":9}");
        GLAdFullScreen activity = launch(true);
        pageFinished();

        page("checkBackPressed", "true");
        activity.onBackPressed();
        // While the page holds the back key, back becomes a call into the page and the activity
        // stays open.
        assertEquals("javascript:onBackPressed()", lastPageCall());
        assertFalse(activity.isFinishing());

        page("checkBackPressed", "false");
        // Cleared here so the list below holds only what back and the close produce.
        calls.clear();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        close();

        // Back tracks action 165065 before the game resumes, and the close tracks 165064 after it,
        // followed by "closed".
        assertEquals(List.of("track 3 165065 7/8/9 182345", "game resume", "track 4 165064 7/8/9 182345",
                "closed"), calls);
    }

    @Test
    public void playVideoPlaysTheFileWithItsPosterThenHandsBackToThePage() throws Exception {
        // Left empty: the shadowed VideoView only records the path and never reads the file.
        File video = folder.newFile("ad.mp4");
        File poster = folder.newFile("poster.png");
        try (FileOutputStream out = new FileOutputStream(poster)) {
            // A 64x32 PNG, so the poster can be recognised by its size on the view's background.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        engine("handleAdData", VIDEO_AD);
        GLAdFullScreen activity = launch(true);
        pageFinished();
        calls.clear();

        // The video path, the page functions to call at its end and on back, and the poster path,
        // as the assertions below bear out.
        page("playVideo", video.getPath(), "onVideoEnd", "onVideoBack", poster.getPath());
        VideoView view = (VideoView) get(GLAdFullScreen.class, "videoView");
        ShadowVideoView player = shadowOf(view);
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        Bitmap shown = ((BitmapDrawable) view.getBackground()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(32, shown.getHeight());

        // Reaching the end tracks one event (type 0, action 226049), calls the end function in the
        // page and removes the view.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("track 0 226049 7/8/9 182346"), calls);
        assertEquals("javascript:onVideoEnd()", lastPageCall());
        assertNull(view.getParent());

        page("playVideo", video.getPath(), "onVideoEnd", "onVideoBack", poster.getPath());
        // Each playVideo builds a new VideoView, so it is read from the static again.
        VideoView second = (VideoView) get(GLAdFullScreen.class, "videoView");
        // Back during a video stops it and calls the page's back function. It does not finish the
        // activity.
        activity.onBackPressed();
        assertEquals(ShadowVideoView.STOP, shadowOf(second).getCurrentVideoState());
        assertEquals("javascript:onVideoBack()", lastPageCall());
        assertNull(second.getParent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndFocusReachThePage() throws Exception {
        engine("handleAdData", VIDEO_AD);
        GLAdFullScreen activity = launch(true);
        pageFinished();
        // The WebView's onResume is awaited first, so that the pause check below is about the ad's
        // pause and nothing earlier.
        until(() -> {
            try {
                return shadowOf(webView()).wasOnResumeCalled();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        calls.clear();

        // Focus changes reach the page as onPauseActive and onResumeActive.
        activity.onWindowFocusChanged(false);
        assertEquals("javascript:onPauseActive()", lastPageCall());
        activity.onWindowFocusChanged(true);
        assertEquals("javascript:onResumeActive()", lastPageCall());

        // Pausing the activity tracks action 165064 and pauses the WebView.
        ad.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("track 2 165064 7/8/9 182346"), calls);
        assertTrue(shadowOf(webView()).wasOnPauseCalled());

        // a loss of focus while paused is the pause itself: the page hears nothing more
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertEquals("javascript:onResumeActive()", lastPageCall());
        ad.resume();
    }

    @Test
    public void closingTellsTheEngineAndTheNextAdHasTheBackKey() throws Exception {
        // No handleAdData here, so the ad has no ids and nothing is tracked on cancel.
        launch(false);
        pageFinished();
        page("checkBackPressed", "true");
        calls.clear();

        GLAds.cancelFullScreenAd(true, false);
        close();

        // Cancelling an ad without ids resumes the game and tells the engine "closed", with no
        // track event.
        assertEquals(List.of("game resume", "closed"), calls);
        // Cleared once the game has resumed.
        assertFalse(GLAdFullScreen.paused);
        assertNull(webView());

        // The second ad never calls checkBackPressed, so back finishes it: the first ad's request
        // for the key did not carry over.
        GLAdFullScreen second = launch(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, second.getRequestedOrientation());
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void launchAdWithoutAViewOrOverAnAdDoesNothing() throws Exception {
        ViewGroup game = GLAds.getParentView();
        GLAds.setParentView(null);
        // With no parent view launchAd stores no page and starts no activity.
        engine("launchAd", PAGE, "", true, "", BASE, "none", false);
        assertNull(get(GLAdFullScreen.class, "pendingHtml"));

        GLAds.setParentView(game);
        launch(true);
        // A second launchAd while one ad is open is ignored. No page waits and no activity is
        // requested, as the next two lines show.
        engine("launchAd", "<html>another</html>", "", true, "", BASE, "none", false);

        assertNull(get(GLAdFullScreen.class, "pendingHtml"));
        assertNull(shadowOf(host.main).getNextStartedActivity());
    }

    @Test
    public void theAdActivityWithNoPendingAdFinishesAtOnceAndClosesNothing() throws Exception {
        // Built without launchAd, so there is no page waiting and the activity finishes during
        // create.
        ActivityController<GLAdFullScreen> empty = Robolectric.buildActivity(GLAdFullScreen.class).setup();
        assertTrue(empty.get().isFinishing());

        empty.pause().stop().destroy();
        // finishRequested clears after the destroy, off the test thread, so it is polled.
        until(() -> {
            try {
                return !(Boolean) get(GLAdFullScreen.class, "finishRequested");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // No ad was open, so the engine must not hear "closed".
        assertFalse(calls.contains("closed"));
    }

    @Test
    public void cancelFullScreenAdTracksItsSkipAndClosesAndNoAdShowsUntilClosed() throws Exception {
        engine("handleAdData", VIDEO_AD);
        GLAdFullScreen activity = launch(true);
        pageFinished();
        calls.clear();

        GLAds.cancelFullScreenAd(true, false);
        // The second cancel adds no event: the list holds the first cancel's track only.
        GLAds.cancelFullScreenAd(false, false);

        assertEquals(List.of("track 3 165064 7/8/9 182346"), calls);
        assertTrue(activity.isFinishing());
        // canShow stays false while the ad is finishing and turns true only after close().
        assertEquals(false, engine("canShow"));
        close();
        assertEquals(true, engine("canShow"));
        assertEquals("closed", calls.get(calls.size() - 1));
    }

    @Test
    @Config(qualifiers = "fr-rFR") // a language that writes decimals with a comma
    public void restartAdReloadsThePageAndControllerEventsReachIt() throws Exception {
        launch(true);
        pageFinished();
        // Set so the test can see restartAd clear it.
        GLAdFullScreen.skipped = true;
        calls.clear();

        engine("restartAd");
        // Moves the looper's clock 100 ms forward so that what restartAd posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertFalse(GLAdFullScreen.skipped);
        pageFinished(); // the reloaded page is already shown: the engine hears it once
        assertFalse(calls.contains("shown"));

        engine("OnControllerEvent", 3, 0.5);
        shadowOf(Looper.getMainLooper()).idle();
        // Under French, where %f would give "0,500000", the value still reaches the page with a
        // dot.
        assertEquals("javascript:onControllerEvent(3, 0.500000)", lastPageCall());
    }
}
