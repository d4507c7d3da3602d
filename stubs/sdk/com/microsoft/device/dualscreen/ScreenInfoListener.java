// Stand-in for Microsoft's dual-screen SDK (com.microsoft.device.dualscreen.ScreenInfoListener),
// which no registry here serves.
package com.microsoft.device.dualscreen;

public interface ScreenInfoListener {
    void onScreenInfoChanged(ScreenInfo screenInfo);
}
