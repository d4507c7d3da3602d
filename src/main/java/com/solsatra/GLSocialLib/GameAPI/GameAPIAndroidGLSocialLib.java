/*
 * Connects native game code to Google Play Games. Native code calls the static methods, which
 * query the shared GameHelper or post work to the activity's UI thread. Each outcome goes back
 * through the native callbacks declared at the end. All state is static, so the constructor must
 * run first to record the activity, and InitGameAPI must run before any achievement or leaderboard
 * call because it creates those managers and registers this object as the helper's listener. The
 * sInit, sAuth and sLogin flags mark which request is in flight, so the sign-in listener methods
 * can tell an init result from a login result. Activity results from the Games screens are routed
 * back through onActivityResult by request code.
 */
package com.solsatra.GLSocialLib.GameAPI;

import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Debug;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Info;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

import org.json.JSONArray;

public class GameAPIAndroidGLSocialLib implements GameHelper.GameHelperListener {

    private static AchievementManager mAchievementManager;
    private static LeadearboardManager mLeadearboardManager;

    public static boolean isLogged = false;
    private static boolean isAvatarRequest = false;
    /**
     * Caller-supplied bytes set by SetData. Every nativeGameAPICompleteWithData call sends them
     * back alongside the result string.
     */
    private static byte[] mRawData;
    private static JSONArray s_userData;
    private static Activity mGameActivity;

    public static GameAPIAndroidGLSocialLib s_instance = null;
    protected static GameHelper mHelper;

    /**
     * The in-flight flags are set when a request starts. They are cleared in the sign-in listener
     * methods, or on an exception, so the next callback is matched to the right request.
     */
    private static boolean sInitRequestIsCalling = false;
    private static boolean sAuthRequestIsCalling = false;
    private static boolean sLoginRequestIsCalling = false;
    private static boolean sIsConnectingOnResume = false;


    /**
     * Bit flag tested against mRequestedClients by HasClient and passed to the helper's add and
     * remove client calls.
     */
    public static final int CLIENT_GAMES = 1;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult;
     * LeadearboardManager launches its screens with REQUEST_LEADEARBOARD.
     */
    public static final int REQUEST_ACHIEVEMENTS = 1001;
    public static final int REQUEST_LEADEARBOARD = 1002;
    public static final int POST_ON_PAGE         = 1004;
    public static final int OPEN_BROWSER         = 1006;
    public static final int FAILED_SIGN_IN       = 9001;
    public static final int RC_UNUSED            = 9002;
    /**
     * Bitmask of requested clients. InitGameAPI ORs CLIENT_GAMES into it, and SetRequestedClients
     * replaces it outright.
     */
    protected static int   mRequestedClients     = 0;


    /**
     * Stores the activity and this object in static fields that every static method reads.
     * Building a second instance replaces both.
     */
    public GameAPIAndroidGLSocialLib(Activity pActivity, ViewGroup layout) {
        Log_Debug("Google: GameAPIAndroidGLSocialLib constructor");

        mGameActivity = pActivity;
        s_instance = this;
    }

    /**
     * Starts an interactive sign-in on the UI thread. The login flags are set before the call so
     * that the later onSignInSucceeded or onSignInFailed reports to native code as a login result.
     * Only a synchronous exception is reported here.
     */
    public static void ConnectToService() {
        mGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    sAuthRequestIsCalling = true;
                    sLoginRequestIsCalling = true;
                    GetGameHelper().beginUserInitiatedSignIn();
                } catch (Exception e) {
                    sAuthRequestIsCalling = false;
                    sLoginRequestIsCalling = false;
                    nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
                }
            }
        });
    }

    /**
     * Signs out on the UI thread and reports completion as soon as signOut returns, without
     * waiting for any listener callback.
     */
    public static void DisconnectFromService() {
        Log_Debug("Signing out!!");

        mGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    sAuthRequestIsCalling = true;
                    GetGameHelper().signOut();
                    nativeGameAPIComplete();

                } catch (Exception e) {
                    sAuthRequestIsCalling = false;
                    Log_Debug("Sign out Exception: " + e.toString());
                    nativeGameAPIDidNotComplete("Sign out Exception: " + e.toString());
                }
            }
        });
    }

    /**
     * Removes the games client bit from the helper, signs out, then adds the bit back so a later
     * sign-in still includes the games client. From the UI thread, runOnUiThread runs the sign-out
     * at once, between the remove and the add. From another thread the sign-out is queued and runs
     * after addClient. Native code is then told the API is no longer connected.
     */
    private static void DisconnectGamesClient() {
        GetGameHelper().removeClient(CLIENT_GAMES);    
        DisconnectFromService();
        GetGameHelper().addClient(CLIENT_GAMES);
        
        // Game Api not connected
        nativeGameAPINotifyAuthChanges(false, "");
    }

    /**
     * Always returns an empty string. Callers must use GetAuthorizationToken, which delivers its
     * value through a callback instead.
     */
    public static String GetAccessToken() {
        Log_Debug("GetAccessToken is no loger available for Game API, please use GetAuthorizationCode");
        return "";
    }

    /**
     * Needs an active sign-in and the games client bit. It reads the server client id from
     * resources and requests a server auth code asynchronously. The code reaches native code from
     * the result callback, and a null or empty code counts as failure.
     */
    public static void GetAuthorizationToken() {
        Log_Debug("GetAuthorizationToken");

        if (IsLoggedIn() && GetGameHelper().HasClient(CLIENT_GAMES)) {
            try {
                String server_client_id = mGameActivity.getString(com.solsatra.android.ANMP.Gloft5DHM.R.string.game_api_server_client_id);
                Games.getGamesServerAuthCode(GetGameHelper().getApiClient(), server_client_id).setResultCallback(new ResultCallback<Games.GetServerAuthCodeResult>() {
                    @Override
                    public void onResult(Games.GetServerAuthCodeResult result) {
                        String authCode = result.getCode();
                        if (authCode == null || authCode.isEmpty()) {
                            nativeGameAPIDidNotComplete("Invalid response! authCode null or empty");
                            return;
                        }

                        nativeGameAPICompleteWithData(authCode, false, mRawData);
                    }
                });
            } catch (Exception e) {
                // A synchronous failure is reported first. Then the games client is dropped so
                // that a later call starts again from a fresh sign-in.
                nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());

                DisconnectGamesClient();
            }
        }
        else {
            nativeGameAPIDidNotComplete("Authorization Code cannot be retrieved!");
        }
    }

    public static void GetFirstName() {
        Log_Debug("no first name on client_games");
    }

    public static void GetFriends(String postData) {
        Log_Debug("GetFriends not available for CLIENT_GAMES");
    }

    public static void GetFriendsData(boolean pIsAction, boolean useFrictionless, int objectId, int friendId) {
        Log_Debug("GetFriendsData not available for CLIENT_GAMES");
    }

    /**
     * Creates the helper lazily on first use, bound to the stored activity. The constructor must
     * therefore have run before the first call.
     */
    public static GameHelper GetGameHelper () {
        if(mHelper == null) {
            Log_Debug("GameAPIAndroidGLSocialLib create a new GameHelper");
            mHelper = new GameHelper(mGameActivity);
        }                
        return mHelper;
    }

    /**
     * Returns the player id synchronously through the data callback. If not signed in, or the
     * client bit is missing, it reports failure instead.
     */
    public static void GetGamerId() {
        if (IsLoggedIn() && GetGameHelper().HasClient(CLIENT_GAMES)) {
            nativeGameAPICompleteWithData(Games.Players.getCurrentPlayerId(GetGameHelper().getApiClient()), false, mRawData);
        }
        else {
            nativeGameAPIDidNotComplete("GamerId cannot be retrieved!");
        }
    }

    /**
     * Checks only the requested-client bit, not IsLoggedIn. If the API client is not connected,
     * the exception from the Games call is what reports failure.
     */
    public static void GetPlayerAvatar() {
        try
        {
            Log_Debug("GameAPIAndroidGLSocialLib.java GetPlayerAvatar");

            if(HasClient(CLIENT_GAMES))
            {
                Log_Debug("GameAPIAndroidGLSocialLib.java GetCurrentPlayer");
                Player currentPlayer = Games.Players.getCurrentPlayer(GetGameHelper().getApiClient());

                if(currentPlayer == null) {
                    nativeGameAPIDidNotComplete("No player was retrieved");
                    return;
                }

                if(currentPlayer.u0() == true) {
                    String photoUrl = currentPlayer.getIconImageUrl();
                    nativeGameAPICompleteWithData(photoUrl, false, mRawData);
                }
                else {
                    nativeGameAPIDidNotComplete("The User's games profile has no image ");
                }
            }
            else {
                nativeGameAPIDidNotComplete("No Game Client & No Plus Client connected");
            }

        } catch (Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    /**
     * Reports the display name through the data callback. The nested checks produce separate
     * failure messages for no sign-in, no client bit, no player, or an exception.
     */
    public static void GetPlayerName() {
        if (IsLoggedIn()) {
            try
            {
                if (HasClient(CLIENT_GAMES)) {
                    Player currentPlayer = Games.Players.getCurrentPlayer(GetGameHelper().getApiClient());

                    if (currentPlayer != null)
                        nativeGameAPICompleteWithData(currentPlayer.getDisplayName(), false, mRawData);
                    else {
                        nativeGameAPIDidNotComplete("No player could be retrieved\n");
                    }

                } else {
                    nativeGameAPIDidNotComplete("No Game Client & No Plus Client connected");
                }
            } catch (Exception e) {
                nativeGameAPIDidNotComplete("Exception raised when attempting to retrieve user name: " + e.toString());
            }
        }
        else {
            nativeGameAPIDidNotComplete("Not logged in!");
        }
    }

    /**
     * Unlike the other getters, this returns the id directly instead of using a native callback.
     * Every failure path, including exceptions, yields an empty string.
     */
    public static String GetUid() {
        if (IsLoggedIn()) {
            try {
                if (HasClient(CLIENT_GAMES)) {
                    return Games.Players.getCurrentPlayerId(GetGameHelper().getApiClient());
                }
            } catch (Exception e) { return ""; }
        }
        return "";
    }

    public static void GetUserData(String userName) {
        Log_Debug("GetUserData not available for CLIENT_GAMES");
    }

    /**
     * For example, with mRequestedClients 1 and flag 1, the result is 1 & 1 = 1, so true. With
     * mRequestedClients 0 it is false. This reflects requested clients, not a live connection.
     */
    public static boolean HasClient(int clientFlag) {
        if ((clientFlag & mRequestedClients) != 0)
            return true;
        return false;
    }

    /**
     * Before InitGameAPI's runnable has run, mAchievementManager is null. The resulting exception
     * is caught and reported to native code as a not-logged-in failure, as in the other manager
     * wrappers.
     */
    public static void IncrementAchievement(String achievementID, int value)
    {
        try {
            mAchievementManager.incrementAchievement(achievementID, value);
        } catch(Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    /**
     * Both the init and auth flags are set, so the first sign-in callback takes the init path: it
     * reports an auth change and then completion. The options are applied before setup, and setup
     * runs before onStart, which receives deferAutoLogIn. The managers are created last.
     */
    public static void InitGameAPI(final boolean enableGoogleDrive, final boolean deferAutoLogIn) {
        Log_Debug("Setting up Game Services & Plus Client");

        mGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sInitRequestIsCalling = true;
                sAuthRequestIsCalling = true;
                Games.GamesOptions.Builder optionsBuilder = Games.GamesOptions.builder();
                optionsBuilder.c(true);
                GetGameHelper().setGamesApiOptions(optionsBuilder.build());

                // OR keeps any bits already requested. For example, 0 | 1 = 1, and repeating the
                // call leaves it at 1.
                mRequestedClients |= (CLIENT_GAMES);

                GetGameHelper().setup(s_instance, mRequestedClients);
                GetGameHelper().onStart(mGameActivity, deferAutoLogIn);

                // initialize managers
                mAchievementManager        = AchievementManager.getInstance();
                mLeadearboardManager       = LeadearboardManager.getInstance();
            }
        });

    }

    /**
     * Does not create the helper, so it is false until something has called GetGameHelper.
     */
    public static boolean IsLoggedIn() {
        return mHelper != null && mHelper.isSignedIn();
    }

    /**
     * Reports failure so the native request ends. PostToWall below only logs and sends no
     * callback.
     */
    public static void PostPhotoToWall(String imagePath, String message) {
        Log_Info("postPhotoToWall() not available for CLIENT_GAMES");    
        nativeGameAPIDidNotComplete("PostPhotoToWall");  
    }

    public static void PostToWall(String link, String message) {
        Log_Info("postToWall() not available for CLIENT_GAMES");    
    }

    public static void ResetAchievements() {
        try {
            // The string "all" is passed as the achievement id to the manager's reset.
            mAchievementManager.resetAchievement("all", mGameActivity);
        } catch(Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    /**
     * Overwrites the mask. Setting 0 makes HasClient false, so the player-data getters report
     * failure.
     */
    public static void SetRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;            
    }

    public static void ShowAchievements() {
        try {
            mAchievementManager.showAchievements();
        } catch(Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    public static void ShowAllLeadearboards() {
        try{
            mLeadearboardManager.showAllLeadearboards();
        }catch(Exception e){
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }


    public static void ShowLeadearboardWithId(String leadearboardId) {
        try{
            mLeadearboardManager.ShowLeadearboard(leadearboardId);
        }catch(Exception e){
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    public static void SubmitScore(String leadearboardID, int score)
    {
        try {
            mLeadearboardManager.submitScore(score, leadearboardID);
        } catch(Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString());
        }
    }

    /**
     * Connects without setting any request flags, so the listener callback reports through the
     * login branch.
     */
    public static void TryAutoConnectToService() {
        mGameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                GetGameHelper().connect();
            }
        });
    }

    public static void UnlockAchievement(String achievementID) {

        try {
            mAchievementManager.unlockAchievement(achievementID);
        } catch(Exception e) {
            nativeGameAPIDidNotComplete("Not logged in! Exception: " +  e.toString() + " " + e.getMessage());
        }
    }

    public static void sendGameRequestToFriends(String title, String message, String actionTypeData, String recipients)
    {
        Log_Info("sendGameRequestToFriends not available for CLIENT_GAMES");
    }

    public void SetData(byte[] rawData) {
        mRawData = rawData;
    }

    public Activity getGameActivity(){
        return mGameActivity;
    }

    /**
     * Dispatches Games screen results by request code. Codes that match no case are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log_Debug("Google: onActivityResult() requestCode=" + requestCode + " and resultCode=" + resultCode);

        switch (requestCode) {
            // Closing the achievements or leaderboard screen counts as completion whatever the
            // result code. A reconnect-required result then also drops the games client.
            case REQUEST_ACHIEVEMENTS:
            case REQUEST_LEADEARBOARD:
                nativeGameAPIComplete();
                // signout
                if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    DisconnectGamesClient();
                }
                break;
            // The helper gets the sign-in result to continue its own flow. A user cancel is
            // additionally reported to native code as canceled.
            case FAILED_SIGN_IN:
                if(mHelper == null)
                {
                    Log_Debug("Google: mHelper is null");
                }
                else
                    mHelper.onActivityResult(requestCode, resultCode, data);

                if(resultCode == Activity.RESULT_CANCELED)
                    nativeGameAPISetCanceled();
                break;
            // If Play services are unavailable, no new sign-in is attempted and the outcome is
            // judged from the current sign-in state and result code. Otherwise a full interactive
            // sign-in starts.
            case OPEN_BROWSER:

                Log_Debug("OPEN_BROWSER: resultCode=" + resultCode);

                if (mHelper == null) {
                    Log_Debug("Google: mHelper is null");
                    onSignInFailed();
                }
                else if (GetGameHelper().isGooglePlayServicesAvailable() != ConnectionResult.SUCCESS) {
                    if (IsLoggedIn() && resultCode == Activity.RESULT_OK)
                       onSignInSucceeded();
                    else
                        onSignInFailed();
                }
                else
                    ConnectToService();
                break;
            case POST_ON_PAGE:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        nativeGameAPIComplete();
                        break;
                    // A cancel is reported both as canceled and as not completed.
                    case Activity.RESULT_CANCELED:
                        nativeGameAPISetCanceled();
                        nativeGameAPIDidNotComplete("USER CANCELED!");
                        break;
                    case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                        nativeGameAPIDidNotComplete("RESULT_SIGN_IN_FAILED!");
                        break;
                    case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
                        nativeGameAPIDidNotComplete("RESULT_NETWORK_FAILURE!");
                        break;
                    default:
                        nativeGameAPIDidNotComplete("UNKNOWN_ERROR!");
                }
                break;
        }
    }

    /**
     * Runs on the UI thread. If a login was in flight and the helper's mInstalling flag is set, it
     * clears that flag. It then retries sign-in when Play services are available, or reports from
     * the current state, and returns early.
     */
    public void onResume(){
        mGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log_Debug("Google: onResume");

                if(mHelper == null)
                    Log_Debug("Google: mHelper is null");

                if (sLoginRequestIsCalling && mHelper.mInstalling) {
                    mHelper.mInstalling = false;
                    if (GetGameHelper().isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS) {
                        ConnectToService();
                        return;
                    }
                    else {
                        if (IsLoggedIn())
                            onSignInSucceeded();
                        else
                            onSignInFailed();
                        return;
                    }
                }

                // The returned id is discarded. The call only checks whether the signed-in client
                // still works, and any exception drops the games client.
                if (IsLoggedIn()) {
                    try
                    {
                        if (HasClient(CLIENT_GAMES)) {
                            Log_Debug("Google: onResume - check the player step 4");
                            Games.Players.getCurrentPlayerId(GetGameHelper().getApiClient());
                        }

                    } catch (Exception e) {
                        DisconnectGamesClient();
                    }
                }
            }
        });
    }


    //Listener
    @Override
    public void onSignInFailed() {
        // During init, failure still ends in completion: an error or cancel text is passed through
        // the auth-change callback first. Outside init it reports login failure, unless the resume
        // flag is set, in which case it only clears that flag.
        sAuthRequestIsCalling = false;
        Log_Debug("onSignInFailed");

        if(sInitRequestIsCalling) {
            sInitRequestIsCalling = false;

            if (GetGameHelper().hasSignInError()) {
                nativeGameAPINotifyAuthChanges(true, GetGameHelper().getSignInError().toString());
            }
            else if (GetGameHelper().IsSignInCancelled())
            {
                nativeGameAPINotifyAuthChanges(true, "USER CANCELED!");
            }
            nativeGameAPIComplete();
        }
        else {
            if(sIsConnectingOnResume == false) {
                sLoginRequestIsCalling = false;
                nativeGameAPIDidNotComplete("Sign In Failed!");
            }
            else
                sIsConnectingOnResume = false;
        }
    }

    /**
     * Mirrors onSignInFailed. An init result sends an auth-change notification with an empty error
     * followed by completion, and a login result sends completion.
     */
    @Override
    public void onSignInSucceeded() {
        sAuthRequestIsCalling = false;
        Log_Debug("onSignInSucceeded");

        if(sInitRequestIsCalling) {
            sInitRequestIsCalling = false;
            nativeGameAPINotifyAuthChanges(true, "");
            nativeGameAPIComplete();
        }
        else {
            if(sIsConnectingOnResume == false) {
                sLoginRequestIsCalling = false;
                nativeGameAPIComplete();
            }
            else
                sIsConnectingOnResume = false;
        }
    }

    public static native void nativeInit();
    /**
     * Native entry points that receive every result of the calls above.
     */
    public static native void nativeGameAPIComplete();
    public static native void nativeGameAPISetCanceled();
    public static native void nativeGameAPIDidNotComplete(String error);
    public static native void nativeGameAPINotifyAuthChanges(boolean notify, String error);
    public static native void nativeGameAPICompleteWithData(String data, boolean canceled, byte[] _mRawData);
}
