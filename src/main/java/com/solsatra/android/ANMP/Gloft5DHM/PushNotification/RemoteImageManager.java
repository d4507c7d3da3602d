/*
 * Loads the bitmap named by SimplifiedAndroidUtils.imageAssetName, either from a raw resource or
 * from a remote asset service. The remote host is found in a chain of lookups: a config service
 * names a datacenter, that datacenter's URL list gives the pandora endpoint (cached in memory),
 * and pandora's locate call returns the asset host, which is saved in preferences. GetRemoteAsset
 * runs this chain and the download on a background thread, then polls the shared volatile fields
 * for up to about 10.5 s. An ETag kept by PNImageHelper decides between a fresh download and the
 * saved copy.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteImageManager {

	/**
	 * Used as a path segment in every config request and in the asset URL. A null or empty value
	 * makes GetEnvironment return null at once.
	 */
	private static String configId = "CLIENT_ID_PLACEHOLDER";
	/**
	 * Holds only the pandora key and only non-empty values, so a later GetEnvironment call with a
	 * hit skips both network lookups.
	 */
	private static HashMap<String,String> endpointCache;
	
	/**
	 * Written by the download thread and read by the polling loop and GetAsset, hence volatile. A
	 * thread still running after the poll times out can set it later.
	 */
	private static volatile Bitmap asset;
	public static Bitmap GetAsset(){ return asset; }
 
	private static String assetUrl;
	private static volatile Boolean assetFailed = false;
	
	private static String GetAssetURL(Context context)
	{
		String irisService = GetIrisServiceFromPreference(context);
		if( irisService == null )
			irisService = GetIrisService(context);

		// For host h, the URL is https, then h, then assets, configId and imageAssetName as path
		// segments. The result is null when neither preferences nor the network yield a host.
		return (irisService != null ? "https://" + irisService + "/assets/" + configId + "/" + SimplifiedAndroidUtils.imageAssetName : null);		
	}
	
	private static String GetDatacenter()
	{
		String datacenterName = null;
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL("https://config.example:443/config/" + configId + "/datacenters");
			conn = (HttpURLConnection)url.openConnection();
			if( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
			    InputStream in = conn.getInputStream();
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			    StringBuffer sb = new StringBuffer();
			    String line;
		
			    while ((line = reader.readLine()) != null)
			    {
			        // Line breaks become carriage returns, which the JSON parser treats as
			        // whitespace.
			        sb.append(line).append('\r');
			    }
			    reader.close();
			    
			    JSONObject datacenter = null;
			    // The body is tried first as one object with a name field, then as an array of
			    // datacenters.
			    try
			    {
			    	// la version con 1 objecto {}
			    	
				    datacenter = new JSONObject(sb.toString());
					datacenterName = datacenter.getString("name");
				} 
			    catch (JSONException e)
			    {			    	
			    	try
			    	{
			    		// la version con array
			    		
			    		JSONArray arrayOfDatacenters = new JSONArray(sb.toString());
			    		int size = arrayOfDatacenters.length();

			    		for (int i = 0; i < size; i ++)
			    		{
			    			JSONObject datac = arrayOfDatacenters.getJSONObject(i);

			    			String name = datac.getString("name");
			    			String status = datac.getString("status");
			    			Boolean preferred = datac.getBoolean("preferred");
			    			
			    			// The first entry that is both active and preferred wins. An entry
			    			// missing name, status or preferred throws and ends the scan with no
			    			// result.
			    			if(status.equals("active") && preferred)
			    			{
			    				datacenterName = name;
			    				break;
			    			}		    			
			    		}
			    	}
			    	catch (JSONException e1){
			    		
			    	}				
				}
			}
		}
		catch (Exception e) 
		{
			
		}
		finally
		{
			if( conn != null )
				conn.disconnect();
		}
		
		return datacenterName;
	}	
	
	private static String GetEnvironment()
	{
		String pandora = null;
		if( configId == null || configId.isEmpty() )
		{
			return null;
		}
		
		if( endpointCache == null )
			endpointCache = new HashMap<String, String>();
		
		pandora = endpointCache.get("pandora");
		if( pandora != null && !pandora.isEmpty())
		{
			return pandora;
		}
		
		
		HttpURLConnection conn = null;
		try
		{
			String datacenterName = GetDatacenter();
			if( datacenterName != null )
			{
				URL url = new URL("https://config.example:443/config/" + configId + "/datacenters/" + datacenterName + "/urls");

				conn = (HttpURLConnection)url.openConnection();
				if( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
				{
					InputStream in = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuffer sb = new StringBuffer();
					String line;

					while ((line = reader.readLine()) != null)
					{
						sb.append(line).append('\r');
					}
					reader.close();

					try{
						JSONObject urls = new JSONObject(sb.toString());
						pandora = urls.getString("pandora");
					}
					catch (JSONException e){

						try {
							JSONArray arr = new JSONArray(sb.toString());
							// In the array form, only the first element is used, re-parsed from
							// its string form.
							String str = arr.get(0).toString();

							JSONObject urls = new JSONObject(str);
							pandora = urls.getString("pandora");
						} catch (JSONException e1) {
						}						
					}
					
					if( pandora != null && !pandora.isEmpty() )
						endpointCache.put("pandora", pandora);
				}

				conn.disconnect();
			}
		}
		catch (Exception e) 
		{
			
		}
		
		return pandora;
	}	
	
	public static String GetIrisService(Context context)
	{
		String iris = null;		
		String pandora = GetEnvironment();
		
		if( pandora == null || pandora.isEmpty() )
			return null;
		
		try
		{
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(pandora + "/locate?service=asset");
		    HttpResponse httpResponse = httpClient.execute(httpGet);
		    HttpEntity httpEntity = httpResponse.getEntity();
		    
		    if( httpEntity != null )
		    {
		    	// The whole response body is taken as the host and saved under iris_service, which
		    	// GetAssetURL reads first on later calls.
		    	iris = EntityUtils.toString(httpEntity);

		    	if( iris != null && !iris.isEmpty() )
		    	{
					SharedPreferences prefs = Prefs.get(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("iris_service", iris);
					editor.apply();
		    	}
		    }
		}
		catch (Exception e) 
		{
			
		}
		
		return iris;
	}
	
	private static String GetIrisServiceFromPreference(Context context)
	{
		SharedPreferences prefs = Prefs.get(context);		
		if(prefs.contains("iris_service"))
		{
			return prefs.getString("iris_service", "");
		}
		
		return null;		
	}

	public static boolean GetLocalAsset(Context context)
	{
		int resource = 0;
		
		asset = null;
		
		try
		{
			// getIdentifier returns 0 when no raw resource has that name, and the resource > 0
			// check below then reports false.
			resource = context.getResources().getIdentifier(SimplifiedAndroidUtils.imageAssetName, "raw", context.getPackageName());
			asset = BitmapFactory.decodeResource(context.getResources(), resource);
		}
		catch (Exception e)
		{
			asset = null;
		}

		if( asset != null && resource > 0 )
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean GetRemoteAsset(final Context context)
	{		
		// Resetting all three before the thread starts keeps the poll from seeing a previous
		// call's result.
		asset = null;
		assetUrl = null;
		assetFailed = false;
		
		new Thread()
		{
			@Override
			public void run()
			{
				assetUrl = GetAssetURL(context);
				// A missing URL triggers one fresh host lookup, which stores the host in
				// preferences, and then the URL is rebuilt once.
				if( assetUrl == null || assetUrl.isEmpty())
				{
					GetIrisService(context);
					assetUrl = GetAssetURL(context);
					
					if( assetUrl == null || assetUrl.isEmpty())
					{
						assetFailed = true;
						return;
					}
				}
				
				HttpURLConnection imageConnection = null;
				try
				{
					imageConnection = (HttpURLConnection)(new URL(assetUrl)).openConnection();
					imageConnection.setReadTimeout(5000);
					imageConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
					imageConnection.addRequestProperty("User-Agent", "Mozilla");
					imageConnection.addRequestProperty("Referer", "google.com");
					int responseCode = imageConnection.getResponseCode();
			
					if (responseCode != HttpURLConnection.HTTP_OK)
					{
						// Only one redirect hop is followed, to the Location header of a 301, 302
						// or 303 response.
						if(responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
								responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
								responseCode == HttpURLConnection.HTTP_SEE_OTHER )
						{
							String redirectUrl = imageConnection.getHeaderField("Location");
							imageConnection.disconnect();
							imageConnection = (HttpURLConnection)(new URL(redirectUrl)).openConnection();

						}
					}
				
					String etag = imageConnection.getHeaderField("ETag");
					Bitmap bitmap = null;
					String storedETag = PNImageHelper.getEtagAssetFromFile(context,
							SimplifiedAndroidUtils.imageAssetName);
					// A server ETag that differs from the stored one leads to download, save and
					// record. A matching ETag loads the saved copy. No ETag falls back to the raw
					// resource.
					if (etag != null && !etag.isEmpty()) 
					{
						if (!etag.equals(storedETag)) 
						{
							try 
				            {
								bitmap = BitmapFactory.decodeStream(imageConnection.getInputStream());
								String path = PNImageHelper
										.SaveBitmapImageToExternalStorage(
												context, bitmap,
												SimplifiedAndroidUtils.imageAssetName);
								if (path != null) 
								{
									// The ETag and the asset's timestamp entry are recorded only
									// when the file was saved, but the decoded bitmap is published
									// either way.
									PNImageHelper.saveAssetEtag(context,
											SimplifiedAndroidUtils.imageAssetName, etag);
									PNImageHelper.loadMap(context);
									PNImageHelper.addAsset(
											context,
											SimplifiedAndroidUtils.imageAssetName,
											System.currentTimeMillis());
									PNImageHelper.saveMap(context);

								}
								asset = bitmap;
				            }
				            catch(IOException e){ assetFailed = true; }
						}
						else
						{
							bitmap = PNImageHelper.LoadBitmapImageFromStorage(
									context, SimplifiedAndroidUtils.imageAssetName);
							asset = bitmap;
						
						}
								
					}
					else
					{
						GetLocalAsset(context);
					}
				}
				catch (Exception e)
				{
					assetFailed = true;
					asset = null;
				}
				finally
				{
					if( imageConnection != null )
						imageConnection.disconnect();
				}
			}
		}.start();
		
		// poll the download thread, up to 21 tries of 500 ms
		int retry = 0;
		do
		{
			retry++;
			
			// The loop ends early only on a bitmap or the failure flag. A path that leaves both
			// unset, such as a null decode, runs all 21 rounds, about 10.5 s.
			if( asset != null || assetFailed )
				break;
			
			try {Thread.sleep(500); }catch (InterruptedException e1){}
			
		}while(retry <= 20);
		
		assetUrl = null;
		
		// This check also catches a bitmap that arrived during the last sleep.
		if( asset != null)
		{
			return true;
		}
		
		return false;
	}
}
