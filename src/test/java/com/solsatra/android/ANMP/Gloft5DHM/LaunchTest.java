/*
 * Runs the launch end to end through GameHost against its local data server. Shadows of
 * JNIBridge's native entry points and of two plugins append to one shared list, so the tests see
 * what the engine and the plugins hear. Each test changes one thing before host.launch(): the
 * server's files, the storage state, Play services or the SD-folder config. It then checks the
 * installer's result code and screen text, the files written to the SD folder, and that list.
 * tearDown quits the game only when a controller was set; the Play-services test clears it because
 * it never goes through GameHost.launch().
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtilsPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.FoldableActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.glads.GLAdFullScreen;
import com.solsatra.glads.GLAdsPlugin;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launch as a user starts it: MainActivity, the data installer, then the engine and the
 * plugins. The engine's side is recorded by shadows of its native entry points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LaunchTest.Engine.class, LaunchTest.FirstPlugin.class, LaunchTest.LastPlugin.class})
public class LaunchTest {
    // Synchronized, since the launch's other threads as well as the test's may add to it; setUp
    // clears it before each test.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implements(JNIBridge.class)
    public static class Engine {
        @Implementation
        protected static void NativeInit() {
            calls.add("engine init");
        }

        @Implementation
        protected static void NativeOnPause() {
            calls.add("engine pause");
        }

        @Implementation
        protected static void NativeOnResume() {
            calls.add("engine resume");
        }
    }

    /** AndroidUtilsPlugin, the first plugin registered. */
    @Implements(AndroidUtilsPlugin.class)
    public static class FirstPlugin {
        /**
         * Recorded to show it runs before the engine's pause, as pauseResumeAndResults... expects.
         */
        @Implementation
        protected static void onPauseInterrupt() {
            calls.add("first plugin pre-pause");
        }

        @Implementation
        protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Returns false. The test expects the same request code to reach the last plugin
            // afterwards.
            calls.add("first plugin result " + requestCode);
            return false;
        }
    }

    /** GLAdsPlugin, the last plugin registered. */
    @Implements(GLAdsPlugin.class)
    public static class LastPlugin {
        @Implementation
        protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("last plugin result " + requestCode);
            return false;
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
        // Null when the test built MainActivity itself, as withoutPlayServices... does; there is
        // then nothing for quit() to stop.
        if (host.controller != null)
            host.quit();
        host.server.stop();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void firstLaunchDownloadsTheDataAndStartsTheEngine() throws Exception {
        MainActivity main = host.launch();

        // 1 is the code the successful runs return (Activity.RESULT_FIRST_USER); the error tests
        // assert it is absent.
        assertEquals(1, host.installerResult);
        assertEquals(1.0f, com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller.getCurrentProgress(), 0.001f);
        File data = new File(SUtils.getSDFolder());
        // The core pack's files land directly in the SD folder, without the "core/" prefix they
        // have on the server.
        assertEquals("level one ".repeat(300), SUtils.ReadFile(new File(data, "levels/level1.dat").getPath()));
        assertTrue(new File(data, "textures.pak").isFile());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(main.isDidFinishLaunch());
        // Exactly one init and one resume, so the engine started once.
        assertEquals(List.of("engine init", "engine resume"), calls);
    }

    @Test
    public void aDataLinkThatAnotherAppCanWriteIsNotFollowed() throws Exception {
        // Points the SD-folder config at an unreachable port. The launch still finishes, so the
        // installer used the link GameHost wrote in the save folder, not this one.
        GameHost.write(new File(SUtils.getSDFolder(), "qaTestingConfigs.txt"),
                "DATA_LINK=http://127.0.0.1:1/list\nWIFI_MODE=WIFI_3G\n");

        assertTrue(host.launch().isDidFinishLaunch());
    }

    @Test
    public void launchWithTheDataInPlaceDownloadsNothingAndStartsEveryPlugin() throws Exception {
        host.launch();
        host.quit();
        // Cleared so that only the second launch's requests are checked: with the data in place,
        // just the list and pack.info files are fetched.
        host.server.requests.clear();
        calls.clear();

        MainActivity main = host.launch();

        assertEquals(1, host.installerResult);
        for (String request : host.server.requests)
            assertTrue(request, request.startsWith("/list") || request.endsWith("pack.info"));
        assertTrue(main.isDidFinishLaunch());
        assertEquals(List.of("engine init", "engine resume"), calls);
        // Reaches lifecycleHelper.pluginManager.plugins by reflection; the order below is the
        // order of registration.
        List<?> plugins = (List<?>) field(field(field(main, "lifecycleHelper"), "pluginManager"), "plugins");
        List<String> names = new ArrayList<String>();
        for (Object plugin : plugins)
            names.add(plugin.getClass().getSimpleName());
        assertEquals(List.of("AndroidUtilsPlugin", "AdBlockerPlugin", "AudioListenerPlugin", "ClipboardPlugin",
                "SendInfoPlugin", "BackgroundDownloaderPlugIn", "PushNotificationPlugin", "PopupslibPlugin",
                "AdsManagerPlugin", "GLAdsPlugin"), names);
        assertSame(main, GLAdsPlugin.activity);
    }

    @Test
    public void unreachableServerShowsTheErrorAndTheEngineNeverStarts() {
        // Stopped before launch, so every request fails.
        host.server.stop();

        MainActivity main = host.launch();

        assertNotEquals(1, host.installerResult);
        assertEquals(host.installer.getString(R.string.INSTALLER_DOWNLOAD_FAILED), host.installerMessage());
        assertFalse(main.isDidFinishLaunch());
        assertTrue(main.isFinishing());
        // ShadowProcess records the kill of the test's own process, and nothing actually ends.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void fileMissingOnTheServerShowsTheError() {
        // Deleted after GameHost set up the server, so that one download fails and the installer
        // cancels.
        assertTrue(new File(host.sampleData, "core/textures.pak").delete());

        MainActivity main = host.launch();

        assertEquals(Activity.RESULT_CANCELED, host.installerResult);
        assertEquals(host.installer.getString(R.string.INSTALLER_DOWNLOAD_FAILED), host.installerMessage());
        assertFalse(main.isDidFinishLaunch());
    }

    @Test
    public void pauseResumeAndResultsReachTheEngineAndThePlugins() {
        MainActivity main = host.launch();
        calls.clear();

        host.controller.pause();
        // The game's pause sets GLAdFullScreen.paused and its resume clears it.
        assertTrue(GLAdFullScreen.paused);
        host.controller.resume();
        assertFalse(GLAdFullScreen.paused);
        Intent foldable = new Intent(main, FoldableActivity.class);
        // Request code 800 goes to both shadowed plugins, first plugin then last, after the pause
        // and resume calls.
        main.startActivityForResult(foldable, 800);
        shadowOf(main).receiveResult(foldable, Activity.RESULT_OK, null);

        assertEquals(List.of("first plugin pre-pause", "engine pause", "engine resume",
                "first plugin result 800", "last plugin result 800"), calls);
        assertTrue(main.isDidFinishLaunch());
    }

    // The rules that the launch rests on

    @Test
    public void withoutPlayServicesNeitherTheInstallerNorTheEngineStarts() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        // Cleared so that a fresh MainActivity runs its start-up checks again.
        MainActivity.instance = null;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.main = main;
        host.controller = null;

        // Without the package, MainActivity asks for no installer.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isDidFinishLaunch());
    }


    @Test
    public void aFileThatFailsItsChecksumIsAnError() throws Exception {
        File textures = new File(host.sampleData, "core/textures.pak");
        // Same length, different bytes, written after GameHost recorded the pack info for core.
        GameHost.write(textures, "CORE TEXTURES ".repeat(500));

        MainActivity main = host.launch();

        assertNotEquals(1, host.installerResult);
        assertEquals(host.installer.getString(R.string.INSTALLER_DOWNLOAD_FAILED), host.installerMessage());
        assertFalse(main.isDidFinishLaunch());
    }

    @Test
    public void theFirstLaunchTakesTheMainPackOnlyUnlessFullDataIsForced() throws Exception {
        File dlc = new File(SUtils.getSDFolder(), "extra.pak");
        host.launch();
        // The first launch fetches only core, so dlc1's extra.pak is absent.
        assertFalse(dlc.exists());
        host.quit();

        // With ForceDownloadFullData set, the next launch also downloads dlc1.
        SUtils.setPreference("2671", true, "ForceDownloadFullData");
        host.launch();

        assertEquals(1, host.installerResult);
        assertEquals("extra content ".repeat(200), SUtils.ReadFile(dlc.getPath()));
    }

    @Test
    public void withoutStorageTheInstallerShowsNoStorage() {
        // Unmounted storage makes the installer stop on its no-storage screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        MainActivity main = host.launch();

        assertNotEquals(1, host.installerResult);
        assertEquals(host.installer.getString(R.string.INSTALLER_NO_STORAGE), host.installerMessage());
        assertFalse(main.isDidFinishLaunch());
    }
}
