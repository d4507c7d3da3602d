/*
 * Wraps one banner ad behind guarded, exception-catching entry points. Callers use the *Internal
 * methods, which check the on-screen flag, record the ad location and then call the abstract Show,
 * Close, Move, IsValid or Destroy that a subclass supplies. The On* methods turn ad events into
 * BaseAdsProvider banner callbacks tagged with the stored location. OnDisplay sets the shared
 * on-screen flag, and OnShowError and OnClosed clear it; the guards in ShowInternal,
 * CloseInternal, MoveInternal and OnRefreshed read it.
 */
package com.solsatra.adsmanager.Banner;

import com.solsatra.adsmanager.BaseAdsProvider;
import com.solsatra.adsmanager.JavaUtils;

//Base Banner Object class.
public abstract class BaseBannerObject implements BannerObjectAPIInterface, BannerObjectInterface
{



    /**
     * Subclass hooks, each reached through its *Internal wrapper, which catches any Exception they
     * throw but lets Errors through.
     */
    public abstract void Show(int xpos, int ypos, int size, String callback, String debugInfos);
    public abstract void Close();
    public abstract void Destroy();
    public abstract void Move(int xpos, int ypos, int size);
    public abstract boolean IsValid();

    /**
     * Starts off screen with an empty location, so any callback that arrives before the first
     * ShowInternal reports an empty string as the location.
     */
    public BaseBannerObject(BaseAdsProvider provider)
    {
        m_provider = provider;
        m_onDisplay = false;
        m_adsLocation="";
    }

    public void ShowInternal(int xpos, int ypos, int size, String callback_id, String debugInfos)
    {
        // The flag turns true only in OnDisplay, not when Show returns, so two ShowInternal calls
        // made before the first OnDisplay both reach Show.
        if(m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[26]", "ShowInternal", "Trying to display banner while banner is on screen");
            return;
        }
        // Set before Show so that every callback raised during or after Show, including the error
        // report below, carries this location.
        m_adsLocation=callback_id;

        try
        {
            Show(xpos, ypos, size, callback_id, debugInfos);
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[36]", "ShowInternal", e);
            // A throwing Show becomes ERROR_EXCEPTION_RAISED with the literal "exception" as
            // callback; the on-screen flag is left unchanged.
            m_provider.OnBannerShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, m_adsLocation, "exception");
        }
    }

    public void CloseInternal()
    {
        // Close only runs while the flag is set, and Close itself does not clear the flag; that
        // happens later in OnClosed.
        if(!m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[45]", "ShowInternal", "Trying to close banner while banner is not on screen");
            return;
        }

        try
        {
            Close();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[53]", "CloseInternal", e);
        }
    }

    public void MoveInternal(int xpos, int ypos, int size)
    {
        // Same guard as CloseInternal: moving is only forwarded while the banner is marked on
        // screen.
        if(!m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[61]", "ShowInternal", "Trying to move banner while banner is not on screen");
            return;
        }

        try
        {
            Move(xpos, ypos, size);
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[70]", "MoveInternal", e);
        }
    }

    /**
     * Returns false both when IsValid says so and when it throws.
     */
    public boolean IsValidInternal()
    {
        boolean ret=false;
        try
        {
            ret = IsValid();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[81]", "IsValidInternal", e);
        }

        return ret;
    }

    /**
     * No on-screen check here, and the flag and location are left as they were.
     */
    public void DestroyInternal()
    {
        try
        {
            Destroy();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[93]", "DestroyInternal", e);
        }
    }

    public void OnDisplay(String callback)
    {
        m_onDisplay = true;
        m_provider.OnBannerOnScreen(m_adsLocation, callback);
    }

    public void OnShowError(int error, String callback)
    {
        m_onDisplay = false;
        m_provider.OnBannerShowError(error, m_adsLocation, callback);
    }

    public void OnClosed(String callback)
    {
        m_onDisplay = false;
        m_provider.OnBannerClosed(m_adsLocation, callback);
    }

    public void OnClick(String callback)
    {
        // Clicks are forwarded whatever the on-screen flag says.
        m_provider.OnBannerClicked(m_adsLocation, callback);
    }

    public void OnRefreshed(String callback)
    {
        // A refresh while off screen is logged with its callback and dropped, so the provider only
        // hears refreshes between OnDisplay and OnClosed or OnShowError.
        if(!m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Banner/BaseBannerObject.java[113]", "OnRefreshed", "refreshe called for object that is not on screen on location : " + callback);
            return;
        }
        m_provider.OnBannerRefreshed(m_adsLocation, callback);
    }

     /**
      * Location from the last ShowInternal that got past the guard; it is kept after close, so
      * later events still carry it.
      */
     private String m_adsLocation;
     /**
      * True from OnDisplay until OnShowError or OnClosed.
      */
     private boolean m_onDisplay;
     private BaseAdsProvider m_provider;
}
