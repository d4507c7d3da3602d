/*
 * Empty marker interface; implementing it adds no methods and requires none.
 */
package com.solsatra.adsmanager.Interstitial;

public interface InterstitialObjectAPIInterface
{

}
