/*
 * Empty marker interface that BaseAdsProvider implements; it declares no methods.
 */
package com.solsatra.adsmanager;

public interface AdsProviderInterface 
{
}
