/*
 * Sends an OAuth-authorized POST to a REST URL and passes either the response body or an error
 * message to the native game layer. getRest stores the token in a field shared with the inner
 * restWorker and then runs the worker synchronously, so the calling thread blocks through the
 * token wait, the request and the body read. The worker reports through the RestManagerListener
 * methods that RestManager itself implements, and those forward to GameAPIAndroidGLSocialLib's
 * native entry points.
 */
package com.solsatra.GLSocialLib.GameAPI;

import android.accounts.AccountManager;
import android.app.Activity;
import android.net.http.AndroidHttpClient;

import com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib;
import com.solsatra.android.ANMP.Gloft5DHM.R;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;

public class RestManager implements RestManagerListener {
    private static final String TAG = "RestManager";
    private static final int RETRY_COUNT = 10;

    /**
     * Built once, when the class is first initialized, from a string resource of the game
     * activity, so GameAPIAndroidGLSocialLib.s_instance must be set before RestManager is first
     * used or class initialization fails.
     */
    private static final String CLIENT_ID = GameAPIAndroidGLSocialLib.s_instance.getGameActivity().getString(R.string.game_api_app_id) + ".apps.googleusercontent.com";
    /**
     * Two scopes joined by one space, the separator used between scopes in an OAuth scope string.
     */
    public static final String SIMPLE_SCOPE = "https://www.googleapis.com/auth/games" + " " + "https://www.googleapis.com/auth/plus.login";

    private Activity mContext;

    private AccountManager mManager;
    /**
     * Written by getRest and read by restWorker through its enclosing instance; null means no
     * token yet.
     */
    private String authToken;

    public RestManager(Activity context) {
        authToken = null;
        this.mContext = context;
    }

    /* REST Methods */

    public void getRest(String strURL, String strToken) {
        // Set before running because the worker reads this field rather than a parameter; a null
        // token sends it into the retry wait.
        authToken = strToken;
        new restWorker(this).RunQuery(strURL);
    }

    @Override
    public void onRestError(String strErrorMessage) {
        ConsoleAndroidGLSocialLib.Log_Major_Error("Rest Error:" + strErrorMessage);
        GameAPIAndroidGLSocialLib.nativeGameAPIDidNotComplete("Rest Error:" + strErrorMessage);
    }

    @Override
    public void onRestResponse(String strJsonResult) {
        GameAPIAndroidGLSocialLib.nativeGameAPICompleteWithData(strJsonResult, false, null);
    }

    // Runs the http request on the calling thread and reports to the listener
    class restWorker {

        private RestManagerListener mDelegate;

        public restWorker(RestManagerListener caller) {
            mDelegate = caller;
        }

        private void RunQuery(String url) {
            String strJsonResult = null;
            AndroidHttpClient httpClient = null;

            try {
                int nRetryCount = RETRY_COUNT;
                // Polls up to RETRY_COUNT times, 200 ms apart, so 10 tries give about 2 seconds.
                // The query runs on the thread that set the token, so only another thread calling
                // getRest can fill it meanwhile.
                while (authToken == null && nRetryCount > 0) {
                    ConsoleAndroidGLSocialLib.Log_Verbose("A valid OAuth token is required, waiting and retrying " + nRetryCount + " more times...");
                    nRetryCount -= 1;
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                        // An interrupt is only printed; sleep has already cleared the thread's
                        // interrupt flag, and the countdown goes on.
                        e.printStackTrace();
                    }
                }

                // This return still runs the finally block, which skips the client because it is
                // still null.
                if (authToken == null) {
                    mDelegate.onRestError("No auth token available");
                    return;
                } else {
                    ConsoleAndroidGLSocialLib.Log_Verbose("Access token available");
                }

                httpClient = AndroidHttpClient.newInstance("Android");
                HttpPost request = new HttpPost(url);

                request.setHeader("Authorization", "OAuth " + authToken);
                HttpResponse response = httpClient.execute(request);
                final StatusLine status = response.getStatusLine();

                // A missing status line counts as success. Any other non-200 code is reported as an
                // error and its body is not read.
                if (status != null && status.getStatusCode() != HttpStatus.SC_OK) {
                    ConsoleAndroidGLSocialLib.Log_Minor_Error("Error " + status + " when requesting person data from " + request.getURI().toString());

                    // A 401 drops the token from Google's auth cache, so the next token request
                    // fetches a new one instead of the rejected one.
                    if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        GoogleAuthUtil.invalidateToken(mContext, authToken);
                    }
                    mDelegate.onRestError("Error " + status + " when requesting person data from " + request.getURI().toString());
                    return;
                }

                // Copies the body in IO_BUFFER_SIZE chunks until read returns -1; an empty body
                // yields an empty string.
                InputStream inputStream = response.getEntity().getContent();
                final byte[] bytes = new byte[IO_BUFFER_SIZE];
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int read;

                while ((read = inputStream.read(bytes)) != -1) {
                    content.write(bytes, 0, read);
                }

                httpClient.close();

                // An unsupported-encoding failure here is an IOException and is reported by the
                // catch below.
                strJsonResult = new String(content.toByteArray(), "UTF-8");

                ConsoleAndroidGLSocialLib.Log_Debug("Response: " + strJsonResult);

                //inform listener that the task completed
                mDelegate.onRestResponse(strJsonResult);


            }
            catch(IOException e) {
                // Only IOException is caught; the listener gets a fixed message and the cause goes
                // only to the stack trace.
                e.printStackTrace();
                mDelegate.onRestError("Something went wrong");
            }
            finally {
                // Runs on every exit, including both early returns inside the try.
                if (httpClient != null) {
                    httpClient.close();
                }
            }

            return;
        }
    }

    /**
     * 4 * 1024 = 4096 bytes per read.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
}
