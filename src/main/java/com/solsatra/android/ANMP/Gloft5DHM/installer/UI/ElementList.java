/*
 * Groups named element configurations with a layout and a timing value; the constructor creates
 * the empty vector, so callers can append at once.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import java.util.Vector;

class ElementList {

    // name
    public String name;
    // elements
    public Vector<ElementConfig> elements;
    // active view
    public LayoutObject layout;
    // timing
    public TimeValue config;

    public ElementList() {
        // instance variables
        elements = new Vector<ElementConfig>();
    }
}
