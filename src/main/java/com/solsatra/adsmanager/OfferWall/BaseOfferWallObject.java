/*
 * Wraps one offer wall behind guarded, exception-catching entry points. ShowInternal refuses while
 * the on-screen flag is set, stores the format as the location and calls the subclass Show, and
 * turns a thrown exception into a provider show error. The On* methods forward events to
 * BaseAdsProvider offer wall callbacks tagged with the stored location; OnDisplay sets the flag,
 * while OnShowError and OnClose clear it.
 */
package com.solsatra.adsmanager.OfferWall;

import com.solsatra.adsmanager.BaseAdsProvider;
import com.solsatra.adsmanager.JavaUtils;

///////////////////////////////////////////////////////////////////////////////
//          BaseOfferWallObject class
///////////////////////////////////////////////////////////////////////////////

//Base offerwall Object class.
public abstract class BaseOfferWallObject implements OfferWallObjectAPIInterface,  OfferWallObjectInterface
{
    public abstract void Show(String format, String debugInfos);
    public abstract void Close();
    public abstract void Destroy();
    public abstract boolean IsValid();


    /**
     * Starts off screen with an empty location until the first accepted ShowInternal.
     */
    public BaseOfferWallObject(BaseAdsProvider provider)
    {
        m_provider = provider;
        m_onDisplay = false;
        m_adsLocation = "";
    }

    public void ShowInternal(String format, String debugInfos)
    {
        // The flag turns true only in OnDisplay, so calls before display is reported are not
        // blocked.
        if(m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/OfferWall/BaseOfferWallObject.java[26]", "ShowInternal", "Trying to show on screen offerwall");
            return;
        }

        // Set before Show so that the error report below and every later callback carry it.
        m_adsLocation=format;

        try
        {
            Show(format, debugInfos);
        }
        catch (Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/OfferWall/BaseOfferWallObject.java[36]", "ShowInternal", e);
            // Like the banner, a throwing Show is reported as ERROR_EXCEPTION_RAISED with the
            // literal "exception" as callback; the flag is not changed.
            m_provider.OnOfferWallShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, m_adsLocation, "exception");
        }
    }

    /**
     * No on-screen guard; the flag is only cleared later by OnClose.
     */
    public void CloseInternal()
    {
        try
        {
            Close();
        }

        catch (Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/OfferWall/BaseOfferWallObject.java[70]", "CloseInternal", e);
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
        catch (Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/OfferWall/BaseOfferWallObject.java[47]", "IsValidInternal", e);
        }

        return ret;
    }

    /**
     * Leaves the flag and location untouched.
     */
    public void DestroyInternal()
    {
        try
        {
            Destroy();
        }
        catch (Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/OfferWall/BaseOfferWallObject.java[59]", "DestroyInternal", e);
        }
    }

    public void OnDisplay(String callback)
    {
        m_onDisplay = true;
        m_provider.OnOfferWallOnScreen(m_adsLocation, callback);
    }

    public void OnShowError(int error, String callback)
    {
        m_onDisplay = false;
        m_provider.OnOfferWallShowError(error, m_adsLocation, callback);
    }

    public void OnClose(String callback)
    {
        m_onDisplay = false;
        m_provider.OnOfferWallClosed(m_adsLocation, callback);
    }

    public void OnClick(String callback)
    {
        // Clicks are forwarded whatever the flag says.
        m_provider.OnOfferWallClicked(m_adsLocation, callback);
    }

    /**
     * Kept after close, so late events still carry the last shown format.
     */
    private String m_adsLocation;
    private boolean m_onDisplay;

    private BaseAdsProvider m_provider;
}
