/*
 * Builds a vertical column of image buttons from a ButtonConfig inside a RelativeLayout container
 * and wires each button to a click action. One action sends the activity's task to the background.
 * The other toggles a static ButtonState callback, which is shared by all instances, and swaps the
 * button image to match.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.R;

import java.util.Vector;

public class ButtonsManager implements UIComponent
{
	private final String tag = "ButtonsManager";

	protected Activity activity = null;
	
	protected Vector<ImageButton> buttons;
	protected ButtonConfig config;	
	
	protected ViewGroup container	= null;
	
	protected ViewHelper helper = null;
	
	protected static ButtonState callback;
		
	public ButtonsManager(Activity activity, ViewGroup container, ButtonConfig config, ViewHelper helper)
	{		
		this.activity = activity;
		this.container = container;
		this.config = config;
		this.helper = helper;
		this.buttons = new Vector<ImageButton>();		
		
	}

	/**
	 * Once callback is non-null, later calls are ignored, even from other instances.
	 */
	public void setCallback(ButtonState stateCallback)
	{
		if(null != callback)
		{
			return;
		}
		else
		{
			callback = stateCallback;
		}	
	}
	
	public void addButtons()
	{
		try
		{				
			ImageButton view;

			int prevId = 0;

			// Buttons are created in config order, and each one after the first is placed below
			// the previous one by id, so they form a single column starting at the top.
			for(int i = 0; i < config.items.size(); i++)
			{
				view = new ImageButton(activity);			

				view.setId(UIManager.generateViewId());
				view.setBackgroundResource(0);
				view.setImageResource(config.items.get(i).onImageRes);

				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setAdjustViewBounds(true);		

				view.setOnClickListener(new ButtonClickListener(activity, config.items.get(i).action, config.items.get(i).onImageRes, config.items.get(i).offImageRes));
				// setCropToPadding exists only from API 16, so the call is version-guarded and any
				// failure is ignored.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					try
					{
						view.setCropToPadding(true);
					}
					catch(Throwable t){}
				}
				view.setPadding(	(int) activity.getResources().getDimension(R.dimen.buttons_padding), (int) activity.getResources().getDimension(R.dimen.buttons_padding), (int) activity.getResources().getDimension(R.dimen.buttons_padding), 0);
				
				int size = (int) activity.getResources().getDimension(R.dimen.small_buttons_size);
				// These limits take effect only because adjustViewBounds is enabled above.
				view.setMaxWidth(size);
				view.setMaxHeight(size);				

				RelativeLayout.LayoutParams    rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				if(i > 0)
				{
					rParams.addRule(RelativeLayout.BELOW, prevId);
				}
				
				prevId = view.getId();
				
				buttons.add(view);
				// The container is then cast to RelativeLayout. If it is not one, the exception
				// silently ends the loop with this button already added.
				container.addView(view, rParams);
				((RelativeLayout)container).setIgnoreGravity(view.getId());
				
				
			}
		}
		catch(Exception ex){}
	}	

	public void onShow()
	{
	
	}

	public void onHide()
	{

	}
	
	public void onDestroy() 	 
	{

	}

	@Override
	public void run() 
	{
		
	}	
	
	public class ButtonClickListener implements View.OnClickListener
	{
		private int  action;
		private Activity activity = null;	
		
		private int onImageRes     ;	
		private int  offImageRes;	
					

		public ButtonClickListener(Activity activity,int action, int onImageRes,int offImageRes)
		{
			super();
			this.action = action;
			this.activity = activity;
			
			this.onImageRes     = onImageRes;
			this.offImageRes  		=   offImageRes;	
			
		}
		
		@Override
		public void onClick(View v)
	   {
			// Action 0 backgrounds the task, action 1 toggles the callback, and any other code
			// does nothing.
			switch(action)
			{
				
				case 0:				
				{
				
					try
					{
						activity.moveTaskToBack(true);
					}
					catch (Exception e)
					{
					}
					
					break;
				}
				case 1:
				{								
					// The click is ignored and the image left as it is when no callback is set or
					// it reports itself unavailable.
					if((null == callback) || !callback.isAvailable())
					{
						break;
					}				
					
					if (callback.toggle())
					{
						((ImageButton)v).setImageResource(onImageRes);
					}
					else
					{		
						((ImageButton)v).setImageResource(offImageRes);
					}

					break;
				}
			}			
			
	    }		
	}

	
}
