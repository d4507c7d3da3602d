package com.solsatra.adsmanager;

import com.solsatra.adsmanager.OfferWall.BaseOfferWallObject;

/**
 * Class responsible for handling IronSource offer wall ads.
 */
public class IronSourceOfferWall extends BaseOfferWallObject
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
     * IronSourceOfferWall constructor.
     * @param module : IronSource module object reference.
     * @param sdkLocation : IronSource sdk value.
     */
    public IronSourceOfferWall(IronSource module, String sdkLocation)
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
     * Destroy the current offer wall object.
     * Gives the sdk location back to the offer walls list.
     */
    @Override
    public void Destroy()
    {
        parent.offerWalls.PushPlacement(sdkLocation);
    }
    
    /**
     * Check if the current object is in a valid state.
     * @return boolean.
     */
    @Override
    public boolean IsValid()
    {
        return parent.offerWallAvailability;
    }
    
    /**
     * Shows the offer wall on the UI thread if one is available.
     * @param option1 : Option not used by the module.
     * @param option2 : Option not used by the module.
     */
    @Override
    public void Show(String option1, String option2)
    {
        parent.onScreenOfferWall = this;
        
        if (com.ironsource.mediationsdk.IronSource.isOfferwallAvailable())
        {
            Runnable runnable1 = new Runnable()
            {
                @Override
                public void run()
                {
                    parent.OnPauseGameAudio();
                    com.ironsource.mediationsdk.IronSource.showOfferwall(sdkLocation);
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
        else
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceOfferWall.java[38]", "Show", "no offerwall available");
            OnShowError(-1, sdkLocation);
            
            parent.offerWalls.PushPlacement(sdkLocation);
            parent.onScreenOfferWall = null;
        }
    }
}
