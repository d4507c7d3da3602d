/*
 * Turns a stream of timestamps into closed durations and open starts: the first call after a start
 * replaces that start with the elapsed time, and the next call opens a new start.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer;

import java.util.Set;
import java.util.Vector;

/**
 * Records time intervals between events.
 */
class IntervalRecorder {
    public Vector<Long> timestamps;
    private boolean pending;

    public static boolean enabled;
    public static Set<String> tags;

    public IntervalRecorder(Long timestamp) {
        timestamps = new Vector<>();
        timestamps.add(timestamp);
        pending = false;
    }

    /**
     * Example: built with 100, adding 150 gives [50], adding 200 gives [50, 200], and adding 230
     * gives [50, 30].
     */
    public void addTimestamp(Long timestamp) {
        if (!pending) {
            long lastT = timestamps.lastElement();
            timestamps.remove(timestamps.size() - 1);
            timestamps.add(timestamp - lastT);
            pending = true;
        } else {
            timestamps.add(timestamp);
            pending = false;
        }
    }
}
