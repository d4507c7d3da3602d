// Stand-in for Microsoft's dual-screen SDK (com.microsoft.device.dualscreen.SurfaceDuoScreenManager),
// which no registry here serves: keeps the listeners and tells them the screen state after each
// configuration change.
package com.microsoft.device.dualscreen;

import java.util.ArrayList;
import java.util.List;

public class SurfaceDuoScreenManager {
    private final List<ScreenInfoListener> listeners = new ArrayList<ScreenInfoListener>();
    private boolean dualMode = false;

    public void addScreenInfoListener(ScreenInfoListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeScreenInfoListener(ScreenInfoListener listener) {
        listeners.remove(listener);
    }

    /** Sets whether the app spans both screens, as the device would after a change. */
    public void setDualMode(boolean dualMode) {
        this.dualMode = dualMode;
    }

    public void onConfigurationChanged() {
        ScreenInfo info = new ScreenInfo(dualMode);
        for (ScreenInfoListener listener : new ArrayList<ScreenInfoListener>(listeners))
            listener.onScreenInfoChanged(info);
    }
}
