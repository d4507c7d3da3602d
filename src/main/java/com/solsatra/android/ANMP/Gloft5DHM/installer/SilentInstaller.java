/*
 * Downloads, checks and unpacks game data packs in the background, driven by a polling state
 * machine. runInstaller loops, calling runStateMachine every 20 to 50 ms until state 21 is reached
 * or cancel() sets finished. setState performs a state's entry actions and resets subState to -1,
 * so the next pass only chooses the entry subState. State 12 hands each pass to processState,
 * whose subStates run in this order: initialise, sync versions, fetch the component list, check
 * storage, then download. States 23 to 30 run the daily update check in processPreDownload, and
 * states 6 to 8 bring Wi-Fi up. Much of the state is static and shared across instances, and
 * initialize() must run before runInstaller because it creates the system managers, folders and
 * statsReporter that later states use.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Device;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.PushBuilders.PushBuilder;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Tracking;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.XPlayer;
import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtils;
import com.solsatra.android.ANMP.Gloft5DHM.R;
import com.solsatra.android.ANMP.Gloft5DHM.ScheduledUpdateReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp.EventTracker;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.CRC;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.DownloadComponent;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.HttpClient;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.InstallHelper;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.PackInfo;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.PackInfoReader;
import com.solsatra.android.ANMP.Gloft5DHM.installer.utils.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static fields hold progress, folders, error codes and the last initialized instance, shared by
 * every object of this class and read from outside it; instance fields hold one run's
 * state-machine data.
 */
public class SilentInstaller {
    /**
     * Sum of component pending sizes, rebuilt by prepareComponents; isSizeLimitExceeded shifts it
     * right by 20 to compare whole mebibytes against sizeLimit.
     */
    public static long pendingBytes;
    /**
     * Overwritten by every constructor, and the no-argument constructor sets it to null;
     * getApplicationContext and Schedule read it.
     */
    public static Context appContext;
    /**
     * Fraction of totalSize downloaded so far, updated on each download pass of processState and
     * read through getCurrentProgress.
     */
    public static float progress;
    /**
     * Filled in initialize from the "pids_launched" string set in shared preferences;
     * hasAdditionalDataInstallerLaunched searches it.
     */
    public static Set<String> launchedPids;
    /**
     * After a successful run, runInstaller polls this every 100 ms and only returns once it is
     * false.
     */
    public static boolean busy;
    /**
     * Set to the object that last completed initialize(); Schedule calls cancel() on it before
     * re-arming the alarm.
     */
    public static SilentInstaller instance;
    /**
     * Every preference read or written here without an explicit file name uses this preference
     * file.
     */
    public static String prefsFileName = "MainActivityPrefs";
    /**
     * Checked only in processPreDownload, where a true value stops states 23, 24, 25 and 30 from
     * advancing.
     */
    private static boolean cancelled;
    public static String portal = "";
    /**
     * Set once in initialize from SUtils.getSaveFolder(); version marker files live under its
     * "/prefs" subfolder and pack info files sit directly in it.
     */
    public static String saveFolder;
    public static TelephonyManager telephonyManager;
    /**
     * Folder that holds the downloaded and unpacked data, persisted as the "SDFolder" preference;
     * sdFolderPath is the same path with a trailing slash.
     */
    public static String sdFolder = "";
    public static String sdFolderPath = "";
    /**
     * Starts as a relative suffix; initialize prefixes it with saveFolder, and extractZip and
     * verifyZipEntries place every ".so" entry under it.
     */
    public static String libsPath = "/libs/";
    /**
     * Byte total of all components' current downloads, recomputed from scratch on each download
     * pass and whenever the downloads are paused.
     */
    public static long totalDownloaded;
    /**
     * Computed when the class is loaded, so SUtils must already hold an application context at
     * that moment or the initializer fails.
     */
    public static String obbFolder = Environment.getExternalStorageDirectory() + "/Android/obb/"
            + SUtils.getApplicationContext().getPackageName();
    /**
     * Written by the worker thread in pingUrl and read by the waiting caller; null means the ping
     * has not answered yet.
     */
    public static Boolean pingResult = null;
    public static boolean paused = false;
    /**
     * addErrorNumber synchronizes on this object while it updates errorNumbers.
     */
    private static Object errorLock = new Object();
    /**
     * Space-separated error codes recorded since the last snapshot, for example " 204 221".
     */
    private static String errorNumbers = "";
    /**
     * Snapshot taken by clearErrorHistory; it is reported once a network is available and then
     * emptied.
     */
    private static String savedErrorNumbers = "";
    /**
     * Both are rebuilt by initComponents: the largest single file size among components and the
     * total number of component files.
     */
    private static long largestComponentSize = -1L;
    private static int componentTotal = -1;
    /**
     * Native library names with duplicates removed, collected from component lists and from ".so"
     * zip entries.
     */
    private static ArrayList<String> nativeLibs = new ArrayList<String>();

    /**
     * State held before the last setState; runStateMachine uses it to send state 12 to subState 6
     * after states 9, 20 or 8, and state 6 uses it to choose between states 7 and 8.
     */
    public int previousState;
    NotificationManager notificationManager;
    DecimalFormat sizeFormat;
    private EventTracker statsReporter;
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    WifiManager.WifiLock wifiLock;
    PowerManager.WakeLock wakeLock;
    public DataInputStream dataStream;
    private Device device;
    private XPlayer player;
    private InstallHelper helper;
    /**
     * Each pair is a storage path and its free space in MB as measured by findSdFolder;
     * uniqueCandidates keeps only the first path for each distinct free-space value.
     */
    Vector<Pair<String, Long>> sdFolderCandidates;
    Vector<Pair<String, Long>> uniqueCandidates;
    PendingIntent contentIntent;
    HttpClient httpClient;
    public int subState;
    public int state;
    DownloadType downloadType = DownloadType.FULL;
    /**
     * Set to 1 and stored for every component when the data link comes from the override file.
     */
    private int version = -1;
    private boolean genericBuild = true;
    /**
     * Set by getDataLink: true when the link came from qaTestingConfigs.txt, which makes subState
     * 10 reset every component instead of comparing versions.
     */
    private boolean dataLinkOverridden = false;
    private String packInfoFile = "/pack.info";
    /**
     * 0 allows Wi-Fi or mobile data, 1 is Wi-Fi only, 2 comes from the WIFI_3G_ORANGE_IL setting;
     * set from getNetworkType when state 3 is entered.
     */
    private int networkMode = 0;
    private boolean wifiRetry = false;
    /**
     * Empty until resolveDataUrl fills it; several states resolve it lazily when they find it
     * empty.
     */
    private String dataUrl = "";
    private ArrayList<DownloadComponent> components = new ArrayList<DownloadComponent>();
    /**
     * packFiles collects the entries of every pack*.info file found by loadPackEntries; state 20
     * deletes listed files that no current component contains.
     */
    Vector<PackInfo> pendingFiles = new Vector<PackInfo>();
    Vector<PackInfo> packFiles = new Vector<PackInfo>();
    long freeSpace = 0L;
    long requiredSize = 0L;
    /**
     * Passed to every component's checkFiles; state 20 sets it to true for its refresh pass and
     * clears it once pending files are found.
     */
    boolean refreshing = false;
    long totalSize = 0L;
    long downloadedSize = 0L;
    long uncompressedSize = 0L;
    /**
     * runInstaller treats a value of 0 together with success as a completed install; openStream
     * sets it to -1 or -2 on failure.
     */
    private int retryCount = 0;
    private long lastPollTime = 0L;
    /**
     * Time of entry into state 7; runStateMachine moves to state 8 once more than 30 seconds have
     * passed since then.
     */
    private long waitStart = 0L;
    boolean stopRequested = false;
    boolean sizeLimitHit = false;
    /**
     * Mobile download limit in MB: -1 means no limit, 0 means any mobile download exceeds it, and
     * larger values are compared against pendingBytes.
     */
    private int sizeLimit = -1;
    /**
     * Set by cancel() or by a failed data-link read; the runInstaller loop exits as soon as it is
     * true.
     */
    private boolean finished = false;
    private long startedAt = 0L;
    /**
     * Index 0 means storage is unavailable, 1 not enough space, 2 existing component data was
     * found, 3 zip verification is needed, and 4 is cleared before each component-list check;
     * hasFlag treats only the value 1 as set.
     */
    public int[] flags = {0, 0, 0, 0, 0};
    /**
     * -1 before any download, 1 when the download started on Wi-Fi, 0 on mobile data; acquireLocks
     * takes its locks for every value except 0.
     */
    private int networkState = -1;
    FileOutputStream outStream = null;
    public boolean pending = false;
    public boolean success = true;
    /**
     * Cursor and retry counter for the step sequence in checkNetworkState.
     */
    public int networkStep = 0;
    public int networkRetries = 0;
    /**
     * True between the download-start report in state 9 and the finish report in state 13, so each
     * download is reported once.
     */
    public boolean downloadTracked = false;
    public boolean started = false;
    /**
     * Kilobytes processed in the current phase: downloaded, extracted, verified or listed files.
     * It is reset when a phase starts.
     */
    public int progressKb = 0;
    NetworkInfo activeNetwork = null;
    /**
     * Set the first time state 23 launches the daily check; until then every processPreDownload
     * pass ends by requesting state 21.
     */
    private boolean launchAttempted = false;
    /**
     * Pairs of download URL and pack name read from preferences by loadPackEntries; the pack name
     * selects the file name pack<name>.info.
     */
    private List<Map.Entry<String, String>> packEntries = new ArrayList<Map.Entry<String, String>>();
    BroadcastReceiver wifiReceiver = null;
    public boolean receiverPending = false;
    /**
     * The first broadcast after registration is skipped, because the system can deliver the
     * current network state as soon as a receiver for this action is registered.
     */
    public boolean ignoreBroadcast = true;
    /**
     * When pendingLayout is not -1, resumeInstaller shows layoutRes again with pendingLayout as
     * the message id; setState(14) skips its failure handling when it is 4.
     */
    private int pendingLayout = -1;
    private int layoutRes = 0;
    private long lastNotifyTime = 0L;
    /**
     * A progress notification in state 12 is only posted when more than this many milliseconds
     * have passed since the last one.
     */
    private long notifyIntervalMs = 1000L;
    PushBuilder pushBuilder = null;
    private boolean urlLoaded = false;

    /**
     * Chooses which packs a run handles: the main pack, the additional pack, or both. Each
     * constant carries an integer code that getValue maps back.
     */
    public enum DownloadType {
        FULL(0),
        MAIN_ONLY(1),
        DLC_ONLY(2);

        private final int value;

        DownloadType(int value) {
            this.value = value;
        }

        public boolean matches(int value) {
            return this.value == value;
        }

        /**
         * Returns the constant whose code matches, and FULL for any unknown code; for example, 2
         * gives DLC_ONLY and 7 gives FULL.
         */
        public static DownloadType getValue(int value) {
            for (DownloadType type : DownloadType.values()) {
                if (type.matches(value))
                    return type;
            }
            return FULL;
        }
    }

    /**
     * Clears the shared static context, so getApplicationContext returns null afterwards and
     * Schedule then skips cancelling the running instance.
     */
    public SilentInstaller() {
        SilentInstaller.appContext = null;
        this.downloadType = DownloadType.FULL;
    }

    public SilentInstaller(Context appContext) {
        SilentInstaller.appContext = appContext;
        this.downloadType = DownloadType.FULL;
    }

    public SilentInstaller(Context appContext, DownloadType downloadType) {
        SilentInstaller.appContext = appContext;
        this.downloadType = downloadType;
    }

    /**
     * Reads the downloadUrl_i and downloadPackName_i preferences from index 0 until it finds an
     * empty URL. With entries 0 (main) and 1 (additional), FULL keeps both, MAIN_ONLY keeps only
     * entry 0, and DLC_ONLY keeps only entry 1.
     */
    private void loadPackEntries() {
        packEntries.clear();
        int index = 0;
        do {
            String url = SUtils.getPreferenceString("downloadUrl_" + index, "", prefsFileName);
            if (url.equals("")) {
                break;
            } else {
                String packName = SUtils.getPreferenceString("downloadPackName_" + index, "", prefsFileName);
                index++;
                // The index has already been incremented, so a value of 1 means the entry just
                // read was entry 0, which DLC_ONLY skips; MAIN_ONLY stops right after keeping it.
                if (index != 1 || downloadType != DownloadType.DLC_ONLY) {
                    packEntries.add(new AbstractMap.SimpleEntry<String, String>(url, packName));
                    if (downloadType == DownloadType.MAIN_ONLY)
                        break;
                }
            }
        } while (true);
        // With no stored entries, fixed pack names are used: "" for the main pack and "2" for the
        // additional one, matching the files pack.info and pack2.info.
        if (packEntries.isEmpty()) {
            // failsafe - we should add the default values
            switch (downloadType) {
                case FULL:
                    packEntries.add(new AbstractMap.SimpleEntry<String, String>("", ""));
                    packEntries.add(new AbstractMap.SimpleEntry<String, String>("", "2"));
                    break;
                case MAIN_ONLY:
                    packEntries.add(new AbstractMap.SimpleEntry<String, String>("", ""));
                    break;
                case DLC_ONLY:
                    packEntries.add(new AbstractMap.SimpleEntry<String, String>("", "2"));
                    break;
            }
        }

        // Create list of packs already downloaded from previous install attempt
        File f = new File(saveFolder);
        // Pack info files left by an earlier attempt are read into packFiles; a file that fails to
        // read is skipped without an error.
        if (f.list() != null) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                for (Map.Entry<String, String> pair : packEntries) {
                    if (children[i].equals("pack" + pair.getValue() + ".info")) {
                        try {
                            PackInfoReader reader = new PackInfoReader(appContext);
                            packFiles.addAll(reader.read(saveFolder + "/" + children[i]));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the notification manager on first use and sets up the builder shared by every
     * progress notification; tapping the notification opens MainActivity as a launcher entry.
     */
    private void initNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

        pushBuilder = PushBuilder.getBuilder(appContext);

        // From Android O on, a notification must name a channel. This one is created silently,
        // with no sound, lights or vibration, and uses a package-specific id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = SUtils.getApplicationContext().getPackageName() + "_channel_00";
            CharSequence appName = appContext.getString(R.string.app_name);
            // If the app-name resource is empty, a fixed title is used so the channel always has a
            // visible name.
            if (TextUtils.isEmpty(appName.toString()))
                appName = "Dungeon Hunter 5";

            String appDescription = appContext.getString(R.string.app_name);
            if (TextUtils.isEmpty(appDescription))
                appDescription = "Dungeon Hunter 5";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, appName, importance);
            mChannel.setDescription(appDescription);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
            pushBuilder.setChannelId(CHANNEL_ID);
        }

        pushBuilder.setContentTitle(appContext.getString(R.string.app_name));
        pushBuilder.setWhen(System.currentTimeMillis());
        pushBuilder.setContentIntent(contentIntent);
        pushBuilder.setAutoCancel(true);
    }

    /**
     * Returns false when the data folder does not exist. FULL skips verification only when both
     * the main and the additional marker files hold the current version 61030. DLC_ONLY skips it
     * when the additional marker does. MAIN_ONLY always verifies. A true result also sets the
     * ZipHasCRCtest preference, which state 41 reads and clears after extraction.
     */
    private boolean shouldVerifyZip() {
        if (!new File(sdFolderPath).exists())
            return false;
        boolean shouldVerify = true;
        String mainVersion;

        if (downloadType == DownloadType.FULL) {
            mainVersion = readGameVersion();
            String dlcVersion = readDlcVersion();
            if (mainVersion != null && mainVersion.length() > 0) {
                // Example: main marker "61030" with the additional marker missing or different
                // leaves shouldVerify true.
                if (mainVersion.compareTo("61030") == 0) {
                    if (dlcVersion != null && dlcVersion.length() > 0) {
                        if (dlcVersion.equals(mainVersion)) {
                            shouldVerify = false;
                        }
                    }
                }
            }
        } else if (downloadType == DownloadType.DLC_ONLY)
            mainVersion = readDlcVersion();
        else
            mainVersion = "";
        // Partial downloads only skip verification when the stored version is current
        if (downloadType != DownloadType.FULL && mainVersion != null && mainVersion.length() > 0
                && mainVersion.compareTo("61030") == 0) {
            shouldVerify = false;
        }
        if (shouldVerify)
            SUtils.setPreference("ZipHasCRCtest", true, prefsFileName);

        return shouldVerify;
    }

    /**
     * Returns whatever SUtils.ReadFile gives for the marker file, which callers compare against
     * the expected version after a null and empty check.
     */
    private String readDlcVersion() {
        String fileName = saveFolder + "/prefs/gl_dlc_ver_";

        return SUtils.ReadFile(fileName + "2148");
    }

    private String readDh5Version() {
        return SUtils.ReadFile(saveFolder + "/prefs/DH5g_ver");
    }

    private String readGameVersion() {
        String fileName = saveFolder + "/prefs/gl_ver_";

        return SUtils.ReadFile(fileName + "2148");
    }

    /**
     * Creates the prefs folder when the marker is missing and deletes an existing marker before
     * rewriting it; every exception is swallowed.
     */
    private void writeDh5Version() {
        try {
            String fileName = saveFolder + "/prefs/DH5g_ver";
            File f = new File(fileName);
            if (!f.exists()) {
                f = new File(f.getParent());
                f.mkdirs();
            } else
                f.delete();

            SUtils.WriteFile(fileName, "61030");
        } catch (Exception e) {
        }
    }

    /**
     * Writes the current version into the marker files for this downloadType, so the next
     * shouldVerifyZip call returns false.
     */
    private void writeVersionMarkers() {
        writeVersionFiles("61030");
    }

    /**
     * Cancels the running instance, then arms a repeating broadcast to ScheduledUpdateReceiver.
     * Request code 12345 with FLAG_UPDATE_CURRENT lets each call replace the earlier alarm instead
     * of adding another.
     */
    public static void Schedule(Context context) {
        if (SilentInstaller.getApplicationContext() != null) {
            if (instance != null)
                instance.cancel();
        }

        Intent alarm = new Intent(context, ScheduledUpdateReceiver.class);
        PendingIntent recurringLaunch = PendingIntent.getBroadcast(context, 12345, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT);
        boolean enable = SUtils.getOverriddenSettingBoolean(SUtils.getSDFolder() + "/qaTestingConfigs.txt",
                "START_ALARM_SILENT_INSTALLER");

        // The daily alarm starts at the next 01:00: at 14:30 today's 01:00 has passed and one day
        // is added, while at 00:40 today's 01:00 is kept.
        Date timeNow = new Date();
        Calendar firstTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(timeNow);
        firstTime.setTime(timeNow);
        firstTime.set(Calendar.HOUR_OF_DAY, 1); // Hour = 01, first alarm at 1:00
        firstTime.set(Calendar.MINUTE, 0); // Run at beginning of hour
        firstTime.set(Calendar.SECOND, 0); // Run at beginning of minute
        if (firstTime.before(cal))
            firstTime.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The override flag switches to testing timing: first run in 5 minutes, then every 10
        // minutes. Both alarms are inexact, so the system may shift them.
        if (enable)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (5 * 60 * 1000),
                    10 * 60 * 1000, recurringLaunch);
        else
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, recurringLaunch);

    }

    /**
     * FULL writes both marker files and each partial type writes only its own; the parent folder
     * is created when a marker is missing and an existing one is deleted first.
     */
    private void writeVersionFiles(String version) {
        try {
            ArrayList<String> fileNames = new ArrayList<String>();
            if (downloadType == DownloadType.FULL) {
                fileNames.add("/prefs/gl_ver_");
                fileNames.add("/prefs/gl_dlc_ver_");
            } else if (downloadType == DownloadType.MAIN_ONLY) {
                fileNames.add("/prefs/gl_ver_");
            } else if (downloadType == DownloadType.DLC_ONLY) {
                fileNames.add("/prefs/gl_dlc_ver_");
            }

            for (String pathName : fileNames) {
                String fileName = saveFolder + pathName;
                File f = new File(fileName + "2148");
                if (!f.exists()) {
                    f = new File(f.getParent());
                    f.mkdirs();
                } else
                    f.delete();

                SUtils.WriteFile(fileName + "2148", version);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls Device.getHDIDFV once per install. The "HDIDFV_sent" preference is set only if the
     * call did not throw, so a failure is retried on the next run.
     */
    private void sendDeviceIdOnce() {
        try {
            if (!SUtils.getPreferenceBoolean("HDIDFV_sent", false, prefsFileName)) {
                Device.getHDIDFV();
                SUtils.setPreference("HDIDFV_sent", true, prefsFileName);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Besides filling dataUrl, getDataLink sets dataLinkOverridden and may set finished, so
     * callers depend on its side effects.
     */
    private void resolveDataUrl() {
        dataUrl = getDataLink(-1);
    }

    /**
     * Acts only while no folder is chosen and takes the first candidate whose measured free MB is
     * at least szRequired; a value of 0 takes the first candidate. It needs sdFolderCandidates
     * from findSdFolder.
     */
    private void selectSdFolder(long szRequired) {
        if (sdFolder.equals(""))
            for (Pair<String, Long> p : sdFolderCandidates) {
                if (p.second >= szRequired) {
                    sdFolder = p.first;
                    SUtils.setPreference("SDFolder", sdFolder, prefsFileName);
                    sdFolderPath = sdFolder + "/";
                    break;
                }
            }
    }

    /**
     * Prefers the first candidate path that already has files, so an earlier install is reused,
     * and returns "" when none do so the folder is later picked by free space. It always records
     * every candidate with its free space. An exception falls back to SUtils.getSDFolder(), and
     * pre-Froyo devices get a fixed path.
     */
    private String findSdFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String chosenPath = "";

            try {
                Vector<String> savePaths = getStorageCandidates();
                for (String path : savePaths) {
                    File f = new File(path);
                    if (f.exists() && f.list().length > 0) {
                        chosenPath = path;
                        break;
                    }
                }
                // Store the SD folders available
                sdFolderCandidates = new Vector<Pair<String, Long>>();
                uniqueCandidates = new Vector<Pair<String, Long>>();
                for (String path : savePaths) {
                    sdFolderCandidates.add(new Pair<String, Long>(path, measureFreeSpace(path)));
                    boolean uniqueFS = true;
                    for (Pair<String, Long> p : uniqueCandidates) {
                        // Two paths with the same free-MB value are treated as one filesystem, so
                        // only the first is kept in uniqueCandidates.
                        if (p.second.equals(measureFreeSpace(path))) {
                            uniqueFS = false;
                            break;
                        }
                    }

                    if (uniqueFS)
                        uniqueCandidates.add(new Pair<String, Long>(path, measureFreeSpace(path)));
                }
                if (chosenPath.equals(""))
                    return "";

                return chosenPath;
            } catch (Exception ex) {
                if (chosenPath.equals(""))
                    chosenPath = SUtils.getSDFolder();

                return chosenPath;
            }
        } else {
            return "/sdcard/Android/data/com.solsatra.android.ANMP.Gloft5DHM/files";
        }
    }

    /**
     * Sets the new state of the installer, executing the necessary actions to enter the new state.
     */
    private void setState(final int newstate) {
        // Entering one of these states moves the error codes collected so far into
        // savedErrorNumbers, so they can be reported later.
        if (newstate == 1 || newstate == 14 || newstate == 5 || newstate == 31)
            clearErrorHistory();

        switch (newstate) {
            case 1:
                showLayout(R.layout.data_downloader_buttons_layout, 13);
                break;
            case 21:
                // While nothing is pending and the last step succeeded, state 21 redirects to the
                // daily check in state 23; the return skips this call's own bookkeeping, which the
                // nested call has already done.
                if (!pending && success) {
                    setState(23);
                    return;
                }
                break;
            case 24:
                showLayout(R.layout.data_downloader_progressbar_layout, 19);
                break;
            case 31:
                showLayout(R.layout.data_downloader_buttons_layout, 15);
                break;
            case 42:
                showLayout(R.layout.data_downloader_buttons_layout, 29);
                break;
            case 13:
                // Posts the completion notification; when zip verification was needed, it also
                // writes the version markers so the next run skips that verification.
                showProgressNotification(13, "", 0, 0);
                if (hasFlag(3))
                    writeVersionMarkers();
                break;
            case 14:
                // The failure handling is skipped when pendingLayout is 4. Otherwise component
                // downloads are stopped on a separate thread so the polling loop is not held up
                // while they stop.
                if (pendingLayout != 4) {
                    showLayout(R.layout.data_downloader_buttons_layout, 8);
                    new Thread() {
                        @Override
                        public void run() {
                            for (DownloadComponent component : components)
                                component.stopDownload();
                        }
                    }.start();

                    if ((isWifiConnected() || isMobileConnected()) && !TextUtils.isEmpty(savedErrorNumbers)) {
                        statsReporter.reportErrorIds(266539, savedErrorNumbers);
                        savedErrorNumbers = "";
                    }

                    showProgressNotification(14, "", 0, 0);
                }
                break;
            case 27:
                showLayout(R.layout.data_downloader_buttons_layout, 2);
                break;
            case 28:
                showLayout(R.layout.data_downloader_buttons_layout, 17);
                break;
            case 3:
                // Records the entry time; runStateMachine waits more than 3 seconds after it
                // before deciding the next state, and the network mode is read once here.
                lastPollTime = System.currentTimeMillis();
                showLayout(R.layout.gi_layout_logo, 14);
                if (dataUrl.equals(""))
                    resolveDataUrl();
                Tracking.onLaunchGame(4);
                networkMode = getNetworkType();
                Tracker.launchInstallerTracker(networkMode, isWifiConnected());
                break;
            case 4:
                showLayout(R.layout.data_downloader_buttons_layout, 18);
                break;
            case 5:
                showLayout(R.layout.data_downloader_progressbar_layout, 9);
                break;
            case 6: {
                PackageManager pm = getApplicationContext().getPackageManager();
                // The Wi-Fi progress layout is only shown when this mode allows mobile data and
                // the app may change Wi-Fi state, the same condition under which runStateMachine
                // runs checkNetworkState.
                if ((networkMode == 0 || networkMode == 2)
                        && pm.checkPermission("android.permission.CHANGE_WIFI_STATE",
                        SUtils.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED)
                    showLayout(R.layout.data_downloader_progressbar_layout, 20);
                break;
            }
            case 7:
                // Registers the Wi-Fi receiver if needed and starts the 30-second wait measured by
                // state 7.
                startWifiWatch();
                waitStart = System.currentTimeMillis();
                showLayout(R.layout.data_downloader_buttons_layout, 23);
                break;
            case 8:
                showLayout(R.layout.data_downloader_buttons_layout, 3);
                break;
            case 9:
                // Resets the retry count before the nested move to state 12.
                retryCount = 0;
                setState(12);
                break;
            default:
                break;
        }

        // A subState of -1 tells runStateMachine to choose the entry subState on its next pass;
        // subState 5 survives state changes, and every other value is reset.
        previousState = state;
        state = newstate;
        if (subState != 5)
            subState = -1;
    }

    /**
     * Appends " N" unless the text is already in the list; for example, 204 on an empty list gives
     * " 204".
     */
    public static void addErrorNumber(int errorNo) {
        synchronized (errorLock) {
            if (!errorNumbers.contains("" + errorNo)) {
                errorNumbers += " " + errorNo;
            }
            return;
        }
    }

    /**
     * Adds the name only when it is not already listed, so repeated extraction or verification
     * does not grow the list.
     */
    public static void addNativeLib(String libName) {
        if (!nativeLibs.contains(libName)) {
            nativeLibs.add(libName);
        }
    }

    /**
     * Takes a Wi-Fi lock and a partial wake lock, unless the download was started on mobile data.
     * Both are created once and acquired only when not already held, because runInstaller releases
     * each of them only once.
     */
    private void acquireLocks() {
        if (networkState != 0) {
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
            }

            if (!wifiLock.isHeld())
                wifiLock.acquire();

            if (wakeLock == null) {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Installer_PowerLock");
            }

            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    /**
     * A new snapshot replaces any saved list that has not been reported yet.
     */
    private static void clearErrorHistory() {
        savedErrorNumbers = errorNumbers;
        errorNumbers = "";
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static float getCurrentProgress() {
        return progress;
    }

    private static String getSDFolder() {
        return sdFolder;
    }

    /**
     * Returns the free space in MB, as the long product of block size and available blocks divided
     * by 1024*1024; 262144 blocks of 4096 bytes give 1024. The folder is created only for StatFs
     * and removed again when it is new or empty, together with its parent when it ends in
     * "/files". Any exception returns 0.
     */
    private long measureFreeSpace(String path) {
        try {
            File dir = new File(path + "/");
            boolean newlyCreated = false;
            if (!dir.exists()) {
                dir.mkdirs();
                newlyCreated = true;
            }

            StatFs stats = new StatFs(path);
            freeSpace = (int) ((((long) stats.getBlockSize() * stats.getAvailableBlocks()) / (1024 * 1024)));

            if (newlyCreated == true || dir.list().length == 0) {
                if (dir.getAbsolutePath().endsWith("/files") || dir.getAbsolutePath().endsWith("/files/")) {
                    dir.delete();

                    dir = new File(dir.getAbsolutePath().substring(0, dir.getAbsolutePath().lastIndexOf("/files")));
                    dir.delete();
                } else
                    dir.delete();
            }

            setFlag(0, 1);
        } catch (Exception ex) {
            return 0;
        }
        return freeSpace;
    }

    /**
     * Downloads the component list once per run; urlLoaded latches after the first success. Each
     * line has the form name(x)=url, and matches() needs the whole line, so group 3 takes the rest
     * of it: "main(1)=X" gives name "main" and URL "X". Known names get the new URL and unknown
     * names become new components.
     */
    private boolean loadComponentsIfNeeded(String dataUrl) {
        if (urlLoaded) {
            return true;
        }

        boolean loaded = false;
        try {
            HttpClient client = new HttpClient();
            InputStream in = client.getStream(dataUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Pattern pt = Pattern.compile("(.*?)\\((.*?)\\)=(.*?)");
            Matcher m;
            int fileNoBase = 0;
            // DLC_ONLY skips the first line and shifts preference indexes by one, so stored
            // entries line up with the indexes loadPackEntries expects.
            if (downloadType == DownloadType.DLC_ONLY) {
                reader.readLine(); // Ignore main.wfs line
                fileNoBase = 1;
            }
            String line = reader.readLine();
            int fileNo = 0;
            while (line != null) {
                try {
                    m = pt.matcher(line);
                    if (m.matches()) {
                        boolean found = false;
                        for (DownloadComponent component : components) {
                            if (component.getName().equals(m.group(1))) {
                                component.setUrl(m.group(3));
                                found = true;
                            }
                        }

                        if (!found)
                            components.add(new DownloadComponent(true, m.group(3), m.group(1)));

                        try {
                            // Each parsed entry is also stored as downloadUrl_n and
                            // downloadPackName_n, which loadPackEntries reads on a later run;
                            // MAIN_ONLY stops after the first parsed line.
                            SUtils.setPreference("downloadUrl_" + (fileNo + fileNoBase), m.group(3), prefsFileName);
                            SUtils.setPreference("downloadPackName_" + (fileNo + fileNoBase), m.group(1), prefsFileName);
                            if (downloadType == DownloadType.MAIN_ONLY) {
                                loaded = true;
                                break;
                            }

                        } catch (Exception ex) {

                        }
                        loaded = true;
                    }
                } catch (Exception ex) {

                }
                // The counter advances on every line, including lines that do not match, so
                // preference indexes follow line positions.
                fileNo++;
                line = reader.readLine();
            }
            reader.close();

        } catch (Exception ex) {

        }

        if (true == loaded)
            urlLoaded = true;

        return loaded;
    }

    /**
     * True when the pid was recorded in launchedPids, or else when the "dlc_launched" preference
     * is set; initialize sets that preference for FULL and DLC_ONLY runs.
     */
    public static boolean hasAdditionalDataInstallerLaunched(String pid) {
        if (launchedPids != null) {
            for (String pidKey : launchedPids) {
                if (pidKey.equals(pid)) {
                    return true;
                }
            }
        }

        return SUtils.getPreferenceBoolean("dlc_launched", false, prefsFileName);
    }

    /**
     * Runs one step of state 12 per call, selected by subState: 2 initialises, 10 syncs versions,
     * 3 fetches the list, 8 checks storage, 6 and 9 prepare, and 5 and 7 download. Every step ends
     * by refreshing progress and the notification.
     */
    private void processState() {
        switch (subState) {

            case 2: // Initialize

                // Locks are taken before any network work, then the flow continues with version
                // sync in subState 10.
                acquireLocks();

                httpClient = new HttpClient();
                retryCount = 0;

                subState = 10;

                showLayout(R.layout.data_downloader_progressbar_layout, 0);
                break;
            case 3: // Download component lists

                // Both the component list and a stream on the data URL are needed; if every
                // component reports ready, totals are rebuilt and storage checks follow in
                // subState 8. Error codes 180, 203 and 204 record the failure paths.
                if (loadComponentsIfNeeded(dataUrl) && openStream(dataUrl)) {
                    if (allComponentsReady()) {
                        initComponents();
                        subState = 8;
                    } else if (genericBuild && hasFlag(4)) {
                        GameInstaller.addErrorNumber(180);
                        setState(31);
                    } else {
                        GameInstaller.addErrorNumber(203);
                        setState(14);
                    }
                } else {
                    GameInstaller.addErrorNumber(204);
                    setState(14);
                    if (httpClient != null) {
                        httpClient.disconnect();
                        httpClient = null;
                    }
                }
                break;
            case 5:
            case 7: // Download
                // Errors saved from an earlier failure are sent with this download step once any
                // network is up.
                if ((isWifiConnected() || isMobileConnected()) && !TextUtils.isEmpty(savedErrorNumbers)) {
                    statsReporter.reportErrorIds(266539, savedErrorNumbers);
                    savedErrorNumbers = "";
                }

                // A download started on Wi-Fi stops when Wi-Fi drops, and one started on mobile
                // data stops when Wi-Fi appears or mobile data drops; the bytes done so far are
                // summed before every component pauses and the state moves to 14.
                if ((networkState == 1 && !isWifiConnected())
                        || (networkState == 0 && (isWifiConnected() || !isMobileConnected()))) {
                    totalDownloaded = 0;
                    for (DownloadComponent component : components) {
                        totalDownloaded += component.getCurrentDownloaded();
                        component.pause();
                    }

                    if (subState == 5)
                        subState = 0;

                    setState(14);
                    return;
                }

                for (DownloadComponent component : components)
                    component.update();

                totalDownloaded = 0;
                for (DownloadComponent component : components)
                    totalDownloaded += component.getCurrentDownloaded();

                // Shifting right by 10 turns bytes into KB: 3,145,728 bytes give 3072.
                progressKb = (int) (totalDownloaded >> 10);
                progress = (totalDownloaded * 1.0f) / totalSize;

                int activeCount = 0;
                boolean allFinished = true;
                for (DownloadComponent component : components) {
                    if (!component.isFinished())
                        allFinished = false;

                    if (!component.isFinished() && !component.hasError())
                        activeCount++;
                }

                // In FULL mode the integer weight 5 is split among active components: 2 active
                // give 2 each, 3 give 1, and 6 or more give 0; other modes use 1.
                if (activeCount > 0) {
                    int weight = 1;
                    if (downloadType == DownloadType.FULL)
                        weight = 5 / activeCount;
                    for (DownloadComponent component : components) {
                        if (!component.isFinished() && !component.hasError()) {
                            component.setDownloadWeight(weight);
                        }
                    }
                }

                if (allFinished) {
                    setState(13);
                }

                // The error check runs after the completion check, so a component error replaces a
                // just-requested state 13 with state 14.
                boolean hasErrors = false;

                for (DownloadComponent component : components) {
                    if (component.hasError())
                        hasErrors = true;
                }

                if (hasErrors)
                    setState(14);

                break;
            // Points every component at the chosen data folder and resets any component whose
            // version differs from its stored CurrentVersion preference before downloading in
            // subState 7.
            case 6: // Data ready, pre-verify file list
                acquireLocks();

                for (DownloadComponent component : components)
                    component.setFolder(sdFolder);

                for (DownloadComponent component : components) {
                    if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0,
                            prefsFileName)) {
                        component.reset();
                        SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(), prefsFileName);
                        SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(),
                                prefsFileName);
                    }
                }
                subState = 7;
                break;
            case 8: {
                // Flag 1 is only recomputed when existing data was found, so otherwise it keeps
                // its earlier value.
                setFlag(0, isStorageUnavailable());
                setFlag(3, shouldVerifyZip() ? 1 : 0);
                setFlag(2, prepareComponents());
                if (hasFlag(2))
                    setFlag(1, checkNotEnoughSpace());
                if (hasFlag(0) || hasFlag(1) || hasFlag(2)) {
                    // Storage trouble is reported as issue 3, lack of space as 2, and invalid
                    // existing files as 4 (only when the "canSendInvalidFilesEvent" preference
                    // allows it); otherwise nothing is reported.
                    int issue;
                    if (hasFlag(0))
                        issue = 3;
                    else if (hasFlag(1))
                        issue = 2;
                    else if (hasFlag(2) && SUtils.getPreferenceBoolean("canSendInvalidFilesEvent", false, prefsFileName))
                        issue = 4;
                    else
                        issue = -1;
                    if (issue != -1)
                        statsReporter.reportInstallerError(266538, issue);
                }
                // With storage and space fine: verification needed goes to 20; existing data with
                // no pending files records 201 and fails; a mobile download over the limit goes to
                // 5; existing data otherwise goes to 9; and no data at all continues in subState
                // 9. A storage or space problem goes to 4.
                if (!hasFlag(0) && !hasFlag(1)) {
                    if (hasFlag(3)) {
                        setState(20);
                        break;
                    }
                    if (hasFlag(2)) {
                        if (countPendingFiles() <= 0) {
                            GameInstaller.addErrorNumber(201);
                            setState(14);
                            break;
                        }
                        if (!isWifiConnected() && isSizeLimitExceeded() && !sizeLimitHit) {
                            setState(5);
                            break;
                        }
                        setState(9);
                        break;
                    }
                    subState = 9;
                    break;
                }
                setState(4);
                break;
            }
            case 9:
                for (DownloadComponent component : components) {
                    if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0,
                            prefsFileName)) {
                        component.reset();
                        SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(), prefsFileName);
                        SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(),
                                prefsFileName);
                    }
                }
                // Stamps the install time, so the daily check in isInstallDue counts 24 hours from
                // now.
                writeInstallTime(sdFolderPath);
                setState(13);
                break;
            case 10: // Sync versions
                if (dataUrl.equals(""))
                    resolveDataUrl();

                // With an override link, every component is reset and stored as version 1 with
                // genericBuild false, so the override data is always fetched fresh.
                if (dataLinkOverridden) {
                    setFlag(4, 0);
                    version = 1;
                    genericBuild = false;
                    for (DownloadComponent component : components) {
                        component.reset();
                        SUtils.setPreference("CurrentVersion" + component.getName(), version, prefsFileName);
                        SUtils.setPreference("IsGenericBuild" + component.getName(), genericBuild, prefsFileName);
                    }
                    subState = 3;
                    break;
                }

                for (DownloadComponent component : components) {
                    // Each component fetches its info from the data URL; when the server version
                    // differs from the stored one, the component is reset and the new version and
                    // build kind are stored.
                    if (loadComponentsIfNeeded(dataUrl) && component.fetchInfo(dataUrl)) {
                        component.loadVersion();
                        if (component.getVersion() != SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0,
                                prefsFileName)) {
                            component.reset();
                            SUtils.setPreference("CurrentVersion" + component.getName(), component.getVersion(),
                                    prefsFileName);
                            SUtils.setPreference("IsGenericBuild" + component.getName(), component.isGenericBuild(),
                                    prefsFileName);
                        }
                    }
                }

                setFlag(4, 0);
                subState = 3;
                break;
            default:
                break;
        }

        onProgress();

        updateNotificationProgress();
    }

    /**
     * Creates the folder if needed and an empty ".nomedia" file in it, which Android's media
     * scanner takes as a sign to skip the folder; errors are ignored.
     */
    private void createNoMediaDir(String sPath) {
        if (sPath == null)
            return;

        try {
            File file = new File(sPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File nMedia = new File(sPath + "/.nomedia");
            if (!nMedia.exists()) {
                nMedia.createNewFile();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Drives the daily update check. State 23 launches it at most once per run, when more than a
     * day has passed. State 24 fetches component info. State 25 compares versions and either asks
     * to download (27) or finishes (21). State 30 reloads the component list and restarts at state
     * 12.
     */
    private void processPreDownload() {
        if (state == 27) {
            success = true;
        } else if (state == 30) {
            if (!cancelled) {
                urlLoaded = false;
                SUtils.setPreference("DLC_hasIDX", "false", "customprefdh5");
                setState(12);
            }
        } else if (state == 23) {
            if (dataUrl.equals(""))
                resolveDataUrl();
            if (!cancelled) {
                // The first due check marks the run as pending and goes to 24; every other case
                // also marks it pending but ends at 21, which setState then keeps because pending
                // is set.
                if (!pending && !launchAttempted && isInstallDue()) {
                    pending = true;
                    retryCount = 0;
                    launchAttempted = true;
                    setState(24);
                } else {
                    pending = true;
                    success = true;
                    setState(21);
                }
            }
        } else if (state == 24) {
            if (!cancelled) {
                boolean allLoaded = true;
                for (DownloadComponent component : components) {
                    if (loadComponentsIfNeeded(dataUrl) && component.fetchInfo(dataUrl))
                        continue;
                    allLoaded = false;
                }

                // With all info fetched, versions are compared. If a header request to the data
                // URL fails while SUtils.hasConnectivity() returns 1, the run ends in 21;
                // otherwise it goes to 28.
                if (allLoaded) {
                    setState(25);
                } else if (!openStream(dataUrl + "&head=1") && SUtils.hasConnectivity() == 1) {
                    retryCount = 0;
                    setState(21);
                } else {
                    setState(28);
                }
            }
        } else if (state == 25) {
            if (!cancelled) {
                boolean needsDownload = false;
                for (DownloadComponent component : components) {
                    component.loadVersion();
                    // A component needs a download when the server has a higher version than
                    // stored, or when the stored build was generic and the server build is not.
                    if ((!component.isGenericBuild() && SUtils.getPreferenceBoolean("IsGenericBuild" + component.getName(),
                            false, prefsFileName))
                            || component.getVersion() > SUtils.getPreferenceInt("CurrentVersion" + component.getName(), 0,
                            prefsFileName)) {
                        needsDownload = true;
                    }
                }

                if (needsDownload) {
                    setState(27);
                } else {
                    writeInstallTime(sdFolderPath);
                    success = true;
                    retryCount = 0;
                    setState(21);
                }
            }
        }

        // Until a check has been launched from state 23, every pass ends by requesting 21, which
        // setState turns into 23 while nothing is pending and success holds.
        if (!launchAttempted)
            setState(21);
    }

    /**
     * Only updates during state 12 in subState 7, or in subState 5 while paused. For example, 10
     * MiB already on disk plus 5120 KB downloaded shows 15.00 MB, capped at the total size. The
     * bar maximum adds 1 KB so it is never 0.
     */
    private void updateNotificationProgress() {
        if (state != 12)
            return;
        if (subState != 7 && (subState != 5 || !paused))
            return;

        float downloadedKb = (float) ((downloadedSize / 1024.0) + progressKb);
        float downloadedMb = (float) (downloadedKb / 1024.0);
        float totalMb = (float) (totalSize / 1048576.0);
        if (downloadedMb > totalMb)
            downloadedMb = totalMb;
        showProgressNotification(12,
                appContext.getString(R.string.DOWNLOADING).replace("{SIZE}", "" + sizeFormat.format(downloadedMb))
                        .replace("{TOTAL_SIZE}", "" + sizeFormat.format(totalMb)),
                (int) (totalSize / 1024 + 1), ((int) (downloadedSize / 1024)) + progressKb);
    }

    /**
     * Records in two preference files that additional data was installed, but only for runs that
     * include the additional pack.
     */
    private void markDlcSuccess() {
        if (downloadType == DownloadType.FULL || downloadType == DownloadType.DLC_ONLY) {
            SUtils.setPreference("2671", true, "pid_dlc_success");
            SUtils.setPreference("2671", true, "ForceDownloadFullData");
        }
    }

    /**
     * Rebuilds every size total from the components and returns 1 when any component's checkFiles
     * reports 1. In FULL mode it also returns 1 when "dlc_launched" is set and at most one
     * component exists. It removes invalid files, gathers native library names and adds up
     * uncompressed sizes of components not yet installed.
     */
    private int prepareComponents() {
        if (state == 20) {
            for (DownloadComponent component : components)
                component.getExistingFileCount();

            packFiles.size();
        }

        totalSize = 0;
        downloadedSize = 0;
        requiredSize = 0;
        pendingBytes = 0;
        progressKb = 0;
        uncompressedSize = 0;
        int componentCount = 0;
        boolean allComponentsExist = false;
        for (DownloadComponent component : components) {
            if (component.checkFiles(refreshing, null) == 1) {
                pendingBytes += component.getPendingSize();
                componentCount++;
                allComponentsExist = true;
            }
            totalSize += component.getTotalSize();
            downloadedSize += component.getDownloadedSize();
            component.deleteInvalidFiles();
            ArrayList<String> cNativeLibs = component.getNativeLibs();
            if (cNativeLibs != null) {
                for (String libName : cNativeLibs) {
                    addNativeLib(libName);
                }
            }

            if (!component.isInstalled())
                uncompressedSize += component.getUncompressedSize();
        }

        if (downloadType == DownloadType.FULL) {
            if (SUtils.getPreferenceBoolean("dlc_launched", false, prefsFileName)) {
                if (components.size() <= 1)
                    allComponentsExist = true;
            }
        }

        // In refresh state 20, files listed in earlier pack info that no current component
        // contains are deleted. Main and patch files are looked up in obbFolder and others in the
        // data folder. For example, directory .\data\sub with file x.split_0001 maps to
        // sdFolderPath + "data/sub/x".
        if (state == 20) {
            for (int i = 0; i < packFiles.size(); i++) {
                String sCheck = packFiles.get(i).getFileName();
                String sDir = packFiles.get(i).getDirectory();
                boolean packExists = false;
                for (DownloadComponent component : this.components)
                    if (component.containsFile(packFiles.get(i))) {
                        packExists = true;
                        break;
                    }
                if (!packExists) {
                    if (sCheck.endsWith(".split_0001"))
                        sCheck = sCheck.substring(0, sCheck.lastIndexOf('.'));
                    String filePath;
                    if (sCheck.startsWith("main") || sCheck.startsWith("patch"))
                        filePath = obbFolder + sDir.replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/"
                                + sCheck;
                    else
                        filePath = sdFolderPath + sDir.replace(".\\\\", "").replace(".\\", "").replace("\\", "/") + "/"
                                + sCheck;

                    // Remove the file if it exists
                    File path = new File(filePath);
                    if (path.exists())
                        path.delete();
                }
                // Each listed file adds one unit to progressKb during this pass, whether or not it
                // was deleted.
                progressKb++;
                onProgress();
            }
        }

        // A folder is only chosen when something remains to unpack, and then only if none was
        // chosen before.
        if (uncompressedSize > 0)
            selectSdFolder(uncompressedSize);

        // Calculate the contribution of each component to overall
        // percentage here
        if (componentCount > 0) {
            // Same split as the download weights: in FULL mode 5 is divided among components that
            // returned 1, and only components with pending files receive it.
            int weight = 1;
            if (downloadType == DownloadType.FULL)
                weight = 5 / componentCount;

            for (DownloadComponent component : components) {
                if (component.getPendingFileCount() > 0)
                    component.setInstallWeight(weight);
            }
        }

        if (allComponentsExist) {
            SUtils.setPreference("DLC_hasIDX", "false", "customprefdh5");
        }

        return allComponentsExist ? 1 : 0;
    }

    /**
     * From Gingerbread on, the file is marked executable through File; older versions run chmod
     * u+x on the libs folder and on the file, ignoring failures.
     */
    public static void makeLibExecutable(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            File f = new File(path);
            f.setExecutable(true);
        } else {
            try {
                Runtime.getRuntime().exec("/system/bin/chmod u+x " + libsPath);
                // chmod to actual lib
                Runtime.getRuntime().exec("/system/bin/chmod u+x " + path);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reuses one HttpClient, disconnecting any earlier connection, and opens the URL with the
     * values 10000 and 20000. On success it replaces and closes the previous dataStream. A null
     * stream records 220, a timeout 221, a missing resource 222 and any other error 223. Failures
     * also set retryCount and then close all streams.
     */
    private boolean openStream(String dataUrl) {
        try {
            if (httpClient == null) {
                httpClient = new HttpClient();
            } else
                httpClient.disconnect();

            InputStream dis = httpClient.openConnection(dataUrl, 10000, 20000);

            if (dis == null) {
                retryCount = -2;
                GameInstaller.addErrorNumber(220);
                return false;
            }
            if (this.dataStream != null) {
                this.dataStream.close();
                this.dataStream = null;
            }
            this.dataStream = new DataInputStream(dis);
            return true;
        } catch (SocketTimeoutException e) {
            GameInstaller.addErrorNumber(221);
            if (httpClient != null) {
                httpClient.resetAfterTimeout();
            }
        } catch (FileNotFoundException e) {
            GameInstaller.addErrorNumber(222);
            retryCount = -2;
        } catch (Exception e) {
            GameInstaller.addErrorNumber(223);
            retryCount = -1;
        }
        closeStreams();
        return false;
    }

    private int countExistingFiles() {
        int count = 0;
        for (DownloadComponent component : components)
            count += component.getExistingFileCount();

        return count;
    }

    /**
     * Collects candidate data folders in this order: the app's external files folder, every sdcard
     * mount listed in /proc/mounts, and the primary external storage path; the same folder may
     * appear more than once.
     */
    private Vector<String> getStorageCandidates() {
        Vector<String> paths = new Vector<String>();
        try {
            File externalStorageDirectory = appContext.getExternalFilesDir(null);
            if (externalStorageDirectory != null) {
                paths.add(externalStorageDirectory.getAbsolutePath());
                if (externalStorageDirectory.exists()
                        || externalStorageDirectory.list().length == 0) {
                    externalStorageDirectory.delete();
                    externalStorageDirectory = new File(externalStorageDirectory.getAbsolutePath().substring(0,
                            externalStorageDirectory.getAbsolutePath().lastIndexOf("/files")));
                    externalStorageDirectory.delete();
                }
            }
        } catch (Exception ex) {
        }

        try {
            FileInputStream fs = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fs);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if (strLine.contains("/mnt/sdcard") || strLine.contains("/storage/sdcard")) {
                    if (!strLine.contains("android_secure")) {
                        // A mount line holds device, mount point, type and options separated by
                        // spaces, so the second field is the mount point: "/dev/x /mnt/sdcard vfat
                        // rw" yields /mnt/sdcard/Android/data/<package>/files.
                        strLine = strLine.substring(strLine.indexOf(' ') + 1);
                        String path = strLine.substring(0, strLine.indexOf(' ')) + "/Android/data/"
                                + SUtils.getApplicationContext().getPackageName() + "/files";
                        paths.add(path);
                    }
                }
            }

            br.close();
            in.close();
        } catch (Exception ex) {

        }
        paths.add(Environment.getExternalStorageDirectory() + "/Android/data/"
                + SUtils.getApplicationContext().getPackageName() + "/files");
        return paths;
    }

    private int countPendingFiles() {
        int count = 0;
        for (DownloadComponent component : components)
            count += component.getPendingFileCount();

        return count;
    }

    /**
     * Asks every component with isReady(false), without stopping early, and returns true only if
     * none reported false.
     */
    private boolean allComponentsReady() {
        boolean allReady = true;
        for (DownloadComponent component : components) {
            if (!component.isReady(false))
                allReady = false;
        }

        return allReady;
    }

    /**
     * Example: with a limit of 50 and 60 MiB pending, 60 >= 50 gives true; nothing pending never
     * exceeds a positive limit.
     */
    private boolean isSizeLimitExceeded() {
        if (sizeLimit == -1)
            return false;

        if (sizeLimit == 0)
            return true;

        if (pendingBytes > 0 && (int) (pendingBytes >> 20) >= sizeLimit)
            return true;

        return false;
    }

    /**
     * Used on the first start in state 2, this always appends a new component per matching line
     * without looking up names. It sets urlLoaded, so later calls to loadComponentsIfNeeded return
     * at once. DLC_ONLY skips the first line and stores preferences from index 1.
     */
    private void loadComponentsFromUrl(String dataUrl) {
        try {
            HttpClient client = new HttpClient();
            InputStream in = client.getStream(dataUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Pattern pt = Pattern.compile("(.*?)\\((.*?)\\)=(.*?)");
            Matcher m;

            int fileNo = 0;
            if (downloadType == DownloadType.DLC_ONLY) {
                reader.readLine(); // Ignore main.wfs line
                fileNo = 1;
            }

            String line = reader.readLine();
            while (line != null) {
                try {
                    m = pt.matcher(line);
                    if (m.matches()) {
                        DownloadComponent component = new DownloadComponent(true, m.group(3), m.group(1));
                        components.add(component);

                        SUtils.setPreference("downloadUrl_" + fileNo, m.group(3), prefsFileName);
                        SUtils.setPreference("downloadPackName_" + fileNo, m.group(1), prefsFileName);

                        urlLoaded = true;

                        // MAIN_ONLY keeps only the first component line and closes the reader
                        // itself before returning.
                        if (downloadType == DownloadType.MAIN_ONLY) {
                            reader.close();
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
                fileNo++;
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * receiverPending tells state 6 that the receiver is watching, so a failed Wi-Fi bring-up goes
     * to state 7 to wait for it.
     */
    public void startWifiWatch() {
        receiverPending = true;
        if (wifiReceiver == null) {
            ignoreBroadcast = true;
            registerWifiReceiver(appContext);
        }
    }

    /**
     * Always false in Wi-Fi-only mode; otherwise true for a connected active network that is not
     * Wi-Fi. It stores that network in activeNetwork, which checkNetworkState reads later.
     */
    public boolean isMobileConnected() {
        if (networkMode == 1)
            return false;

        activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        else if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected())
            return true;
        return false;
    }

    /**
     * Requires both the Wi-Fi radio to be enabled and the Wi-Fi network to be connected; a failing
     * lookup counts as not connected.
     */
    public boolean isWifiConnected() {
        boolean wifiConnected = false;
        try {
            if (connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (Exception e) {

        }

        return wifiManager.isWifiEnabled() && wifiConnected;
    }

    protected void pauseInstaller() {
        paused = true;
    }

    /**
     * Shows any pending layout again and clears the notification. In Wi-Fi-only mode with a retry
     * pending, it re-enters state 12 if Wi-Fi is back, then drops the retry either way.
     */
    protected void resumeInstaller() {
        if (pendingLayout != -1) {
            showLayout(layoutRes, pendingLayout);
        }
        paused = false;

        if (networkMode == 1 && wifiRetry == true && state != 1) {
            if (isWifiConnected()) {
                setState(12);
            }
            wifiRetry = false;
        }
        cancelNotification();
        sizeFormat = new DecimalFormat("#,##0.00");
    }

    /**
     * Reads WIFI_MODE from the override file in the data folder; null means no override.
     */
    public String getWifiMode() {
        String config = SUtils.getOverriddenSetting(sdFolderPath + "qaTestingConfigs.txt", "WIFI_MODE");
        if (config != null)
            return config;
        else
            return null;
    }

    /**
     * Fills IntervalRecorder.tags with one entry per line of the list file in the data folder,
     * only while the set is still null; a missing file leaves an empty set.
     */
    public void loadDownloadedList() {
        try {
            if (IntervalRecorder.tags == null) {
                IntervalRecorder.tags = new HashSet<String>();
                FileInputStream fs = new FileInputStream(sdFolder + "/d_o_w_n_l_o_a_d_e_d.txt");
                DataInputStream in = new DataInputStream(fs);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    IntervalRecorder.tags.add(strLine);
                }
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Initialises every component with the shared context and rebuilds the file count and the
     * largest file size; it runs again after each component list load.
     */
    public void initComponents() {
        largestComponentSize = -1;
        componentTotal = 0;
        for (DownloadComponent component : components) {
            component.init(appContext);
            componentTotal += component.getFileCount();
            if (largestComponentSize < component.getLargestFileSize())
                largestComponentSize = component.getLargestFileSize();
        }
    }

    public void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            appContext.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Clears all five flags to 0.
     */
    public void resetFlags() {
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
    }

    /**
     * Runs the whole install on the calling thread and blocks until state 21 or cancel().
     * Afterwards it unregisters the receiver and releases both locks. A clean finish waits for
     * busy to drop, picks a data folder if none is stored, stamps the time and marks the
     * additional data as installed. Any other end calls onFinished.
     */
    public void runInstaller() {
        state = 0;
        subState = 0;
        retryCount = 0;
        success = true;
        downloadTracked = false;
        sizeFormat = new DecimalFormat("#,##0.00");

        sendDeviceIdOnce();

        long ms = 0;

        while (state != 21 && !finished) {
            ms = System.currentTimeMillis();
            runStateMachine();

            try {
                // While downloading, the pause shrinks as passes take longer: a 10 ms pass sleeps
                // 5 ms, and a pass of 51 ms or more sleeps 0. Other states sleep 20 ms.
                if (state == 12 && subState == 7) {
                    long timeSpent = System.currentTimeMillis() - ms;
                    if (timeSpent == 0)
                        Thread.sleep(50);
                    else
                        Thread.sleep(50 / (System.currentTimeMillis() - ms));
                } else
                    Thread.sleep(20);
            } catch (Exception ex) {

            }
        }

        unregisterWifiReceiver();
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (retryCount == 0 && success && !finished) {
            Tracking.setFlag(17);
            Tracking.onLaunchGame(5, "&size=" + progressKb);
            while (busy) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {

                }
            }
        }

        if (retryCount == 0 && success && !finished) {
            if (SUtils.getPreferenceString("SDFolder", "", prefsFileName).equals("")) {
                selectSdFolder(0);
                createNoMediaDir(sdFolderPath);
                writeInstallTime(sdFolderPath);
            }
            markDlcSuccess();
        } else {
            onFinished();
        }
    }

    /**
     * The flag index must be 0 to 4, the length of flags.
     */
    public void setFlag(int flag, int value) {
        flags[flag] = value;
    }

    /**
     * Only sets finished; the loop in runInstaller notices it on its next check.
     */
    public void cancel() {
        this.finished = true;
    }

    /**
     * The InsTime file holds a seconds timestamp followed by "/". The method returns true only
     * when at least 86400 seconds have passed, for example stored 1000 and now 90000, and then
     * restamps the file. A missing, empty, unparsable or three-field file, or a time in the
     * future, is rewritten and counts as not due.
     */
    public boolean isInstallDue() {
        try {
            File f = new File(sdFolderPath + "InsTime");
            if (!f.exists()) {
                writeInstallTime(sdFolderPath);
                return false;
            }

            String line = SUtils.ReadFile(sdFolderPath + "InsTime");
            if (line == null) {
                writeInstallTime(sdFolderPath);
                return false;
            }

            String data[] = line.split("/");
            if (data[0].equals("")) {
                writeInstallTime(sdFolderPath);
                return false;
            }

            long osTime = 0;

            try {
                osTime = Long.parseLong(data[0]);
            } catch (Exception ex) {
                writeInstallTime(sdFolderPath);
                return false;
            }

            long sysTime = System.currentTimeMillis() / 1000;

            if (data.length > 2) {
                writeInstallTime(sdFolderPath);
                return false;
            }

            long diff = sysTime - osTime;

            if (diff >= 86400L) {
                writeInstallTime(sdFolderPath);
                return true;
            } else if (diff < 0)
                writeInstallTime(sdFolderPath);
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Writes the current time in seconds followed by "/", for example "1700/", the format
     * isInstallDue parses.
     */
    public boolean writeInstallTime(String path) {
        SUtils.WriteFile(path + "InsTime", String.format("%d/", (System.currentTimeMillis() / 1000)));

        return true;
    }

    /**
     * All three cases post under notification id 7176, which cancelNotification removes. Only
     * progress updates in state 12 are throttled, to one per notifyIntervalMs. Success and failure
     * also show a toast, and any exception is swallowed.
     */
    void showProgressNotification(int state, String msg, int max, int progress) {
        try {
            if (state == 12
                    && (System.currentTimeMillis() - lastNotifyTime) <= notifyIntervalMs)
                return;

            if (pushBuilder == null)
                initNotification();

            switch (state) {
                case 12:
                    pushBuilder.setContentText(msg);
                    pushBuilder.setProgress(max, progress, false);
                    break;
                case 13:
                    pushBuilder.setContentText(appContext.getString(R.string.NOTIFY_MESSAGE_OK));
                    pushBuilder.setProgress(0, 0, false);
                    showToast(appContext.getString(R.string.NOTIFY_MESSAGE_OK));
                    break;
                case 14:
                    pushBuilder.setContentText(appContext.getString(R.string.NOTIFY_MESSAGE_FAIL));
                    pushBuilder.setProgress(0, 0, false);
                    showToast(appContext.getString(R.string.NOTIFY_MESSAGE_FAIL));
                    break;
                default:
                    break;
            }

            lastNotifyTime = System.currentTimeMillis();
            notificationManager.notify(7176, pushBuilder.build());
        } catch (Exception ex) {

        }
    }

    void showToast(String msg) {
        showToastMessage(null, msg);
    }

    /**
     * Runs one step per call: enable Wi-Fi, create the lock, acquire it, wait for connection info,
     * then wait for a connection. A step that has to act lowers networkStep before the final
     * increment, so the same step runs again next pass to confirm. Returns 1 once connected (and
     * enters state 12), -1 when it gives up, and 0 otherwise.
     */
    public int checkNetworkState() {
        int result = -1;
        if (networkStep == 0) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                networkStep--;
            }
            result = 0;
        } else if (networkStep == 1) {
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                networkStep--;
            }
            result = 0;
        } else if (networkStep == 2) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
                networkStep--;
            }
            result = 0;
        } else if (networkStep == 3) {
            // Waits up to 30 one-second retries for connection info before dropping the HTTP
            // client and returning -1.
            if (wifiManager.getConnectionInfo() == null) {
                networkStep--;
                networkRetries++;
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }

                if (networkRetries > 30) {
                    if (httpClient != null) {
                        httpClient.disconnect();
                        httpClient = null;
                    }
                } else
                    result = 0;
            } else {
                networkRetries = 0;
                result = 0;
            }
        } else if (networkStep == 4) {
            // After 30 one-second retries without a connection, the step counter is set to -1 so
            // the final increment restarts the sequence at step 0, and -1 is returned.
            if (isWifiConnected()) {
                networkRetries = -1;
                networkStep = 0;
                networkState = 1;
                setState(12);
                result = 1;
            } else {
                networkStep--;
                networkRetries++;
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }

                if (networkRetries > 30) {
                    if (activeNetwork == null) {
                        if (httpClient != null) {
                            httpClient.disconnect();
                            httpClient = null;
                        }
                    }

                    networkStep = -1;
                    networkRetries = 0;
                } else
                    result = 0;
            }
        } else {
            result = 0;
        }
        networkStep++;

        return result;
    }

    /**
     * Posts the work to the main looper, because views and toasts must be built on the UI thread;
     * the title view is only filled when a title is given.
     */
    void showToastMessage(final String sTitle, final String sMessage) {
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(appContext);
                View layout = inflater.inflate(R.layout.gi_layout_download_toast_message, null);
                TextView tv = layout.findViewById(R.id.data_downloader_toast_message);
                tv.setText(sMessage);
                if (sTitle != null) {
                    tv = layout.findViewById(R.id.data_downloader_toast_title);
                    tv.setText(sTitle);
                }
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Connects on a worker thread while the caller spins for up to 2000 ms. No answer in time
     * counts as false. Any successful connect counts as reachable, since no response code is read.
     */
    public boolean pingUrl(final String url) {
        long startTime = System.currentTimeMillis();
        pingResult = null;

        new Thread() {
            @Override
            public void run() {
                try {
                    URL urlTarget = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlTarget.openConnection();
                    urlConnection.connect();

                    pingResult = true;
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    pingResult = false;
                }
            }
        }.start();

        while (pingResult == null && System.currentTimeMillis() - startTime < 2000)
            ;
        if (pingResult == null)
            pingResult = false;

        return pingResult;
    }

    /**
     * Unpacks the archive into destDirectory/componentName/, and ".so" entries into libsPath.
     * Entries whose canonical path falls outside their base folder are skipped. An existing file
     * is kept when checkSize is false, or when its size matches the entry; otherwise it is
     * replaced. Returns true if any file was written, including when an exception stops the loop.
     * stopRequested stops it between entries or chunks.
     */
    public boolean extractZip(String fileName, String sourceDirectory, String componentName,
                              String destDirectory, boolean checkSize) {
        destDirectory = destDirectory + "/" + componentName + "/";
        boolean updated = false;

        try {
            FileOutputStream dest;
            ZipFile zip = new ZipFile(sourceDirectory + "/" + fileName);
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements() && !stopRequested) {
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry;
                String entryBase;
                if (entry.getName().endsWith(".so")) {
                    entryBase = SilentInstaller.libsPath;
                    currentEntry = entryBase + entry.getName();
                } else {
                    entryBase = destDirectory;
                    currentEntry = destDirectory + entry.getName();
                }

                File destFile = new File(currentEntry);
                if (!isInsideFolder(destFile, entryBase))
                    continue;
                if (entry.getName().endsWith(".so"))
                    addNativeLib(entry.getName());
                new File(destFile.getParent()).mkdirs();

                if (destFile.exists() && !destFile.isDirectory()) {
                    // Dont extract file if it is the same size
                    if (!checkSize || (destFile.length() == entry.getSize())) {
                        progressKb += destFile.length() / 1024;
                        onProgress();
                        continue;
                    } else {
                        destFile.delete();
                    }
                }

                if (currentEntry.endsWith("/"))
                    continue;

                updated = true;

                BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                int currentByte;
                // establish buffer for writing file
                byte data[] = new byte[16384];

                dest = new FileOutputStream(currentEntry);
                if (currentEntry.endsWith(".so"))
                    makeLibExecutable(currentEntry);

                BufferedOutputStream dataopt = new BufferedOutputStream(dest, 16384);
                while (((currentByte = is.read(data, 0, 16384)) != -1) && !stopRequested) {
                    dataopt.write(data, 0, currentByte);
                    // Progress grows in whole KB per chunk: a full 16384-byte chunk adds 16, while
                    // a 500-byte tail adds 0.
                    progressKb += currentByte / 1024;
                    onProgress();
                }
                onProgress();
                dataopt.flush();
                dataopt.close();
                dest.close();
                is.close();
            }
            zip.close();
            return updated;
        } catch (Exception ex) {
            return updated;
        }
    }

    /**
     * Compares canonical paths and requires a separator after the base, so base /a/b accepts
     * /a/b/x but rejects /a/bc/x; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, String baseFolder) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    void cancelNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7176);
    }

    /**
     * Checks up to three archives in the order main, patch, other, and stops at the first one that
     * cannot be opened, such as a null name. Each file entry must exist with the right size and,
     * when crcTest is set, a valid CRC. Returns false if any file was missing or had to be
     * deleted.
     */
    public boolean verifyZipEntries(String[] sName, String sourceDirectory, String componentName,
                                    String destDirectory, boolean crcTest) {
        boolean updated = true;
        destDirectory = destDirectory + "/" + componentName + "/";

        for (int i = 0; i < 3; i++) {
            Enumeration<? extends ZipEntry> zipFileEntries;
            try {
                zipFileEntries = new ZipFile(sourceDirectory + "/" + sName[i]).entries();
            } catch (Exception ex) {
                break;
            }

            try {
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry entry = zipFileEntries.nextElement();
                    String currentEntry;
                    String entryBase;
                    if (entry.getName().endsWith(".so")) {
                        entryBase = SilentInstaller.libsPath;
                        currentEntry = entryBase + entry.getName();
                    } else {
                        entryBase = destDirectory;
                        currentEntry = destDirectory + entry.getName();
                    }

                    File destFile = new File(currentEntry);
                    if (!isInsideFolder(destFile, entryBase))
                        continue;
                    if (entry.getName().endsWith(".so"))
                        addNativeLib(entry.getName());
                    new File(destFile.getParent()).mkdirs();

                    if (currentEntry.endsWith("/"))
                        continue;
                    progressKb++;
                    boolean crcInvalid = crcTest
                            ? (!CRC.isValidChecksum(destFile.getAbsolutePath(), entry.getCrc()))
                            : false;
                    if (!destFile.isDirectory()) {
                        if (!destFile.exists()) {
                            updated = false;
                        } else if (destFile.length() != entry.getSize() || crcInvalid) {
                            // Keep the file if the following archive provides it
                            boolean duplicate = false;
                            // Only the first archive looks ahead: a bad file is kept when the next
                            // archive has an entry with the same name, since that archive is
                            // checked in the next round.
                            if (i + 1 < 2) {
                                try {
                                    ZipFile zipFile = new ZipFile(sourceDirectory + "/" + sName[i + 1]);
                                    Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                                    while (zipEntries.hasMoreElements()) {
                                        ZipEntry otherEntry = zipEntries.nextElement();
                                        if (entry.getName().equals(otherEntry.getName()))
                                            duplicate = true;
                                    }
                                    zipFile.close();
                                } catch (Exception ex) {

                                }
                            }
                            if (!duplicate) {
                                destFile.delete();
                                updated = false;
                            }
                        }
                    }
                    onProgress();
                }
            } catch (Exception ex) {
                break;
            }
        }
        return updated;
    }

    /**
     * Listens for network state changes. Once the first delivery has been skipped, each change
     * seen with Wi-Fi enabled moves the installer to state 6 unless it is already there. onReceive
     * runs on the main thread while the loop keeps running on its own thread.
     */
    public void registerWifiReceiver(Context context) {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (ignoreBroadcast) {
                    ignoreBroadcast = false;
                } else {
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) == true
                            && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        if (state != 6) {
                            setState(6);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, intentFilter);
    }

    /*
     * ****************************************************************
     * MAIN STATE MACHINE
     * INSTALLATION PROCESS BEGINS HERE
     * ****************************************************************
     */
    public void runStateMachine() {
        // A subState of -1 marks a pass right after a state change: it only chooses the entry
        // subState and returns. State 12 entered from 9, 20 or 8 prepares existing data in
        // subState 6, and states 14 and 4 end the run.
        if (subState == -1) {
            if (state == 12) {
                if (previousState != 9 && previousState != 20 && previousState != 8) {
                    if (subState != 5)
                        subState = 0;
                } else {
                    pendingFiles.size();
                    subState = 6;
                }
            } else if (state == 14) {
                cancel();
            } else if (state == 4) {
                cancel();
            } else {
                if (subState != 5)
                    subState = 0;
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            return;
        }

        switch (state) {
            case 0:
                setState(2);
                break;
            // Records which network the download starts on, reports start statistics once per
            // download (sizes in MB, speed and time 0), and moves to state 12.
            case 9: {
                if (isWifiConnected())
                    networkState = 1;
                else
                    networkState = 0;

                if (!downloadTracked) {
                    startedAt = System.currentTimeMillis();
                    float userSpaceMb = AndroidUtils.GetDiskFreeSpace(AndroidUtils.RetrieveSDCardPath()) / 1024.0F
                            / 1024.0F;
                    Map<String, Object> infoMap = new HashMap<String, Object>();
                    infoMap.put("download_size", totalSize / 1024.0F / 1024.0F);
                    infoMap.put("uncompressed_size", (float) uncompressedSize);
                    infoMap.put("user_space", userSpaceMb);
                    infoMap.put("remaining_size", pendingBytes / 1024.0F / 1024.0F);
                    infoMap.put("download_speed", 0.0F);
                    infoMap.put("time_spent", 0);
                    statsReporter.reportInstallerStatus(1, infoMap);
                    Tracker.downloadStartTracker(networkMode, networkState == 0);
                    downloadTracked = true;
                }
                retryCount = 0;
                setState(12);
                break;
            }
            // Refreshes the component list and re-checks files. With pending files, flag results
            // choose between 31, 5, 9 or the storage problem state 4. With nothing pending, the
            // markers are written and the run ends in 21.
            case 20: {
                refreshing = true;

                if (loadComponentsIfNeeded(dataUrl) && allComponentsReady())
                    initComponents();

                int mode = prepareComponents();

                if (countPendingFiles() > 0) {
                    refreshing = false;
                    setFlag(0, isStorageUnavailable());
                    setFlag(2, mode);
                    setFlag(1, checkNotEnoughSpace());
                    if (!hasFlag(0) && !hasFlag(1)) {
                        if (genericBuild && hasFlag(4)) {
                            GameInstaller.addErrorNumber(183);
                            setState(31);
                        } else if (!isWifiConnected() && isSizeLimitExceeded() && !sizeLimitHit) {
                            setState(5);
                        } else {
                            setState(9);
                        }
                    } else {
                        setState(4);
                    }
                } else {
                    writeVersionMarkers();
                    setState(21);
                }
                break;
            }
            case 41: {
                progressKb = 0;
                SUtils.getPreferenceString("ExtraFile", "", prefsFileName);
                SUtils.getPreferenceString("mainFileName", "", "ExpansionPrefs");
                SUtils.getPreferenceString("patchFileName", "", "ExpansionPrefs");
                boolean doubleCheck = SUtils.getPreferenceBoolean("ZipHasCRCtest", false, prefsFileName);

                // Slot 0 takes the main pack, slot 1 the patch, and slot 2 any other pack, with
                // the last one found winning; slots with no matching component stay null.
                String[] sFileNames = new String[3];
                for (DownloadComponent component : components) {
                    if (component.fileName.startsWith("main"))
                        sFileNames[0] = component.fileName;
                    else if (component.fileName.startsWith("patch"))
                        sFileNames[1] = component.fileName;
                    else
                        sFileNames[2] = component.fileName;
                }

                if (doubleCheck)
                    showLayout(R.layout.data_downloader_linear_progressbar_layout, 22);

                // Extraction happens only when verification failed. Other packs go first from the
                // data folder, then the patch, then the main pack from obbFolder. Existing files
                // are kept, so the first archive to write a path wins.
                if (!verifyZipEntries(sFileNames, SilentInstaller.obbFolder, "", SilentInstaller.sdFolderPath,
                        doubleCheck)) {
                    progressKb = 0;
                    showLayout(R.layout.data_downloader_linear_progressbar_layout, 27);
                    boolean extracted = false;

                    for (DownloadComponent component : components) {
                        if (!component.fileName.startsWith("main") && !component.fileName.startsWith("patch")) {
                            boolean bRet = extractZip(component.fileName, SilentInstaller.sdFolderPath, "",
                                    SilentInstaller.sdFolderPath, false);
                            extracted = extracted || bRet;
                        }
                    }
                    for (DownloadComponent component : components) {
                        if (component.fileName.startsWith("patch")) {
                            boolean bRet = extractZip(component.fileName, SilentInstaller.obbFolder, "",
                                    SilentInstaller.sdFolderPath, false);
                            extracted = extracted || bRet;
                        }
                    }
                    for (DownloadComponent component : components) {
                        if (component.fileName.startsWith("main")) {
                            boolean bRet = extractZip(component.fileName, SilentInstaller.obbFolder, "",
                                    SilentInstaller.sdFolderPath, false);
                            extracted = extracted || bRet;
                        }
                    }
                }
                // An interrupted extraction leaves the state at 41 and the CRC flag set, so the
                // work repeats on the next pass; only a complete pass clears the flag and ends the
                // run.
                if (!stopRequested) {
                    // After extracting files, remove the flag
                    SUtils.setPreference("ZipHasCRCtest", false, prefsFileName);
                    success = true;
                    retryCount = 0;
                    setState(21);
                }
                break;
            }
            case 2:
                // Load component lists
                if (!started) {
                    started = true;

                    if (dataUrl.equals(""))
                        resolveDataUrl();

                    loadComponentsFromUrl(dataUrl);
                    resetFlags();
                    initComponents();
                    loadDownloadedList();
                    setFlag(4, 0);

                    if (countExistingFiles() <= 0) {
                        setState(3);
                    } else {
                        setFlag(0, isStorageUnavailable());
                        setFlag(3, shouldVerifyZip() ? 1 : 0);
                        setFlag(2, prepareComponents());
                        if (hasFlag(2))
                            setFlag(1, checkNotEnoughSpace());

                        if (!hasFlag(0) && !hasFlag(1) && !hasFlag(2) && !hasFlag(3)) {
                            setState(21);
                        } else {
                            setState(3);
                        }
                    }
                }
                break;
            case 3:
                // Acts once more than 3 seconds have passed since state 3 began. Without Wi-Fi it
                // records 241 or 240 and goes to 5 when over the mobile limit, otherwise to 12. On
                // Wi-Fi, a failed ping records 261 or 260 and goes to 14.
                if (System.currentTimeMillis() - lastPollTime > 3000) {
                    if (countExistingFiles() <= 0) {
                        if (!isWifiConnected()) {
                            GameInstaller.addErrorNumber(241);
                            if (isSizeLimitExceeded()) {
                                setState(5);
                            } else
                                setState(12);
                        } else if (isWifiConnected() && !pingUrl(dataUrl)) {
                            GameInstaller.addErrorNumber(261);
                            setState(14);
                        } else
                            setState(12);
                    } else if (!hasFlag(0) && !hasFlag(1)) {
                        if (hasFlag(3)) {
                            setState(20);
                        } else if (!isWifiConnected()) {
                            GameInstaller.addErrorNumber(240);
                            if (isSizeLimitExceeded()) {
                                setState(5);
                            } else
                                setState(12);
                        } else if (isWifiConnected() && !pingUrl(dataUrl)) {
                            GameInstaller.addErrorNumber(260);
                            setState(14);
                        } else
                            setState(12);
                    } else
                        setState(4);
                }
                break;
            case 5:
                if (subState == 0)
                    subState = 1;
                break;
            case 6:
                // When this mode or the missing permission rules out Wi-Fi control, the state only
                // waits for a retry flag with Wi-Fi connected. Otherwise it runs checkNetworkState
                // once per pass.
                if ((networkMode != 0 && networkMode != 2)
                        || getApplicationContext().getPackageManager().checkPermission(
                        "android.permission.CHANGE_WIFI_STATE",
                        SUtils.getApplicationContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    if (wifiRetry && isWifiConnected()) {
                        setState(12);
                        wifiRetry = false;
                    }
                } else {
                    int result = checkNetworkState();
                    // Success has already switched to state 12, so only the receiver is dropped.
                    // When the step sequence gives up, the run waits in 7 if the receiver is
                    // watching. Without the receiver it alternates between 7 and 8 according to
                    // previousState.
                    if (receiverPending) {
                        if (result > 0) {
                            unregisterWifiReceiver();
                        } else if (result < 0)
                            setState(7);
                    } else if (result < 0) {
                        if (previousState == 8)
                            setState(7);
                        else
                            setState(8);
                    }
                }
                break;
            case 7: {
                long timeSpent = System.currentTimeMillis() - waitStart;
                // Long.compare is positive only when strictly more than 30000 ms have passed.
                if (Long.compare(timeSpent, 30000L) > 0)
                    setState(8);
                break;
            }
            case 12:
                // The first pass of state 12 clears the progress count and starts at subState 2 on
                // the next pass.
                if (subState == 0) {
                    progressKb = 0;
                    subState = 2;
                } else {
                    processState();
                }
                break;
            case 13:
                if (subState == 0) {
                    if (downloadTracked) {
                        float userSpaceMb = AndroidUtils.GetDiskFreeSpace(AndroidUtils.RetrieveSDCardPath()) / 1024.0F
                                / 1024.0F;
                        int timeSpent = (int) (System.currentTimeMillis() - startedAt) / 1000;
                        // Speed is in KB per second: 100 MiB, or 102400 KB, over 200 seconds gives
                        // 512.
                        float downloadSpeed =
                                (totalSize / 1024) / ((System.currentTimeMillis() - startedAt) / 1000.0f);
                        Map<String, Object> infoMap = new HashMap<String, Object>();
                        infoMap.put("user_space", userSpaceMb);
                        infoMap.put("download_size", totalSize / 1024.0F / 1024.0F);
                        infoMap.put("uncompressed_size", (float) uncompressedSize);
                        infoMap.put("remaining_size", 0.0F);
                        infoMap.put("download_speed", downloadSpeed);
                        infoMap.put("time_spent", timeSpent);
                        statsReporter.reportInstallerStatus(3, infoMap);

                        Tracker.downloadFinishTracker(networkMode, networkState == 0);
                        downloadTracked = false;
                    }
                    subState = 1;
                } else if (subState == 5 && downloadTracked) {
                    float userSpaceMb = AndroidUtils.GetDiskFreeSpace(AndroidUtils.RetrieveSDCardPath()) / 1024.0F
                            / 1024.0F;
                    Map<String, Object> infoMap = new HashMap<String, Object>();
                    int timeSpent = (int) (System.currentTimeMillis() - startedAt) / 1000;
                    float downloadSpeed =
                            (totalSize / 1024) / ((System.currentTimeMillis() - startedAt) / 1000.0f);
                    infoMap.put("user_space", userSpaceMb);
                    infoMap.put("download_size", totalSize / 1024.0F / 1024.0F);
                    infoMap.put("uncompressed_size", (float) uncompressedSize);
                    infoMap.put("remaining_size", pendingBytes / 1024.0F / 1024.0F);
                    infoMap.put("download_speed", downloadSpeed);
                    infoMap.put("time_spent", timeSpent);

                    statsReporter.reportInstallerStatus(3, infoMap);

                    Tracker.downloadFinishTracker(networkMode, networkState == 0);
                    downloadTracked = false;
                }
                success = true;
                retryCount = 0;
                setState(21);
                break;
            case 23:
            // All states of the daily check share one handler, which branches on state itself.
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
                processPreDownload();
                break;
            default:
                break;
        }
    }

    /**
     * Measures free MB on the stored data folder. A folder inside the package's data path is
     * trimmed to the text before the package name, so /storage/x/Android/data/<pkg>/files becomes
     * /storage/x/Android/data/. Returns 1 when free space is less than or equal to the sum of
     * component uncompressed sizes.
     */
    public int checkNotEnoughSpace() {
        requiredSize = 0;

        try {
            String path = SUtils.getPreferenceString("SDFolder", "", prefsFileName);
            String packageName = SUtils.getApplicationContext().getPackageName();
            String defaultPath = "/sdcard/Android/data/" + packageName + "/files";

            File f;

            if (path.contains(packageName))
                f = new File(path.substring(0, path.indexOf(packageName)));
            else if (path == defaultPath)
                f = new File("/sdcard/");
            else
                f = new File(path);

            if (!f.exists())
                f.mkdirs();
            StatFs stats = new StatFs(f.getAbsolutePath());
            freeSpace = (int) (((long) stats.getBlockSize() * stats.getAvailableBlocks()) / (1024 * 1024));
            // Zero free space may mean the storage is not mounted, so flag 0 is refreshed unless
            // it is already set.
            if (freeSpace == 0 && !hasFlag(0)) {
                setFlag(0, isStorageUnavailable());
            }
        } catch (Exception ex) {
            // A failed measurement counts as zero free space, so any non-negative requirement
            // reports a shortage.
            freeSpace = 0;
        }

        for (DownloadComponent component : components)
            requiredSize += component.getUncompressedSize();
        if (requiredSize > 0) {
            requiredSize += 0;
        }

        if (freeSpace <= requiredSize)
            return 1;

        return 0;
    }

    /**
     * Closes the data and output streams and disconnects the HTTP client but keeps the client
     * object, so openStream can reuse it.
     */
    public void closeStreams() {

        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }

            if (outStream != null) {
                outStream.close();
                outStream = null;
            }

            if (httpClient != null) {
                httpClient.disconnect();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A DATA_LINK value in the override file wins and marks the link as overridden. Otherwise the
     * link is the text after "DYNAMIC:" in the raw data resource, up to the next '\r' or the end,
     * followed by model, device, product, version and portal parameters. Whitespace becomes %20.
     * Failing to read the resource stops the run.
     */
    public String getDataLink(int platform) {
        String config = SUtils.getOverriddenSetting(SUtils.getSaveFolder() + "/qaTestingConfigs.txt", "DATA_LINK");
        if (config != null) {
            dataLinkOverridden = true;
            return config;
        }

        dataLinkOverridden = false;

        String data = "";

        try {
            data = SUtils.ReadFile(R.raw.data);
        } catch (Exception ex) {
            finished = true;
            return "";
        }

        int dynStart = data.indexOf("DYNAMIC:") + "DYNAMIC:".length();
        int nextLine = data.indexOf('\r', dynStart);
        String url = data.substring(dynStart, nextLine != -1 ? nextLine : data.length()) + "?model="
                + Device.getPhoneModel() + "&device=" + Device.getPhoneDevice() + "&product=2148&version=6.1.0";

        // portal stays empty until initialize sets it, so links built before that carry an empty
        // portal parameter.
        String link = url + "&portal=" + SilentInstaller.portal;
        link = link.replaceAll("\\s+", "%20");

        return link;
    }

    public boolean hasFlag(int flag) {
        return flags[flag] == 1;
    }

    /**
     * An override of WIFI_ONLY or TRUE gives 1, with no size limit when a non-CDMA phone has no
     * usable SIM and a limit of 0 otherwise. WIFI_3G or FALSE gives 0, and WIFI_3G_ORANGE_IL gives
     * 2. Without an override, a phone with no usable SIM is Wi-Fi only. Otherwise a blocking
     * XPlayer request decides, defaulting to 0.
     */
    public int getNetworkType() {
        String config = getWifiMode();
        if (config != null) {
            if (config.equals("WIFI_ONLY") || (config.equals("TRUE"))) {
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA
                        && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                        || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
                    sizeLimit = -1;
                    return 1;
                }
                sizeLimit = 0;
                return 1;
            }
            if (config.equals("WIFI_3G") || (config.equals("FALSE")))
                return 0;
            if (config.equals("WIFI_3G_ORANGE_IL"))
                return 2;
        }

        // Devices without a usable SIM can only download over Wi-Fi
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA
                && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN))
            return 1;

        device = new Device();
        player = new XPlayer(device);
        player.startRequest();

        while (!player.isRequestComplete())
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }

        if (XPlayer.getWHTTP().response == null)
            return 0;

        if (XPlayer.getLastErrorCode() == 0) {
            if (XPlayer.getWHTTP().response.contains("WIFI_ONLY")) {
                sizeLimit = 0;
                return 1;
            }
            // WIFI_3G_ORANGE_IL is tested before WIFI_3G because the shorter text is contained in
            // the longer one.
            if (XPlayer.getWHTTP().response.contains("WIFI_3G_ORANGE_IL"))
                return 2;
            if (XPlayer.getWHTTP().response.contains("WIFI_3G"))
                return 0;
        }

        return 0;
    }

    /**
     * Returns 0 when external storage is mounted, even read-only, and 1 for any other state.
     */
    public int isStorageUnavailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 0;
        }
        return 1;
    }

    /**
     * Prepares shared state for runInstaller: context, preferences, folders, system managers and
     * pack entries. libsPath is static and each call prefixes it with saveFolder again, so this
     * runs once per process. statsReporter is created here, and later states use it.
     */
    public void initialize() {
        SUtils.setApplicationContext(appContext);
        Integer zero = 0;
        urlLoaded = false;
        if (downloadType == DownloadType.FULL || downloadType == DownloadType.DLC_ONLY) {
            SUtils.setPreference("dlc_launched", true, prefsFileName);
        }

        launchedPids = appContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
                .getStringSet("pids_launched", new HashSet<String>());

        // Check if new version of app was installed
        SUtils.checkNewVersionInstalled(getApplicationContext());

        System.loadLibrary("zstd");

        saveFolder = SUtils.getSaveFolder();
        libsPath = saveFolder + libsPath;
        packInfoFile = saveFolder + packInfoFile;

        // A stored folder is reused; otherwise findSdFolder chooses one and also fills the
        // candidate lists that selectSdFolder later relies on.
        if (SUtils.getPreferenceString("SDFolder", "", prefsFileName).equals("")) {
            sdFolder = findSdFolder();
            SUtils.setPreference("SDFolder", sdFolder, prefsFileName);
        } else
            sdFolder = SUtils.getPreferenceString("SDFolder", "", prefsFileName);

        sdFolderPath = sdFolder + "/";
        portal = "google_market";

        wifiManager = (WifiManager) (appContext.getSystemService(Context.WIFI_SERVICE));
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        helper = new InstallHelper();
        helper.init(appContext);

        loadPackEntries();

        String dh5Version = readDh5Version();
        // When the version marker is missing or stale, every ".idx" file in the app data path is
        // deleted before the marker is rewritten.
        if (dh5Version == null || dh5Version.compareTo("61030") != 0) {
            try {
                File f = new File(AndroidUtils.RetrieveDataPath());
                if (f.list() != null) {
                    String[] children = f.list();
                    for (int i = 0; i < children.length; i++)
                        if (children[i].endsWith(".idx"))
                            try {
                                f = new File(AndroidUtils.RetrieveDataPath() + "/" + children[i]);
                                if (f.exists())
                                    f.delete();
                            } catch (Exception ex) {
                            }
                }
            } catch (NullPointerException ex) {
            }

            writeDh5Version();
        }

        final boolean shouldVerify = shouldVerifyZip();

        // loadPackEntries has already read the pack info files into packFiles, so deleting them
        // here still leaves state 20 able to clean up stale files, while a later run starts
        // without them.
        if (shouldVerify || dataLinkOverridden) {
            if (shouldVerify)
                SUtils.setPreference("siloCheckCount", zero, prefsFileName);

            SUtils.setPreference("DLC_hasIDX", "false", "customprefdh5");

            File f = new File(saveFolder);
            if (f.list() != null) {
                String[] children = f.list();
                for (int i = 0; i < children.length; i++) {
                    for (Map.Entry<String, String> pair : packEntries) {
                        if (children[i].equals("pack" + pair.getValue() + ".info"))
                            try {
                                File packFile = new File(saveFolder + "/" + children[i]);
                                if (packFile.exists())
                                    packFile.delete();
                            } catch (Exception ex) {

                            }
                    }
                }
            }
        }

        // success stays false until a run completes, so runInstaller decides the outcome.
        retryCount = 0;
        success = false;
        instance = this;

        statsReporter = new EventTracker();
        float userSpaceMb = AndroidUtils.GetDiskFreeSpace(AndroidUtils.RetrieveSDCardPath()) / 1024.0F / 1024.0F;
        // Start-up statistics use the totals as they are now, all still 0, plus the free space in
        // MB.
        Map<String, Object> infoMap = new HashMap<String, Object>();
        infoMap.put("download_size", totalSize / 1024.0F / 1024.0F);
        infoMap.put("uncompressed_size", (float) uncompressedSize);
        infoMap.put("user_space", userSpaceMb);
        infoMap.put("remaining_size", 0.0F);
        infoMap.put("download_speed", 0.0F);
        infoMap.put("time_spent", zero);
        statsReporter.reportInstallerStatus(0, infoMap);

        System.loadLibrary("zstd");
    }

    /**
     * These three hooks are empty here, so calls from this class have no visible effect unless a
     * subclass overrides them.
     */
    private void onFinished() {
    }

    public void onProgress() {
    }

    public void showLayout(int layoutId, int messageId) {
    }
}
