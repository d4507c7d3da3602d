package com.solsatra.adsmanager.OfferWall;

/**
 * Marker type with no members, implemented by BaseOfferWallObject.
 */
public interface OfferWallObjectInterface
{

}
