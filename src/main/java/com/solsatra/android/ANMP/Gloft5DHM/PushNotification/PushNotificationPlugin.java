/*
 * Lifecycle hooks that feed push-notification data into native tracking. Plugin start initialises
 * SimplifiedAndroidUtils with the activity. Before each native resume, a pending reset flag
 * triggers one reset. After resume, a view intent that has not been handled yet is reported once
 * with its URI. The pnData map is then scanned to report the notification text with a referrer
 * type, and, when present, promotion data as registration JSON.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

import java.util.Set;

import org.json.JSONObject;

public class PushNotificationPlugin implements PluginCallbacks
{
	@Override
	public void onPostNativePause()
	{}

	@Override
	public void onPostNativeResume()
	{
		MainActivity mainActivity = MainActivity.instance;
		
        Intent  intent              = mainActivity.pendingIntent;
        
    	// The intentHandled flag is set before the tracking calls, so later resumes with the same
    	// pending intent skip this report.
    	if (!mainActivity.intentHandled && intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getDataString() != null && !intent.getDataString().isEmpty()) 
    	{
    		MainActivity.instance.intentHandled      = true;
    		String uri = intent.getDataString();
    		SimplifiedAndroidUtils.nativeResetPNDataTracking();
    		SimplifiedAndroidUtils.nativeSendPNDataToTracking(3, uri);
        }
        
        try 
        {
        	String text     = "";
        	boolean hasId   = false;
        	boolean hasGroupId       = false;
        	int pnLaunchGame= -1;
            Set<String> allKeys             = SimplifiedAndroidUtils.pnData.keySet();
            
            String promoData = "";
            int index = -1;
            
            for (String key : allKeys)
            {
            	// Either key supplies the text, but subject_en wins whenever it is present.
            	if (key.equals("subject") || key.equals("title")) 
            	{
            		text = SimplifiedAndroidUtils.pnData.containsKey("subject_en") ? SimplifiedAndroidUtils.pnData.get("subject_en").toString() : SimplifiedAndroidUtils.pnData.get(key).toString(); 
            	}
            	
            	if (key.equals("pn_launch_game")) 
            	{
            		// A non-numeric value throws here, and the outer catch then skips every later
            		// step, including the tracking call below.
            		pnLaunchGame = Integer.parseInt(SimplifiedAndroidUtils.pnData.get(key).toString());
            	}
            	
            	if (key.equals("id")) 
            	{
            		hasId = true;
            	}
            	
            	if (key.equals("pn_group_ID")) 
            	{
            		 hasGroupId = true;
            	}
            	
            	if (key.equals("promodata")) 
            	{
            		promoData = SimplifiedAndroidUtils.pnData.get(key).toString();
            	}
            	
            	if (key.equals("index")) 
            	{
            		index = Integer.parseInt(SimplifiedAndroidUtils.pnData.get(key).toString());
            	}
			}
            
        	
        	// Type 2 needs a launch-game value of zero or more, an id and no group id. For
        	// example, title Hi, pn_launch_game 1 and id 7 send 2 with Hi, while adding
        	// pn_group_ID sends 1.
        	int referrerType = (pnLaunchGame >= 0 && hasId && !hasGroupId) ? 2 : 1;
        	SimplifiedAndroidUtils.nativeSendPNDataToTracking(referrerType, text);
        	
        	
        	//send registration data event
        	if(!promoData.isEmpty() && index>=0)
        	{
        		JSONObject json = new JSONObject();
        		try 
        		{
        			json.put("promodata", promoData);
					json.put("index", index);
					
				} 
        		catch(Exception ignore){}
        		
        		SimplifiedAndroidUtils.nativeSendRegistrationData(json.toString());
        	}
        	
		} 
        catch (Exception e){}
        
	}

	@Override
	public void onPluginStart(Activity activity, ViewGroup viewGroup)
	{
		SimplifiedAndroidUtils.Init(activity);
	}

	@Override
	public void onPreNativePause()
	{}

	@Override
	public void onPreNativeResume()
	{
		// The flag is cleared right after the reset, so each time it is set yields exactly one
		// reset.
		if (SimplifiedAndroidUtils.shouldResetPNTracking)
		{
			SimplifiedAndroidUtils.nativeResetPNDataTracking();
			SimplifiedAndroidUtils.shouldResetPNTracking = false;
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}
