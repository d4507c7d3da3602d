/*
 * Builds tracking events for installer status, installer errors and mini-game status, and posts
 * each one over HTTPS to the tracking host inside a JSON payload of shared client fields. The
 * public report methods collect values into a map and pass it to sendEvent. sendEvent turns that
 * map into the event's data object according to the event type and status. Each event carries a
 * counter kept in shared preferences, so consecutive events get consecutive tokens.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp;

import android.text.TextUtils;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingManager
{
	/**
	 * Client fields sent with every event, built once in the constructor and null if that fails.
	 * sendEvent rewrites uuid, ts and ts_local on each call, so this is mutable state shared
	 * between sends.
	 */
	private JSONObject commonParams;

	// Tracking values
	private static String host = "etsv2.tracking.example";
	
	public static String prefsName = "MainActivityPrefs";
	
	public TrackingManager()
	{
		try
		{
			// build the json common parameters
			commonParams = new JSONObject();	
			// ggid
			commonParams.put("ggid", Integer.parseInt(String.valueOf(58919)));
			// proto_ver
			commonParams.put("proto_ver", "HTTP/" + "956");
			// platform
			commonParams.put("platform", "android");
			// client_id
			commonParams.put("client_id", "YOUR_CLIENT_ID");
			// glot_rev
			commonParams.put("glot_rev", "956");
			// ver
			commonParams.put("ver", "5.1.2c");
			// hdidfv
			commonParams.put("hdidfv", "ab3329ac-18d4-4506-88da-f0c66bf580b4");			
			// anon_id
			commonParams.put("anon_id", "0");	
			// fed_access_token
			commonParams.put("fed_access_token", "N/A");
			// revision
			commonParams.put("revision", (("24570".equals("") || "24570".equals("0")) ? "not versioned" : "24570"));
		}
		catch(JSONException   e)
		{
			commonParams = null;
		}		
	}

	/**
	 * Entries from dic are added after installer_status, so a dic entry with that key replaces the
	 * status.
	 */
	public void reportInstallerStatus(int installerStatus, Map<String,Object> dic)
	{
		Map<String,Object> baseData = new HashMap<String, Object>();
		baseData.put("installer_status", installerStatus);
		if(null != dic)
		{
			baseData.putAll(dic);
		}
		sendEvent(259824, baseData);
	}
	
	public void reportMiniGameStatus(int miniGameStatus, Map<String,Object> dic)
	{
		Map<String,Object> baseData = new HashMap<String, Object>();
		baseData.put("mini_game_status", miniGameStatus);
		if(null != dic)
		{
			baseData.putAll(dic);
		}
		sendEvent(352520, baseData);
	}	
	
	public void reportInstallerError(int installerErrorType, int installerErrorID)
	{
		// An error id of -1 sends no event at all.
		if(-1 != installerErrorID)
		{
			Map<String,Object> baseData = new HashMap<String, Object>();
			baseData.put("installer_error_type", installerErrorType);
			baseData.put("installer_error_id", installerErrorID);

			sendEvent(266493, baseData);
		}
	}
    
    /**
     * Reports each space-separated id as its own error of type 266539. For example, "12  7" splits
     * into "12", "" and "7", which sends events for 12 and 7 and skips the empty token.
     * errorIdsList must not be null.
     */
    public void reportErrorIds(int installerErrorType, String errorIdsList)
    {
        String[] components = errorIdsList.split(" ");
        for(String component: components)
        {
            if(!TextUtils.isEmpty(component))
            {
                // Tokens that are not integers, and any exception raised while sending, are
                // dropped so the remaining ids are still reported.
                try
                {
                    reportInstallerError(266539, Integer.parseInt(component));
                }
                catch(Exception e){	}
            }			
        }
    }
	
	private void sendEvent(int eventType, Map<String,Object> baseData)
	{
		// create the data json object
		Exception e;
		
		try
		{
			JSONObject dataObj = new JSONObject();
			
			// build request headers
			HttpRequest.Parameters params = HttpRequest.Parameters.create("Connection", "close", "User-Agent", "GLOTv3/Installer", "Accept-Charset", "UTF-8",
					"X-ETS-platform", "android", "X-ETS-ggi", String.valueOf(58919), "X-ETS-ver", "5.1.2c", "Host", host);			
			
			// Each known event type fills dataObj from baseData in its own way; an unknown type is
			// sent with an empty data object.
			switch(eventType)
			{
				case 259824://installer status
				{
                    int installerStatus = (Integer)baseData.get("installer_status");
                    // Only statuses 0 to 3 copy the map entries into the data; other statuses send
                    // just the status and the fixed fields below.
                    switch (installerStatus)
                    {
                        case 0:
                        case 1	:				
                        case 2	:			
                        case 3:
                        {
                            baseData.remove(baseData.get("installer_status").toString());
                            
                            if(baseData.size() > 0)
                            {
                                // Each entry still in the map is stored as a decimal rounded up to
                                // two places, so 1.231 becomes 1.24 and -1.239 becomes -1.23. A
                                // value that is not a number is sent as 0.
                                for (String key : baseData.keySet())
                                {
                                    try
                                    {
											dataObj.put(key, new BigDecimal(baseData.get(key).toString()).setScale(2,RoundingMode.CEILING));
                                    }
                                    catch(NumberFormatException e2)
                                            {
                                                dataObj.put(key,new BigDecimal("0"));
                                            }                            
                                }
                            }

                            break;
                        }
                        default:
                            break;
                    }
				
                    // Written after the loop, so the integer status replaces any value stored
                    // under this key.
                    dataObj.put("installer_status", installerStatus);


					dataObj.put("ver","5.1.2c");
					dataObj.put("connectivity",GlotUtils.getConnectivityType());
					dataObj.put("gt",0.0);

					dataObj.put("ses_id",1);
					dataObj.put("ses_t",1.078);
					
					break;
				}
				case 266493:	// installer error
				{
					int installerErrorType = (Integer)baseData.get("installer_error_type");
					// Only types 266538 and 266539 copy the map entries, and each value must parse
					// as an int. A NumberFormatException propagates out of sendEvent.
					switch (installerErrorType)
					{
						case 266538:
						case 266539:
						{
							baseData.remove(baseData.get("installer_error_type").toString());
							
							if(baseData.size() > 0)
							{
								for (String key : baseData.keySet())
								{									
									dataObj.put(key, Integer.parseInt(baseData.get(key).toString()));
								}
							}
							break;
						}						
						default:
							break;
					}
					
					dataObj.put("installer_error_type", installerErrorType);
					
					dataObj.put("ver","5.1.2c");
					dataObj.put("connectivity",GlotUtils.getConnectivityType());
					dataObj.put("gt",0.0);
					dataObj.put("ses_id",1);
					dataObj.put("ses_t",1.078);					
					
					break;
				}

				case 352520:// mini game status
				{

					int miniGameStatus = (Integer)baseData.get("mini_game_status");
					
					// Statuses 0 to 2 copy extra entries with the same two-place rounding used for
					// installer status.
					switch (miniGameStatus)
					{
						case 0:
						case 1	:
						case 2	:
						{	
							baseData.remove(baseData.get("mini_game_status").toString());

							if(baseData.size() > 0)
							{
								for (String key : baseData.keySet())
								{
									try
									{
										dataObj.put(key, new BigDecimal(baseData.get(key).toString()).setScale(2,RoundingMode.CEILING));
									}
									catch(NumberFormatException e2)
									{
										dataObj.put(key,new BigDecimal("0"));
									}
								}
							}
							break;
						}
						default:
							break;
					}

					dataObj.put("mini_game_status", miniGameStatus);					
					break;
				}
				
				default:
					break;
			}
			
			// The counter starts at 1 when nothing is stored yet. It is saved incremented before
			// the request runs, so a failed send still uses up its token.
			int lastID = SUtils.getPreferenceInt("TrackingToken", 1, prefsName);
			
			JSONObject request = new JSONObject();
			
			request.put("type", eventType);
			request.put("data", dataObj);	
			request.put("token", lastID + "");
			request.put("ts", GlotUtils.getTS());
			request.put("uuid", UUID.randomUUID().toString());	
			
			SUtils.setPreference("TrackingToken", lastID + 1, prefsName);
			
			JSONArray jsonObjects = new JSONArray();
			
			jsonObjects.put(request);

			if(null != commonParams)
			{
				// override "uuid", "ts" and add "ts_local"
				commonParams.put("uuid", UUID.randomUUID().toString());
				commonParams.put("ts", GlotUtils.getTS());
				commonParams.put("ts_local", GlotUtils.getTSLocal());
			}
			
			// The payload is a copy of commonParams, so adding the events array leaves the shared
			// object unchanged.
			JSONObject payload = new JSONObject(commonParams.toString());
			payload.put("events", jsonObjects);
			
			String baseURL = "https://"+host;
			
			// The hash is taken over the same string that becomes the request body.
			params.add("X-ETS-sha1", GlotUtils.getSHA1(payload.toString()));
			
			RequestCallback callback = new ResponseHandler();
			
			HttpRequest httpRequest =new HttpRequest(baseURL, payload.toString(),"application/json" , params);
					
			// Failures from execute are caught here and not passed to the caller.
			try
			{
				httpRequest.execute(callback);
			}			
			catch(Exception ex)
			{
				e = ex;
			}			
			
		}
		catch(JSONException ex)
		{
			e = ex;
		}
	}
	
	/**
	 * Any exception raised while reading the code or closing the request is swallowed.
	 */
	class ResponseHandler implements RequestCallback
	{
		@Override
		public void onComplete(HttpRequest r, boolean success)
		{
			// the request is always closed, the response is only read on success
			try(HttpRequest closing = r)
			{
				if (success)
				{
					closing.getResponseCode();
				}
			}
			catch(Exception e)
			{
				
			}			
		}
	}
	
}
