package com.solsatra.adsmanager;

import com.solsatra.adsmanager.Interstitial.BaseInterstitialObject;

public class IronSourceInterstitial extends BaseInterstitialObject
{
    /**
     * IronSource sdkLocation value.
     */
    public String sdkLocation;
    /**
     * IronSource module parent object.
     */
    private IronSource parent;
    
    /**
     * IronSourceInterstitial constructor.
     * @param module : IronSource module object reference.
     * @param sdkLocation : IronSource sdk value.
     */
    public IronSourceInterstitial(IronSource module, String sdkLocation)
    {
        super(module);
        
        this.sdkLocation = sdkLocation;
        this.parent = module;
    }
    
    /**
     * Close the current ad object.
     * Does nothing for this module.
     */
    @Override
    public void Close()
    {
    }
    
    /**
     * Destroy the current interstitial object.
     * Gives the sdk location back to the interstitials list.
     */
    @Override
    public void Destroy()
    {
        parent.interstitials.PushPlacement(sdkLocation);
    }
    
    /**
     * Check if the current object is in a valid state.
     * @return boolean.
     */
    @Override
    public boolean IsValid()
    {
        return parent.interstitialAvailability;
    }
    
    /**
     * Show method will run in UI Thread.
     * @param option1 : Option not used by Ironsource.
     * @param option2 : Option not used by Ironsource.
     */
    @Override
    public void Show(String option1, String option2)
    {
        parent.onScreenInterstitial = this;
        parent.interstitialAvailability = false;
        
        Runnable runnable1 = new Runnable()
        {
            @Override
            public void run()
            {
                parent.OnPauseGameAudio();
                com.ironsource.mediationsdk.IronSource.showInterstitial(sdkLocation);
            }
        };
        
        Runnable runnable2 = new Runnable()
        {
            @Override
            public void run()
            {
                OnShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, sdkLocation);
            }
        };
        
        JavaUtils.PostAndLogException(AdsManager.hostView, runnable1, runnable2);
    }
}
