/*
 * Empty interface with no members; BaseOfferWallObject implements it.
 */
package com.solsatra.adsmanager.OfferWall;

public interface OfferWallObjectAPIInterface
{

}
