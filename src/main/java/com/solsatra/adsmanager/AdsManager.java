package com.solsatra.adsmanager;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shares static state across the package. adLayout is null until the posted runnable has run.
 */
class AdsManager 
{   		
	static Activity activity;
	static ViewGroup hostView;
	static RelativeLayout adLayout;
	
	// Stores the activity and host view and attaches the ads layout to the view
	static void Init(Activity mainActivity, final ViewGroup mainView)
    {
		hostView = mainView;
		activity = mainActivity;
		
		// The layout is created in a posted runnable, on the view's UI thread, so adLayout is
		// still unset when Init returns.
		hostView.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// this is the layout which will display all ads
				adLayout = new RelativeLayout(mainView.getContext());
				mainView.addView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});	
		
		// Called after activity is assigned.
		JavaUtils.Init();
    }
	
	static void SetActivity(Activity mainActivity)
	{
		activity = mainActivity;
		JavaUtils.Init();
	}
	
	/**
	 * Adds a fresh full-size ads layout to the new view. The earlier layout stays attached to the
	 * old view.
	 */
	static void SetView(final ViewGroup mainView)
	{
		hostView = mainView;
		
		hostView.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// this is the layout which will display all ads
				adLayout = new RelativeLayout(mainView.getContext());
				mainView.addView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}
}
