package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;
import com.solsatra.stubs.DataServer;
import com.microsoft.device.display.DisplayMask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a launch: a device with Google Play services and mounted storage, the data
 * server's stand-in named by DATA_LINK in qaTestingConfigs.txt, and the launcher's start of
 * MainActivity with GameInstaller's answer handed back to it. It creates none of the game's
 * classes itself; Robolectric does, from the manifest.
 */
public class GameHost {
    public final DataServer server;
    public final File sampleData;
    public MainActivity main;
    public ActivityController<? extends MainActivity> controller;
    public GameInstaller installer;
    public int installerResult;
    /** Each text that the installer's screen showed, in order. */
    public final List<String> screens = new ArrayList<String>();

    /** Sample game data: component "core" (the main pack) and "dlc1", each with a few files. */
    public GameHost(File sampleData) throws IOException {
        this.sampleData = sampleData;
        write(new File(sampleData, "core/textures.pak"), "core textures ".repeat(500));
        write(new File(sampleData, "core/levels/level1.dat"), "level one ".repeat(300));
        write(new File(sampleData, "dlc1/extra.pak"), "extra content ".repeat(200));
        DataServer.writePackInfo(new File(sampleData, "core"), 1);
        DataServer.writePackInfo(new File(sampleData, "dlc1"), 1);
        server = new DataServer(sampleData, "core", "dlc1");

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        write(new File(SUtils.getSDFolder(), "qaTestingConfigs.txt"), "WIFI_MODE=WIFI_3G\n");
        write(new File(SUtils.getSaveFolder(), "qaTestingConfigs.txt"), "DATA_LINK=" + server.getListUrl() + "\n");
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The launcher's intent for MainActivity. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /**
     * Starts MainActivity as the launcher does, runs the GameInstaller it asks for until that
     * finishes or shows its error screen, and hands the answer back to MainActivity.
     */
    public MainActivity launch() {
        return launch(Robolectric.buildActivity(MainActivity.class, launcher()));
    }

    /** As launch(), for the activity and the intent that Android starts. */
    public <T extends MainActivity> T launch(ActivityController<T> started) {
        MainActivity.instance = null;
        controller = started;
        main = started.setup().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        installer = Robolectric.buildActivity(GameInstaller.class, request).setup().get();
        // SilentInstaller's worker thread times its steps with the clock, which Robolectric only
        // moves when asked; a minute of real time at most
        for (int i = 0; i < 3000 && !installer.isFinishing() && !showsError(); i++) {
            if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(installerMessage()))
                screens.add(installerMessage());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        installerResult = shadowOf(installer).getResultCode();
        shadowOf(main).receiveResult(request, installerResult, shadowOf(installer).getResultIntent());
        if (!main.isFinishing())
            controller.start().resume();
        return started.get();
    }

    /**
     * A Surface Duo whose hinge covers the given pixels (null for none): the launcher's MainActivity
     * hands over to MainActivityMSDuo, which is then launched as launch() does.
     */
    public MainActivityMSDuo launchDuo(Rect hinge) {
        return launchDuo(hinge, launcher());
    }

    /** As launchDuo(hinge), for a MainActivity that Android starts with the given intent. */
    public MainActivityMSDuo launchDuo(Rect hinge, Intent start) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.microsoft.device.display.displaymask", true);
        DisplayMask.deviceHinge = hinge;
        MainActivity.instance = null;
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, start).create();
        Intent handover = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainActivityMSDuo.class.getName(), handover.getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        first.destroy();
        return launch(Robolectric.buildActivity(MainActivityMSDuo.class, handover));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the installer screen's message, "" when it shows none. */
    public String installerMessage() {
        TextView message = installer.findViewById(R.id.data_downloader_message);
        return message == null ? "" : message.getText().toString();
    }

    /** The installer's screens that end its run without the data. */
    private boolean showsError() {
        return installerMessage().equals(installer.getString(R.string.INSTALLER_DOWNLOAD_FAILED))
                || installerMessage().equals(installer.getString(R.string.INSTALLER_NO_STORAGE));
    }

    /** The user leaves the game; its process would end here, but the test's must not. */
    public void quit() {
        MainActivity.relaunching = true;
        if (!main.isFinishing())
            controller.pause();
        controller.stop().destroy();
    }
}
