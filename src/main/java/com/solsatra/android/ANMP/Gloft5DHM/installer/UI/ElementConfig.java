package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

/**
 * A plain holder with public fields and no behaviour. Flags start false and references start null.
 */
class ElementConfig {

    // name
    public String name;
    // sub view
    public LayoutObject view;
    public AnimationObject primary;
    public AnimationObject secondary;
    public AnimationObject tertiary;
    public int index;
    // flags
    public boolean hasPopup;
    public boolean hasSlideshow;
    public boolean hasGameBox;
    public boolean hasVideo;

}
