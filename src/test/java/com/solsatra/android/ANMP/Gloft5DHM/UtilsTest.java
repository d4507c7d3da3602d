/*
 * Checks the utility classes the engine calls under Robolectric, each test first building a
 * GameHost over a fresh server folder and usually launching MainActivity through it. After launch,
 * a test calls the static utility methods and checks what was recorded: by the Firebase classes,
 * by the GamingDevice shadow's service, by a loopback HttpServer, or by TrackingProxy.
 * TrackingProxy takes the game's HTTPS tracking traffic through the JVM-wide proxy properties and
 * a JDK TLS context built from KEYSTORE. Much of this state is static and shared: proxy
 * properties, the default SSL socket factory, Firebase singletons, MainActivity's Rog fields and
 * GamingDevice.service. tearDown resets all of it so no test sees another's leftovers.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.CrashlyticsUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.CutoutHelper;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.DefReader;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.GoogleFirebase.GoogleFirebaseUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp.EventTracker;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp.HttpRequest;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp.TrackingManager;
import com.sun.net.httpserver.HttpServer;
import com.teltario.ims.rogproxy.IRogProxy;

import net.rentarex.BodyEncoder;
import net.rentarex.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The engine's calls on the utility classes (signature, decryption, Crashlytics and Analytics,
 * cutout, the gaming service, the installer's tracking, the request builder), each made after a
 * launch through MainActivity as the engine makes it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the tracking host's TLS stand-in is the JDK's
public class UtilsTest {
    /**
     * A self-signed EC certificate for tracking.example and etsv2.tracking.example with its key
     * (PKCS12, password "secret"), made with keytool for these tests: the app's signature, and
     * the tracking host's certificate behind the test's proxy.
     */
    static final String KEYSTORE =
            "MIIEJgIBAzCCA9AGCSqGSIb3DQEHAaCCA8EEggO9MIIDuTCCASAGCSqGSIb3DQEHAaCCAREEggENMIIBCTCCAQUGCyqGSIb3DQEM"
            + "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBR7A9i7OpMTUlCR+Kebi1YUnduHDwICJxACASAwDAYIKoZI"
            + "hvcNAgkFADAdBglghkgBZQMEASoEEMtSWyDZsicP97Mb+8YnC/oEUFlbTwJJs8IVVe9GnZ3rsWczo1vAAlxaWUQEq+44+RxgcVWd"
            + "p9O45/nb3FlRLOVAx8rXypyJq/6MTF6/hIw7XEobfen8lcaQ2uFcpi97t3MiMTYwEQYJKoZIhvcNAQkUMQQeAgB0MCEGCSqGSIb3"
            + "DQEJFTEUBBJUaW1lIDE3OTc0MTQzMDU5MzcwggKRBgkqhkiG9w0BBwagggKCMIICfgIBADCCAncGCSqGSIb3DQEHATBmBgkqhkiG"
            + "9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUmOG4V8L3sJ6un9Tlr5p4NRY9hPQCAicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUD"
            + "BAEqBBDfLX339L+6jQncwytkpa7AgIICAJR3UHWJvoWKrzG8YNfYNOPmlqWlRyMrEbya5MGHvN/kSEluEfAwJRMGjDea0k1+Vk0v"
            + "40Q9YiGamuiFmP4tQlyGmBp9VaSjTW6m2noxc/kawerPcoEnfWsCdcGIIldW52bE/K7xJW/sFQB1ssShyzkBrVaucUyyluqqXila"
            + "3kNc0hnseiQOShiMKWUr+ArsBSMnzFY2kcVWiI9GfnnTJ41uFyKp/Ur+Z+2cmRtbFlGh+gAxEnn0j4dtVAdhchv44Ouh4KrwKCDJ"
            + "mboFctlJuT7f+9AbzY8cLd6TV7/dKzXwB+2uhNE8y6RKMvimPuPvlMNfk6TocW49Wa+SIXA0CbfaMRPMQwAfDqP2PTKt+ZcduEQ6"
            + "Tr1ER66KgqvSELyZSTorlijlALlHDiYS4cu2rZdDNFZ5ZrWSptFbC+ub8RaaUPew0Yanoc9xS9S5w/vLt0j3Hl/4X5mAmTTjZiZi"
            + "N93MjVBfz6Kde9+lUbVH4UwhV1h5XLVq6bYePHQLRjTrSQiH2lOjfV23s2hLKWS3+1nHTQ5YfKoe6OyQeuHCZrSPzM1VIuFUPtVc"
            + "KjKkcALau5LBSRVMr1J9TsC1u/KVBcNa9+pX1J+mZWtGsxT5LeawdtQP0uwiAHnZIyCLM5wnR75+mEFzz5p4vN9pDKkEf8amE4m5"
            + "3+61Xh23iHsYBKpJME0wMTANBglghkgBZQMEAgEFAAQgV0kNBD2+rJFwtHR31zNSBu6LUuArIR9zLR4UEPSWoZMEFDCz4qpjdyot"
            + "F17hHufwlAQsoGDWAgInEA==";
    /**
     * Opens both the PKCS12 store in keyStore() and its private key in TrackingProxy's key
     * manager, so the store and the key must share this password.
     */
    static final char[] PASSWORD = "secret".toCharArray();

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; setUp creates the server's
     * data folder inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt for every test in setUp, so no launch or server state carries over.
     */
    private GameHost host;
    /**
     * Set only by the tracking tests; stays null elsewhere, which tearDown checks before closing
     * it.
     */
    private TrackingProxy proxy;
    /**
     * Captured when the test instance is created, before any TrackingProxy replaces the JVM-wide
     * default, so tearDown can put the original back.
     */
    private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        // Only builds the host; each test launches it itself, because some must first set
        // preferences, signatures or the gaming service that launch reads.
        host = new GameHost(folder.newFolder("server"));
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when the test never launched, and quitting then is skipped.
        if (host.controller != null)
            host.quit();
        // The data server is stopped whether or not a launch happened.
        host.server.stop();
        // Closing the listening socket makes the blocked accept() throw, and the proxy's loop then
        // sees isClosed() and ends.
        if (proxy != null)
            proxy.socket.close();
        // Device reads these properties, so leaving them set would send the next test's
        // connections to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        // Nulling each singleton makes the next getInstance build a fresh one with empty records;
        // otherwise checks such as events.isEmpty() would see an earlier test's events.
        setStatic(CrashlyticsUtils.class, "crashlytics", null);
        setStatic(FirebaseCrashlytics.class, "instance", null);
        setStatic(GoogleFirebaseUtils.class, "firebaseAnalytics", null);
        setStatic(FirebaseAnalytics.class, "instance", null);
        // Puts MainActivity's Rog fields back to the values a plain launch gives: no Rog device,
        // level 0, 60 fps.
        setStatic(MainActivity.class, "rogDevice", false);
        setStatic(MainActivity.class, "rogLevel", 0);
        setStatic(MainActivity.class, "targetFps", 60.0f);
        // With no service, GamingDevice falls back to the normal lookup, as on a phone without the
        // gaming service.
        GamingDevice.service = null;
    }

    /**
     * Sets a private static field by reflection; Field.set unboxes Boolean, Integer and Float for
     * primitive fields, so false, 0 and 60.0f work as passed.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, so each name must be
        // declared by that exact class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Loads a new KeyStore on every call; the signature test and both of TrackingProxy's managers
     * use it.
     */
    static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The MIME decoder skips characters outside the Base64 alphabet, so line breaks in the
        // text would not break decoding.
        store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(KEYSTORE)), PASSWORD);
        return store;
    }

    // SignatureChecker

    @Test
    public void signatureCheckerGivesTheFingerprintsOfTheAppsCertificate() throws Exception {
        // "t" is the alias of the single entry the store holds.
        X509Certificate certificate = (X509Certificate) keyStore().getCertificate("t");
        // The certificate becomes the package's only signature before launch, so SignatureChecker
        // reads this certificate and no other.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app)
                .signatures = new Signature[] {new Signature(certificate.getEncoded())};
        MainActivity main = host.launch();

        // fingerprints as openssl x509 -fingerprint gives them, without the colons
        assertEquals("3316D1EE04A40DA4F5CCCA509E7B9A46", SignatureChecker.getCertificate(main, 0));
        // Index 0 gave 32 hex digits, the length of an MD5 digest; index 1 gives 40, the length of
        // SHA-1.
        assertEquals("452AF2AA685D4C6DA2F07AEBDA5D2629BA3EA901", SignatureChecker.getCertificate(main, 1));
        // Index 2 gives 64 hex digits, the length of a SHA-256 digest.
        assertEquals("5D2E1A86BF5B59991E683845445D38658AFB1AB8EB9F504A6DA1DC8D07A5A0A2",
                SignatureChecker.getCertificate(main, 2));
        // Index 3 is the whole DER-encoded certificate in standard Base64, with no digest applied.
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                SignatureChecker.getCertificate(main, 3));
        // With no install source recorded, index 4 gives the four-letter string "null", not a null
        // reference.
        assertEquals("null", SignatureChecker.getCertificate(main, 4));
        // An index past those handled gives an empty string rather than failing.
        assertEquals("", SignatureChecker.getCertificate(main, 5));
        // Once an installing package is recorded, index 4 returns that package name.
        shadowOf(main.getPackageManager()).setInstallSourceInfo(app, "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", SignatureChecker.getCertificate(main, 4));
    }

    // DefReader

    /** AES with the first 16 hex digits of the key's SHA-256 as its key, in Base64. */
    private static String encrypt(String text, String key) throws Exception {
        // Hashes the key's UTF-8 bytes, the first step DefReader must repeat to get the same AES
        // key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // %064x pads to 64 digits, so a digest with leading zero bytes keeps its full length; the
        // first 16 hex characters become 16 ASCII bytes, a 128-bit AES key.
        String hex = String.format("%064x", new BigInteger(1, digest)).substring(0, 16);
        // "AES" alone takes the provider's default mode and padding, so the round trip passes only
        // if DefReader decrypts with the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void defReaderDecryptsWhatTheSameKeyEncrypted() throws Exception {
        host.launch();
        // The sealed text is the Base64 form that decrypt expects as input.
        String sealed = encrypt("level=12;coins=3400", "engine key");

        assertEquals("level=12;coins=3400", DefReader.getInstance().decrypt(sealed, "engine key"));
        // A wrong key yields null, not an exception, so callers must check for null.
        assertNull(DefReader.getInstance().decrypt(sealed, "another key"));
        assertNull(DefReader.getInstance().decrypt("not base64!", "engine key"));
        assertNull(DefReader.getInstance().decrypt("#@!*", "engine key"));
        // Inserting characters outside the Base64 alphabet into otherwise valid text still makes
        // decrypt return null.
        assertNull(DefReader.getInstance().decrypt(sealed.substring(0, 4) + "*%$" + sealed.substring(4), "engine key"));
    }

    // CrashlyticsUtils and GoogleFirebaseUtils

    /** What the engine reports to Crashlytics in one session. */
    private static void reportToCrashlytics() {
        // Each call below is checked by the tests against the recorded user id, keys, logs,
        // exceptions or Analytics event.
        CrashlyticsUtils.SetUserId("player-7");
        CrashlyticsUtils.SetKeyBool("vip", true);
        CrashlyticsUtils.SetKeyInt("level", 12);
        CrashlyticsUtils.SetKeyString("map", "harbour");
        CrashlyticsUtils.SendLog("entering level 12");
        // Creates the first recorded exception, whose message is this text.
        CrashlyticsUtils.LogException("texture missing");
        // Fields split on "////" are taken four at a time (class, method, file, line), so these
        // eight fields make the two frames checked in the first test.
        CrashlyticsUtils.LogCustomException("Game////update////Game.cpp////42////Main////loop////Main.cpp////7");
        // Reaches Analytics as well: the first test reads level 12 from the last LEVEL_START
        // event.
        CrashlyticsUtils.LevelStart("harbour", "[{\"level\":12}]");
    }

    @Test
    public void crashlyticsReportsWhenItsPreferenceIsOn() throws Exception {
        // Set before launch because Init, run during launch, reads this preference to decide
        // whether reporting is on.
        SUtils.setPreference("CrashlyticsEnabled", true, "CrashlyticsPrefs");
        host.launch();
        reportToCrashlytics();

        // This class exposes what it was given through public fields, which the assertions read
        // directly.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertEquals("player-7", crashlytics.userId);
        assertEquals(Map.of("vip", true, "level", 12, "map", "harbour"), crashlytics.customKeys);
        assertEquals(List.of("entering level 12"), crashlytics.logs);
        // One exception from LogException and one from LogCustomException.
        assertEquals(2, crashlytics.exceptions.size());
        assertEquals("texture missing", crashlytics.exceptions.get(0).getMessage());
        StackTraceElement[] stack = crashlytics.exceptions.get(1).getStackTrace();
        // Exactly two frames, one per group of four fields, with nothing added from the calling
        // code.
        assertEquals(2, stack.length);
        assertEquals(new StackTraceElement("Game", "update", "Game.cpp", 42), stack[0]);
        assertEquals(new StackTraceElement("Main", "loop", "Main.cpp", 7), stack[1]);
        // getInstance(null) returns the same singleton the app wrote to; the null context is
        // enough here.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(null).events;
        assertEquals("LEVEL_START", events.get(events.size() - 1).name);
        // The level given as a JSON number arrives in the event's Bundle as the string "12".
        assertEquals("12", events.get(events.size() - 1).params.getString("level"));
    }

    @Test
    public void crashlyticsOffReportsNothingUntilInitIsToldToEnableIt() throws Exception {
        // No preference is set, so Crashlytics starts disabled.
        MainActivity main = host.launch();
        reportToCrashlytics();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertNull(crashlytics.userId);
        assertTrue(crashlytics.customKeys.isEmpty() && crashlytics.logs.isEmpty() && crashlytics.exceptions.isEmpty());
        // LevelStart's Analytics event is also held back while Crashlytics is off.
        assertTrue(FirebaseAnalytics.getInstance(null).events.isEmpty());

        // Init with true turns reporting on regardless of the preference; later calls land on the
        // same instance fetched earlier.
        CrashlyticsUtils.Init(main, true);
        CrashlyticsUtils.SendLog("forced");
        assertEquals(List.of("forced"), crashlytics.logs);
    }

    @Test
    public void analyticsGetsEventsUserIdAndPropertiesUntilCollectionIsDisabled() throws Exception {
        host.launch();
        // Fetched once; every call below records into this one singleton.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(null);

        GoogleFirebaseUtils.SetUserId("player-7");
        GoogleFirebaseUtils.SetUserProperty("league", "gold");
        // This property is missing from userProperties afterwards, while SetUserId adds a "uid"
        // property of its own.
        GoogleFirebaseUtils.SetUserProperty("ga_session", "x");
        GoogleFirebaseUtils.TrackEventFirebase("race", "finish", "harbour", 42L);
        // An empty value leaves the event without a "Value" key.
        GoogleFirebaseUtils.TrackEventFirebase("race", "start", "harbour", "");
        // The objects in the array are merged into one Bundle, and a later duplicate key
        // overwrites an earlier one: price ends as 250, not 300.
        GoogleFirebaseUtils.TrackEventFirebase("shop", "[{\"item\":\"car\",\"price\":300},{\"price\":250}]");
        // Malformed JSON adds no event, which is why only three are counted.
        GoogleFirebaseUtils.TrackEventFirebase("shop", "[{\"item\":");

        assertEquals("player-7", analytics.userId);
        assertEquals(Map.of("uid", "player-7", "league", "gold"), analytics.userProperties);
        assertEquals(3, analytics.events.size());
        Bundle finish = analytics.events.get(0).params;
        assertEquals("race", analytics.events.get(0).name);
        assertEquals(List.of("finish", "harbour", "42"),
                List.of(finish.getString("Action"), finish.getString("Label"), finish.getString("Value")));
        assertFalse(analytics.events.get(1).params.containsKey("Value"));
        Bundle shop = analytics.events.get(2).params;
        assertEquals("shop", analytics.events.get(2).name);
        assertEquals(List.of("car", "250"), List.of(shop.getString("item"), shop.getString("price")));

        // Once collection is off, neither a normal event nor the dummy event is recorded, so the
        // count stays 3.
        GoogleFirebaseUtils.SetAnalyticsCollectionEnabled(false);
        GoogleFirebaseUtils.TrackEventFirebase("race", "finish", "harbour", 43L);
        GoogleFirebaseUtils.SendDummyEventFirebase();
        assertEquals(3, analytics.events.size());
    }

    // CutoutHelper

    @Test
    public void cutoutHelperReportsTheDisplaysCutout() {
        MainActivity main = host.launch();
        // Before any insets are dispatched the helper reports no cutout, zero insets and an
        // all-zero rectangle.
        assertFalse(CutoutHelper.DeviceHasCutout());
        assertEquals(0, CutoutHelper.CutoutSafeInset(2));
        assertArrayEquals(new int[] {0, 0, 0, 0}, CutoutHelper.GetBoundingRectangles());

        // the display's cutout: a notch at the top centre, a curved edge on the left
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null,
                Insets.of(20, 0, 0, 0));
        // The helper learns the cutout only from insets dispatched to the window's decor view; its
        // answers change only after this call.
        main.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());

        assertTrue(CutoutHelper.DeviceHasCutout());
        // The safe insets were left 0 and top 80; these asserts show side index 2 reads the top
        // and index 0 the left.
        assertEquals(80, CutoutHelper.CutoutSafeInset(2));
        assertEquals(0, CutoutHelper.CutoutSafeInset(0));
        // The waterfall insets were left 20 only, so index 0 gives 20 and index 2 gives 0.
        assertEquals(20, CutoutHelper.WaterfallSafeInset(0));
        assertEquals(0, CutoutHelper.WaterfallSafeInset(2));
        // The bounding rectangle Rect(500, 0, 580, 80) comes back as left, right, top, bottom:
        // 500, 580, 0, 80.
        assertArrayEquals(new int[] {500, 580, 0, 80}, CutoutHelper.GetBoundingRectangles());
    }

    // RogFeatureManager

    /** The device's gaming service where it has one; it records the frame rates it is asked for. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class GamingDevice extends ShadowContextImpl {
        /**
         * Static so installGamingService can set it before launch creates the context; tearDown
         * clears it.
         */
        static IRogProxy service;

        @Implementation
        @Override
        protected Object getSystemService(String name) {
            // Only this service name is replaced, and only while a service is installed; every
            // other lookup goes to the normal shadow.
            return "RepublicOfGamersService".equals(name) && service != null ? service : super.getSystemService(name);
        }
    }

    /**
     * The list is synchronized because sendMessage may be called on another thread than the
     * test's.
     */
    private static List<Integer> installGamingService(String codeName) {
        List<Integer> rates = Collections.synchronizedList(new ArrayList<Integer>());
        GamingDevice.service = new IRogProxy.Stub() {
            @Override
            public void sendMessage(int type, String command, String packageName, String extra, int arg1, int arg2,
                    int arg3, int arg4, int arg5, int arg6, Bundle data) {
                // Records only the rate argument of setFps messages; other messages sent at launch
                // are ignored.
                if (type == 4000 && command.equals("setFps"))
                    rates.add(arg1);
            }
        };
        // Sent sticky, so a receiver registered later at launch still gets the codename; the tests
        // show it sets the Rog level, 3 for one name and 2 for the other.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent("asus.intent.action.PRODUCT_CODENAME").putExtra("product_codename", codeName));
        return rates;
    }

    @Test
    public void onAPhoneThatIsNoRogTheGamingCallsAnswerNo() {
        MainActivity main = host.launch();
        // On a phone without the service, setFps must not fail, and the Rog answers stay false, 0
        // and false.
        main.setFps(120);

        assertFalse(main.isRogDevice());
        assertEquals(0, main.getRogLevel());
        assertFalse(main.shouldShowExtraScreen());
    }

    @Test
    @Config(shadows = GamingDevice.class)
    public void onARogIIIsetFpsStepsUpTo144() {
        // Installed before launch so the codename and service are in place when MainActivity asks
        // for them.
        List<Integer> rates = installGamingService("obiwan");
        MainActivity main = host.launch();
        assertTrue(main.isRogDevice());
        assertEquals(3, main.getRogLevel());
        // Clears what launch sent, so only the loop's requests are counted.
        rates.clear();

        for (float fps : new float[] {30, 75, 90, 100, 144, 200})
            main.setFps(fps);

        // Rates go up to the next step: 30 gives 60, 75 gives 90, 90 stays 90, 100 gives 120, 144
        // stays 144, and 200 sends nothing, so six calls give five entries.
        assertEquals(List.of(60, 90, 90, 120, 144), rates);
    }

    @Test
    @Config(shadows = GamingDevice.class)
    public void onARogIIsetFpsGoesNoHigherThan120() {
        List<Integer> rates = installGamingService("yoda");
        MainActivity main = host.launch();
        assertEquals(2, main.getRogLevel());
        rates.clear();

        main.setFps(144);

        // At Rog level 2 a request for 144 is capped at 120.
        assertEquals(List.of(120), rates);
    }

    // installer/GlotImp

    @Test
    public void httpRequestPostsItsBodyAndHeadersAndReadsTheResponseCode() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back in the url below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // Records the method, Content-Type, X-Game, whether X-Empty arrived at all, and the body
        // in one string.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + exchange.getRequestHeaders().containsKey("X-Empty") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer the response has no body, so 201 is all the client
            // reads.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
        // execute's callback may run on another thread; the queue hands its answer to the test,
        // which waits up to 20 seconds.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        try {
            // Header names and values alternate; X-Empty has an empty value and is asserted below
            // as never sent.
            HttpRequest.Parameters headers = HttpRequest.Parameters.create("X-Game", "dhm", "X-Empty", "");
            new HttpRequest(url, "{\"a\":1}", "application/json", headers).execute((request, connected) -> {
                // try-with-resources closes the request once its response code is read.
                try (HttpRequest closing = request) {
                    answers.add(connected ? closing.getResponseCode() : false);
                } catch (IOException e) {
                    answers.add(e);
                }
            });
            assertEquals(201, answers.poll(20, TimeUnit.SECONDS));
            assertEquals(List.of("POST application/json dhm false {\"a\":1}"), received);
        } finally {
            server.stop(0);
        }

        // a port that nothing listens on
        String nobody = "http://127.0.0.1:" + closedPort() + "/events";
        // Null headers are accepted; the refused connection reaches the callback with connected
        // false instead of throwing.
        new HttpRequest(nobody, "{}", "application/json", null).execute((request, connected) -> answers.add(connected));
        assertEquals(false, answers.poll(20, TimeUnit.SECONDS));
    }

    /**
     * Binds a free loopback port and closes it at once, leaving a port with no listener.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The carrier's HTTP proxy on loopback, as Device reads it (http.proxyHost, http.proxyPort): it
     * opens each CONNECT tunnel itself and answers as the tracking host, over TLS with the test's
     * certificate, which the game's HTTPS connections are made to trust.
     */
    static class TrackingProxy extends Thread {
        /** One report: the tunnel's target, the request's headers (lower case) and body. */
        static class Report {
            /**
             * The CONNECT line the client sent to the proxy, such as "CONNECT tracking.example:443
             * HTTP/1.1".
             */
            String target;
            /**
             * Holds the request line under the key "" beside the real header names.
             */
            final Map<String, String> headers = new HashMap<String, String>();
            String body;
            /**
             * The first entry of the body's "events" array, parsed after the body is read.
             */
            JSONObject event;
        }

        /**
         * Port 0 picks a free loopback port, which is published through http.proxyPort.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Passes reports from the proxy's thread to the test thread.
         */
        final BlockingQueue<Report> reports = new LinkedBlockingQueue<Report>();
        /**
         * The JDK's own provider is named because the test turns Conscrypt off.
         */
        final SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");

        TrackingProxy() throws Exception {
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            // The key manager presents the test certificate when the proxy acts as the TLS server.
            keys.init(keyStore(), PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            // Trusting the same self-signed certificate is what lets the game's HTTPS clients,
            // using this context's factory, accept the proxy as the tracking host.
            trust.init(keyStore());
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            // JVM-wide default; tearDown restores the factory saved in defaultTls.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
            // A daemon thread cannot keep the JVM alive if a test ends without closing the socket.
            setDaemon(true);
            // Started last, after the socket, queue and TLS context are ready, so run() can use
            // them at once.
            start();
        }

        /**
         * Reads one byte at a time up to LF, dropping CR; reading unbuffered matters because the
         * TLS handshake follows on the same stream, and a buffered reader would swallow its bytes.
         */
        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n' && c != -1; c = in.read())
                if (c != '\r')
                    line.append((char) c);
            return line.toString();
        }

        @Override
        public void run() {
            // Keeps accepting until tearDown closes the socket.
            while (!socket.isClosed()) {
                // One accepted connection yields at most one report, and the client socket is
                // closed when the block ends.
                try (Socket client = socket.accept()) {
                    Report report = new Report();
                    report.target = readLine(client.getInputStream());
                    // Skips the CONNECT request's headers up to the blank line.
                    while (!readLine(client.getInputStream()).isEmpty()) {
                    }
                    // The client starts its TLS handshake only after this 200 answer.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Layers TLS over the accepted socket; autoClose false leaves the plain socket
                    // to the try-with-resources above.
                    SSLSocket tunnel = (SSLSocket) tls.getSocketFactory()
                            .createSocket(client, null, client.getPort(), false);
                    // Server mode makes the proxy present the key manager's certificate.
                    tunnel.setUseClientMode(false);
                    InputStream in = tunnel.getInputStream();
                    report.headers.put("", readLine(in));
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        // A header line without a colon throws here, and the catch drops the whole
                        // connection.
                        int colon = line.indexOf(':');
                        report.headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
                    }
                    // Reads exactly Content-Length bytes; a missing or non-numeric length throws,
                    // so no report is made.
                    report.body = new String(in.readNBytes(Integer.parseInt(report.headers.get("content-length"))),
                            StandardCharsets.UTF_8);
                    OutputStream out = tunnel.getOutputStream();
                    // Connection: close keeps the client from reusing the tunnel, since the proxy
                    // handles one request per connection.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    out.flush();
                    // A body without an "events" array of objects throws, and no report is queued.
                    report.event = new JSONObject(report.body).getJSONArray("events").getJSONObject(0);
                    reports.add(report);
                    tunnel.close();
                } catch (Exception e) {
                    // a connection that ends early is no report
                }
            }
        }

        /** The next report within 20 seconds. */
        Report next() throws InterruptedException {
            // Waits at most 20 seconds so a missing report fails the test instead of hanging it.
            Report report = reports.poll(20, TimeUnit.SECONDS);
            assertNotNull("no report reached the tracking host", report);
            return report;
        }
    }

    @Test
    public void theInstallersStatusReportsReachTheTrackingHost() throws Exception {
        // Created before launch so the installer's reports already go through the proxy.
        proxy = new TrackingProxy();
        host.launch();

        Map<String, Integer> statusByToken = new HashMap<String, Integer>();
        // Launch sends three status reports.
        for (int i = 0; i < 3; i++) {
            TrackingProxy.Report report = proxy.next();
            assertEquals("CONNECT tracking.example:443 HTTP/1.1", report.target);
            assertEquals("POST / HTTP/1.1", report.headers.get(""));
            assertEquals("58919", report.headers.get("x-ets-ggi"));
            assertEquals("application/json", report.headers.get("content-type"));
            // The header must be the lower-case hex SHA-1 of the exact body bytes, computed by
            // sha1() below.
            assertEquals(sha1(report.body), report.headers.get("x-ets-sha1"));
            assertEquals(259824, report.event.getInt("type"));
            // Keyed by token so the check holds whatever order the connections arrive in.
            statusByToken.put(report.event.getString("token"),
                    report.event.getJSONObject("data").getInt("installer_status"));
        }
        // reported as the installer starts, starts downloading and finishes; the tokens count them
        assertEquals(Map.of("1", 0, "2", 1, "3", 3), statusByToken);
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        // %040x pads to 40 digits, keeping leading zeros a plain BigInteger conversion would drop.
        return String.format("%040x", new BigInteger(1, digest));
    }

    @Test
    public void errorIdsAreReportedOneByOneAndAnErrorOfMinusOneIsNot() throws Exception {
        proxy = new TrackingProxy();
        // The three launch reports are drained first so next() sees only the tracker's.
        host.launch();
        for (int i = 0; i < 3; i++)
            proxy.next();

        EventTracker tracker = new EventTracker();
        // An error of -1 sends nothing, which the final poll confirms.
        tracker.reportInstallerError(266538, -1);
        // The id list is split on spaces: the empty piece and "x" are skipped, leaving two
        // reports, 12 and 34.
        tracker.reportErrorIds(0, "12  x 34");

        List<String> errors = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            JSONObject event = proxy.next().event;
            assertEquals(266493, event.getInt("type"));
            JSONObject data = event.getJSONObject("data");
            errors.add(data.getInt("installer_error_type") + ":" + data.getInt("installer_error_id"));
        }
        // Sorted because the two reports may arrive in either order.
        Collections.sort(errors);
        assertEquals(List.of("266539:12", "266539:34"), errors);
        // The one-second wait shows no third report arrived, from the -1 call or any other.
        assertNull(proxy.reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void trackingManagersReportsReachItsHostWithTheirExtrasRoundedUp() throws Exception {
        proxy = new TrackingProxy();
        host.launch();
        for (int i = 0; i < 3; i++)
            proxy.next();

        // The speed 1.234 is rounded up to two decimals, giving 1.24 rather than 1.23; the
        // non-numeric "full" arrives as 0.
        new TrackingManager().reportInstallerStatus(2, Map.of("download_speed", 1.234f, "user_space", "full"));

        TrackingProxy.Report report = proxy.next();
        // TrackingManager reports go to a different host from the installer's own reports.
        assertEquals("CONNECT etsv2.tracking.example:443 HTTP/1.1", report.target);
        assertEquals("5.1.2c", report.headers.get("x-ets-ver"));
        JSONObject data = report.event.getJSONObject("data");
        assertEquals(2, data.getInt("installer_status"));
        assertEquals(1.24, data.getDouble("download_speed"), 0);
        assertEquals(0, data.getInt("user_space"));
        // Token 4 follows launch's 1 to 3, so the counter is shared across tracker instances.
        assertEquals("4", report.event.getString("token"));
    }

    // net.rentarex

    @Test
    public void aBuiltRequestKeepsTheHeadersItWasBuiltWith() {
        // A trivial encoder, enough to check that build() keeps the same instance.
        BodyEncoder encoder = data -> data.toString();
        Request.RequestBuilder builder = new Request.RequestBuilder("https://tracking.example/events")
                .addHeaders(List.of(Pair.create("Accept", "application/json"))).setEncoder(encoder).useGetMethod();
        // Built before the next addHeaders, to show later changes to the builder don't reach this
        // request.
        Request request = builder.build();
        builder.addHeaders(List.of(Pair.create("X-Late", "1")));

        assertEquals("GET", request.getMethod());
        assertSame(encoder, request.getEncoder());
        // The request still has only the header it was built with.
        assertEquals(List.of(Pair.create("Accept", "application/json")), request.getHeaders());
        // The builder itself keeps adding up headers: a new build has both.
        assertEquals(2, builder.build().getHeaders().size());
    }
}
