/*
 * Runs UpdateService and GameInstaller when they are started outside the normal launch: by engine
 * calls through AndroidUtilsPlugin, by broadcasts to ScheduledUpdateReceiver and the store's
 * install-referrer action, and by the alarms SilentInstaller sets. Each test builds a GameHost
 * whose data server serves from a temporary folder, and launches the game only when the case needs
 * it running. The started service or activity is then driven with runUntil, which advances the
 * main looper clock in steps while background work goes on. Results are read back from files under
 * the SD folder, preferences under "2671" and the server's request log.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtilsPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;
import com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller;
import com.solsatra.stubs.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The installer's starts other than the launch: the engine's calls, the store's broadcast and the
 * alarms, each running UpdateService or GameInstaller against the data server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // MainActivity.instance is static and could still hold the previous test's activity, so it
        // is cleared before and after each test.
        MainActivity.instance = null;
        host = new GameHost(folder.newFolder("server"));
    }

    @After
    public void tearDown() {
        // Not every test launches the game, so the host is quit only when it holds an activity
        // controller.
        if (host.controller != null)
            host.quit();
        MainActivity.instance = null;
        host.server.stop();
    }

    /** Wi-Fi enabled and connected, as ConnectivityManager and WifiManager report it. */
    private void connectWifi() {
        // Both ConnectivityManager's shadow and WifiManager are set, so a check through either one
        // sees Wi-Fi on and connected.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    /** Runs the service that was last started, as Android does, until it stops itself. */
    private UpdateService runStartedService() {
        // Takes the next service start that Robolectric recorded and checks that it targets
        // UpdateService. If no start was recorded, start is null and the test fails here. The
        // service is then created and handed that intent with start id 1, as the system would do.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, start)
                .create().startCommand(0, 1);
        UpdateService service = controller.get();
        runUntil(() -> shadowOf(service).isStoppedBySelf());
        // Destroying the service after it stops itself runs its teardown before the test checks
        // the results.
        controller.destroy();
        return service;
    }

    /** Idles the main looper (and so moves the clock the installer times its steps with). */
    private static void runUntil(BooleanSupplier done) {
        // Runs up to 3000 rounds, each moving looper time by 100 ms and sleeping 20 ms of real
        // time so that worker threads can progress. That allows at most 300 s of looper time and
        // about 60 s of wall time before the final assert fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static String file(String path) {
        return new File(SUtils.getSDFolder(), path).getPath();
    }

    private static boolean dlcFlagsSet() {
        // Both flags under "2671" must be set; one without the other counts as not set.
        return SUtils.getPreferenceBoolean("2671", false, "pid_dlc_success")
                && SUtils.getPreferenceBoolean("2671", false, "ForceDownloadFullData");
    }

    @Test
    public void theEngineDownloadsTheDlcOverWifiAndTheNextLaunchAsksForFullData() {
        host.launch();
        connectWifi();
        // Clearing the request log leaves only the service's own requests to check.
        host.server.requests.clear();

        AndroidUtilsPlugin.launchSilentInstallerAndroid();
        UpdateService service = runStartedService();

        // The service is expected to run in the foreground with notification id 1 and to fetch no
        // path starting with "/core".
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("extra content ".repeat(200), SUtils.ReadFile(file("extra.pak")));
        for (String request : host.server.requests)
            assertFalse(request, request.startsWith("/core"));
        assertTrue(dlcFlagsSet());
        host.quit();
        host.launch();
        // After the DLC flags were set, the next launch is expected to start the installer with
        // the FULL download type.
        assertEquals(GameInstaller.DownloadType.FULL.getValue(),
                host.installer.getIntent().getIntExtra("downloadType", -1));
    }

    @Test
    public void theServiceDoesNothingWithoutWifiOrForAFullUpdateWhileTheGameIsOpen() {
        host.launch();
        host.server.requests.clear();

        AndroidUtilsPlugin.launchSilentInstallerAndroid();
        // The first run has no Wi-Fi. The second, started through ScheduledUpdateReceiver with
        // Wi-Fi on but the game still open, is expected to do nothing as well, so the server sees
        // no request at all.
        runStartedService();
        connectWifi();
        app.sendBroadcast(new Intent(app, ScheduledUpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertEquals(List.of(), host.server.requests);
        assertNull(SUtils.ReadFile(file("extra.pak")));
        assertFalse(dlcFlagsSet());
    }

    @Test
    public void theStoresInstallBroadcastSetsTheAlarmThatRunsAFullUpdate() {
        connectWifi();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is expected about 60 000 ms after the broadcast, within a one-second tolerance
        // for the time the broadcast took.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertEquals("level one ".repeat(300), SUtils.ReadFile(file("levels/level1.dat")));
        assertEquals("extra content ".repeat(200), SUtils.ReadFile(file("extra.pak")));
        assertTrue(dlcFlagsSet());
    }

    @Test
    public void theEnginesScheduleRepeatsDailyFromOneOClockOrEveryTenMinutesForTesters() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        PendingIntent oneShot = shadowOf(alarms).peekNextScheduledAlarm().operation;

        // Schedule is expected to replace the one-shot alarm rather than add a second one. The
        // same PendingIntent comes back with a daily interval, first firing at 01:00 within the
        // next 24 hours.
        SilentInstaller.Schedule(app);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(oneShot, daily.operation);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(1, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(daily.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        // With the tester switch in the SD folder's config file, the same alarm is expected to
        // repeat every 10 minutes, first firing about 5 minutes from now.
        GameHost.write(new File(SUtils.getSDFolder(), "qaTestingConfigs.txt"), "START_ALARM_SILENT_INSTALLER=1\n");
        SilentInstaller.Schedule(app);
        ShadowAlarmManager.ScheduledAlarm tester = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, tester.getIntervalMs());
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, tester.getTriggerAtMs(), 1000);
        assertEquals(oneShot, tester.operation);
    }

    @Test
    public void theEngineStartsTheInstallerForTheDlcAndTheLaunchEnds() {
        MainActivity main = host.launch();
        assertFalse(AndroidUtilsPlugin.hasAdditionalDataInstallerLaunched("2671"));

        // The engine's call is expected to start GameInstaller for a result with request code 100
        // and to finish the main activity.
        AndroidUtilsPlugin.launchInstallerAndroid("2671", "qaTestingConfig2.txt", "/pack2.info", "pack2");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        assertTrue(main.isFinishing());
        // setup() creates, starts and resumes the installer with the exact intent the main
        // activity sent.
        GameInstaller installer = Robolectric.buildActivity(GameInstaller.class, request.intent).setup().get();
        runUntil(installer::isFinishing);

        assertEquals(1, shadowOf(installer).getResultCode());
        assertEquals("extra content ".repeat(200), SUtils.ReadFile(file("extra.pak")));
        assertTrue(AndroidUtilsPlugin.hasAdditionalDataInstallerLaunched("2671"));
    }

    @Test
    public void aFailedPingDoesNotFailTheNextRun() throws Exception {
        connectWifi();
        // With the server stopped, the first run's requests fail, and the DLC flags are expected
        // to stay unset.
        host.server.stop();
        app.sendBroadcast(new Intent(app, ScheduledUpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertFalse(dlcFlagsSet());

        // A new server holding the core and dlc1 data, and a DATA_LINK in the save folder's config
        // file, point the second run at it. The second run is expected to complete normally.
        DataServer server = new DataServer(host.sampleData, "core", "dlc1");
        try {
            GameHost.write(new File(SUtils.getSaveFolder(), "qaTestingConfigs.txt"), "DATA_LINK=" + server.getListUrl() + "\n");
            app.sendBroadcast(new Intent(app, ScheduledUpdateReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            runStartedService();
        } finally {
            server.stop();
        }

        assertEquals("extra content ".repeat(200), SUtils.ReadFile(file("extra.pak")));
        assertTrue(dlcFlagsSet());
    }
}
