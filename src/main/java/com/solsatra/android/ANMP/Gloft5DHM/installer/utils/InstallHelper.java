package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import android.content.Context;

import com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller;

import java.io.File;

/**
 * Prepares the installer's own folders: the save folder, which holds the pack.info copies and the
 * markers, and the folder native libraries are extracted to.
 */
public class InstallHelper {
    public void init(Context context) {
        new File(SilentInstaller.saveFolder).mkdirs();
        new File(SilentInstaller.libsPath).mkdirs();
    }
}
