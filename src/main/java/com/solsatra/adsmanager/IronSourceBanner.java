package com.solsatra.adsmanager;

import android.view.View;

import com.solsatra.adsmanager.Banner.BaseBannerObject;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBanner extends BaseBannerObject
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
     * A copy of this object, used inside the UI thread runnables.
     */
    private final IronSourceBanner localThis;
    /**
     * IronSourceBannerLayout object.
     */
    private IronSourceBannerLayout bannerLayout;

    /**
     * IronSourceBanner constructor.
     * @param module : IronSource module object reference.
     * @param sdkLocation : IronSource sdk value.
     */
    public IronSourceBanner(IronSource module, String sdkLocation)
    {
        super(module);

        this.sdkLocation = sdkLocation;
        this.parent = module;
        this.localThis = this;

        Runnable runnable1 = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.CreateBannerLayout();
                localThis.LoadBannerLayout();
            }
        };

        Runnable runnable2 = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.OnLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, localThis.sdkLocation);
            }
        };

        JavaUtils.PostAndLogException(AdsManager.hostView, runnable1, runnable2);
    }

    /**
     * Close the current ad object.
     * The banner layout is removed and destroyed, and the sdk location is given back to the banners list.
     */
    @Override
    public void Close()
    {
        InternalClose(true);
    }

    /**
     * Removes and destroys the banner layout, then gives the sdk location back to the banners list.
     * @param onClosed : true to call the OnClosed framework method.
     */
    void CloseBannerLayout(boolean onClosed)
    {
        if (bannerLayout == null)
        {
            return;
        }

        AdsManager.adLayout.removeView(bannerLayout);
        com.ironsource.mediationsdk.IronSource.destroyBanner(bannerLayout);
        bannerLayout = null;

        if (onClosed)
        {
            OnClosed(sdkLocation);
        }

        parent.bannersObjects.remove(sdkLocation);
        parent.banners.PushPlacement(sdkLocation);
    }

    void CreateBannerLayout()
    {
        bannerLayout = com.ironsource.mediationsdk.IronSource.createBanner(AdsManager.activity, ISBannerSize.SMART);
        bannerLayout.setBannerListener(
                new BannerListener()
                {
                    @Override
                    public void onBannerAdLoaded()
                    {
                        localThis.OnLoaded();
                    }

                    @Override
                    public void onBannerAdLoadFailed(IronSourceError ironSourceError)
                    {
                        localThis.OnLoadError(ironSourceError.getErrorCode(), localThis.sdkLocation);
                        parent.bannersObjects.remove(localThis.sdkLocation);
                        parent.banners.PushPlacement(localThis.sdkLocation);
                    }

                    @Override
                    public void onBannerAdClicked()
                    {
                        localThis.OnClick(localThis.sdkLocation);
                    }

                    @Override
                    public void onBannerAdScreenPresented(){}

                    @Override
                    public void onBannerAdScreenDismissed(){}

                    @Override
                    public void onBannerAdLeftApplication(){}
                });
    }

    /**
     * Destroy the current banner object.
     * Same as Close, but without calling the OnClosed framework method.
     * @see #Close()
     */
    @Override
    public void Destroy()
    {
        InternalClose(false);
    }

    /**
     * Runs CloseBannerLayout on the UI thread.
     * @param onClose : true to call the OnClosed framework method.
     */
    void InternalClose(final boolean onClose)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.CloseBannerLayout(onClose);
            }
        };

        JavaUtils.PostAndLogException(AdsManager.hostView, runnable);
    }

    void LoadBannerLayout()
    {
        com.ironsource.mediationsdk.IronSource.loadBanner(bannerLayout);
    }

    /**
     * Move method will run in UI Thread.
     * @param x : Window x position (left).
     * @param y : Window y position (top).
     * @param anchor : Position anchor.
     */
    @Override
    public void Move(final int x, final int y, final int anchor)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.MoveBannerLayout(x, y, anchor);
            }
        };

        JavaUtils.PostAndLogException(AdsManager.hostView, runnable);
    }

    void MoveBannerLayout(int x, int y, int anchor)
    {
        if (bannerLayout == null)
        {
            return;
        }

        JavaUtils.SetBannerPositionAndAnchor(x, y, anchor);
        JavaUtils.ApplyCorrection(bannerLayout);
        bannerLayout.setLayoutParams(JavaUtils.bannerLayoutParams);
    }

    /**
     * Called when ad fails to load.
     * @param errorCode : IronSource error code.
     * @param placementId : sdk location of the banner.
     */
    void OnLoadError(int errorCode, String placementId)
    {
        parent.OnBannerLoadError(errorCode, placementId);
        JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceBanner.java[198]", "OnLoadError", "Banner load error with code= (" + errorCode + "), for sdk location= (" + placementId + ")");
    }

    /**
     * Calls OnBannerAvailable from IronSource parent.
     * Called when an ad has been successfully loaded.
     */
    void OnLoaded()
    {
        parent.OnBannerAvailable(this);
    }

    /**
     * Show method will run in UI Thread.
     * @param x : Window x position (left).
     * @param y : Window y position (top).
     * @param anchor : Position anchor.
     * @param param1 : Not used by this feature.
     * @param param2 : Not used by this feature.
     */
    @Override
    public void Show(final int x, final int y, final int anchor, String param1, String param2)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.ShowBannerLayout(x, y, anchor);
            }
        };

        Runnable runnable2 = new Runnable()
        {
            @Override
            public void run()
            {
                localThis.OnShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, localThis.sdkLocation);
                JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceBanner.java[154]", "OnShowError", "Banner show error for sdk location= (" + sdkLocation + ")");
            }
        };

        JavaUtils.PostAndLogException(AdsManager.hostView, runnable, runnable2);
    }

    void ShowBannerLayout(int x, int y, int anchor)
    {
        if (bannerLayout == null)
        {
            JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceBanner.java[100]", "ShowBannerLayout", "BannerLayout is null");
            return;
        }

        JavaUtils.SetBannerPositionAndAnchor(x, y, anchor);
        JavaUtils.ApplyCorrection(bannerLayout);
        bannerLayout.setLayoutParams(JavaUtils.bannerLayoutParams);
        AdsManager.adLayout.addView(bannerLayout);
        bannerLayout.setVisibility(View.VISIBLE);
        OnDisplay(sdkLocation);
        JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSourceBanner.java[111]", "ShowBannerLayout", "Displayed banner on location= (" + sdkLocation + ")");
    }

    /**
     * Check if the current object is in a valid state.
     * @return boolean.
     */
    @Override
    public boolean IsValid()
    {
        return true;
    }
}
