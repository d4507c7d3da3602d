/*
 * Holds a list of names in a public Vector, which synchronizes each access.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import java.util.Vector;

class NameList {
    public Vector<String> names = new Vector<String>();
}
