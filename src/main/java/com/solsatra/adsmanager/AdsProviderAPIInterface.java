package com.solsatra.adsmanager;

// Interface that the Provider must implement
public interface AdsProviderAPIInterface 
{
}
