/*
 * Three lists of sound resource ids, created empty; SoundPlayer plays them as track sets A, B and
 * C.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import java.util.Vector;

class SoundSet {
    public Vector<Integer> primaryTracks = null;

    public Vector<Integer> secondaryTracks = null;

    public Vector<Integer> tertiaryTracks = null;

    public SoundSet() {
        this.primaryTracks = new Vector<Integer>();

        this.secondaryTracks = new Vector<Integer>();

        this.tertiaryTracks = new Vector<Integer>();
    }
}
