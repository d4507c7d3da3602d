/*
 * Tests the HTML popup layer the engine drives through PopUpsBridgeClass's static calls after a
 * normal launch. show() inits the popups, sizes them and loads a page written to the temporary
 * folder. The tests then call the WebViewClient that PopUpsManager installed, to stand in for the
 * page's load, error, navigation and crash events. What the engine would be told arrives in calls
 * through the Engine shadow. tearDown quits, clears MainActivityMSDuo.instance2 and nulls
 * PopUpsManager's singleton, so each test builds a fresh manager.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.popupslib.PopUpsBridgeClass;
import com.solsatra.popupslib.PopUpsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * HTML popups over the game, driven as the engine drives them through PopUpsBridgeClass after a
 * launch. Robolectric's WebView loads no page and runs no script, so the tests fire the page's
 * client callbacks themselves; the engine's side is recorded by shadows of the native callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PopupsTest.Engine.class})
public class PopupsTest {
    // One entry per native callback, in call order, formatted by the shadow below.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    // Replaces the five native callbacks so view states, errors, evaluation results, asset
    // tracking and screen-size changes land in calls.
    @Implements(PopUpsBridgeClass.class)
    public static class Engine {
        @Implementation
        protected static void nativeOnViewState(int state) {
            calls.add("view state " + state);
        }

        @Implementation
        protected static void nativeOnErrorMessage(int error) {
            calls.add("error " + error);
        }

        @Implementation
        protected static void nativeOnJavaScriptEvaluation(String response, long marker) {
            // The marker is the id the engine passed to EvaluateJavascript, so the entry pairs a
            // result with its request, for example "evaluation 7 42".
            calls.add("evaluation " + marker + " " + response);
        }

        @Implementation
        protected static void nativeOnAssetTracking(String asset) {
            calls.add("asset " + asset);
        }

        @Implementation
        protected static void nativeOnScreenSizeChanged(int orientation) {
            calls.add("screen size " + orientation);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;
    private String page;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        host = new GameHost(folder.newFolder("server"));
        File html = new File(folder.getRoot(), "popup/index.html");
        GameHost.write(html, "<html><body><a href=\"https://example.com/offer\">offer</a></body></html>");
        page = "file://" + html.getPath();
    }

    @After
    public void tearDown() throws Exception {
        if (host.controller != null)
            host.quit();
        // Clears the MSDuo activity reference that the Surface Duo test leaves behind.
        MainActivityMSDuo.instance2 = null;
        host.server.stop();
        // instance is not reachable from here; nulling it makes the next GetInstance build a new
        // manager.
        Field instance = PopUpsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The engine's show after a launch: the popup's page at the given place and size. */
    private WebView show() {
        host.launch();
        // InitPopUps must come before ShowPopUpsView; without it, show answers 6, as another test
        // checks.
        assertTrue(PopUpsBridgeClass.InitPopUps());
        PopUpsBridgeClass.SetPopUpsViewSize(40, 30, 400, 300);
        // 0 is the success answer; the view stays hidden until the page finishes.
        assertEquals(0, PopUpsBridgeClass.ShowPopUpsView(page));
        return webView();
    }

    private WebView webView() {
        // The WebView is read from a private field of the manager's view component.
        return (WebView) field(PopUpsManager.GetInstance().getViewComponent(), "webView");
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or unreadable field into a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static WebViewClient client(WebView view) {
        // The client PopUpsManager set on the view, whose callbacks the tests fire in place of a
        // real page load.
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void aShownPopupLiesOverTheGameAtItsPlaceAndTellsTheEngine() {
        WebView view = show();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The view stays GONE until onPageFinished, so a half-loaded page is never shown.
        assertEquals(View.GONE, view.getVisibility());
        ViewGroup container = (ViewGroup) view.getParent();
        ViewGroup root = (ViewGroup) container.getParent();
        // The container is added as the root's last child, so it is drawn over the game.
        assertSame(root.getChildAt(root.getChildCount() - 1), container);
        int children = root.getChildCount();
        // Position is applied as the container's padding and size as the WebView's layout params:
        // 40,30 and 400x300 here.
        assertEquals(40, container.getPaddingLeft());
        assertEquals(30, container.getPaddingTop());
        assertEquals(400, view.getLayoutParams().width);
        assertEquals(300, view.getLayoutParams().height);

        client(view).onPageStarted(view, page, null);
        client(view).onPageFinished(view, page);

        // A finished page makes the view visible and reports state 2, which PopUpsViewState also
        // answers.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(List.of("view state 2"), calls);
        assertEquals(2, PopUpsBridgeClass.PopUpsViewState());
        assertTrue(PopUpsManager.IsPopupShow());

        // Hiding reports state 1 and sets the view back to GONE.
        PopUpsBridgeClass.HidePopUpsView();
        assertEquals(List.of("view state 2", "view state 1"), calls);
        assertFalse(PopUpsManager.IsPopupShow());
        assertEquals(View.GONE, webView().getVisibility());

        // Destroying detaches the container from the root, drops the view component and makes the
        // state −1.
        PopUpsBridgeClass.DestroyPopUps();
        assertNull(PopUpsManager.GetInstance().getViewComponent());
        assertNull(container.getParent());
        assertEquals(children - 1, root.getChildCount());
        assertEquals(-1, PopUpsBridgeClass.PopUpsViewState());

        // A hide after destroy reaches no view, so no state is sent.
        PopUpsBridgeClass.HidePopUpsView();
        assertEquals(List.of("view state 2", "view state 1"), calls);
    }


    @Test
    public void scriptRunsInThePageAndAnEvaluationAnswersWithItsId() {
        WebView view = show();
        calls.clear();

        PopUpsBridgeClass.CallJavascript("startOffer()");
        // CallJavascript is fire-and-forget: a javascript: URL is loaded and no result comes back.
        assertEquals("javascript:startOffer()", shadowOf(view).getLastLoadedUrl());

        // EvaluateJavascript is posted to the main thread, so it runs only after the looper idles.
        // Its callback reports the value with the caller's marker.
        PopUpsBridgeClass.EvaluateJavascript("score()", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:score()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        assertEquals(List.of("evaluation 7 42"), calls);

        // an evaluation still queued when the popup is destroyed is dropped
        PopUpsBridgeClass.EvaluateJavascript("score()", 8);
        // Destroy runs before the queued evaluation, and the calls list stays unchanged, which
        // shows the evaluation never reported anything.
        PopUpsBridgeClass.DestroyPopUps();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("evaluation 7 42"), calls);
    }

    @Test
    public void aShowBeforeInitPopUpsAnswersAndReportsItsError() {
        host.launch();

        // The error code is both returned and sent to the engine, and no popup shows.
        assertEquals(6, PopUpsBridgeClass.ShowPopUpsView(page));
        assertEquals(List.of("error 6"), calls);
        assertFalse(PopUpsManager.IsPopupShow());
    }

    @Test
    public void aPageThatFailsIsReportedAndHidesAShownPopup() {
        WebView view = show();
        client(view).onPageStarted(view, page, null);
        client(view).onPageFinished(view, page);
        calls.clear();

        // A load error after the page is shown reports −1, then hides the popup and reports state
        // 1.
        client(view).onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", page);

        assertEquals(List.of("error -1", "view state 1"), calls);
        assertFalse(PopUpsManager.IsPopupShow());
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void aPageThatFailsBeforeItFinishesNeverShows() {
        WebView view = show();

        client(view).onPageStarted(view, page, null);
        // An error before the finish keeps the later onPageFinished from showing the view. Only
        // the error is reported.
        client(view).onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", page);
        client(view).onPageFinished(view, page);

        assertEquals(List.of("error -1"), calls);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void aNavigationOrARendererCrashHidesThePopupAndIsTracked() {
        WebView view = show();
        client(view).onPageStarted(view, page, null);
        client(view).onPageFinished(view, page);
        calls.clear();

        // Any navigation is overridden (true). The popup hides first, then the target URL is sent
        // for asset tracking.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "https://example.com/offer"));
        assertEquals(List.of("view state 1", "asset https://example.com/offer"), calls);
        assertFalse(PopUpsManager.IsPopupShow());

        calls.clear();
        // The view is read again after the hide, and its client handles a renderer crash the same
        // way, tracking "Crash:".
        view = webView();
        assertTrue(client(view).onRenderProcessGone(view, null));
        assertEquals(List.of("view state 1", "asset Crash:"), calls);
    }

    @Test
    @Config(qualifiers = "fr-rFR") // a language that writes decimals with a comma
    public void backKeyControllerColourBrowserAndScreenSizeReachTheirTargets() {
        WebView view = show();
        MainActivity main = host.main;

        // The back key is not consumed (false), but the shown page is sent redir('exit:').
        assertFalse(PopUpsManager.handleBackKey());
        assertEquals("javascript:redir('exit:');", shadowOf(view).getLastLoadedUrl());

        // The event id and a value with six decimals are passed to the page's onControllerEvent.
        PopUpsBridgeClass.OnControllerEvent(3, 0.5);
        assertEquals("javascript:onControllerEvent(3, 0.500000)", shadowOf(view).getLastLoadedUrl());

        // Arguments are alpha, red, green, blue, in Color.argb order.
        PopUpsBridgeClass.SetBackgroundColor(255, 10, 20, 30);
        assertEquals(Color.argb(255, 10, 20, 30), shadowOf(view).getBackgroundColor());

        // The URL opens outside the popup as an ACTION_VIEW intent started from MainActivity.
        PopUpsBridgeClass.OpenBrowser("https://example.com/news");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/news"), browser.getData());

        PopUpsBridgeClass.onScreenSizeChanged();
        // The reported value is the current configuration's orientation.
        assertEquals(List.of("screen size " + main.getResources().getConfiguration().orientation), calls);
    }

    @Test
    public void theBackKeySendsNothingToAHiddenPopup() {
        show();
        PopUpsBridgeClass.HidePopUpsView();
        WebView view = webView();

        // With the popup hidden, the view read after hiding has no loaded URL, so the back key
        // sent nothing to it.
        assertFalse(PopUpsManager.handleBackKey());
        assertNull(shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aNewSizeMovesAShownPopup() {
        WebView view = show();
        ViewGroup root = (ViewGroup) view.getParent().getParent();

        // Resizing a shown popup keeps the container under the same root and applies the new
        // padding and size straight away.
        PopUpsBridgeClass.SetPopUpsViewSize(10, 20, 200, 100);

        ViewGroup container = (ViewGroup) view.getParent();
        assertSame(root, container.getParent());
        assertEquals(10, container.getPaddingLeft());
        assertEquals(20, container.getPaddingTop());
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
    }

    @Test
    public void onASurfaceDuoAConfigurationChangeLaysOutTheShownPopup() throws Exception {
        // Launched as MainActivityMSDuo with no hinge, the placement is fitted to the screen
        // rather than used as given.
        MainActivityMSDuo duo = host.launchDuo(null);

        assertTrue(PopUpsBridgeClass.InitPopUps());
        PopUpsBridgeClass.SetPopUpsViewSize(100, 50, 800, 600);
        assertEquals(0, PopUpsBridgeClass.ShowPopUpsView(page));
        WebView view = webView();
        client(view).onPageStarted(view, page, null);
        client(view).onPageFinished(view, page);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = (ViewGroup) view.getParent();
        // the placement's margins and shape, fitted to the 320x470 screen
        assertEquals(List.of(32, 13, 256, 192), List.of(container.getPaddingLeft(), container.getPaddingTop(),
                view.getLayoutParams().width, view.getLayoutParams().height));

        // Landscape is applied as a configuration change on the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange();

        // The same activity handles the change; it is not recreated.
        assertSame(duo, MainActivityMSDuo.instance2);
        // turned to 470x320, centred in height
        assertEquals(List.of(47, 19, 376, 282), List.of(container.getPaddingLeft(), container.getPaddingTop(),
                view.getLayoutParams().width, view.getLayoutParams().height));
    }
}
