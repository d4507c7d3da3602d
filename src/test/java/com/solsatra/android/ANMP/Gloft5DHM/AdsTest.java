/*
 * Drives the ad providers the way the engine does after a launch, with Robolectric shadows
 * standing in for the native side. The Engine shadow replaces BaseAdsProvider's native callbacks
 * and VungleEngine replaces VungleAds's static event hook. Both turn each call into one line in
 * told, and every ad object offered to the engine is also kept in handed so a test can pick it up
 * and show it. Each test starts from a launched GameHost with both lists emptied. tearDown puts
 * the stub SDKs' static switches back before quitting the host and its data server. Work the
 * providers post to the main looper only runs when a test calls idle(), so tests idle before
 * reading told.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solsatra.adsmanager.BaseAdsProvider;
import com.solsatra.adsmanager.IronSource;
import com.solsatra.adsmanager.JavaUtils.Constants.Anchor;
import com.solsatra.adsmanager.UnityAds;
import com.solsatra.adsmanager.Banner.BaseBannerObject;
import com.solsatra.adsmanager.Incentivized.BaseIncentivizedObject;
import com.solsatra.adsmanager.Interstitial.BaseInterstitialObject;
import com.solsatra.adsmanager.OfferWall.BaseOfferWallObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ad providers as the engine drives them after the launch: it creates them, configures them,
 * requests ads and shows the ad objects it is handed. Shadows of BaseAdsProvider's native
 * callbacks and of VungleNotifyEvent stand in for the engine and record what it is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.Engine.class, AdsTest.VungleEngine.class})
public class AdsTest {
    // The engine's callbacks in arrival order, one readable line each. The list is static so the
    // shadow methods can reach it, which is why setUp clears it. It is synchronized so a shadow
    // may add to it from any thread.
    static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    /** The ad objects the engine was handed, latest last. */
    static final List<Object> handed = Collections.synchronizedList(new ArrayList<Object>());

    // Joins the parts with single spaces, so an empty part after the first still adds its
    // separator. For example, "vungle", 3, "" and 11 give "vungle 3  11" with two spaces, which is
    // how the expected lines show an empty placement. StringBuilder writes a null part as "null".
    static void tell(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts)
            line.append(line.length() == 0 ? "" : " ").append(part);
        told.add(line.toString());
    }

    // Each native callback is recorded by name, followed by its arguments after the ignored handle
    // h. The four Available callbacks also keep the ad object, so tests can reach it through
    // last() or handed.
    @Implements(BaseAdsProvider.class)
    public static class Engine {
        @Implementation protected void NativeOnConfigurationSucceeded(long h) { tell("configured"); }
        @Implementation protected void NativeOnConfigurationFailed(long h) { tell("configuration failed"); }
        @Implementation protected void NativeOnPauseGameAudio(long h) { tell("pause audio"); }
        @Implementation protected void NativeOnResumeGameAudio(long h) { tell("resume audio"); }
        @Implementation protected void NativeOnBannerAvailable(long h, BaseBannerObject ad) { handed.add(ad); tell("banner available"); }
        @Implementation protected void NativeOnBannerLoadError(long h, int code, String message) { tell("banner load error", code, message); }
        @Implementation protected void NativeOnBannerOnScreen(long h, String placement, String ad) { tell("banner on screen", placement, ad); }
        @Implementation protected void NativeOnBannerShowError(long h, int code, String placement, String ad) { tell("banner show error", code, placement, ad); }
        @Implementation protected void NativeOnBannerClosed(long h, String placement, String ad) { tell("banner closed", placement, ad); }
        @Implementation protected void NativeOnIncentivizedAvailable(long h, BaseIncentivizedObject ad) { handed.add(ad); tell("incentivized available"); }
        @Implementation protected void NativeOnIncentivizedLoadError(long h, int code, String message) { tell("incentivized load error", code, message); }
        @Implementation protected void NativeOnIncentivizedOnScreen(long h, String placement, String ad) { tell("incentivized on screen", placement, ad); }
        @Implementation protected void NativeOnIncentivizedShowError(long h, int code, String placement, String ad) { tell("incentivized show error", code, placement, ad); }
        @Implementation protected void NativeOnIncentivizedClosed(long h, String placement, String ad) { tell("incentivized closed", placement, ad); }
        @Implementation protected void NativeOnIncentivizedReward(long h, String placement, boolean status, String currency, String amount) { tell("reward", placement, status, currency, amount); }
        @Implementation protected void NativeOnInterstitialAvailable(long h, BaseInterstitialObject ad) { handed.add(ad); tell("interstitial available"); }
        @Implementation protected void NativeOnInterstitialLoadError(long h, int code, String message) { tell("interstitial load error", code, message); }
        @Implementation protected void NativeOnInterstitialOnScreen(long h, String placement, String ad) { tell("interstitial on screen", placement, ad); }
        @Implementation protected void NativeOnInterstitialShowError(long h, int code, String placement, String ad) { tell("interstitial show error", code, placement, ad); }
        @Implementation protected void NativeOnInterstitialClosed(long h, String placement, String ad) { tell("interstitial closed", placement, ad); }
        @Implementation protected void NativeOnOfferWallAvailable(long h, BaseOfferWallObject ad) { handed.add(ad); tell("offer wall available"); }
        @Implementation protected void NativeOnOfferWallLoadError(long h, int code, String message) { tell("offer wall load error", code, message); }
        @Implementation protected void NativeOnOfferWallOnScreen(long h, String placement, String ad) { tell("offer wall on screen", placement, ad); }
        @Implementation protected void NativeOnOfferWallShowError(long h, int code, String placement, String ad) { tell("offer wall show error", code, placement, ad); }
        @Implementation protected void NativeOnOfferWallClosed(long h, String placement, String ad) { tell("offer wall closed", placement, ad); }
    }

    // Bound by class name, like the reflective calls in vungle(). Every event VungleAds reports
    // through its static hook lands in told as a "vungle" line.
    @Implements(className = "com.solsatra.adsmanager.VungleAds")
    public static class VungleEngine {
        @Implementation
        protected static void VungleNotifyEvent(int adType, String placement, int event, int reward, int variation, String rewardType, String adsLocation) {
            // The reward type is wrapped in quotes so that an empty string and a single space stay
            // apart in the line, as in "'' shop" against "' ' shop" in the expected events.
            tell("vungle", adType, placement, event, reward, variation, "'" + rewardType + "'", adsLocation);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        told.clear();
        handed.clear();
        // Each test gets a fresh host whose data server serves from a new temporary folder. It is
        // launched and idled so the plugin's start has run before the test body begins.
        host = new GameHost(folder.newFolder("server"));
        host.launch();
        idle();
    }

    @After
    public void tearDown() {
        // The stub SDKs keep fill, ready placements and finish state in static fields that outlive
        // a test. Resetting them here keeps one test's changes from reaching the next.
        com.ironsource.mediationsdk.IronSource.adsAvailable = true;
        com.unity3d.ads.UnityAds.adsAvailable = true;
        com.unity3d.ads.UnityAds.placements.clear();
        com.unity3d.ads.UnityAds.finishState = com.unity3d.ads.UnityAds.FinishState.COMPLETED;
        com.vungle.warren.Vungle.adsAvailable = true;
        host.quit();
        host.server.stop();
    }

    private static Object adsManager(String name) throws Exception {
        // Reads a static field of AdsManager by name, past its access modifier. get(null) works
        // only because the field is static.
        Field field = Class.forName("com.solsatra.adsmanager.AdsManager").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object javaUtils(String name) throws Exception {
        Field field = Class.forName("com.solsatra.adsmanager.JavaUtils").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The engine's static call into VungleAds. */
    private static void vungle(String name, Object... args) throws Exception {
        // Calls every declared method of VungleAds with this name and argument count on a null
        // receiver, so the methods must be static; if two overloads share a count, both run.
        // Idling afterwards lets posted events reach told before the test looks.
        for (Method method : Class.forName("com.solsatra.adsmanager.VungleAds").getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper up to the current clock, which is where the
        // providers' posted work lands.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T last(Class<T> type) {
        // The most recently handed ad, cast to the wanted kind. It throws if nothing was handed or
        // if the latest object is of another kind.
        return type.cast(handed.get(handed.size() - 1));
    }

    private static RelativeLayout adLayout() throws Exception {
        return (RelativeLayout) adsManager("adLayout");
    }

    private IronSource configuredIronSource() {
        // Configures one placement of each kind and a four-entry flag array {1, 0, 0, 0}, which
        // the tests expect to report "configured". These names come back as the last word of the
        // on-screen and closed lines: "banner", "video", "interstitial" and "wall".
        IronSource ads = new IronSource(1);
        ads.Configure("app-key", "player", new String[] {"banner"}, new String[] {"video"},
                new String[] {"interstitial"}, new String[] {"wall"}, new int[] {1, 0, 0, 0});
        return ads;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void pluginStartPutsTheAdLayerInTheRootLayoutAndSizesTheBanner() throws Exception {
        ViewGroup root = (ViewGroup) adsManager("hostView");

        assertSame(root, adLayout().getParent());
        assertSame(host.main.getWindow().getDecorView(), root.getRootView());
        // At xxhdpi's scale of 3, 960 by 150 pixels is 320 by 50.
        assertEquals(960, javaUtils("banner_width"));
        assertEquals(150, javaUtils("banner_height"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void aScreenOfATabletsSizeGetsTheTabletBanner() throws Exception {
        // A 1280 by 800 dp landscape screen at mdpi's scale of 1 is expected to get 728 by 90
        // instead.
        assertEquals(728, javaUtils("banner_width"));
        assertEquals(90, javaUtils("banner_height"));
    }

    @Test
    public void ironSourceConfiguresAndShowsEachKindOfAd() throws Exception {
        // The first call passes a three-entry flag array and the second an empty app key. The test
        // expects both to fail and only the full configuration from configuredIronSource to
        // succeed.
        new IronSource(1).Configure("app-key", "player", new String[0], new String[0], new String[0], new String[0], new int[3]);
        new IronSource(1).Configure("", "player", new String[0], new String[0], new String[0], new String[0], new int[4]);
        IronSource ads = configuredIronSource();
        assertEquals(List.of("configuration failed", "configuration failed", "configured"), told);
        told.clear();

        ads.RequestBannerInternal();
        idle();
        BaseBannerObject banner = last(BaseBannerObject.class);
        // Showing at (10, 20) from the top-left anchor is expected to make the banner the ad
        // layer's first child, with left margin 10, top margin 20 and aligned to the parent's top.
        banner.ShowInternal(10, 20, Anchor.AD_TOP_LEFT, "menu", "");
        idle();
        RelativeLayout.LayoutParams shown = (RelativeLayout.LayoutParams) adLayout().getChildAt(0).getLayoutParams();
        assertEquals(10, shown.leftMargin);
        assertEquals(20, shown.topMargin);
        assertEquals(RelativeLayout.TRUE, shown.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        // Negative offsets from the bottom-right anchor become positive margins from those edges:
        // (-5, -6) gives right margin 5 and bottom margin 6.
        banner.MoveInternal(-5, -6, Anchor.AD_BOTTOM_RIGHT);
        idle();
        RelativeLayout.LayoutParams moved = (RelativeLayout.LayoutParams) adLayout().getChildAt(0).getLayoutParams();
        assertEquals(5, moved.rightMargin);
        assertEquals(6, moved.bottomMargin);
        assertEquals(RelativeLayout.TRUE, moved.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        banner.CloseInternal();
        idle();
        assertEquals(0, adLayout().getChildCount());
        // a banner destroyed unseen gives its placement back without a word to the engine
        ads.RequestBannerInternal();
        idle();
        last(BaseBannerObject.class).DestroyInternal();
        idle();
        // After the unseen banner is destroyed, a new request is expected to offer another banner,
        // which is the third "banner available" line below.
        ads.RequestBannerInternal();
        idle();
        assertEquals(List.of("banner available", "banner on screen menu banner", "banner closed menu banner",
                "banner available", "banner available"), told);
        told.clear();

        ads.RequestInterstitialInternal();
        // Each full-screen show is expected to sit between "pause audio" and "resume audio". The
        // incentivized one reports a reward line before it closes, carrying the uuid passed to
        // ShowInternal, true, the location and the placement.
        last(BaseInterstitialObject.class).ShowInternal("level_end", "");
        idle();
        ads.RequestIncentivizedInternal();
        last(BaseIncentivizedObject.class).ShowInternal("shop", "server", "uuid-7", "pass");
        idle();
        ads.RequestOfferWallInternal();
        last(BaseOfferWallObject.class).ShowInternal("offers", "");
        idle();

        assertEquals(List.of("interstitial available", "pause audio", "interstitial on screen level_end interstitial",
                "interstitial closed level_end interstitial", "resume audio",
                "incentivized available", "pause audio", "incentivized on screen shop video",
                "reward uuid-7 true shop video", "incentivized closed shop video", "resume audio",
                "offer wall available", "pause audio", "offer wall on screen offers wall",
                "offer wall closed offers wall", "resume audio"), told);
    }

    @Test
    public void ironSourceWithoutFillReportsTheLoadAndShowErrors() throws Exception {
        IronSource ads = configuredIronSource();
        // The interstitial is loaded while there is still fill, so it is the later show, not the
        // load, that meets the missing fill.
        ads.RequestInterstitialInternal();
        BaseInterstitialObject interstitial = last(BaseInterstitialObject.class);
        told.clear();
        // From here on, the stub IronSource has no fill until it is switched back two requests
        // later.
        com.ironsource.mediationsdk.IronSource.adsAvailable = false;

        ads.RequestBannerInternal();
        idle();
        // The failed show is still expected to be wrapped in "pause audio" and "resume audio",
        // with its error placed between them.
        interstitial.ShowInternal("level_end", "");
        idle();
        ads.RequestInterstitialInternal();
        com.ironsource.mediationsdk.IronSource.adsAvailable = true;
        ads.RequestInterstitialInternal();

        // the failed load tells the engine nothing and gives the placement back for the next request
        assertEquals(List.of("banner load error 509 banner", "pause audio",
                "interstitial show error 509 level_end interstitial", "resume audio",
                "interstitial available"), told);
    }

    @Test
    public void unityAdsOffersItsReadyPlacementsAsConfiguredAndRewardsCompletedViews() throws Exception {
        // The stub SDK reports these three placement names as ready.
        com.unity3d.ads.UnityAds.placements.addAll(List.of("rewardedVideo", "bonusVideo", "video"));
        // An empty game id is expected to fail configuration. The second call offers its two
        // incentivized placements and then its interstitial, so handed holds them at indexes 0, 1
        // and 2 in that order.
        new UnityAds(2).Configure("", new String[0], new String[0], true, false, false);
        new UnityAds(2).Configure("game-id", new String[] {"rewardedVideo", "bonusVideo"}, new String[] {"video"}, true, false, false);
        idle();
        assertEquals(List.of("configuration failed", "configured", "incentivized available",
                "incentivized available", "interstitial available"), told);
        told.clear();

        ((BaseIncentivizedObject) handed.get(0)).ShowInternal("shop", "user", "uuid-1", "");
        idle();
        // With a skipped finish, the second view's reward line carries false where the first
        // carried true.
        com.unity3d.ads.UnityAds.finishState = com.unity3d.ads.UnityAds.FinishState.SKIPPED;
        ((BaseIncentivizedObject) handed.get(1)).ShowInternal("shop", "user", "uuid-2", "");
        idle();
        ((BaseInterstitialObject) handed.get(2)).ShowInternal("level_end", "");
        idle();

        assertEquals(List.of("pause audio", "incentivized on screen shop rewardedVideo",
                "reward uuid-1 true shop rewardedVideo", "incentivized closed shop rewardedVideo", "resume audio",
                "pause audio", "incentivized on screen shop bonusVideo",
                "reward uuid-2 false shop bonusVideo", "incentivized closed shop bonusVideo", "resume audio",
                "pause audio", "interstitial on screen level_end video", "interstitial closed level_end video",
                "resume audio"), told);
    }

    @Test
    public void vungleLoadsAndShowsIncentivizedAndInterstitialAds() throws Exception {
        // Each call goes through vungle(), which idles the looper, so every call's events are in
        // told before the next call is made.
        vungle("Configure", "vungle-app", "player", true);
        vungle("LoadIncentivized", "VID", "shop");
        vungle("ShowIncentivized", "VID", "shop", "uuid-1");
        vungle("LoadInterstitial", "INT", "level_end");
        vungle("ShowInterstitial", "INT", "level_end");

        // The incentivized user id is expected to join the player, the location and the uuid with
        // "|".
        assertEquals("player|shop|uuid-1", com.vungle.warren.Vungle.incentivizedUserId);
        // The first line, with an empty placement and an empty location, is the event for the
        // Configure call.
        assertEquals(List.of("vungle 3  11 0 0 ' ' ",
                "vungle 3 VID 0 0 0 '' shop", "vungle 3 VID 5 0 0 ' ' shop", "vungle 3 VID 1 0 0 ' ' shop",
                "vungle 3 VID 6 0 0 '' shop", "vungle 3 VID 4 0 0 ' ' shop",
                "vungle 1 INT 0 0 0 '' level_end", "vungle 1 INT 5 0 0 ' ' level_end",
                "vungle 1 INT 1 0 0 ' ' level_end", "vungle 1 INT 4 0 0 ' ' level_end"), told);
    }

    @Test
    public void vungleAnswersErrorsForAdsNeverLoadedOrNotConfigured() throws Exception {
        vungle("Configure", "vungle-app", "player", true);
        vungle("LoadIncentivized", "VID", "shop");
        // a new configuration drops the placements loaded before, while the SDK keeps their ads
        vungle("Configure", "vungle-app", "player", true);
        told.clear();
        // Without fill, the interstitial load is expected to report a single event. Showing a
        // placement that was never loaded is expected to report two.
        com.vungle.warren.Vungle.adsAvailable = false;
        vungle("LoadInterstitial", "INT", "level_end");
        vungle("ShowInterstitial", "NEVER", "level_end");
        com.vungle.warren.Vungle.adsAvailable = true;
        // The incentivized placement loaded before the second Configure is expected to report
        // three events, the last two with an empty location.
        vungle("ShowIncentivized", "VID", "shop", "uuid-1");

        assertEquals(List.of("vungle 1 INT 10 0 0 '' level_end",
                "vungle 1 NEVER 5 0 0 ' ' level_end", "vungle 1 NEVER 2 0 0 ' ' level_end",
                "vungle 3 VID 5 0 0 ' ' shop", "vungle 3 VID 2 0 0 ' ' ", "vungle 3 VID 2 0 0 ' ' "), told);
    }

    // The rules the providers share (BaseAdsProvider and the ad objects)

    @Test
    public void aRequestThatThrowsReportsItsLoadError() {
        // Same placements as configuredIronSource, but with a one-entry flag array. Each of the
        // four requests below is then expected to report a load error with the message "exception"
        // instead of offering an ad.
        IronSource ads = new IronSource(1);
        ads.Configure("app-key", "player", new String[] {"banner"}, new String[] {"video"},
                new String[] {"interstitial"}, new String[] {"wall"}, new int[] {1});
        told.clear();

        ads.RequestBannerInternal();
        ads.RequestInterstitialInternal();
        ads.RequestIncentivizedInternal();
        ads.RequestOfferWallInternal();

        assertEquals(List.of("banner load error 8888 exception", "interstitial load error 8888 exception",
                "incentivized load error 8888 exception", "offer wall load error 8888 exception"), told);
    }

    @Test
    public void aBannerIgnoresCloseAndMoveOffScreenAndASecondShowOnScreen() throws Exception {
        IronSource ads = configuredIronSource();
        ads.RequestBannerInternal();
        idle();
        // The banner is loaded but not shown, and told is cleared so that only what follows is
        // checked.
        BaseBannerObject banner = last(BaseBannerObject.class);
        told.clear();

        // Move and close before any show are expected to tell the engine nothing and leave the ad
        // layer empty.
        banner.MoveInternal(30, 40, Anchor.AD_CENTER);
        banner.CloseInternal();
        idle();
        banner.ShowInternal(10, 20, Anchor.AD_TOP_LEFT, "menu", "");
        idle();
        // A second show while the banner is on screen is expected to be ignored. The layer keeps
        // one child with left margin 10, and no second on-screen line appears.
        banner.ShowInternal(50, 60, Anchor.AD_TOP_RIGHT, "shop", "");
        idle();

        assertEquals(List.of("banner on screen menu banner"), told);
        assertEquals(1, adLayout().getChildCount());
        assertEquals(10, ((RelativeLayout.LayoutParams) adLayout().getChildAt(0).getLayoutParams()).leftMargin);
    }
}
