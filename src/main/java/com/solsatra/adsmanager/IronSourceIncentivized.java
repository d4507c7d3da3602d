package com.solsatra.adsmanager;

import com.solsatra.adsmanager.Incentivized.BaseIncentivizedObject;

public class IronSourceIncentivized extends BaseIncentivizedObject
{
    /**
     * IronSource sdkLocation value.
     */
    public String sdkLocation;
    /**
     * User id passed to Show.
     */
    public String UUID;
    /**
     * IronSource module parent object.
     */
    private IronSource parent;
    
    /**
     * Longest sid IronSource is expected to keep in the server to server payload.
     */
    private static final int MAXIMUM_IRONSOURCE_SID_LENGTH = 128;
    
    /**
     * IronSourceIncentivized constructor.
     * @param module : IronSource module object reference.
     * @param sdkLocation : IronSource sdk value.
     */
    public IronSourceIncentivized(IronSource module, String sdkLocation)
    {
        super(module);
        
        this.parent = module;
        this.sdkLocation = sdkLocation;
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
     * Destroy the current incentivized object.
     * Gives the sdk location back to the incentivized list.
     */
    @Override
    public void Destroy()
    {
        parent.incentivized.PushPlacement(sdkLocation);
    }
    
    /**
     * Check if the current object is in a valid state.
     * @return boolean.
     */
    @Override
    public boolean IsValid()
    {
        return parent.incentivizedAvailability;
    }
    
    /**
     * Sets the built sid as IronSource dynamic user id, then shows the rewarded video on the UI thread.
     * @param ident : Second part of the sid.
     * @param sid : First part of the sid.
     * @param userid : User identifier, stored in UUID and added to the sid.
     * @param password : Added to the sid.
     */
    @Override
    public void Show(String ident, String sid, String userid, final String password)
    {
        UUID = userid;
        
        parent.onScreenIncentivized = this;
        
        // Build the sid from the given values plus the pmc string.
        String transactionID = sid + "|" + ident + "|" + userid + "|" + password + "|pmc|1";
        String maskedTransactionID = sid + "|" + ident + "|" + userid + "|****|pmc|1";
        JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceIncentivized.java[28]", "Show", "sid = (" + maskedTransactionID + ")");
        
        // IronSource may leave a longer sid out of the server to server payload.
        if (transactionID.length() > IronSourceIncentivized.MAXIMUM_IRONSOURCE_SID_LENGTH)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceIncentivized.java[31]", "Show", "The sid has a length of more then 128 characters, IronSource may not send it as part of the server to server payload");
        }
        
        com.ironsource.mediationsdk.IronSource.setDynamicUserId(transactionID);
        Runnable runnable1 = new Runnable()
        {
            @Override
            public void run()
            {
                parent.OnPauseGameAudio();
                com.ironsource.mediationsdk.IronSource.showRewardedVideo(sdkLocation);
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
