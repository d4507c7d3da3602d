// Stand-in for the IronSource SDK's ISBannerSize: the banner size asked for.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();
}
