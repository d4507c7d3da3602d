// Stand-in for Microsoft's dual-screen SDK (com.microsoft.device.dualscreen.ScreenInfo), which no
// registry here serves: what the screen manager knows about the screens.
package com.microsoft.device.dualscreen;

public class ScreenInfo {
    private final boolean dualMode;

    public ScreenInfo(boolean dualMode) {
        this.dualMode = dualMode;
    }

    /** True while the app is spanned over both screens. */
    public boolean isDualMode() {
        return dualMode;
    }
}
