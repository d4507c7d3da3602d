/*
 * Plain data record for one UI element: its name, layout, resource id, up to three animations and
 * flags saying which animations it has.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class ElementConfig {

    // name
    public String name;
    // layout
    public LayoutObject layout;
    public AnimationObject initAnimation;
    public AnimationObject runAnimation;
    public AnimationObject exitAnimation;
    public int resourceId;
    // flags
    public boolean hasExitAnimation;
    public boolean hasInitAnimation;
    public boolean hasRunAnimation;
    public boolean allowOnLow;

}
