/*
 * Connects native code to the Sina Weibo Android SDK: it logs the user in through single sign-on,
 * holds the OAuth token and user id in static fields, and runs user, status and friendship
 * requests. The constructor stores the activity and context; Init then creates the Weibo object on
 * the UI thread and starts the worker thread class, and Login must come after both. A valid token
 * from Login triggers a uid request, whose success stores the uid, keeps the token through the
 * token keeper and only then fires nativeOnSWDialogDidComplete. Later requests are posted to the
 * worker thread's handler, and their listeners send replies through ParseServerResponse, so
 * request results reach native code via nativeOnSWDataLoad or nativeOnSWFailWithError rather than
 * as return values. The friend queries refuse to run until s_uid is set, and Logout resets the
 * shared state.
 */
package com.solsatra.GLSocialLib.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendsAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.SinaWeiboAndroidAccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and the constructor only assigns statics, so every instance shares one
 * session; constructing a second instance replaces the activity and context used by all later
 * calls.
 */
public class SinaWeiboAndroidGLSocialLib {
    /**
     * Assigned by SetAppId inside Init's UI-thread task, so a read made right after Init returns
     * on another thread may still see the previous value.
     */
    static String s_appId;
    
    private static String s_appSecret;
    
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    
    final public static int LOGIN_REQUEST_CODE = 32973;
    
    static Context s_context = null;

    /**
     * Read only when Init's UI task builds s_weibo, so changing it afterwards has no effect until
     * Init runs again.
     */
    static String s_scope = "";
    
    static Activity s_activity = null;
    /**
     * Only Init's UI task assigns this and Logout sets it back to null; Login builds its
     * SsoHandler from whatever value is here at that moment.
     */
    static Weibo s_weibo = null;
    /**
     * Replaced by each Login and stays null until the first one, so activity results that arrive
     * before any Login are not forwarded anywhere.
     */
    static SsoHandler s_SsoHandler = null;
    /**
     * Set in Login's authorize callback and read by GetAccessToken, IsLoggedIn and every API
     * object the request methods build; Logout clears it on the worker thread.
     */
    static Oauth2AccessToken s_oauthAccessToken = null;
    
    /**
     * -1 means no uid is known. It is set only after the uid reply parses, is read as the gate for
     * GetUserId and the friend queries, and is reset to -1 by Logout.
     */
    static long s_uid = -1;
    
    /**
     * Overwritten on each Init, so a second Init starts another thread and drops the reference to
     * the first.
     */
    static private SinaWeiboAndroidGLSocialLibThread m_Thread = null;
    
    /**
     * Must run before Init or Login, since both dereference s_activity as their first step and
     * would throw NullPointerException on null.
     */
    public SinaWeiboAndroidGLSocialLib(Activity activity, Context context) {
        s_activity = activity;
        s_context = context;
    }
    
    /**
     * Returns the token string only while isSessionValid holds, so an expired token and no login
     * both give the same empty result.
     */
    public static String GetAccessToken() {
        if (s_oauthAccessToken != null && s_oauthAccessToken.isSessionValid()) {
            return s_oauthAccessToken.getToken();
        } else {
            return "";
        }
    }
    
    /**
     * Weibo creation is queued with runOnUiThread and Init returns at once, so s_weibo may still
     * be null on return. Because runOnUiThread runs immediately on the UI thread and otherwise
     * posts in order, a Login queued later from the same thread runs after this task.
     */
    public static void Init(final String id) {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: Init()");

        // Init Sina Weibo object on the UI thread
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SetAppId(id);
                
                s_weibo = Weibo.getInstance(id, REDIRECT_URL, s_scope);
            }
        });

        // The worker thread is started on the caller's thread right after the UI task is queued;
        // the request methods post to this class's m_handler.
        m_Thread = new SinaWeiboAndroidGLSocialLibThread();
        m_Thread.start();
    }

    /**
     * The host activity must forward its onActivityResult here for SSO authorization to finish;
     * deciding which request codes matter is left to authorizeCallBack.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: onActivityResult");
        if (s_SsoHandler != null) {
            s_SsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    static public void SetAppId(final String id) {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: SetAppId()" + id);
        s_appId = id;
    }
    
    static public void SetAppSecret(final String secret) {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: SetAppSecret()");
        s_appSecret = secret;
    }
    
    /**
     * Results cross to native code only through these calls. Failures can arrive on the caller's
     * thread (GetUserId, userAppFriends), the UI thread (Login) or the worker thread, so the
     * native side must accept calls from each.
     */
    public static native void nativeOnSWDataLoad(String data);
    public static native void nativeOnSWDialogDidComplete();
    public static native void nativeOnSWDialogDidNotComplete();
    public static native void nativeOnSWFailWithError(String error);
    
    /**
     * Builds the SsoHandler on the UI thread because it takes the activity. Login success is
     * signalled only after getCurrentUserId has fetched and stored the uid, not when the token
     * arrives, so native code sees no completion if the uid step fails.
     */
    public static void Login() {
        
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: Login()");
                    // Each call replaces the handler that onActivityResult forwards to, so only
                    // the most recent Login receives the authorization result.
                    s_SsoHandler = new SsoHandler(s_activity, s_weibo);
                    s_SsoHandler.authorize(new WeiboAuthListener() {

                        @Override
                        public void onComplete(Bundle data) {
                            if (data == null) {
                                ConsoleAndroidGLSocialLib.Log_Info("SinaWeiboAndroidGLSocialLib: Error while authorizing. Bundle is null.");
                                nativeOnSWFailWithError("Error while authorizing. Bundle is null.");
                            } else {
                                // Both values are read as strings from the bundle; a missing key
                                // gives null, and isSessionValid on the built token then decides
                                // whether the login counts.
                                final String accessTokenStr = data.getString("access_token");
                                final String expires_in = data.getString("expires_in");
                                // The new token replaces the old one before it is validated, so
                                // after an invalid token IsLoggedIn reports false even if an
                                // earlier session was valid.
                                s_oauthAccessToken = new Oauth2AccessToken(accessTokenStr, expires_in);

                                if (s_oauthAccessToken != null && s_oauthAccessToken.isSessionValid()) {
                                    if (accessTokenStr != null) {
                                        ConsoleAndroidGLSocialLib.Log_Info("SinaWeiboAndroidGLSocialLib: ACCESS_TOKEN received");
                                    }

                                    // getExpiresTime is treated as milliseconds since the epoch
                                    // for java.util.Date, and SimpleDateFormat formats it in the
                                    // device's default time zone; the result is used only for the
                                    // log line.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    String date = dateFormat.format(new java.util.Date(s_oauthAccessToken.getExpiresTime()));

                                    if (date != null) {
                                        ConsoleAndroidGLSocialLib.Log_Info("SinaWeiboAndroidGLSocialLib: access token expires at: " + date);  
                                    }

                                    ConsoleAndroidGLSocialLib.Log_Info("SinaWeiboAndroidGLSocialLib: Authorization successful.");
                                    // Posts the uid request to the worker thread, so this callback
                                    // returns before the uid is known.
                                    getCurrentUserId();
                                } else {
                                    ConsoleAndroidGLSocialLib.Log_Info("SinaWeiboAndroidGLSocialLib: SinaWeiboError while authorizing. The generated accessToken isn't valid.");
                                    nativeOnSWFailWithError("SinaWeiboError while authorizing. The generated accessToken isn't valid.");
                                }
                            }
                        }

                        @Override
                        public void onError(WeiboDialogError e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError while authorizing:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }

                        @Override
                        public void onCancel() {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError while authorizing: log in dialog has been cancelled.");
                            nativeOnSWFailWithError("log in dialog has been cancelled.");
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError while authorizing:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }
                    });
                }
                catch(Exception ex) {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error: " + ex.toString());
                    nativeOnSWFailWithError(ex.toString());
                }
            }
        });
    }

    /**
     * Called only from Login after a valid token is stored. It runs on the worker thread and uses
     * s_oauthAccessToken as it stands when the post runs, not when it was queued.
     */
    static void getCurrentUserId() {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: GetUserId from log in request");
        
        SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
        {
            public void run() 
            {
                try {
                    UsersAPI api = new UsersAPI(s_oauthAccessToken);
                    api.getUid(new RequestListener() {

                        @Override
                        public void onIOException(IOException e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }

                        @Override
                        public void onError(WeiboException e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }

                        @Override
                        public void onComplete(String response) {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: after new JSONObject(paramString)");
                                // getString converts a numeric uid to text, so a reply such as
                                // {"uid":12345} passes and yields "12345". A reply without "error"
                                // or "uid" makes getString throw JSONException, reported by the
                                // catch below.
                                if ((!jsonObject.has("error")) && (!jsonObject.getString("uid").isEmpty())) {
                                    // parseLong throws NumberFormatException on non-digit text,
                                    // which the generic catch reports. s_uid is set before the
                                    // token is kept so the kept record pairs the token with this
                                    // uid, and completion fires only after both.
                                    s_uid = Long.parseLong(jsonObject.getString("uid"));
                                    // Keep oauthAccessToken
                                    SinaWeiboAndroidAccessTokenKeeper.keepAccessToken(s_context, s_oauthAccessToken, s_uid);
                                    nativeOnSWDialogDidComplete();
                                }else {
                                // Also reached when the uid is empty but no "error" key exists;
                                // getString("error") then throws and the JSONException catch
                                // reports it.
                                String error = jsonObject.getString("error");                   
                                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in log in request: " + error);
                                    nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + error);
                                }
                            }
                            catch (JSONException e)
                            {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error when tokenizing json response: " + e.toString());
                                nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + e.toString());
                            }
                            catch (Exception e)
                            {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error: " + e.toString());
                                nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + e.toString());
                            }
                        }

                        @Override
                        public void onComplete4binary(ByteArrayOutputStream stream) {
                            // A binary reply is not expected for this request and is reported as a
                            // failure with a fixed message.
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                            nativeOnSWFailWithError("onComplete4binary");
                        }
                        
                    });
                }
                catch(Exception ex) {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in login request: " + ex.toString());
                    nativeOnSWFailWithError("Error in login request: " + ex.toString());
                }
            }
        });
    }
    
    /**
     * Runs on the worker thread, so IsLoggedIn called right after Logout can still return true
     * until the post runs. Nothing is sent to native code on success; only a thrown exception
     * produces a failure callback.
     */
    public static void Logout() {
        
        SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
        {
            public void run() {
                try {
                    if (s_oauthAccessToken != null) {
                        // setToken changes the token object itself before the field drops it, so
                        // the cleared string is seen by any other reference to the same object.
                        s_oauthAccessToken.setToken("");
                    }
                    s_weibo = null;
                    s_oauthAccessToken = null;
                    // Resetting to -1 makes GetUserId and the friend queries fail until the next
                    // Login completes its uid step.
                    s_uid = -1;
                    if (s_context != null) {
                        // Removes what keepAccessToken stored for this context; skipped when no
                        // context was ever given.
                        SinaWeiboAndroidAccessTokenKeeper.clear(s_context);
                    }
                }
                catch(Exception ex) {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in Logout request: " + ex.toString());
                    nativeOnSWFailWithError(ex.toString());
                }
            }
        });
    }
    
    /**
     * Checks only the token, not s_uid, so between token acceptance and the uid reply this returns
     * true while the friend queries still fail.
     */
    public static boolean IsLoggedIn() {
        boolean isLoggedIn = false;
        if (s_oauthAccessToken != null && s_oauthAccessToken.isSessionValid()) {
            isLoggedIn = true; // User is authenticated
        }
        
        return isLoggedIn;
    }
    
    /**
     * Posts to the worker thread. An empty szLink sends a text-only updateStatus; any other value
     * goes to upload as its second argument. Both branches pass the same two fixed string
     * arguments and report through ParseServerResponse.
     */
    public static void sendFeed(final String szMessage, final String szLink) {
        
        SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
        {
            public void run() 
            {
              try {
                  StatusesAPI api = new StatusesAPI(s_oauthAccessToken);
                  // A null szLink throws NullPointerException here, which the outer catch reports
                  // through nativeOnSWFailWithError.
                  if (szLink.isEmpty()) {
                      api.updateStatus(szMessage, "0.0", "0.0", new RequestListener() {
                          @Override
                          public void onComplete(String response) {
                              ParseServerResponse(response, "sendFeed");
                          }
    
                          @Override
                          public void onIOException(IOException e) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                              nativeOnSWFailWithError(e.toString());
                          }
    
                          @Override
                          public void onError(WeiboException e) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                              nativeOnSWFailWithError(e.toString());
                          }
    
                          @Override
                          public void onComplete4binary(ByteArrayOutputStream stream) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                              nativeOnSWFailWithError("onComplete4binary");
                          }
    
                      });
                      
                  } else {
                      api.upload(szMessage, szLink, "0.0", "0.0", new RequestListener() {
                          @Override
                          public void onComplete(String response) {
                              ParseServerResponse(response, "sendFeed");
                          }
    
                          @Override
                          public void onIOException(IOException e) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                              nativeOnSWFailWithError(e.toString());
                          }
    
                          @Override
                          public void onError(WeiboException e) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                              nativeOnSWFailWithError(e.toString());
                          }
    
                          @Override
                          public void onComplete4binary(ByteArrayOutputStream stream) {
                              ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                              nativeOnSWFailWithError("onComplete4binary");
                          }
    
                      });
                  }
              }
              catch(Exception ex) {
                  ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in sendFeed request: " + ex.toString());
                  nativeOnSWFailWithError(ex.toString());
                  }
            }
        });
    }
    
    /**
     * Answers through a native callback rather than a return value, on the caller's thread; for
     * example s_uid 12345 is sent as "12345".
     */
    public static void GetUserId() {
        if (s_uid != -1) {
            nativeOnSWDataLoad(Long.toString(s_uid));
        } else {
            nativeOnSWFailWithError("uid is null");
        }
    }
    
    /**
     * Null or empty uid fails at once on the caller's thread. Otherwise the uid is parsed on the
     * worker thread, so text such as "abc" throws NumberFormatException there and is reported as
     * "SinaWeibo Android SNS ERROR: " plus the exception text.
     */
    public static void GetUserData(final String uid) {
        
        if (uid == null || uid.isEmpty()) {
          nativeOnSWFailWithError("uid is empty or null. You can't get the user data from an empty or null uid.");
            return;
        }
        SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
        {
            public void run() 
            {
                String userId = uid;

                try {
                    if (userId==null || userId.isEmpty()) {
                        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: GetUserData failed, but I'll try to proceed");
                        userId = "0";
                    }

                    // Needs a token but not s_uid, so any user's data can be requested, not only
                    // the logged-in user's.
                    UsersAPI api = new UsersAPI(s_oauthAccessToken);
                    api.show(Long.parseLong(userId), new RequestListener() {

                        @Override
                        public void onComplete(String response) {
                            ParseServerResponse(response, "GetUserData");
                        }

                        @Override
                        public void onComplete4binary(ByteArrayOutputStream stream) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                            nativeOnSWFailWithError("onComplete4binary");
                        }

                        @Override
                        public void onIOException(IOException e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }

                        @Override
                        public void onError(WeiboException e) {
                            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                            nativeOnSWFailWithError(e.toString());
                        }

                    });
                    // Logged once the request has been handed to the SDK, before any reply
                    // arrives.
                    ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: after getDataFromUid");
                }
                catch(Exception ex)
                {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: GetUserData: Error: " + ex.toString());
                    nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + ex.toString());
                }
            }
        });
    }
    
    /**
     * Gated on s_uid although the request does not pass it. page, count and trim_status go to
     * bilateral unchecked, and the JSON reply reaches native code through ParseServerResponse.
     */
    public static void getBilateralFriends(final int page, final int count, final int trim_status){
        if (s_uid == -1) {
            nativeOnSWFailWithError("You must get your uid before calling getBilateralFriends request");
        } else {
            SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
            {
                public void run() 
                {
                    try {
                        FriendshipsAPI api = new FriendshipsAPI(s_oauthAccessToken);
                        api.bilateral(page, count, trim_status, new RequestListener() {

                            @Override
                            public void onComplete(String response) {
                                ParseServerResponse(response, "getBilateralFriends");
                            }

                            @Override
                            public void onComplete4binary(ByteArrayOutputStream stream) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                                nativeOnSWFailWithError("onComplete4binary");
                            }

                            @Override
                            public void onIOException(IOException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                            @Override
                            public void onError(WeiboException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                        });
                    }
                    catch(Exception ex)
                    {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error:" + ex.toString());
                        nativeOnSWFailWithError(ex.toString());
                    }
                }
            });
        }
    }
    
    /**
     * Same gate and flow as getBilateralFriends but calls bilateralIds; its failure message for a
     * missing uid is the same text as getBilateralFriends.
     */
    public static void getBilateralFriendsData(final int page, final int count, final int trim_status){
        if (s_uid == -1) {
            nativeOnSWFailWithError("You must get your uid before calling getBilateralFriends request");
        } else {
            SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
            {
                public void run() 
                {
                    try {
                        FriendshipsAPI api = new FriendshipsAPI(s_oauthAccessToken);
                        api.bilateralIds(page, count, trim_status, new RequestListener() {

                            @Override
                            public void onComplete(String response) {
                                ParseServerResponse(response, "getBilateralFriendsData");
                            }

                            @Override
                            public void onComplete4binary(ByteArrayOutputStream stream) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                                nativeOnSWFailWithError("onComplete4binary");
                            }

                            @Override
                            public void onIOException(IOException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                            @Override
                            public void onError(WeiboException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                        });
                    }
                    catch(Exception ex)
                    {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error:" + ex.toString());
                        nativeOnSWFailWithError(ex.toString());
                    }
                }
            });
        }
    }
    
    /**
     * Reports failure immediately on the caller's thread without sending any request.
     */
    public static void userAppFriends() { 
    	nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: Don't know that it's supported on the latest API");
    }
    
     /**
      * Like userAppFriends, fails immediately and sends no request.
      */
     public static void userAppFriendsIDs() {
         nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: Don't know that it's supported on the latest API");
    } 
    
    /**
     * Takes count before page, while userFriends takes page before count; for example
     * userFriendIds(50, 1) calls ids with s_uid, count 50, page 1 and a fixed fourth argument 0.
     */
    public static void userFriendIds(final int count, final int page) {
        if (s_uid == -1) {
            nativeOnSWFailWithError("You must get your uid before calling getFriends request");
        } else {
            SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        FriendsAPI api = new FriendsAPI(s_oauthAccessToken);
                        api.ids(s_uid, count, page, 0, new RequestListener() {

                            @Override
                            public void onComplete(String response) {
                                ParseServerResponse(response, "userFriendIds");
                            }

                            @Override
                            public void onComplete4binary(ByteArrayOutputStream stream) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                                nativeOnSWFailWithError("onComplete4binary");
                            }

                            @Override
                            public void onIOException(IOException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                            @Override
                            public void onError(WeiboException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                        });
                    }
                    catch(Exception ex)
                    {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error:" + ex.toString());
                        nativeOnSWFailWithError(ex.toString());
                    }
                }
            });
        }
    }
    
    /**
     * Passes s_uid, then page, count and trim_status in that order to friends; the boolean
     * trim_status differs from the int used by the bilateral queries.
     */
    public static void userFriends(final int page, final int count, final boolean trim_status) {
        if (s_uid == -1) {
            nativeOnSWFailWithError("You must get your uid before calling getFriends request");
        } else {
            SinaWeiboAndroidGLSocialLibThread.m_handler.post(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        FriendsAPI api = new FriendsAPI(s_oauthAccessToken);
                        api.friends(s_uid, page, count, trim_status, new RequestListener() {

                            @Override
                            public void onComplete(String response) {
                                ParseServerResponse(response, "userFriends");
                            }

                            @Override
                            public void onComplete4binary(ByteArrayOutputStream stream) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: onComplete4binary: " + stream.toString());
                                nativeOnSWFailWithError("onComplete4binary");
                            }

                            @Override
                            public void onIOException(IOException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                            @Override
                            public void onError(WeiboException e) {
                                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: SinaWeiboError:" + e.toString());
                                nativeOnSWFailWithError(e.toString());
                            }

                        });
                    }
                    catch(Exception ex)
                    {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error:" + ex.toString());
                        nativeOnSWFailWithError(ex.toString());
                    }
                }
            });
        }
    }
    
    /**
     * functionName appears only in log messages. On success the native side receives
     * jsonObject.toString(), a re-serialisation, so key order and spacing may differ from the raw
     * reply. A reply that is valid JSON but not an object, such as an array, throws JSONException
     * and is reported as a failure. Any object holding an "error" key counts as a failure,
     * whatever else it contains.
     */
    public static void ParseServerResponse(String response, String functionName) {
        ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: ParseServerResponse");  
        
        // A null reply is reported before any parsing so the JSONObject constructor never sees it.
        if (response == null) {
            ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in " + functionName + " : response is null!");
            nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: response is null!");
        } else {
            try {            
                // Text that is not JSON, such as "abc", throws JSONException here and goes to the
                // first catch, giving "SinaWeibo Android SNS ERROR: " plus the exception text.
                JSONObject jsonObject = new JSONObject(response);
                ConsoleAndroidGLSocialLib.Log_Debug("SinaWeiboAndroidGLSocialLib: after new JSONObject(response)");
                if (jsonObject == null) {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in " + functionName + " : response is not a JSONObject!");
                    nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: response is not a JSONObject!");
                } else if (jsonObject.has("error")) {                       
                    String error = jsonObject.getString("error");

                    if (error != null) {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in " + functionName + " Request: " + error);
                        nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + error);
                    } else {
                        ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error in " + functionName + ". Unknown error.");
                        nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: Unknown error.");
                    }
                } else {     
                    // A reply such as {"id":1} with no "error" key reaches native code as the
                    // re-serialised string of that object.
                    nativeOnSWDataLoad(jsonObject.toString());
                }
            } catch (JSONException e) {
                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error when tokenizing json response: " + e.toString());
                nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + e.toString());
            } catch (Exception e) {
                ConsoleAndroidGLSocialLib.Log_Minor_Error("SinaWeiboAndroidGLSocialLib: Error: " + e.toString());
                nativeOnSWFailWithError("SinaWeibo Android SNS ERROR: " + e.toString());
            }
        }
    }
}
