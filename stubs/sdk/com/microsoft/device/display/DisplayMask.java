// Stand-in for Microsoft's dual-screen SDK (com.microsoft.device.display.DisplayMask), which no
// registry here serves: the areas of the screen that the hinge covers, as the device reports them.
package com.microsoft.device.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class DisplayMask {
    private final List<Rect> boundingRects;

    private DisplayMask(List<Rect> boundingRects) {
        this.boundingRects = boundingRects;
    }

    /** The hinge of a device whose framework lacks that string (a test's device); null for none. */
    public static Rect deviceHinge;

    /**
     * Reads the mask from the framework string "config_mainBuiltInDisplayMaskRectApproximation"
     * ("left top right bottom" in pixels), else takes deviceHinge. A device without either has an
     * empty mask.
     */
    public static DisplayMask fromResourcesRectApproximation(Context context) {
        List<Rect> rects = new ArrayList<Rect>();
        Resources res = context.getResources();
        int id = res.getIdentifier("config_mainBuiltInDisplayMaskRectApproximation", "string", "android");
        if (id == 0 && deviceHinge != null) {
            rects.add(new Rect(deviceHinge));
        } else if (id != 0) {
            String[] parts = res.getString(id).trim().split("\\s+");
            if (parts.length == 4)
                rects.add(new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        }
        return new DisplayMask(rects);
    }

    /** The mask's rectangles; this stand-in reports them as read, whatever the rotation. */
    public List<Rect> getBoundingRectsForRotation(int rotation) {
        List<Rect> result = new ArrayList<Rect>();
        for (Rect r : boundingRects)
            result.add(new Rect(r));
        return result;
    }
}
