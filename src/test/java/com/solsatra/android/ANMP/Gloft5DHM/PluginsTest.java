/*
 * Drives the plugin code as the game runs it, using Robolectric. Each test launches MainActivity
 * through GameHost, or starts it with a crafted intent, then calls a plugin's static entry points
 * or steps the lifecycle. It then checks the dialogs, proxy settings, clipboard, audio focus and
 * push data that result. Three shadows replace native methods, so what would reach the engine is
 * appended to the shared lists calls and music, which setUp empties and the tests compare in
 * order. tearDown puts back the proxy properties and default ProxySelector saved in setUp and
 * resets plugin statics, so no test sees another's values.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AdBlockerPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtilsPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AudioFocusListener;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.ClipboardPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.ProxySelectorWrapper;
import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.SimplifiedAndroidUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The plugins' jobs, each from the plugin host after a launch through MainActivity or from the
 * static call the engine makes. Shadows of the native methods record what the engine is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PluginsTest.Engine.class, PluginsTest.UtilsEngine.class, PluginsTest.PushEngine.class})
public class PluginsTest {
    // Static so the static shadow methods can append to it. Each entry is one engine call as the
    // shadow formats it, and tests compare the whole list, so order and count both matter.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // Every value the engine was given by NativeUserMusicIsPlaying, in the order given.
    static final List<Boolean> music = Collections.synchronizedList(new ArrayList<Boolean>());

    // Stands in for JNIBridge's native music report, so it reaches the music list instead of
    // native code.
    @Implements(JNIBridge.class)
    public static class Engine {
        @Implementation
        protected static void NativeUserMusicIsPlaying(boolean playing) {
            music.add(playing);
        }
    }

    @Implements(AndroidUtilsPlugin.class)
    public static class UtilsEngine {
        @Implementation
        protected static void requestRedeemCode(int i) {
            // The stored code is read when the engine is told, so the entry shows which code was
            // kept at that moment; for example "redeem 0 GIFT2024" after a cancel.
            calls.add("redeem " + i + " " + AndroidUtilsPlugin.getRedeemCode());
        }

        @Implementation
        protected static void onCallCheckForFreeSpace() {
            // Reads the disk error flag at the moment of the check, which shows whether dismissing
            // the alert cleared the flag before asking the engine to check again.
            calls.add("check free space " + AndroidUtilsPlugin.GetDiskErrorStatus());
        }
    }

    // Records reset, tracking and registration calls as single strings, for example "2 Sale today"
    // or "registration {...}".
    @Implements(SimplifiedAndroidUtils.class)
    public static class PushEngine {
        @Implementation
        protected static void nativeResetPNDataTracking() {
            calls.add("reset");
        }

        @Implementation
        protected static void nativeSendPNDataToTracking(int type, String data) {
            calls.add(type + " " + data);
        }

        @Implementation
        protected static void nativeSendRegistrationData(String data) {
            calls.add("registration " + data);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;
    // savedProxy is indexed in step with proxyProperties; a null entry means that property was
    // unset before the test.
    private final String[] proxyProperties = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private final String[] savedProxy = new String[4];
    private ProxySelector savedSelector;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        music.clear();
        for (int i = 0; i < 4; i++)
            savedProxy[i] = System.getProperty(proxyProperties[i]);
        savedSelector = ProxySelector.getDefault();
        // Each test gets a fresh folder under the rule's temporary root for GameHost's server;
        // that server is stopped in tearDown.
        host = new GameHost(folder.newFolder("server"));
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test already quit and cleared it, as the audio focus tests do,
        // so quit is not run twice.
        if (host.controller != null)
            host.quit();
        host.server.stop();
        for (int i = 0; i < 4; i++) {
            // An unset property is cleared rather than set, because System.setProperty throws
            // NullPointerException on a null value.
            if (savedProxy[i] == null)
                System.clearProperty(proxyProperties[i]);
            else
                System.setProperty(proxyProperties[i], savedProxy[i]);
        }
        ProxySelector.setDefault(savedSelector);
        // Zero makes the next test's first isBackKeyReady call succeed, as the back-key test
        // expects.
        AndroidUtilsPlugin.lastBackKeyTime = 0;
        AndroidUtilsPlugin.isUserMusicPlaying = false;
        // redeemCode is not reachable from here, so reflection sets it back to an empty code.
        Field redeemCode = AndroidUtilsPlugin.class.getDeclaredField("redeemCode");
        redeemCode.setAccessible(true);
        redeemCode.set(null, "");
        ClipboardPlugin.clipboardText = null;
        // A fresh Bundle drops the push extras a push launch stored, so they cannot reach the next
        // test's launch.
        SimplifiedAndroidUtils.pnData = new Bundle();
        SimplifiedAndroidUtils.shouldResetPNTracking = false;
    }

    /** GameHost.launch's steps, MainActivity started by the given intent instead of the launcher's. */
    private MainActivity launch(Intent start) {
        return host.launch(Robolectric.buildActivity(MainActivity.class, start));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due; with 0
        // it only runs what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pauseAndResume() {
        host.controller.pause();
        host.controller.resume();
    }

    /** The texts that a view shows, in the order of its tree. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Buttons are TextViews too, so button labels such as "OK" are collected along with the
        // title and message.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        // Pre-order walk, so a parent's own text comes before its children's.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static AlertDialog latestDialog() {
        // Runs queued main-thread work first, so a dialog shown through a posted task exists
        // before it is looked up.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click handler, such as the engine callback, run before the
        // test checks calls.
        idle(0);
    }

    // Depth-first search that returns the first EditText found, or null when the tree has none.
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // 1. AndroidUtilsPlugin

    @Test
    public void redeemCodeDialogHandsTheTypedCodeToTheEngine() {
        host.launch();
        // Cleared after the launch so only the redeem dialog's calls are compared.
        calls.clear();

        AndroidUtilsPlugin.ShowRedeemCode("Redeem", "Type your code", "OK");
        AlertDialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(List.of("Redeem", "Type your code", "OK")));
        editText(dialog.getWindow().getDecorView()).setText("GIFT2024");
        // Confirming sends status 1 with the typed code: "redeem 1 GIFT2024".
        click(dialog);
        AndroidUtilsPlugin.ShowRedeemCode("Redeem", "Type your code", "OK");
        // Cancelling the second dialog sends status 0 and keeps the code from the first, giving
        // "redeem 0 GIFT2024". The plugin's currentDialog is then null.
        latestDialog().cancel();
        idle(0);

        assertEquals(List.of("redeem 1 GIFT2024", "redeem 0 GIFT2024"), calls);
        assertEquals("GIFT2024", AndroidUtilsPlugin.getRedeemCode());
        assertNull(AndroidUtilsPlugin.currentDialog);
    }

    @Test
    public void diskAlertShowsWhileTheErrorLastsAndEitherDismissalChecksTheSpaceAgain() {
        host.launch();
        calls.clear();

        AndroidUtilsPlugin.showAlertAndroid("No space", "Free some space", "Retry");
        AlertDialog dialog = latestDialog();
        // Showing the alert raises the disk error flag, and it stays raised until the alert is
        // dismissed.
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(List.of("No space", "Free some space", "Retry")));
        assertTrue(AndroidUtilsPlugin.GetDiskErrorStatus());
        // A positive click clears the flag before the free-space check runs, so the shadow records
        // "check free space false".
        click(dialog);
        assertFalse(AndroidUtilsPlugin.GetDiskErrorStatus());
        AndroidUtilsPlugin.showAlertAndroid("No space", "Free some space", "Retry");
        assertTrue(AndroidUtilsPlugin.GetDiskErrorStatus());
        // Cancelling works the same way as the button: flag cleared, then the same check, which is
        // why both entries read false.
        latestDialog().cancel();
        idle(0);

        assertFalse(AndroidUtilsPlugin.GetDiskErrorStatus());
        assertEquals(List.of("check free space false", "check free space false"), calls);
    }

    @Test
    public void restartAlertsOnlyButtonLaunchesTheInstaller() {
        MainActivity main = host.launch();

        AndroidUtilsPlugin.showRestartAlert("Restart", "New content", "OK");
        AlertDialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(List.of("Restart", "New content", "OK")));
        // A back press does not close the restart alert; only its button does.
        dialog.onBackPressed();
        idle(0);
        assertTrue(dialog.isShowing());
        click(dialog);

        // The button starts GameInstaller for a result with the DLC_ONLY download type and
        // finishes MainActivity.
        Intent installer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GameInstaller.class.getName(), installer.getComponent().getClassName());
        assertEquals(GameInstaller.DownloadType.DLC_ONLY.getValue(), installer.getIntExtra("downloadType", -1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void preferencesAndTheCrashFlagOutliveTheLaunch() {
        host.launch();
        // An unknown key reads back as an empty string, and the crash flag starts false.
        assertEquals("", AndroidUtilsPlugin.getStringPreference("profile"));
        assertFalse(AndroidUtilsPlugin.getCrashValue());
        AndroidUtilsPlugin.saveStringPreference("profile", "player one");
        AndroidUtilsPlugin.setCrashValue(true);
        // The values survive quit and relaunch, so they are persisted rather than held only in
        // memory.
        host.quit();

        host.launch();

        assertEquals("player one", AndroidUtilsPlugin.getStringPreference("profile"));
        assertTrue(AndroidUtilsPlugin.getCrashValue());
    }

    @Test
    public void backKeyIsRefusedWithinTheDelayAndMusicIsReadFromTheAudioManager() {
        host.launch();

        // Worked trace with delay D: true at t0, restarting the timer. At t0+D−1 the answer is
        // false, and a refused call does not restart the timer. At t0+D it is true again, and an
        // immediate second call is false because that success restarted the timer.
        assertTrue(AndroidUtilsPlugin.isBackKeyReady());
        idle(AndroidUtilsPlugin.backKeyDelayMs - 1);
        assertFalse(AndroidUtilsPlugin.isBackKeyReady());
        idle(1);
        assertTrue(AndroidUtilsPlugin.isBackKeyReady());
        assertFalse(AndroidUtilsPlugin.isBackKeyReady());

        // The music state comes from AudioManager.isMusicActive at the time
        // updateIsUserMusicPlaying is called.
        shadowOf((AudioManager) host.main.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        AndroidUtilsPlugin.updateIsUserMusicPlaying();
        assertTrue(AndroidUtilsPlugin.getIsUserMusicPlaying());
    }

    // 2. AdBlockerPlugin

    @Test
    public void withAProxyConnectionsGoDirect() {
        // Proxy properties set before launch make the plugin install its wrapper during the
        // launch.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");

        host.launch();
        ProxySelector selector = ProxySelector.getDefault();
        // A pause and resume must keep the same wrapper in place rather than stacking a new one.
        pauseAndResume();

        assertTrue(selector instanceof ProxySelectorWrapper);
        assertSame(selector, ProxySelector.getDefault());
        // The wrapper answers NO_PROXY for any URI, so game traffic goes direct despite the system
        // proxy.
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://game.invalid/data")));
        // Details are host, port, then a third entry that is null here.
        assertArrayEquals(new String[]{"127.0.0.1", "8888", null}, AdBlockerPlugin.getProxyDetails());
    }

    @Test
    public void withoutAProxyNothingIsPutInPlaceUntilOneAppears() {
        System.clearProperty("http.proxyHost");
        host.launch();
        // With no proxy host, details are null and the default selector stays the one saved before
        // launch.
        assertNull(AdBlockerPlugin.getProxyDetails());
        assertSame(savedSelector, ProxySelector.getDefault());

        System.setProperty("http.proxyHost", "127.0.0.1");
        // The check is repeated on resume, so a proxy set after launch is picked up then.
        pauseAndResume();

        assertTrue(ProxySelector.getDefault() instanceof ProxySelectorWrapper);
    }

    @Test
    public void setProxyForWebviewClearsTheProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        MainActivity main = host.launch();

        AdBlockerPlugin.setProxyForWebview(new WebView(main));

        // Clearing writes host "" and port "0", both into the details and into the https system
        // properties.
        assertArrayEquals(new String[]{"", "0", null}, AdBlockerPlugin.getProxyDetails());
        assertEquals("", System.getProperty("https.proxyHost"));
        assertEquals("0", System.getProperty("https.proxyPort"));
    }

    // 3. AudioListenerPlugin

    @Test
    public void withoutUserMusicTheGameTakesTheFocusAndGivesItBackOnPause() {
        // Shadow of the application context's AudioManager, the one whose focus requests the
        // plugin records.
        ShadowAudioManager audio = shadowOf((AudioManager) FrameworkApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
        host.launch();
        // Launching without user music requests focus with the plugin's AudioFocusListener.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertTrue(listener instanceof AudioFocusListener);

        // Loss and gain are fired by hand; with the launch they produce the reports false, true,
        // false in the music list.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.quit();
        // Cleared so tearDown does not quit a second time.
        host.controller = null;

        assertEquals(List.of(false, true, false), music);
        // Quitting abandons focus with the same listener that requested it.
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void whileUserMusicPlaysTheFocusIsNeitherTakenNorGivenBack() {
        ShadowAudioManager audio = shadowOf((AudioManager) FrameworkApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
        // With music already active at launch, the game reports true once and never touches focus.
        audio.setIsMusicActive(true);

        host.launch();
        host.quit();
        host.controller = null;

        assertEquals(List.of(true), music);
        assertNull(audio.getLastAudioFocusRequest());
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    // 4. ClipboardPlugin

    @Test
    public void copiedTextIsPastedBackAndAnEmptyClipboardGivesEmptyText() {
        MainActivity main = host.launch();
        // An empty clipboard pastes as an empty string, not null.
        assertEquals("", ClipboardPlugin.PasteFromClipboard());

        ClipboardPlugin.CopyToClipboard("friend code 1234");
        // Copying is posted to the main thread, so the queue must run before pasting.
        idle(0);

        assertEquals("friend code 1234", ClipboardPlugin.PasteFromClipboard());
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", ClipboardPlugin.PasteFromClipboard());
    }

    // 5. PushNotificationPlugin

    private static Intent push() {
        // A push launch intent: subject and subject_en, the launch flag, an id, and the promodata
        // and index that make up the registration data.
        return new Intent(Intent.ACTION_MAIN).putExtra("subject", "Sale").putExtra("subject_en", "Sale today")
                .putExtra("pn_launch_game", "1").putExtra("id", "42").putExtra("promodata", "spring")
                .putExtra("index", "3");
    }

    @Test
    public void aPushLaunchSendsItsReferrerAndRegistrationToTheEngine() {
        launch(push());

        // Type 2 carries subject_en over subject. Registration is JSON of promodata and index,
        // with index parsed to the number 3.
        assertEquals(List.of("2 Sale today", "registration {\"promodata\":\"spring\",\"index\":3}"), calls);
    }

    @Test
    public void aPushOfAGroupIsOfTypeOneAndAMalformedNumberSendsNothing() {
        // A group id makes the referrer type 1. Without subject_en, the plain subject "Sale" is
        // sent.
        Intent group = push().putExtra("pn_group_ID", "g7");
        group.removeExtra("subject_en");
        launch(group);
        assertEquals("1 Sale", calls.get(0));
        host.quit();
        calls.clear();

        // An index that cannot be parsed as a number stops the whole send, so not even the
        // referrer reaches the engine.
        launch(push().putExtra("index", "third"));

        assertEquals(List.of(), calls);
    }

    @Test
    public void aLinkLaunchResetsTrackingAndSendsTheLinkOnce() {
        // A link launch sends reset, then type 3 with the link, then one "1 " entry per resume.
        // The link itself is not repeated on the second resume.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.invalid/event?id=5")));
        pauseAndResume();

        assertEquals(List.of("reset", "3 https://game.invalid/event?id=5", "1 ", "1 "), calls);
    }

    @Test
    public void aResetAskedByTheEngineHappensOnTheNextResumeOnly() {
        host.launch();
        calls.clear();

        // The engine's flag causes one reset at the next resume. The second resume finds it
        // cleared, so only the two "1 " entries follow.
        SimplifiedAndroidUtils.shouldResetPNTracking = true;
        pauseAndResume();
        pauseAndResume();

        assertEquals(List.of("reset", "1 ", "1 "), calls);
    }
}
