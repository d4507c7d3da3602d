package com.solsatra.android.ANMP.Gloft5DHM;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (see README): Robolectric is the device, the data server's stand-in serves
 * sample data, and the game is launched as the launcher launches it. It prints what the installer's
 * screens showed, the files that the installer wrote and whether the engine was started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        GameHost host = new GameHost(Files.createTempDirectory("game-data-server").toFile());
        System.out.println("Data server stand-in: " + host.server.getListUrl());
        MainActivity main = host.launch();
        for (String screen : host.screens)
            System.out.println("Installer screen: " + screen);
        System.out.println("Installer answered: " + host.installerResult);
        list(new File(SUtils.getSDFolder()));
        list(new File(SilentInstaller.obbFolder));
        System.out.println("Engine started: " + main.isDidFinishLaunch());
        host.quit();
        host.server.stop();
    }

    private static void list(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                list(file);
            else
                System.out.println("Written: " + file + " (" + file.length() + " bytes)");
        }
    }
}
