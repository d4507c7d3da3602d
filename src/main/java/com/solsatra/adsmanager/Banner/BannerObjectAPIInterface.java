package com.solsatra.adsmanager.Banner;

/**
 * Marker type with no members, implemented by BaseBannerObject.
 */
public interface BannerObjectAPIInterface
{

}
