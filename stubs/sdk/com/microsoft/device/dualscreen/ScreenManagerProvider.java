// Stand-in for Microsoft's dual-screen SDK (com.microsoft.device.dualscreen.ScreenManagerProvider),
// which no registry here serves: hands out the one screen manager of the process.
package com.microsoft.device.dualscreen;

public class ScreenManagerProvider {
    private static SurfaceDuoScreenManager screenManager;

    public static synchronized SurfaceDuoScreenManager getScreenManager() {
        if (screenManager == null)
            screenManager = new SurfaceDuoScreenManager();
        return screenManager;
    }
}
