/*
 * Runs a polled state machine that decides whether the game's data files must be downloaded,
 * checks storage and network conditions, and drives the downloads through a list of
 * DownloadComponent objects. A caller invokes update() repeatedly, and each call does one step
 * chosen by mState and mSubstate. setState records the previous state and parks the substate at
 * SUBSTATE_SHOW_LAYOUT, so the next update call picks the entry substate for the new state. The
 * component list comes from a remote manifest at the data URL, or from pack entries cached in
 * preferences when that fails. validateFiles, checkSDAvailable and hasDownloadLimit fill
 * errorPresent and the size fields that later steps branch on, progress is shown in a status bar
 * notification, and finish() stores the version and completion flags.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.RemoteViews;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Device;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.XPlayer;
import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;
import com.solsatra.android.ANMP.Gloft5DHM.R;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.DownloadComponent;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.HttpClient;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.Tracker;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.h;
import com.solsatra.android.ANMP.Gloft5DHM.utils.GoogleAnalyticsConstants;
import com.solsatra.android.ANMP.Gloft5DHM.utils.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances keep all progress in fields rather than locals, so update, setState and the helpers
 * communicate only through them; the static fields such as m_iRealRequiredSize, isReached and
 * m_downloadPaused are shared by every instance in the process.
 */
public class BackgroundDownloader {
	/**
	 * Filled by initDownloadComponents on the first error check, from the manifest or from
	 * offlineComponentsInfo; every validity, size and progress loop below walks this list.
	 */
	ArrayList<DownloadComponent> mDownloadComponents = new ArrayList<DownloadComponent>();
    private final boolean DEBUG = false;
	
	/**
	 * Empty until setDataServerURL fills it on first need; update, setState and
	 * updateDownloadFiles each test for "" before using it.
	 */
	private String SERVER_URL = "";
    public static final String ACTION_BROADCAST = "com.solsatra.android.ANMP.Gloft5DHM.installer.DataDownloaderService.BROADCAST";
    public static final String MOBILE_LIMIT_STATUS = "com.solsatra.android.ANMP.Gloft5DHM.installer.DataDownloaderService.MOBILE_LIMIT_STATUS";
    
    /**
     * Replaced in the constructor by the "SDFolder" preference or by setSDFolder; DATA_PATH is
     * derived from it and is recomputed wherever sd_folder changes (constructor, setPath).
     */
    private String sd_folder = "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM";
    private String DATA_PATH = sd_folder + "/";
    /**
     * Its value is stored in the "isDownloadingObb" preference after a successful download; the
     * download question state reads that preference and goes to finalize instead of downloading
     * when it is true.
     */
    public static boolean isDownloadingObb = false;
    
    private String mPreferencesName = "MainActivityPrefs";
	
    private String SaveFolder = null;
    private String m_portalCode = "google_market";
    private String deviceName;
    
    /**
     * Built only by setSDFolder: each pair is a candidate folder and the free megabytes measured
     * by checkAvailableSpace; setPath picks from pathAndSizes, while sdAndSizes keeps only
     * candidates whose free figure differs from those already kept.
     */
    Vector<Pair<String,Long>> pathAndSizes;
    Vector<Pair<String, Long>> sdAndSizes;
    
	public static NotificationManager _NotificationManager = null;
    
    private com.solsatra.android.ANMP.Gloft5DHM.installer.utils.i loadPack;
    private com.solsatra.android.ANMP.Gloft5DHM.installer.utils.e mGiSettings;
    
    Vector<h> mPackFileInfo = null;
	/**
	 * Sized into mNumberOfNeededFiles when downloading starts and indexed by currentDownloadFile
	 * in stopDownload.
	 */
	Vector<h> mRequiredResources = new Vector<h>();
	/**
	 * Entries parsed from cached pack info files; during checksum verification any entry that no
	 * component claims has its file deleted.
	 */
	Vector<h> mOfflineResources = new Vector<h>();
	long mRequiredSize = 0;
	/**
	 * Free space in megabytes (bytes divided by 1024*1024), compared against mbRequired, which is
	 * the sum of every component's f() value.
	 */
	long mbAvailable = 0;
	long mbRequired = 0;
	HttpClient mClientHTTP;

	AssetManager mAssetManager;
	FileOutputStream out;

	public DataInputStream mDIStream;

	int mDownloadSize;
	int mCurrentSize;
	
	public boolean hasUserConfirmedDataUsage = false;
	
	/**
	 * -1 means no limit; 0 means any download counts as hitting the cap; a positive value is
	 * compared with the required size in megabytes by hasDownloadLimit. Only getWifiMode sets it,
	 * from the server reply.
	 */
	private int k_downloadLimit = -1;

	/**
	 * Set true only while verifying checksums, so validateFiles asks each component to consider
	 * every file; reset to false once the check has run with something to download.
	 */
	boolean mRequestAll = false;
	
    /**
     * Sums of each component's i() and j() values, refreshed by validateFiles; updateProgressText
     * treats them as byte counts.
     */
    long mTotalSize = 0, mDownloadedSize = 0;
    long mTotalSizeUnzipCheck = 0;
	
	public boolean   wasWifiActivatedByAPP = false;
	public boolean   wasWifiDeActivatedByAPP = false;
	
    /**
     * Chosen once when the download question is passed and then compared by the download loop,
     * which aborts if the network in use changes; the lock helpers act only when it is not 0.
     */
    private int currentNetUsed = -1; //0 - 3g ; 1 - wifi
    private final int WIFI_3G = 0;
	private final int WIFI_ONLY = 1;
	private final int WIFI_3G_ORANGE_IL = 2;
	/**
	 * Recomputed by getWifiMode when entering the logo state and after the manifest is fetched;
	 * reported to the trackers and read by isOtherNetAlive.
	 */
	private int WIFI_MODE = WIFI_3G;
	
	WifiManager.WifiLock mWifiLock;
	PowerManager.WakeLock mWakeLock;
	
	private Device mDevice;
	private XPlayer mXPlayer;
	
	public int mStillHasError = 0;
	
	/**
	 * Read and written by update and setState; setState is the path that also keeps mPrevState and
	 * the SHOW_LAYOUT handoff consistent, while setSubState and setStatus write directly.
	 */
	public volatile int mStatus       = STATUS_NO_ERROR;
	public volatile int mState        = GI_STATE_CHECK_PIRACY;
	public volatile int mSubstate     = SUBSTATE_INIT;
	public int mPrevState = GI_STATE_CHECK_PIRACY;
	
	public int currentDownloadFile;
	
	/**
	 * Reused with two meanings: validateFiles counts processed offline entries in it, and the
	 * download loop stores downloaded kilobytes in it.
	 */
	public int mCurrentProgress = 0;
	
	public int wifiStep = 0;
	
	public int netLookupRetry = 0;
	final public int NET_RETRY_MAX = 30;
	
	public boolean mbStartDownloaded = false;
	
	public boolean firstCheckFinished = false;
	public boolean firstTimeHere = true;
	/**
	 * Indexed by the five ERROR_* constants; 1 means that condition is present and getErrorPresent
	 * tests for exactly 1. hasSDCard and checkSDAvailable return 0 or 1 to fit this convention.
	 */
	public int[] errorPresent = new int[] {0, 0, 0, 0, 0};
	
	private boolean mInstallerStarted = false;
	
	public static final int STATUS_NO_ERROR                 = 0;
	public static final int STATUS_NETWORK_UNAVALIABLE        = -1;
	public static final int STATUS_FILE_NOT_FOUND     = -2;
	public static final int STATUS_NO_EXTERNAL_STORAGE_FOUND     = -3;
	public static final int STATUS_ERROR  				  = -4;
	public static final int STATUS_DOWNLOADING = -5 ;

	public static final int ERROR_NO_SD = 0;
	public static final int ERROR_NO_ENOUGH_SPACE = 1;
	public static final int ERROR_FILES_NOT_VALID = 2;
	public static final int ERROR_NEED_FILE_CHECKSUM_TEST = 3;
	public static final int ERROR_NO_NATIVE = 4;
	
	//GI states
	public static final int GI_STATE_CHECK_PIRACY = 0;
	public static final int GI_STATE_PIRACY_ERROR = 1;
	public static final int GI_STATE_CHECK_ERRORS = 2;

	public static final int GI_STATE_SOLSATRA_LOGO = 3;
	public static final int GI_STATE_SOLVE_ERROR = 4;
	public static final int GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION = 5;
	public static final int GI_STATE_FIND_WIFI = 6;
	public static final int GI_STATE_WAITING_FOR_WIFI = 7;
	public static final int GI_STATE_CONFIRM_WAITING_FOR_WIFI = 8;
	public static final int GI_STATE_DOWNLOAD_FILES_QUESTION = 9;
	public static final int GI_STATE_CONFIRM_3G = 10;
	public static final int GI_STATE_NO_DATA_CONNECTION_FOUND = 11;
	public static final int GI_STATE_DOWNLOAD_FILES = 12;
	public static final int GI_STATE_DOWNLOAD_FILES_SUCCESFUL = 13;
	public static final int GI_STATE_DOWNLOAD_FILES_ERROR = 14;
	
	public static final int GI_STATE_NO_NEW_VERSION = 29;
	
	public static final int GI_STATE_INIT_UPDATE_VERSION = 23;
	public static final int GI_STATE_SEND_REQUEST = 24;
	public static final int GI_STATE_WAIT_REPONSE = 25;
	public static final int GI_STATE_RECEIVE_REQUEST = 26;
	public static final int GI_STATE_CONFIRM_UPDATE_VERSION = 27;
	public static final int GI_STATE_RETRY_UPDATE_VERSION = 28;
	public static final int GI_STATE_UPDATE_GET_NEW_VERSION = 30;
	public static final int GI_STATE_DEVICE_NOT_SUPPORTED = 31;
	public static final int GI_STATE_CHECK_JP_HD_SUBCRIPTION = 32;
	public static final int GI_STATE_CHECK_JP_HD_SUBCRIPTION_NO_NETWORK = 33;
	public static final int GI_STATE_NO_GP_ACCOUNT_DETECTED = 42;
	public static final int GI_STATE_DOWNLOAD_PAUSE = 50;
	
	public static final int GI_STATE_VERIFYING_CHECKSUM = 20;
	public static final int GI_STATE_FINALIZE = 21;
	
	public static final int SUBSTATE_DOWNLOAD_MANAGER_INIT = 6;
	public static final int SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE = 7;
	public static final int SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION = 5;
	public static final int SUBSTATE_DOWNLOAD_LAUNCH = 9;
	public static final int SUBSTATE_DOWNLOAD_CHECK_SPACE = 8;
	
	static public final int SUBSTATE_DOWNLOAD_CREATE_CLIENT = 2;
	public static final int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE = 4; 	
	public static final int SUBSTATE_CHECK_MASTER_FILE = 3;
	public static final int SUBSTATE_PROCESS = 1;
	public static final int SUBSTATE_INIT = 0;
	/**
	 * Marker value that setState writes; the next update call replaces it with the entry substate
	 * for the new state instead of running the state's switch branch.
	 */
	public static final int SUBSTATE_SHOW_LAYOUT = -1;

	/**
	 * Total of the e() values of components that need downloading, as summed by validateFiles;
	 * hasDownloadLimit shifts it right by 20 to get megabytes.
	 */
	public static long m_iRealRequiredSize = 0;
	public static long m_iDownloadedSize = 0;
	public static com.solsatra.android.ANMP.Gloft5DHM.installer.utils.d m_pDownloader;
	static long slLastIndex           = 0;

	private final int GL_LOGO_DELAY = 3000;
	private final int WAITING_FOR_WIFI_IN_BACKGROUND_DELAY = 30000; // 30 sec
	private long mWaitingForWifiTimeElapsed = 0;
	
	private boolean isUpdatingNewVersion = false;
	private boolean isWifiSettingsOpen = false;

	private boolean mIsAirplaneOn = false;
	
	private TelephonyManager mDeviceInfo ;
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	NetworkInfo mNetInfo = null;

	/**
	 * With notificationUpdateDelay, limits progress notifications (state 12) to one per 1000 ms;
	 * other notification states bypass the limit.
	 */
	private long notificationLastUpdate = 0;
	private long notificationUpdateDelay = 1000; // not more then 1 sec
	private final int NOTIFICATION_ID = 7176;

	/**
	 * Result slot for the sendRequest thread: null means no answer yet, true or false is the probe
	 * result; canReach resets it to null before each probe.
	 */
	public static volatile Boolean isReached = null;
	
	/**
	 * Components whose names start with "main" or "patch" are pointed at this folder; all others
	 * use sd_folder.
	 */
	public static String marketPath = Environment.getExternalStorageDirectory() + "/Android/obb/com.solsatra.android.ANMP.Gloft5DHM";	   
	
	private Context context;
	DecimalFormat formatter;
	PendingIntent contentI;
	Notification notif = null;
	NotificationManager nm;
	private int mCurrentVersion = -1;
	private boolean mIsGenericBuild = true;
	private boolean mIsOverwrittenLink = false;

	private String m_errorMessage = "";
	private String m_prevErrorMessage = "";

	/**
	 * update drives the download substates only while this is false; it starts as true.
	 */
	public static boolean m_downloadPaused = true;

	public int mNumberOfNeededFiles = 0;
	private int mInfoFileLength = 0;
	
	/**
	 * Each entry maps a cached download URL (key) to its pack name (value); an empty key marks the
	 * placeholder added when no URLs are cached.
	 */
	private List<Map.Entry<String, String>> offlineComponentsInfo = new ArrayList<Map.Entry<String, String>>();

	/**
	 * Recomputed by readInstallerResource: the largest l() value among components and the sum of
	 * their m() values.
	 */
	private static long pack_biggestFile = -1;
	private static int pack_NoFiles = -1;
	
	/**
	 * Resolves the data folder, loads cached offline pack info, and when the stored version does
	 * not match deletes the matching pack info files in SaveFolder. It ends in
	 * GI_STATE_CHECK_PIRACY with SUBSTATE_INIT, so the first update call runs the state branch
	 * directly.
	 */
	public BackgroundDownloader(String linkToDownload, Context context)
	{
		this.context = context;
		formatter = new DecimalFormat("#,##0.00");
		SaveFolder = SUtils.getSaveFolder();
		
		// An empty preference means no folder was chosen yet; the choice is stored so later runs
		// reuse the same folder without probing storage again.
		if (SUtils.getPreferenceString("SDFolder", "", mPreferencesName).equals(""))
		{
			sd_folder = setSDFolder();
			SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
		}
		else
			sd_folder = SUtils.getPreferenceString("SDFolder", "", mPreferencesName);

		DATA_PATH = sd_folder + "/" ;
		m_portalCode = "google_market";
		
		
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		mDeviceInfo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		initOfflineResources();
		
		// isValidResourceVersion returns true when the version file under SaveFolder is missing or
		// differs, i.e. when the cached data is considered out of date.
		if(isValidResourceVersion() || mIsOverwrittenLink )
		{
			// delete all archive info so they do not interfere
			String[] alFiles = new File(SaveFolder).list( );
			for(int i=0; i<alFiles.length; i++)
			{
				for(Map.Entry<String,String> entry : offlineComponentsInfo)
				{
					// A file matches when its name is "pack" plus a cached pack name plus ".info",
					// the same pattern initOfflineResources reads.
					if ( alFiles[i].equals( "pack"+ entry.getValue()+".info" ) )
					{
						try
						{
							File currFile = new File( SaveFolder + "/" + alFiles[i] );
							if ( currFile.exists( ))
							{
								currFile.delete();
							}
						}
						catch ( Exception e )
						{
							// nothing to do delete file didn't succeed
						}										
					}						
				}
			}
		}
		// setState also sets mSubstate to SUBSTATE_SHOW_LAYOUT; the following setSubState
		// overwrites that with SUBSTATE_INIT.
		setState(GI_STATE_CHECK_PIRACY);
		setSubState(SUBSTATE_INIT);
		setStatus(STATUS_NO_ERROR);
	}
	
	/**
	 * Performs one step per call. With SUBSTATE_SHOW_LAYOUT pending it only selects the entry
	 * substate; otherwise it runs the branch for mState. The logo state, and the download question
	 * when the obb preference is set, break out of the switch into the routing block at the end,
	 * which picks download, checksum verification, error solving or the no-wifi question from
	 * errorPresent, the info length and the network.
	 */
	public void update()
	{
		if (mSubstate == SUBSTATE_SHOW_LAYOUT)
		{
			if (mState == GI_STATE_DOWNLOAD_FILES)
			{
				// Arriving from the question, checksum or wifi-wait states means the file checks
				// are already done, so downloading starts at the manager substates; arriving from
				// anything else, such as the error state, begins at SUBSTATE_INIT, which creates a
				// client and refetches the manifest.
				if (mPrevState == GI_STATE_DOWNLOAD_FILES_QUESTION || mPrevState == GI_STATE_VERIFYING_CHECKSUM ||
						mPrevState == GI_STATE_CONFIRM_WAITING_FOR_WIFI )
				{
					mNumberOfNeededFiles = mRequiredResources.size();
					
					mSubstate = SUBSTATE_DOWNLOAD_MANAGER_INIT;
				}
				else if (mSubstate != SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION)
				{
						mSubstate = SUBSTATE_INIT;
				}
			}
			else if (mSubstate != SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION)
			{
				mSubstate = SUBSTATE_INIT;
			    // Pauses 50 ms before the next call acts on the new substate.
			    try {
			    	Thread.sleep(50);
			    }
			    catch (Exception e) {
			    	
			    }
			}	
			
		}
		else
		{
			switch(mState)
			{		
				case GI_STATE_CHECK_PIRACY:
				{
					// No check is performed here; the machine moves straight to the error checks.
					setState(GI_STATE_CHECK_ERRORS);
					return;
				}
				
				case GI_STATE_CHECK_ERRORS:
				{			
					// The checks run only on the first call in this state; every call returns
					// afterwards, and setState at the end has already moved the machine on.
					if (firstCheckFinished == false)
					{
						
						firstCheckFinished = true;
						
						if(SERVER_URL.equals( "" ) )
						{
							setDataServerURL();
						}
						
						// Needs SERVER_URL, which is why the URL is filled first when still empty.
						initDownloadComponents(SERVER_URL);
						
						resetErrorPresent();
						
						// A QA config file in the save folder can set SKIP_VALIDATION to "1",
						// which bypasses all file and space checks and jumps to finalize.
						String overrideSkipValidation = SUtils.getOverriddenSetting(SUtils.getSaveFolder() + "/qaTestingConfigs.txt", "SKIP_VALIDATION");

						if (overrideSkipValidation != null && overrideSkipValidation.equals("1") )
						{						
							setState(BackgroundDownloader.GI_STATE_FINALIZE);
							mStatus = BackgroundDownloader.STATUS_NO_ERROR;
							return;
						}
						
						// Components load their local info first; pushDownloadedResource then
						// fills TimePass.b once per process from the downloaded list file.
						readInstallerResource();
						pushDownloadedResource();
						
						currentDownloadFile = 0;
						
						// No info lines from any component means nothing is known locally, so the
						// logo state's routing below sends the machine toward downloading.
						if(getInfoFilesLength() <= 0)
						{
							setState(GI_STATE_SOLSATRA_LOGO);
							return;
						}
						
						setErrorPresent(ERROR_NO_SD, hasSDCard());
						setErrorPresent(ERROR_NEED_FILE_CHECKSUM_TEST, isValidResourceVersion() ? 1 : 0);
						setErrorPresent(ERROR_FILES_NOT_VALID, validateFiles());
						
						// Space is measured only when some component needs files, since nothing is
						// written otherwise.
						if (getErrorPresent(ERROR_FILES_NOT_VALID))
	    					setErrorPresent(ERROR_NO_ENOUGH_SPACE, checkSDAvailable());
																						
						// Any error goes to the logo state, whose routing block turns it into
						// solve error, checksum verification or a download; with no error the data
						// is complete.
						if (getErrorPresent(ERROR_NO_SD) || getErrorPresent(ERROR_NO_ENOUGH_SPACE) || 
								getErrorPresent(ERROR_FILES_NOT_VALID) || getErrorPresent(ERROR_NEED_FILE_CHECKSUM_TEST))
						{	
							setState(GI_STATE_SOLSATRA_LOGO);
						}
						else
						{	
							setState(GI_STATE_FINALIZE); // without signing the downloaded archives
						}
					}

					return;
				}
				
				case GI_STATE_SOLSATRA_LOGO:
					// handled after the switch
					break;
				
				// The UI answers this question; update only advances the substate from INIT to
				// PROCESS and waits.
				case GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION:
				{
					if (mSubstate == SUBSTATE_INIT)
						mSubstate = SUBSTATE_PROCESS;
					
					return;
				}
				
				case GI_STATE_FIND_WIFI:
				// isWifiSettingsOpen is set by setState when it opens the system settings; this
				// polls until wifi connects and then starts the download.
				if (isWifiSettingsOpen)
				{
					if ( isWifiAlive() )
					{
						setState(GI_STATE_DOWNLOAD_FILES);
						isWifiSettingsOpen = false;
					}
				}
					return;

				case GI_STATE_DOWNLOAD_FILES_QUESTION:
				// A stored true value means the download already completed, so the state goes to
				// finalize and the routing block after the switch still runs.
				if ( !SUtils.getPreferenceBoolean("isDownloadingObb", false, mPreferencesName) )
				{
					// The network chosen here is fixed for the whole download: 1 for wifi, 0 for
					// any other network.
					if ( isWifiAlive( ) )
					{
						currentNetUsed = 1;
					}
					else
					{
						currentNetUsed = 0;
					}
					
					// Creates the data folder and an empty ".nomedia" file in it before files are
					// written.
					createNoMedia(DATA_PATH);
					mStatus = STATUS_NO_ERROR;
					setState( GI_STATE_DOWNLOAD_FILES );
					return;
				}
				setState(GI_STATE_FINALIZE);
				// continues with the checks after the switch
				break;
		
				case GI_STATE_DOWNLOAD_FILES:
				
				// The first call only resets counters and moves to creating the client; the work
				// starts on the next call, and only while m_downloadPaused is false.
				if (mSubstate == SUBSTATE_INIT)
				{
					mCurrentProgress = 0;
					mCurrentSize = 0;
					mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
					return;
				}
				
				if ( !m_downloadPaused )
				{
					updateDownloadFiles();
				}
				
				return;
				
				case GI_STATE_DOWNLOAD_FILES_SUCCESFUL:
				{
					if (mSubstate == SUBSTATE_INIT)
					{
						// mbStartDownloaded guards the finish report so it is sent once; the wifi
						// and wake locks are released and the obb flag is stored in the same step.
						if (mbStartDownloaded)
						{
							Tracker.downloadFinishTracker(WIFI_MODE, currentNetUsed == 0);
							GoogleAnalyticsTracker.trackEvent("Finish Download", WIFI_MODE == WIFI_ONLY ? "Wifi Only" : "Wifi & 3G",
									currentNetUsed == 0 ? "3G" : "Wifi", null);
							mbStartDownloaded = false;
							releaseWifiLock();
							SUtils.setPreference("isDownloadingObb", isDownloadingObb, mPreferencesName);
						}
						mSubstate = SUBSTATE_PROCESS;
					}
					else if (mSubstate == SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION && mbStartDownloaded)
					{
						Tracker.downloadFinishTracker(WIFI_MODE, currentNetUsed == 0);
						GoogleAnalyticsTracker.trackEvent("Finish Download", WIFI_MODE == WIFI_ONLY ? "Wifi Only" : "Wifi & 3G",
								currentNetUsed == 0 ? "3G" : "Wifi", null);
						mbStartDownloaded = false;
					}
					mStatus = STATUS_NO_ERROR;
					setState(GI_STATE_FINALIZE);
					return;
				}
				
				case GI_STATE_DOWNLOAD_FILES_ERROR:
				{
					// Retries: setState records ERROR as the previous state, so the SHOW_LAYOUT
					// step chooses SUBSTATE_INIT and the download restarts from creating a client
					// and fetching the manifest.
					setState(GI_STATE_DOWNLOAD_FILES);
					return;
				}
				
				case GI_STATE_VERIFYING_CHECKSUM:
				{
					// With mRequestAll set, validateFiles asks each component about all files, and
					// because mState is VERIFYING_CHECKSUM it also deletes offline files that no
					// component claims.
					mRequestAll = true;
					if (getRequiredResourcesValues())
					{
						readInstallerResource();
					}
					int isValid = validateFiles();
					
					// A positive required size means something must be downloaded; zero means the
					// files on disk are complete, so the version file is written and the check
					// will not repeat.
					if (getRequiredResourcesSize() > 0)
					{
						mRequestAll = false;

						setErrorPresent(ERROR_NO_SD, hasSDCard());
						setErrorPresent(ERROR_FILES_NOT_VALID, isValid);
						setErrorPresent(ERROR_NO_ENOUGH_SPACE, checkSDAvailable());
						// Only a missing card or lack of space blocks here; ERROR_FILES_NOT_VALID
						// is recorded but the download path continues.
						if (getErrorPresent(ERROR_NO_SD) || getErrorPresent(ERROR_NO_ENOUGH_SPACE) )
						{
							setState(GI_STATE_SOLVE_ERROR);
						}
						else
						{
							if ( mIsGenericBuild && getErrorPresent(ERROR_NO_NATIVE))
							{
								setState(GI_STATE_DEVICE_NOT_SUPPORTED);
							}
							else
							{
								// Order of checks: on a non-wifi network with a data cap the user
								// is asked first unless already confirmed; on wifi a 2-second
								// probe of the server decides between error and the download
								// question; otherwise the question is shown.
								if(!isWifiAlive() && hasDownloadLimit() && !hasUserConfirmedDataUsage)
								{
									setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
								}
								else if (isWifiAlive() && !canReach(this.SERVER_URL) )
								{
									setState(GI_STATE_DOWNLOAD_FILES_ERROR);
								}
								else
								{
									setState(GI_STATE_DOWNLOAD_FILES_QUESTION);
								}
							}
						}
					}
					else
					{
						saveVersion();
						setState(GI_STATE_FINALIZE);
					}
					
					return;
				}
				
				default:
				{
					return;	
				}
			}

			// Routing shared by the logo state and the obb case above. Zero info lines skips the
			// error checks and goes toward downloading; the numbers passed to addErrorNumber
			// record which branch was taken.
			if (getInfoFilesLength() <= 0)
			{		
				if ( !isWifiAlive() )
				{	
					GameInstaller.addErrorNumber(241);
					if ( hasDownloadLimit() )
						setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
					else 
						setState(GI_STATE_DOWNLOAD_FILES);
				}
				else
				{
					if (isWifiAlive ())
					{	
						if (! canReach(this.SERVER_URL) )
						{
							GameInstaller.addErrorNumber(261);
							
							setState(GI_STATE_DOWNLOAD_FILES_ERROR);
							
						}
						else
						{
							setState(GI_STATE_DOWNLOAD_FILES);
						}
					}
					else
						setState(GI_STATE_DOWNLOAD_FILES);
				}
					
			}
			else if (getErrorPresent(ERROR_NO_SD) || getErrorPresent(ERROR_NO_ENOUGH_SPACE))
			{	// now error means we can not run fresh install we can't let them 
				// start downloading data if they do not have an sdcard or enough space
				
				setState(GI_STATE_SOLVE_ERROR);
				
			}
			else
			{
				// A version mismatch is resolved before anything else, by verifying checksums.
				if (getErrorPresent(ERROR_NEED_FILE_CHECKSUM_TEST))
				{
					setState(GI_STATE_VERIFYING_CHECKSUM);
				}
				else if ( !isWifiAlive() ) 
				{
					GameInstaller.addErrorNumber(240);
					if ( hasDownloadLimit() )
						setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
					else
						setState(GI_STATE_DOWNLOAD_FILES);
				}
				else
				{
					if (isWifiAlive())
					{	
						if ( !canReach(this.SERVER_URL) )
						{
							GameInstaller.addErrorNumber(260);
							setState(GI_STATE_DOWNLOAD_FILES_ERROR);
						}
						else
						{
							setState(GI_STATE_DOWNLOAD_FILES);
						}
					}
					else 
						setState(GI_STATE_DOWNLOAD_FILES);
					
				}
			}
		}
	}
	
	/**
	 * Downloads the manifest, skips its first line, and turns each following line of the form
	 * name(x)=url into a DownloadComponent. For example the line "data(7)=X" gives pack name
	 * "data" and URL "X", and the middle group is ignored. Each match is also stored as
	 * preferences downloadUrl_N and downloadPackName_N, which initOfflineResources reads on later
	 * runs when the manifest cannot be fetched.
	 */
	private void initDownloadComponents(String url)
	{
		String line = "";
		BufferedReader br = null;
		try
		{
			//1. Read url file 
			HttpClient client = new HttpClient();
			// A null stream makes the InputStreamReader constructor throw, which lands in the
			// fallback below.
			InputStream input_Stream = client.a(url);
			br = new BufferedReader(new InputStreamReader(input_Stream));			
			Pattern pattern = Pattern.compile("(.*?)\\((.*?)\\)=(.*?)");
			Matcher matcher;
			// Counts lines rather than matches, so a non-matching line still consumes an index and
			// preference numbers follow line positions, starting at 1 for the first line after the
			// skipped one.
			int index = 1;
			if(null != br)
			{
				// skip the first line
				line = br.readLine();
				//2. parse
				line = br.readLine();
				while(null != line)
				{
					try
					{
						matcher = pattern.matcher(line);
						if(matcher.matches())
						{
							DownloadComponent dc = new DownloadComponent(matcher.group(3), matcher.group(1));
							mDownloadComponents.add(dc);
							
							//save url and pack in prefs
							SUtils.setPreference("downloadUrl_"+ index, matcher.group(3), mPreferencesName );
							SUtils.setPreference("downloadPackName_"+ index, matcher.group(1), mPreferencesName );
							
						}

					}
					catch(Exception e)
					{
					}
					line = br.readLine();
					++index;
				}
			}
		}
		catch(Exception e)
		{
			//we couldn't read initial file. create pack dc based o contents of offline res
			for(Map.Entry<String,String> entry : offlineComponentsInfo)
			{
				if(!entry.getKey().equals(""))
				{
					DownloadComponent dc = new DownloadComponent(entry.getKey(), entry.getValue() );
					mDownloadComponents.add(dc);
				}
			}
		}
		finally
		{
			try
			{
				if(null != br)
					br.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	private void setDataServerURL()
	{
		this.SERVER_URL = getDataServerUrl( -1 );
	}
	
    public void resetErrorPresent()
    {
    	for (int i = 0; i < errorPresent.length; ++i)
    	{
    		errorPresent[i] = 0;
    	}
    }

    public boolean getErrorPresent(int errorType)
    {
    	return errorPresent[errorType] == 1 ? true : false;
    }
    
	
	/**
	 * A QA override DATA_LINK is used unchanged and flags mIsOverwrittenLink. Otherwise the base
	 * URL is the text after "DYNAMIC:" in the raw config, up to the first carriage return (code
	 * 13) or the end; the device model, device, product, version and portal are appended as query
	 * parameters, and each whitespace run becomes "%20", so a model "Abc One" is sent as
	 * "Abc%20One". nRetryCount does not affect the result.
	 */
	public String getDataServerUrl(int nRetryCount)
	{
		String url = null;
		
		String overrideDataLink = SUtils.getOverriddenSetting(SUtils.getSaveFolder() + "/qaTestingConfigs.txt", "DATA_LINK");
		if (overrideDataLink != null )
        {
			url = overrideDataLink;
			mIsOverwrittenLink = true;
        }
		else
		{
			mIsOverwrittenLink = false;
			String config = SUtils.ReadFile(R.raw.config);
			// Adding 8 skips the length of "DYNAMIC:"; if the marker is absent indexOf gives -1
			// and the copy starts at index 7.
			int startPoz = config.indexOf("DYNAMIC:")+8;

			int finishPoz = config.indexOf(13 /* 0xD */, startPoz);
			if(finishPoz == -1)
			{
				finishPoz = config.length();
			}
			
			url = config.substring(startPoz, finishPoz);
			url += "?model=";
			url += Device.getPhoneModel();
			url += "&device=";
			url += Device.getPhoneDevice();
			url += "&product=2148";
			url += "&version="+ "3.4.2";

			
			url += "&portal="+m_portalCode;

			url = url.replaceAll ("\\s+", "%20");
		}
		
		return url;
	}
	
	/**
	 * Returns 1 when any component reports through a(mRequestAll, this) that it needs files, else
	 * 0. It also rebuilds the totals: m_iRealRequiredSize from e() of components that need files,
	 * mTotalSize and mDownloadedSize from every component, and a space figure from f() of
	 * components whose k() is false, which is passed to setPath.
	 */
	private int validateFiles()
	{

		int isValid = 0;
		if (mState == GI_STATE_VERIFYING_CHECKSUM)
		{
			int estimateLnToVerify = 0; 
			for (DownloadComponent dc : mDownloadComponents)
			{
				estimateLnToVerify += dc.h();
			}
			estimateLnToVerify += mOfflineResources.size();
		}
		
		mTotalSize = 0;
		mDownloadedSize = 0;
	    mbRequired = 0;
	    m_iRealRequiredSize = 0;
	    mCurrentProgress = 0;
		long allSpaceRequired = 0;
		
		for (DownloadComponent dc : mDownloadComponents)
		{
			if (dc.a(mRequestAll, this) == 1)
			{	
				m_iRealRequiredSize += dc.e();
				isValid = 1;
			}
			
			mTotalSize += dc.i();
			mDownloadedSize += dc.j();
			
			if(!dc.k())
				allSpaceRequired += dc.f();
		}
		
		// Offline entries not matched by any component are stale. The path is built from the
		// entry's folder with Windows separators converted: folder ".\data\sub" and name "x.bin"
		// become DATA_PATH + "data/sub/x.bin"; names starting with main or patch use marketPath
		// instead.
		if (mState == GI_STATE_VERIFYING_CHECKSUM)
		{
			for(int i=0; i<mOfflineResources.size(); i++)
			{
				
				String strPath;
				String strLibPath;
				String fileName = mOfflineResources.get(i).b();
				strLibPath = mOfflineResources.get(i).a();
				
				boolean found = false;
				for (DownloadComponent dc : mDownloadComponents)
				{
					if(dc.a(mOfflineResources.get(i)))
					{								
						found = true;
						break;
					}
				}

				
				if(found == false)
				{
					if (fileName.startsWith("main") || fileName.startsWith("patch"))
						strPath = marketPath + strLibPath.replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/" + fileName;
					else
					strPath = DATA_PATH + strLibPath.replace( ".\\\\", "" ).replace( ".\\","" ).replace( "\\", "/" ) + "/" + fileName;

					File currFile1 = new File( strPath );
					
					if ( currFile1.exists( ))
						currFile1.delete();
				}
				mCurrentProgress++;
			}

		}
		
		if(allSpaceRequired > 0)
		{
			setPath(allSpaceRequired);
		}
		return isValid;
	}
	
	/**
	 * Returns 1 when free space is not greater than the requirement, otherwise 0. The root is the
	 * stored folder cut just before the package directory name, so StatFs measures the volume
	 * holding it; for example 4096-byte blocks times 262144 free blocks is 1 GiB, giving
	 * mbAvailable 1024. A reading of 0 MB rechecks whether external storage is mounted.
	 */
	public int checkSDAvailable() 
	{
		boolean hasError = false;
		mbRequired = 0;
		
		try
		{
			String noCachePath = SUtils.getPreferenceString("SDFolder","",mPreferencesName); 
			File sdRoot = null;
			if (noCachePath.contains("com.solsatra.android.ANMP.Gloft5DHM"))
				sdRoot = new File(noCachePath.substring(0, noCachePath.indexOf("com.solsatra.android.ANMP.Gloft5DHM")));
			else if(noCachePath == "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM"){
				sdRoot = new File("/sdcard/");
			}else sdRoot = new File(noCachePath);
			if(!sdRoot.exists()) sdRoot.mkdirs();
			
			StatFs stat = new StatFs(sdRoot.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			mbAvailable = (int) ((blockSize * availableBlocks) / (1024 * 1024));
			if((mbAvailable == 0) && (getErrorPresent( ERROR_NO_SD ) == false))
				setErrorPresent(ERROR_NO_SD, hasSDCard());
		}
		catch(Exception ex)
		{
			mbAvailable = 0;
		}
		
		for (DownloadComponent dc : mDownloadComponents)
		{
			mbRequired += dc.f();
		}
		
		
		if(mbRequired > 0)
		{
			mbRequired += 0;
		}
		
		// Equal values count as not enough space.
		if (mbAvailable <= mbRequired) 
			hasError = true;
		 
        
        return hasError ? 1 : 0;      
	}
    
    /**
     * Each component loads its info with the context; the totals start from -1 and 0 so they
     * reflect only the current list.
     */
    public void readInstallerResource()
    {	
    	deviceName 		= Build.MANUFACTURER + Build.MODEL;

		pack_biggestFile = -1;
		pack_NoFiles = 0;
		for (DownloadComponent dc : mDownloadComponents)
		{
			dc.a(this.context);
			pack_NoFiles += dc.m();
			if(pack_biggestFile < dc.l())
				pack_biggestFile = dc.l();
		}
    }
    
	/**
	 * TimePass.b is created before the file is opened, so a missing or unreadable file leaves an
	 * empty set, and the null check keeps later calls from reading again.
	 */
	public void pushDownloadedResource()
	{
		try
		{
	    	if(TimePass.b == null)
	    	{
	    		TimePass.b = new HashSet<String>();
	    		
	    		FileInputStream fIn = new FileInputStream("/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM/d_o_w_n_l_o_a_d_e_d.txt");
	               
				DataInputStream in = new DataInputStream(fIn);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				
				while ( ( strLine = br.readLine( ) ) != null )
				{
					TimePass.b.add(strLine);
				}
				
				in.close( );
	    	}
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Requires both the wifi radio to be enabled and the wifi network to report connected.
	 */
	public boolean isWifiAlive() 
	{
        boolean connected = mConnectivityManager != null && 
        					(mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) && 
        					mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        
        return mWifiManager.isWifiEnabled() && connected;
	}
	
	
	
	/**
	 * Sum of the h() values of all components; 0 means no component has local info, which update
	 * treats as needing a fresh download.
	 */
	private int getInfoFilesLength() 
	{
		int nRetVal = 0;
		
		for (DownloadComponent dc: mDownloadComponents)
		{
			nRetVal += dc.h();
		}
		
		return nRetVal;
	}
	
	public void setErrorPresent(int errorType, int value)
	{
		errorPresent[errorType] = value;
	}
	
    /**
     * Mounted or mounted read-only counts as present and returns 0; any other storage state
     * returns 1, matching the errorPresent convention.
     */
    public int hasSDCard()
    {
        String status = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) ?  0 : 1;
    }	
	
	
	/**
	 * Acts only when no folder is set: it takes the first candidate in pathAndSizes with at least
	 * requiredSpace free and stores it, and falls back to the fixed default path when none
	 * qualifies.
	 */
	private void setPath(long requiredSpace)
	{
		if(sd_folder.equals(""))
		{
			for(Pair<String, Long> elem : pathAndSizes )
			{
				if(elem.second >= requiredSpace)
				{
					sd_folder = elem.first;
					SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
					DATA_PATH = sd_folder + "/";
					break;
				}
			}
		}
		
		if(sd_folder.equals(""))
		{
			sd_folder = "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM";
			DATA_PATH = sd_folder + "/";
			SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
		}
	}
	
	/**
	 * Example: 150,000,000 bytes shifted right by 20 is 143 MB, which hits a limit of 100 but not
	 * one of 200; reaching the limit exactly also counts as hitting it.
	 */
	private boolean hasDownloadLimit()
	{
		boolean wouldDownloadHitCap = false;
		if(k_downloadLimit != -1)
		{
			if ( k_downloadLimit == 0  )
			{
				wouldDownloadHitCap = true;
			}
			else if(m_iRealRequiredSize > 0) // if there's a need to download files
			{	
				int iMbToDownload = (int)(m_iRealRequiredSize >> 20);// size requested in MB
				
				if (iMbToDownload >= k_downloadLimit )
				{
					wouldDownloadHitCap = true;
				}						
			}
		}
		return wouldDownloadHitCap;
	}
	
	/**
	 * Runs only when currentNetUsed is not 0. The wifi lock and a partial wake lock are created
	 * once and reused; the isHeld checks keep repeated calls from acquiring them more than once.
	 */
	private void acquireWifiLock()
	{
		if(currentNetUsed != 0){
			if(mWifiLock == null)
			{
				mWifiLock = mWifiManager.createWifiLock(1, "Installer");
			}
			if(!mWifiLock.isHeld())
			{
				mWifiLock.acquire();
			}
			if(mWakeLock == null)
			{
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Installer_PowerLock");
			}
			if(!mWakeLock.isHeld())
			{
				mWakeLock.acquire();
			}
		}
	}

	// checks in the background whether the given url answers
    private class sendRequest extends Thread
    {
    	private String url = "";
    	public sendRequest(String url)
    	{
    		super();
    		this.url = url;
    	};
    	
	    public void run() 
        {			
	    	try
	    	{
	    		HttpClient httpClient = new HttpClient();
    
        		InputStream input = httpClient.a(url);
        		
        		httpClient = null;

	    		if (input != null)
	    		{
	    			isReached = true;
	    		}
	    		else
	    		{
	    			isReached = false;
	    		}
	    		
	    	}
	    	catch (Exception e)
	    	{
	    		isReached = false;
	    	}
        }
    }
    
    /**
     * Starts a sendRequest thread and loops until it answers or 2000 ms pass; no answer counts as
     * unreachable. The thread keeps running after a timeout, and the next call resets isReached to
     * null before starting its own probe.
     */
    public boolean canReach(String strUrl)
    {
    	boolean canConnect = true;    	
    	
    	long startTime = System.currentTimeMillis();
    	isReached = null;
    	sendRequest connectionRequest = new sendRequest(strUrl); 
    	connectionRequest.start();
    	
    	while (true)
    	{
    		if ((isReached != null) || ((System.currentTimeMillis() - startTime) >= 2000)) // wait 2 sec
    			break;
    	}
    	
    	if (isReached == null)
    		isReached = false;
    	
    	canConnect = isReached;
    	
    	return (canConnect);
    }
    
	/**
	 * Uses the same currentNetUsed test as acquireWifiLock, and drops both references so the next
	 * acquire creates fresh locks.
	 */
	private void releaseWifiLock() {
		if(currentNetUsed != 0){
			if (mWifiLock != null) {
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				mWifiLock = null;
			}
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				mWakeLock = null;
			} 
		}
	}
    
    /**
     * Calls a(false) on every component without stopping at the first failure, so each one gets
     * its values loaded; the result is false if any of them failed.
     */
    private boolean getRequiredResourcesValues()
    {
    	boolean isValid = true;
    	
    	for (DownloadComponent dc : mDownloadComponents)
    	{
    		if(!dc.a(false))
    		{
    			isValid = false;
    		}
    	}
    	return isValid;
    }
    
    /**
     * Sum of the g() values of all components; a positive total means something still has to be
     * downloaded.
     */
    private int getRequiredResourcesSize()
    {
    	int requiredSize = 0;

    	for (DownloadComponent dc : mDownloadComponents)
    	{
    		requiredSize += dc.g();
    	}
    	
    	return requiredSize;
    }
    

    /**
     * Writes the same constant that isValidResourceVersion compares against, so after this call
     * the version check reports the data as current.
     */
    private void saveVersion() {
    	saveVersion("34220");
    }

    /**
     * An existing file is deleted before writing; otherwise its parent folders are created.
     * Failures are ignored.
     */
    private void saveVersion(String version) {
    	try {
    		String filePath = SaveFolder + "/prefs/gl_ver_2148"; 
    		File f = new File(filePath);
    		if (!f.exists()) {
    			File parent = new File(f.getParent());
    			parent.mkdirs();
    		} else {
    			f.delete();
    		}
    		SUtils.WriteFile(filePath, version);
    	} catch (Exception e) {
    	}
    }
    
	/**
	 * Opens a stream from the URL, reusing one HTTP client and calling a() on it before reuse, and
	 * replaces any previous mDIStream with it. A null stream sets STATUS_FILE_NOT_FOUND; a timeout
	 * records an error number without changing mStatus; other failures set file-not-found or
	 * network-unavailable, and destroyObjects closes the streams before returning false.
	 */
	private boolean getDataStream(String fileName)
    {
    	try
    	{
    		if(mClientHTTP == null)
    			mClientHTTP = new HttpClient();
    		else
    			mClientHTTP.a();
    		InputStream iStream = mClientHTTP.a(fileName);
    		if (iStream == null)
    		{
    			mStatus = STATUS_FILE_NOT_FOUND;
    			GameInstaller.addErrorNumber(220);
    			return false;
    		}
    		
        	if(mDIStream != null)
        	{
         		mDIStream.close();
        		mDIStream = null;
        	}
        	mDIStream = new DataInputStream(iStream);
        	return true;
    	}
    	catch(SocketTimeoutException ste)
    	{
    		GameInstaller.addErrorNumber(221);
    		mClientHTTP.c();
    	}
    	catch(FileNotFoundException fnfe)
    	{
    		GameInstaller.addErrorNumber(222);
    		mStatus = STATUS_FILE_NOT_FOUND;
    	}
    	catch(Exception e)
    	{
    		GameInstaller.addErrorNumber(223);
    		mStatus = STATUS_NETWORK_UNAVALIABLE;
    	}
    	destroyObjects();
    	return false;
    }	
	
    /**
     * A WIFI_MODE override from the QA config wins ("WIFI_ONLY" or "TRUE", "WIFI_3G" or "FALSE",
     * "WIFI_3G_ORANGE_IL"). Otherwise a non-CDMA phone with no SIM or an unknown SIM state is wifi
     * only. Else the server reply in getWHTTP().e is used: for "WIFI_3G|100" the text after the
     * first "|" gives a limit of 100 MB and the mode is WIFI_3G. The longer "WIFI_3G_ORANGE_IL"
     * must be tested before "WIFI_3G", which it contains.
     */
    public int getWifiMode() 
    {
    	boolean found = false;

    	String wifimode = null;
    	int wifiMode = WIFI_3G; 

    	wifimode = ovWifiMode();
    	if ( wifimode != null )
    	{
    		if ( wifimode.equals("WIFI_ONLY") || wifimode.equals("TRUE")  )
    		{
    			wifiMode = WIFI_ONLY;
    			found = true;
    		}
    		else if ( wifimode.equals("WIFI_3G") || wifimode.equals("FALSE")  )
    		{
    			wifiMode = WIFI_3G;
    			found = true;
    		}
    		else if ( wifimode.equals("WIFI_3G_ORANGE_IL")   )
    		{
    			wifiMode = WIFI_3G_ORANGE_IL;
    			found = true;
    		}
    	}
        
		if(!found)
		{	
			if((this.mDeviceInfo.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) &&
			   ((this.mDeviceInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) ||
			   (this.mDeviceInfo.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)))	   		   
    		{
				wifiMode = WIFI_ONLY;
	
    		}
			else
			{				
				mDevice = new Device();
 
				mXPlayer = new XPlayer(mDevice);
				mXPlayer.c();
				
				// wait for XPlayer
				while (!mXPlayer.d())
				{				
				    try  {
				    	Thread.sleep(50);
				    }
				    catch (Exception e) {
				    	
				    }
				}
				if(mXPlayer.getWHTTP().e!= null)
				{
					if(mXPlayer.getLastErrorCode() == 0)
					{
						if(mXPlayer.getWHTTP().e.contains("|"))
						{
							try
							{
								k_downloadLimit = Integer.parseInt(mXPlayer.getWHTTP().e.split("\\|")[1]);
				
							}
							catch(Exception e)
							{
								k_downloadLimit = -1;
							}
						}
						if ( mXPlayer.getWHTTP().e.contains("WIFI_ONLY") )
						{
							wifiMode = WIFI_ONLY;
						}
						else if (mXPlayer.getWHTTP().e.contains("WIFI_3G_ORANGE_IL") )
						{
							wifiMode = WIFI_3G_ORANGE_IL; 
						}
						else if (mXPlayer.getWHTTP().e.contains("WIFI_3G") )
						{
							wifiMode = WIFI_3G;
						}
					}
				}

			}
		}
    	
    	return wifiMode;
    }


	/**
	 * Writes the current time in seconds followed by "/", so 12345 is stored as "12345/". The file
	 * name is appended directly to path, so path needs its trailing slash, as DATA_PATH has.
	 */
	public boolean SaveDateLastUpdate(String path)
	{
        long tt = System.currentTimeMillis()/1000L;
		String dateToStr=String.format("%d/", tt);
		SUtils.WriteFile(path+"InsTime", dateToStr);

        return true;
	}
	
	/**
	 * Returns false in wifi-only mode; otherwise true only when the active network is connected
	 * and is not wifi. With currentNetUsed at 0 in wifi-only mode, the download loop therefore
	 * aborts on its next step.
	 */
	public boolean isOtherNetAlive() {
		boolean connected = false;
		if (WIFI_MODE != 1) {
			mNetInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetInfo != null) {
				if ((mNetInfo.getType() != ConnectivityManager.TYPE_WIFI)
						&& mNetInfo.isConnected()) {
					connected = true;
				}
			}
		}
		return connected;
	}
	
	/**
	 * Closes the data stream and file output and calls a() on the HTTP client; an exception from
	 * an earlier step skips the later ones.
	 */
	public void destroyObjects()
	{
		try
		{
			if(mDIStream != null)
			{
				mDIStream.close();
				mDIStream = null;
			}
			if(out != null)
			{
				out.close();
				out = null;
			}
			if(mClientHTTP != null)
				mClientHTTP.a();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Unlike the other overrides, this one reads the QA config from DATA_PATH rather than the save
	 * folder.
	 */
	public String ovWifiMode()
	{
		String verTmp = SUtils.getOverriddenSetting(DATA_PATH + "qaTestingConfigs.txt", "WIFI_MODE");

		if(verTmp == null)
		{
			return null;
		}
		return verTmp;
	}
	
	/**
	 * Reads cached downloadUrl_N and downloadPackName_N preferences from 1 until an empty URL,
	 * skipping the first pair: with entries 1, 2 and 3 only 2 and 3 are kept. With none, a
	 * placeholder for pack name "2" is added so pack2.info is still looked for. Each
	 * "pack<name>.info" file in SaveFolder is then parsed into mOfflineResources, and files that
	 * fail to parse are skipped.
	 */
	private void initOfflineResources() 
	{
		offlineComponentsInfo.clear();
		int count = 1;
		String url_data = "";
		String pack_name = ""; 
		while (true)
		{
			url_data = SUtils.getPreferenceString("downloadUrl_"+count, "", mPreferencesName);
			
			if ( url_data.equals("") )
			{
				break;
			}
			
			pack_name = SUtils.getPreferenceString("downloadPackName_"+count, "", mPreferencesName);
			
			++count;
			// ignore first pack
			if ( count == 2 )
			{
				continue;
			}
			
			offlineComponentsInfo.add(new AbstractMap.SimpleEntry<String, String>(url_data, pack_name) );
		}
		
		if(offlineComponentsInfo.isEmpty())
		{
			offlineComponentsInfo.add(new AbstractMap.SimpleEntry<String, String>("", "2"));
		}

		String[] files = new File(SaveFolder).list( );
		for(int i=0; i<files.length; i++)
		{
			for(Map.Entry<String,String> entry : offlineComponentsInfo)
			{
				if ( files[i].equals( "pack"+ entry.getValue()+".info" ) )
				{
					try
					{
						// read an existing offline pack
						Vector<h> tmpPackFileInfo = new com.solsatra.android.ANMP.Gloft5DHM.installer.utils.i( this.context )
								.a( SaveFolder + "/" + files[i] );
						
						mOfflineResources.addAll( tmpPackFileInfo );
					}
					catch ( Exception e )
					{
					}										
				}						
			}
		}	
	}

/**
 * Creates the folder if needed and an empty ".nomedia" inside it; a null path does nothing and
 * errors are ignored.
 */
private void createNoMedia(String path)
{
	try
	{
		if (path != null)
		{
			File dataDir = new File(path);
			
			if (!dataDir.exists())
			{
				dataDir.mkdirs();
			}
			
			File noMediaFile = new File(path + "/.nomedia");
			
			if (!noMediaFile.exists())
			{
				noMediaFile.createNewFile();
			}
		}
	}
	catch ( Exception e )
	{
		// ignore errors here
	}

}	
	/**
	 * Returns true when the data folder exists and the stored version is missing, empty or
	 * different, and also sets the ZipHasCRCtest preference in that case; without the data folder
	 * it returns false. Callers use the result as the need-checksum-test flag.
	 */
	private boolean isValidResourceVersion()
	{
		boolean bInvalid = false;
		if ( new File(DATA_PATH).exists())
		{
			String pack = readVersion();
			if(pack == null || pack.length()<= 0 || pack.compareTo("34220") != 0 )
			{
				bInvalid = true;
			}
			if ( bInvalid )
			{
				SUtils.setPreference("ZipHasCRCtest", true, mPreferencesName);
			}
		}
		
		return bInvalid;
	}

    /**
     * Runs the side effects of entering a state before recording it: error and question states
     * clear the error message, the logo state ensures a server URL and recomputes WIFI_MODE, the
     * find-wifi state opens system settings, the error state calls p() on each component and
     * closes streams, and success shows the finished notification and stores the version when a
     * checksum test was needed.
     */
    public void setState(int state)
    {
		if (state == GI_STATE_PIRACY_ERROR || state == GI_STATE_DOWNLOAD_FILES_ERROR || state == GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION || state == GI_STATE_DEVICE_NOT_SUPPORTED )
		{
			clearErrorHistory();
		}

        if (state == GI_STATE_SOLSATRA_LOGO)
        {
			if(SERVER_URL.equals( "" ) )
			{
				setDataServerURL();
			}
			WIFI_MODE = getWifiMode();
        }
        else if(state == GI_STATE_FIND_WIFI)
        {
            try
            {
            	Intent intent;
            	
            	// One portal code opens the general wireless settings; the rest open wifi
            	// settings. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
            	// activity.
            	if (m_portalCode.equals("amazon"))
            	{
            		intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            	}
            	else
            	{
            		intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            	}
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isWifiSettingsOpen = true;
            }
            catch (Exception w) { }

        }
        
        else if ( state == GI_STATE_DOWNLOAD_FILES_ERROR )
        {
            for (DownloadComponent dc: mDownloadComponents)
            {	
            	dc.p();
            }

            currentDownloadFile = 0;
			destroyObjects();

        }
        else if ( state == GI_STATE_DOWNLOAD_FILES_SUCCESFUL )
        {
            showNotification(13, "", 0, 0);
            
            if (getErrorPresent( ERROR_NEED_FILE_CHECKSUM_TEST ) == true)
            	saveVersion();
        }
        
		this.mPrevState = this.mState;
        this.mState = state;        
		// A pending cancel dialog substate is kept across transitions; any other substate becomes
		// SHOW_LAYOUT so update selects the new state's entry substate.
		if(mSubstate != SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION )
		{
			this.mSubstate = SUBSTATE_SHOW_LAYOUT;
		}
    }
    
    /**
     * Runs one download substate per call and then refreshes the notification. The check path runs
     * CREATE_CLIENT, CHECK_MASTER_FILE, then CHECK_SPACE, which ends in LAUNCH or a state change;
     * the download path runs MANAGER_INIT and then repeats MANAGER_DOWNLOAD_FILE until all
     * components finish or one fails.
     */
    private void updateDownloadFiles()
    {	   	    
    	switch (mSubstate)
    	{
			// create the client
			case SUBSTATE_DOWNLOAD_CREATE_CLIENT:
			{
				
				acquireWifiLock();
							
				mClientHTTP = new HttpClient();
				mStatus = STATUS_NO_ERROR;
				
				if(SERVER_URL.equals( "" ) )
				{
					setDataServerURL();
				}
								
				mSubstate = SUBSTATE_CHECK_MASTER_FILE;
				
				break;
			}			
			// fetch the component list
			case SUBSTATE_CHECK_MASTER_FILE:
			{	
					
				// Success here only shows the server answers; the components then load their
				// values, and any failure leads to the error state, whose update branch restarts
				// downloading on a later call.
				if (getDataStream(SERVER_URL))
				{

					WIFI_MODE = getWifiMode();
					
					if ( getRequiredResourcesValues() )
					{
						readInstallerResource();
						mSubstate = SUBSTATE_DOWNLOAD_CHECK_SPACE;						
					}
					else
					{
						if ( mIsGenericBuild && getErrorPresent(ERROR_NO_NATIVE))
						{
							GameInstaller.addErrorNumber(180);
							setState(GI_STATE_DEVICE_NOT_SUPPORTED);
						}
						else
						{
							GameInstaller.addErrorNumber(203);
							setState(GI_STATE_DOWNLOAD_FILES_ERROR);
						}
					}

				}
				else
				{
					GameInstaller.addErrorNumber(204);
					setState(GI_STATE_DOWNLOAD_FILES_ERROR);
					
					if(mClientHTTP != null)
					{
						mClientHTTP.a();
						mClientHTTP = null;
					}
				}
				
				break;
			}
				
			case SUBSTATE_DOWNLOAD_MANAGER_INIT:
			{
				acquireWifiLock();

				if (m_iRealRequiredSize > 0)
					GoogleAnalyticsTracker.startTimingTracking("Installer", System.currentTimeMillis(), "Total Download Time", GoogleAnalyticsConstants.Label.a);
				
				// Components named main or patch are targeted at marketPath, all others at
				// sd_folder, before any of them starts.
				for(DownloadComponent dc: mDownloadComponents)
				{
					if(dc.a().startsWith("patch") || dc.a().startsWith("main"))
					{
						dc.c(marketPath);		
					}
					else
					{
						dc.c(sd_folder);
					}
				}
				// reset components whose version changed
				for(DownloadComponent dc : mDownloadComponents)
				{
					if(dc.d() != SUtils.getPreferenceInt("CurrentVersion"+ dc.a(), 0, mPreferencesName))
					{
						dc.c();
						SUtils.setPreference("CurrentVersion"+ dc.a(), dc.d(), mPreferencesName);
						SUtils.setPreference("IsGenericBuild"+ dc.a(), dc.b(), mPreferencesName);
					}
				}
				mSubstate = SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE;
				break;
			}
			
			case SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION:
				case SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE:
			{
				// Aborts when the network has changed since the download began: wifi was in use
				// and dropped, or another network was in use and wifi came up or that network
				// dropped. Each component gets u(), and the cancel substate goes back to INIT
				// before setState.
				if((currentNetUsed == 1 && !isWifiAlive()) || (currentNetUsed == 0 && (isWifiAlive() || !isOtherNetAlive())))
				{
					for(DownloadComponent dc: mDownloadComponents)
					{
						dc.u();
					}
					
					if (m_iRealRequiredSize > 0)
						GoogleAnalyticsTracker.stopTimingTracking("Installer", System.currentTimeMillis(), "Total Download Time", GoogleAnalyticsConstants.Label.a);
					
					GameInstaller.addErrorNumber(246);
					
					if (mSubstate == SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION)
						mSubstate = SUBSTATE_INIT;
					
					setState(GI_STATE_DOWNLOAD_FILES_ERROR);
					return;
				}
				else
				{
					// q() advances each component by one step; s() gives its downloaded bytes, and
					// the shift by 10 turns the total into kilobytes, so 5,242,880 bytes becomes
					// 5120.
					for(DownloadComponent dc: mDownloadComponents)
					{
						dc.q();
					}
					m_iDownloadedSize = 0;
					for(DownloadComponent dc: mDownloadComponents)
					{
						m_iDownloadedSize += dc.s();
					}
					mCurrentProgress = (int) (m_iDownloadedSize >> 10);
					
					boolean allDownloadFinished = true;
					for(DownloadComponent dc: mDownloadComponents)
					{
						if(!dc.r())
						{
							allDownloadFinished = false;
						}
					}
					if(allDownloadFinished)
					{
						setState(GI_STATE_DOWNLOAD_FILES_SUCCESFUL);
						// Setting INIT after setState skips the SHOW_LAYOUT step, so the success
						// branch of update reports the finish on its next call.
						mSubstate = SUBSTATE_INIT;
					}
					
					// This check runs after the finish check, so a component error in the same
					// step replaces the success state with the error state.
					boolean isError = false;
					for(DownloadComponent dc: mDownloadComponents)
					{
						if(dc.t())
						{
							if (m_iRealRequiredSize > 0)
								GoogleAnalyticsTracker.stopTimingTracking("Installer", System.currentTimeMillis(), "Total Download Time", GoogleAnalyticsConstants.Label.a);
							isError = true;
						}
					}
					if(isError)
					{
						GameInstaller.addErrorNumber(550);
						setState(GI_STATE_DOWNLOAD_FILES_ERROR);
					}
				}			
			
			break;
			}
			
			// find space size check
			case SUBSTATE_DOWNLOAD_CHECK_SPACE:
			{
				// Repeats the first-run checks against the freshly fetched manifest: a missing
				// card or no space goes to solve error, a version mismatch to verification,
				// invalid files to the download question or the error state, and complete files to
				// LAUNCH.
				currentDownloadFile = 0;

				setErrorPresent(ERROR_NO_SD, hasSDCard());
				setErrorPresent(ERROR_NEED_FILE_CHECKSUM_TEST, isValidResourceVersion() ? 1 : 0);
				setErrorPresent(ERROR_FILES_NOT_VALID, validateFiles());
				
				if (getErrorPresent(ERROR_FILES_NOT_VALID))
					setErrorPresent(ERROR_NO_ENOUGH_SPACE, checkSDAvailable());

				if (getErrorPresent(ERROR_NO_SD) || getErrorPresent(ERROR_NO_ENOUGH_SPACE))
				{	
					setState(GI_STATE_SOLVE_ERROR);
				}
				else
				{
					if (getErrorPresent(ERROR_NEED_FILE_CHECKSUM_TEST))
					{
						setState(GI_STATE_VERIFYING_CHECKSUM);
					}
					else if (getErrorPresent(ERROR_FILES_NOT_VALID))
					{
						if(getRequiredResourcesSize() > 0 )
						{							
							if (!isWifiAlive() && hasDownloadLimit() && !hasUserConfirmedDataUsage )
							{
								setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
							}
							else if (isWifiAlive() && !canReach(this.SERVER_URL) )
							{
								setState(GI_STATE_DOWNLOAD_FILES_ERROR);
							}
							else
							{
								setState(GI_STATE_DOWNLOAD_FILES_QUESTION);
							}
						}
						else
						{
							// Files reported invalid while no component requires any size cannot
							// be downloaded, so this is treated as an error.
							GameInstaller.addErrorNumber(201);
							setState(GI_STATE_DOWNLOAD_FILES_ERROR);
						}
						
					}
					else
					{ 
						mSubstate = SUBSTATE_DOWNLOAD_LAUNCH;
					}
				}
				
				
				break;
			}

			// Nothing needs downloading: the component versions are recorded, the install time is
			// written and the state goes straight to success.
			case SUBSTATE_DOWNLOAD_LAUNCH:
			{
				for(DownloadComponent dc : mDownloadComponents)
				{
					if(dc.d() != SUtils.getPreferenceInt("CurrentVersion"+ dc.a(), 0, mPreferencesName))
					{
						dc.c();
						SUtils.setPreference("CurrentVersion"+ dc.a(), dc.d(), mPreferencesName);
						SUtils.setPreference("IsGenericBuild"+ dc.a(), dc.b(), mPreferencesName);
					}
				}
				SaveDateLastUpdate(DATA_PATH);
				setState(GI_STATE_DOWNLOAD_FILES_SUCCESFUL);
				
				break;
			}

			default:
				break;
    	}
    	updateProgressText();
    }
    
    /**
     * The condition holds only in the download state while in the download or cancel dialog
     * substate. Megabytes shown are (mDownloadedSize/1024 + mCurrentProgress)/1024, so 1,048,576
     * bytes plus 2048 KB gives 3.00, clamped to the total. The progress bar's maximum is total
     * kilobytes plus 1, which keeps it above zero when the total is 0.
     */
    private void updateProgressText()
    {
        if(mState == GI_STATE_DOWNLOAD_FILES && (mState != GI_STATE_DOWNLOAD_FILES || mSubstate == SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE || mSubstate == SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION))
        {
					
    		float currentSize =  (float) ((((mDownloadedSize / 1024.0) + mCurrentProgress) / 1024 ));
    		float totalSize = (float) (mTotalSize / (1024.0 * 1024.0));
    		
    		if ( currentSize > totalSize )
    		{
    			currentSize = totalSize;
    		}
    		
			showNotification(12, context.getString(R.string.ins_download).replace("{SIZE}", "" + formatter.format(currentSize)).replace("{TOTAL_SIZE}", "" + formatter.format(totalSize)), 
					(int) ((mTotalSize/ 1024) + 1), (int) (mDownloadedSize/ 1024)  + mCurrentProgress);
        }
    }

    /**
     * With no error status the version is saved and the ".nomedia" file written; if no folder is
     * set, one is chosen by setPath(0). The completion preferences are then set, including
     * DataDownloadFinished.
     */
    public void finish()
    {

		if (mStatus == STATUS_NO_ERROR)
		{
			saveVersion();
			createNoMedia(DATA_PATH);
		}

	    if (mStatus == STATUS_NO_ERROR)
	    {
	    	String dataPath = SUtils.getPreferenceString("SDFolder","",mPreferencesName);
	    	if (sd_folder.equals(""))
	    	{
		    	setPath(0);
		    	createNoMedia(dataPath);
		    	SaveDateLastUpdate(dataPath);
	    	}
	    	
	    	SUtils.setPreference("DataDownloadFinished", "true", mPreferencesName);
				
			SUtils.setPreference("2671", true, "pid_dlc_success");					
			SUtils.setPreference("DLC_hasIDX", "false", "customprefdh5"); 	
	    }
        
	}
	
	/**
	 * State 12 is the throttled progress view with a bar of maximum m and value p; 13 shows the
	 * unzip message and 14 the app update error, both with FLAG_AUTO_CANCEL. The notification
	 * object is created on first use, and any exception is swallowed.
	 */
	void showNotification(int state, String message, int m, int p)
	{
		try
		{ 
			if( state != 12 || System.currentTimeMillis() - notificationLastUpdate > notificationUpdateDelay)
			{
				if(notif == null)
					initializeNotification();
				switch(state)
				{
					case 12:
						notif.contentView = new RemoteViews(context.getPackageName(), R.layout.installer_notification);
						notif.contentView.setProgressBar(R.id.installer_notification_progressbar, m, p, false);
						notif.contentView.setTextViewText(R.id.installer_notification_status_text, message );
						
						notif.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_AUTO_CANCEL;
					break;
					case 13:
						notif.contentView = new RemoteViews(context.getPackageName(), R.layout.installer_notification_message);
						notif.contentView.setTextViewText(R.id.installer_notification_status_text, context.getString(R.string.ins_unzip));
					
						notif.flags = Notification.FLAG_AUTO_CANCEL;
					break;
					case 14:
						notif.contentView = new RemoteViews(context.getPackageName(), R.layout.installer_notification_message);
						notif.contentView.setTextViewText(R.id.installer_notification_status_text, context.getString(R.string.err_state_download_files_app_update));
					
						notif.flags = Notification.FLAG_AUTO_CANCEL;
					break;
					default:
					break;
				}
			
				notif.contentView.setImageViewResource(R.id.installer_notification_logo, R.drawable.error_1);
				
				notif.contentView.setTextViewText(R.id.installer_notification_game_name, context.getString(R.string.app_name));
				
				notificationLastUpdate = System.currentTimeMillis();
				nm.notify(NOTIFICATION_ID, notif);
			}
		}catch(Exception e){}
	}
    
    /**
     * On API level 8 and later, where getExternalFilesDir used by getPaths exists, the folder is
     * the first candidate from getPaths, since new File never returns null. Every candidate's free
     * megabytes go into pathAndSizes, and sdAndSizes keeps a candidate only if no kept entry has
     * the same free figure. Before API 8, or on an exception before a folder is picked, the fixed
     * default path is used.
     */
    private String setSDFolder()
    {
    	String noCacheDataFolder = "";
    	
        if (android.os.Build.VERSION.SDK_INT >= 8)
        {
        	try
        	{
        		Vector<String> tried = new Vector<String>();
				String original = "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM";
				tried.add(original);

				Vector<String> cartson = getPaths();
				
				for (String one : cartson)
				{
					File one_s = new File(one);
					if (one_s != null) 
					{
						noCacheDataFolder = one;
						break;
					}
				}
				
				pathAndSizes = new Vector<Pair<String, Long>>();
				sdAndSizes = new Vector<Pair<String, Long>>();
				
				
				for (String one : cartson)
				{
					pathAndSizes.add(new Pair<String, Long>
						(one, checkAvailableSpace(one)));
					
					boolean isCartson = true;
					for (Pair <String, Long> elem : sdAndSizes)
					{
						if (elem.second.equals(checkAvailableSpace(one)))
						{	
							isCartson = false;
							break;
						}
					}
					
					if (isCartson)
						sdAndSizes.add(new Pair<String, Long>(one, checkAvailableSpace(one)));
				}
						
				if (noCacheDataFolder.equals(""))
				{	
					noCacheDataFolder = "";
				}
				return noCacheDataFolder;
        	}
        	catch (Exception e)
        	{
        		if (noCacheDataFolder.equals(""))
        		{	
        			noCacheDataFolder = "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM";
        		}
        	}
	
        }
        else
        {
			noCacheDataFolder = "/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM";
 	   }
	
		return noCacheDataFolder;
    }
    
	/**
	 * Returns free megabytes for the path, or 0 on an exception. The folder is created if missing
	 * so StatFs can read it, then deleted again if it was created here or is empty, along with the
	 * parent of a "/files" folder. It also stores the figure in mbAvailable and sets ERROR_NO_SD
	 * to 1; update clears errorPresent with resetErrorPresent before its first checks.
	 */
	private long checkAvailableSpace(String noCachePath) 
	{
		long bytesAvailable = 0;
		
		try
		{
			boolean wasCreated = true;
			File sdRoot = new File(noCachePath + "/");
			
			if (!sdRoot.exists())
			{
				sdRoot.mkdirs();
			}
			else
			{
				wasCreated = false;
			}

			StatFs stat = new StatFs(noCachePath);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			mbAvailable = (int) ((blockSize * availableBlocks) / (1024 * 1024));
	        
			if (wasCreated || sdRoot.list().length == 0)
			{
				if (!sdRoot.getAbsolutePath().endsWith("/files") && !sdRoot.getAbsolutePath().endsWith("/files/"))
					sdRoot.delete();
				else 
				{	
					 sdRoot.delete();
					 new File(sdRoot.getAbsolutePath().substring(0, sdRoot.getAbsolutePath().lastIndexOf("/files"))).delete();
				}
			}
			setErrorPresent(ERROR_NO_SD, 1);
			
		}
		catch(Exception ex)
		{
				return bytesAvailable;
		}
		return mbAvailable;
	}
	
	/**
	 * Candidates in order: the app's external files folder, then each mount point in /proc/mounts
	 * under an sdcard path other than android_secure, then the fixed default. The mount point is
	 * the second space-separated field, so "/dev/x /mnt/sdcard vfat rw 0 0" gives "/mnt/sdcard"
	 * with the app's Android/data files path appended. The default is added last, so the list has
	 * at least one entry.
	 */
	private Vector<String> getPaths()
	{
		Vector<String> result = new Vector<String>();
		try
		{
			File path = context.getExternalFilesDir(null);
			if (path != null)
			{
				result.add(path.getAbsolutePath());

				// Calling getExternalFilesDir creates the folder, so it and its parent are removed
				// again, keeping only the path string; File.delete leaves non-empty folders in
				// place.
				if (path.exists() || path.list().length == 0)
				{
					path.delete();
					new File(path.getAbsolutePath().substring(0, path.getAbsolutePath().lastIndexOf("/files"))).delete();
				}
			}
		}
		catch (Exception e)
		{
			//ignore
		}
		
		try
		{
			FileInputStream fstream = new FileInputStream("/proc/mounts");
			DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
	        while ((strLine = br.readLine()) != null)   
	        {
	        	if (strLine.contains("/mnt/sdcard") || strLine.contains("/storage/sdcard"))
	        	{
	        		if (!strLine.contains("android_secure"))
		        	{
		        		strLine = strLine.substring(strLine.indexOf(' ') + 1);
		        		strLine = strLine.substring(0, strLine.indexOf(' '));
	        		
		        		result.add(strLine + "/Android/data/com.solsatra.android.ANMP.Gloft5DHM/files");
					}
	
	        	}
	        }
			br.close();
			in.close();
		}
		catch (Exception e){};
		
		result.add("/sdcard/android/data/com.solsatra.android.ANMP.Gloft5DHM");
		
		return result;
	}
    
	/**
	 * Gets the NotificationManager once and builds a notification that opens MainActivity when
	 * tapped; showNotification fills in its content view.
	 */
	private void initializeNotification()
    {
		String ns = Context.NOTIFICATION_SERVICE;

		if (nm == null)
			nm = (NotificationManager) context.getSystemService(ns);
		
		Intent intent = new Intent(this.context, MainActivity.class);
	
		contentI = PendingIntent.getActivity(this.context, 0, intent, 0);
		notif = new Notification();
	
		notif.icon = R.drawable.installer_status_icon;
		
		notif.when = System.currentTimeMillis();
	
		notif.contentIntent = contentI;
    }
    
    /**
     * Cancels by NOTIFICATION_ID, the same id showNotification posts under.
     */
    public void cancelNotification()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        _NotificationManager = (NotificationManager) this.context.getSystemService(ns);
            
        _NotificationManager.cancel(NOTIFICATION_ID);
    }
    
	/**
	 * Closes the open streams and deletes the partly written file of the resource at
	 * currentDownloadFile, built the same way as in validateFiles but with c() as the file name;
	 * an out-of-range index or a failed delete is ignored.
	 */
	private void stopDownload() 
	{
    	new StopDownload().start();

		try
		{
			String filePath;
			destroyObjects();
			h b0 = mRequiredResources.get(currentDownloadFile);
					
			filePath=DATA_PATH + b0.a().replace( ".\\\\", "" ).replace( ".\\","" ).replace( "\\", "/") + "/" + b0.c();
						
			File currFile = new File( filePath);    	
			if ( currFile.exists( ) )
			{    	    		
				currFile.delete();
			}		
		}
		catch(Exception e)
		{
			
		}
	}
	
	private class StopDownload extends Thread
	{
		public void run()
		{
		}
	}
	
	/**
	 * True once the machine has reached GI_STATE_FINALIZE; finish() is the step that stores the
	 * results.
	 */
	public boolean hasFinished()
	{
		return mState == GI_STATE_FINALIZE;
	}
	
	/**
	 * Keeps the last message in m_prevErrorMessage before clearing the current one.
	 */
	private void clearErrorHistory()
	{
		m_prevErrorMessage = m_errorMessage;
		m_errorMessage = "";
	}
	
	
    private String readVersion()
    {
    	return SUtils.ReadFile(SaveFolder + "/prefs/gl_ver_2148");
    }	
	/**
	 * Plain setters: unlike setState they run no side effects and leave mPrevState unchanged.
	 */
	public void setStatus(int status) {
		this.mStatus = status;
	}
	public void setSubState(int substate) {
		this.mSubstate = substate;
	}

	@Override
	public String toString()
	{
		return "BackgroundDownloader";
	}
	
}
