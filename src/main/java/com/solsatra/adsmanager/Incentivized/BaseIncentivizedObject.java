/*
 * Wraps one incentivized ad behind guarded, exception-catching entry points. ShowInternal refuses
 * to show while the on-screen flag is set, stores the format as the location and calls the
 * subclass Show; the other *Internal wrappers only catch and log exceptions. The On* methods
 * forward ad events to BaseAdsProvider incentivized callbacks tagged with that location. OnDisplay
 * sets the flag, and OnShowError and OnClose clear it.
 */
package com.solsatra.adsmanager.Incentivized;

import com.solsatra.adsmanager.BaseAdsProvider;
import com.solsatra.adsmanager.JavaUtils;

public abstract class BaseIncentivizedObject implements IncentivizedObjectAPIInterface, IncentivizedObjectInterface
{
    public abstract void Show(String format, String name, String custom_id, String debugInfos);
    public abstract void Close();
    public abstract void Destroy();
    public abstract boolean IsValid();

    /**
     * Starts off screen with an empty location until the first accepted ShowInternal.
     */
    public BaseIncentivizedObject(BaseAdsProvider provider)
    {
        m_provider = provider;
        m_onDisplay = false;
        m_adsLocation="";
    }

    public void ShowInternal(String format, String name, String custom_id, String debugInfos)
    {
        // The flag only becomes true in OnDisplay, so repeated calls before the ad reports display
        // are not blocked.
        if(m_onDisplay)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Incentivized/BaseIncentivizedObject.java[26]", "ShowInternal", "Trying to show on screen incentivized");
            return;
        }

        // The format string doubles as the location passed to every provider callback.
        m_adsLocation=format;

        try
        {
            Show(format, name, custom_id, debugInfos);

        }
        catch(Exception e)
        {
            // Unlike the banner, a throwing Show is only logged; the provider is not told of a
            // show error here.
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Incentivized/BaseIncentivizedObject.java[36]", "ShowInternal", e);
        }
    }

    /**
     * No on-screen guard, so Close runs even when nothing is displayed; the flag is cleared only
     * by OnClose.
     */
    public void CloseInternal()
    {
        try
        {
            Close();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Incentivized/BaseIncentivizedObject.java[70]", "CloseInternal", e);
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
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Incentivized/BaseIncentivizedObject.java[58]", "IsValidInternal", e);
        }

        return ret;
    }

    public void DestroyInternal()
    {
        try
        {
            Destroy();
        }
        catch(Exception e)
        {
            JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/Incentivized/BaseIncentivizedObject.java[47]", "DestroyInternal", e);
        }
    }

    public void OnDisplay(String callback)
    {
        m_onDisplay = true;
        m_provider.OnIncentivizedOnScreen(m_adsLocation, callback);
    }

    public void OnShowError(int error, String callback)
    {
        m_onDisplay = false;
        m_provider.OnIncentivizedShowError(error, m_adsLocation, callback);
    }

    /**
     * Clears the flag so that a new ShowInternal is accepted afterwards.
     */
    public void OnClose(String callback)
    {
        m_onDisplay = false;
        m_provider.OnIncentivizedClosed(m_adsLocation, callback);
    }

    public void OnClick(String callback)
    {
        m_provider.OnIncentivizedClicked(m_adsLocation, callback);
    }

    public void OnReward(String location, boolean isComplete, String callback)
    {
        // The provider receives both the location carried by the event and the one stored by
        // ShowInternal.
        m_provider.OnIncentivizedReward(location, isComplete, m_adsLocation, callback);
    }

    private String m_adsLocation;
    /**
     * True from OnDisplay until OnShowError or OnClose.
     */
    private boolean m_onDisplay;
    private BaseAdsProvider m_provider;
}
