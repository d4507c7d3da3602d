/*
 * Empty marker interface; implementing it adds no methods and requires none.
 */
package com.solsatra.adsmanager.Incentivized;

public interface IncentivizedObjectAPIInterface
{

}
