/*
 * Wraps Games leaderboard calls in a lazily created singleton. It reads the shared helper and
 * activity from GameAPIAndroidGLSocialLib. The show methods launch the Games leaderboard screens
 * with REQUEST_LEADEARBOARD, and the bridge's onActivityResult later reports completion.
 * submitScore reports from its asynchronous result callback. Any path that cannot proceed reports
 * failure to native code at once.
 */
package com.solsatra.GLSocialLib.GameAPI;

import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Debug;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Major_Error;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Minor_Error;

import android.app.Activity;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class LeadearboardManager {

    private static LeadearboardManager instance;

    private LeadearboardManager()
    {}

    /**
     * Creates the instance on first call with no locking. InitGameAPI makes that first call on the
     * UI thread.
     */
    public static LeadearboardManager getInstance()
    {
        if(instance == null)
            instance = new LeadearboardManager();

        return instance;
    }

    /**
     * GetGameHelper creates a helper if none exists, so in practice the sign-in check decides
     * which path runs. The bridge's s_instance must have been constructed for the activity lookup.
     */
    public void ShowLeadearboard(String leaderBoardId)
    {
        final GameHelper helper =  GameAPIAndroidGLSocialLib.GetGameHelper();

        if(helper != null && helper.isSignedIn())
        {
            Activity activity = GameAPIAndroidGLSocialLib.s_instance.getGameActivity();

            if(activity != null)
                activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), leaderBoardId), GameAPIAndroidGLSocialLib.REQUEST_LEADEARBOARD);

            else
            {
                GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("Leaderboards cannot be shown because there is no initialized activity!");
                Log_Major_Error("Leaderboards cannot be shown because there is no initialized activity!");
            }
        }
        else
            GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("No Game Client connected");
    }

    /**
     * Same checks as ShowLeadearboard, but it opens the list of every leaderboard instead of one.
     */
    public void showAllLeadearboards()
    {
        final GameHelper helper =  GameAPIAndroidGLSocialLib.GetGameHelper();

        if(helper != null && helper.isSignedIn())
        {
            Activity activity = GameAPIAndroidGLSocialLib.s_instance.getGameActivity();

            if(activity != null)
                activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(helper.getApiClient()), GameAPIAndroidGLSocialLib.REQUEST_LEADEARBOARD);
            else
            {
                GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("Leaderboards cannot be shown because there is no initialized activity!");
                Log_Major_Error("Leaderboards cannot be shown because there is no initialized activity!");
            }
        }
        else
            GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("No Game Client connected");
    }

    /**
     * Submits the score with submitScoreImmediate and reports the result from the callback.
     * Without an active sign-in it fails at once and makes no request.
     */
    public void submitScore(int score, String leaderBoardId)
    {
        final GameHelper helper =  GameAPIAndroidGLSocialLib.GetGameHelper();

        if(helper != null && helper.isSignedIn())
        {
            Games.Leaderboards.submitScoreImmediate(helper.getApiClient(), leaderBoardId, score).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
            {
                @Override
                public void onResult(Leaderboards.SubmitScoreResult result)
                {
                    // Maps the status code to a native callback. Only STATUS_OK and the
                    // deferred-network status are reported as completion. Every other status,
                    // including unknown codes, is reported as failure, with the status name as the
                    // message.
                    switch (result.getStatus().getStatusCode()) {
                    case GamesStatusCodes.STATUS_OK:
                        Log_Debug("submitScore - onResult - STATUS_OK");
                        GameAPIAndroidGLSocialLib.nativeGameAPIComplete();
                        break;
                    case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
                        Log_Minor_Error("submitScore - onResult - STATUS_CLIENT_RECONNECT_REQUIRED");
                        GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("submitScore - onResult - STATUS_CLIENT_RECONNECT_REQUIRED");
                        break;
                    case GamesStatusCodes.STATUS_INTERNAL_ERROR:
                        Log_Minor_Error("submitScore - onResult - STATUS_INTERNAL_ERROR");
                        GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("submitScore - onResult - STATUS_INTERNAL_ERROR");
                        break;
                    case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
                        Log_Minor_Error("submitScore - onResult - STATUS_LICENSE_CHECK_FAILED");
                        GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("submitScore - onResult - STATUS_LICENSE_CHECK_FAILED");
                        break;
                    // A deferred network status is logged as an error but reported to native code
                    // as completion, the same as STATUS_OK.
                    case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
                        Log_Minor_Error("submitScore - onResult - STATUS_NETWORK_ERROR_OPERATION_DEFERRED");
                        GameAPIAndroidGLSocialLib.nativeGameAPIComplete();
                        break;
                    default:
                        Log_Minor_Error("submitScore - onResult - unknown status code!");
                        GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("submitScore - onResult - unknown status code!");
                    }
                }
            });
        }
        else
            GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("Client not connected");
    }

}
