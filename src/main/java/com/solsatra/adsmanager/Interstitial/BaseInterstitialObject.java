/*
 * Wraps one interstitial ad behind guarded, exception-catching entry points. ShowInternal refuses
 * while the on-screen flag is set, records the format as the location and calls the subclass Show;
 * Close, IsValid and Destroy wrappers just catch and log. The On* methods forward events to
 * BaseAdsProvider interstitial callbacks with that location, while OnDisplay sets the flag and
 * OnShowError and OnClose clear it.
 */
package com.solsatra.adsmanager.Interstitial;

import com.solsatra.adsmanager.BaseAdsProvider;
import com.solsatra.adsmanager.JavaUtils;

//Base interstitial Object class.
public abstract class BaseInterstitialObject implements InterstitialObjectAPIInterface, InterstitialObjectInterface
{
    public abstract void Show(String format, String debugInfos);
    public abstract void Close();
    public abstract void Destroy();
    public abstract boolean IsValid();

    public BaseInterstitialObject(BaseAdsProvider provider)
    {
        m_provider = provider;
        m_onDisplay = false;
        m_adsLocation = "";
    }

    /**
     * The guard only blocks after OnDisplay has set the flag; calls made before that reach Show
     * again.
     */
    public void ShowInternal(String format, String debugInfos)
    {
        if(m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Interstitial/BaseInterstitialObject.java[26]", "ShowInternal", "Trying to show on screen interstitial");
            return;
        }

        // Stored first so that every later callback, including one raised inside Show, carries
        // this format as location.
        m_adsLocation=format;

        try
        {
            Show(format, debugInfos);
        }
        catch(Exception e)
        {
            // A throwing Show is only logged; no show error reaches the provider from here.
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Interstitial/BaseInterstitialObject.java[36]", "ShowInternal", e);
        }
    }

    /**
     * No on-screen guard; the flag stays set until OnClose arrives.
     */
    public void CloseInternal()
    {
        try
        {
            Close();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Interstitial/BaseInterstitialObject.java[70]", "CloseInternal", e);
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
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Interstitial/BaseInterstitialObject.java[47]", "IsValidInternal", e);
        }

        return ret;
    }

    /**
     * Leaves the flag and location as they were.
     */
    public void DestroyInternal()
    {
        try
        {
            Destroy();
        }

        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Interstitial/BaseInterstitialObject.java[59]", "DestroyInternal", e);
        }
    }

    public void OnDisplay(String callback)
    {
        m_onDisplay = true;

        m_provider.OnInterstitialOnScreen(m_adsLocation, callback);
    }

    public void OnShowError(int error, String callback)
    {
        m_onDisplay = false;
        m_provider.OnInterstitialShowError(error, m_adsLocation, callback);
    }

    public void OnClose(String callback)
    {
        m_onDisplay = false;
        m_provider.OnInterstitialClosed(m_adsLocation, callback);
    }

    public void OnClick(String callback)
    {
        // Clicks are forwarded whatever the flag says.
        m_provider.OnInterstitialClicked(m_adsLocation, callback);
    }

    /**
     * Kept after close, so late events still report the last shown format.
     */
    private String m_adsLocation;

    private boolean m_onDisplay;

    private BaseAdsProvider m_provider;
}
