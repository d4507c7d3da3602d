/*
 * Points WebView networking at an empty proxy (host "", port 0) by reaching into framework
 * internals through reflection, picking one of three paths by SDK level. When a JVM http proxy is
 * configured, it also installs a ProxySelectorWrapper as the process-wide default selector.
 * setProxyForWebview is the entry point, and it hands off to setProxyKKPlus, setProxyJB or
 * setProxyICS. Each reflective path catches every exception and returns false, so a missing hidden
 * class or field never throws to the caller. The proxySelector field is the only instance state,
 * and the two lifecycle hooks use it to install the wrapper once.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.util.ArrayMap;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.util.Iterator;

public class AdBlockerPlugin implements PluginCallbacks {
    /**
     * Stays null until a wrapper has been installed as the default ProxySelector, and is never
     * reset, so each plugin instance installs at most one wrapper.
     */
    private ProxySelectorWrapper proxySelector;

    /**
     * Turns on access to read a possibly private field, then restores the earlier accessibility
     * flag so the Field object is left as it was found.
     */
    private static Object getFieldValueSafely(Field field, Object obj) throws IllegalAccessException {
        boolean isAccessible = field.isAccessible();
        field.setAccessible(true);
        Object fieldValue = field.get(obj);
        field.setAccessible(isAccessible);
        return fieldValue;
    }

    /**
     * Returns a three-slot array in which slot 2 is never filled, and returns null when
     * http.proxyHost is unset. For example, a set host with no port gives {host, null, null}. A
     * failure while reading the properties is swallowed, which leaves the slots null.
     */
    public static String[] getProxyDetails() {
        String[] details = new String[3];
        try {
            details[0] = System.getProperty("http.proxyHost");
            details[1] = System.getProperty("http.proxyPort");
        } catch (Exception ignored) {
        }
        if (details[0] != null) {
            return details;
        }
        return null;
    }

    public static boolean setProxyForWebview(WebView webView) {
        // SDK 19 and above takes the KitKat path, 16 to 18 the WebViewClassic path, and anything
        // lower the WebViewCore path, always with host "" and port 0.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            return setProxyKKPlus(webView, "", 0, "android.app.Application");
        }
        return sdk >= Build.VERSION_CODES.JELLY_BEAN ? setProxyJB(webView, "", 0) : setProxyICS(webView, "", 0);
    }

    public static boolean setProxyICS(WebView webView, String host, int port) {
        try {
            // Walks WebView.mWebViewCore to WebViewCore.mBrowserFrame to BrowserFrame.sJavaBridge,
            // then calls updateProxy on that bridge with a new ProxyProperties(host, port, null).
            // If any class or member is absent, the call lands in the catch and returns false.
            Method method = Class.forName("android.webkit.JWebCoreJavaBridge").getDeclaredMethod("updateProxy", new Class[]{Class.forName("android.net.ProxyProperties")});
            Object webViewCore = getFieldValueSafely(Class.forName("android.webkit.WebView").getDeclaredField("mWebViewCore"), webView);
            Object browserFrame = getFieldValueSafely(Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame"), webViewCore);
            method.invoke(getFieldValueSafely(Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge"), browserFrame), new Object[]{Class.forName("android.net.ProxyProperties").getConstructor(new Class[]{String.class, Integer.TYPE, String.class}).newInstance(host, Integer.valueOf(port), null)});
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean setProxyJB(WebView webView, String host, int port) {
        try {
            // Same chain as the ICS path, but it starts from the WebViewClassic obtained through
            // its static fromWebView, because mWebViewCore is looked up on that class instead of
            // on WebView.
            Object webViewClassic = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("fromWebView", new Class[]{Class.forName("android.webkit.WebView")}).invoke(null, new Object[]{webView});
            Object webViewCore = getFieldValueSafely(Class.forName("android.webkit.WebViewClassic").getDeclaredField("mWebViewCore"), webViewClassic);
            Object browserFrame = getFieldValueSafely(Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame"), webViewCore);
            Object javaBridge = getFieldValueSafely(Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge"), browserFrame);
            Object proxyProperties = Class.forName("android.net.ProxyProperties").getConstructor(new Class[]{String.class, Integer.TYPE, String.class}).newInstance(host, Integer.valueOf(port), null);
            Class.forName("android.webkit.JWebCoreJavaBridge").getDeclaredMethod("updateProxy", new Class[]{Class.forName("android.net.ProxyProperties")}).invoke(javaBridge, new Object[]{proxyProperties});
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @SuppressLint({"NewApi"})
    private static boolean setProxyKKPlus(WebView webView, String host, int port, String applicationClassName) {
        Context applicationContext = SUtils.getApplicationContext();
        // The four system properties are set before the reflection runs, so they stay changed even
        // when the receiver lookup below fails and the method returns false. Port 0 is stored as
        // the string "0".
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            // getField only finds public fields, and the value is then read from the application
            // context, so the context has to be an instance of the named class.
            Field loadedApkField = Class.forName(applicationClassName).getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            // mReceivers is read as a map whose values are themselves maps keyed by the registered
            // receiver objects, which is why the loop iterates the inner keySets.
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // Notify every registered ProxyChangeListener receiver of the proxy change
            for (Object receivers : ((ArrayMap) receiversField.get(loadedApkField.get(applicationContext))).values()) {
                Iterator it = ((ArrayMap) receivers).keySet().iterator();
                while (it.hasNext()) {
                    Object receiver = it.next();
                    Class<?> cls = receiver.getClass();
                    if (cls.getName().contains("ProxyChangeListener")) {
                        // Each matching receiver gets a direct onReceive call with a
                        // PROXY_CHANGE_ACTION intent, so it reloads the new proxy settings without
                        // waiting for a system broadcast.
                        cls.getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class}).invoke(receiver, new Object[]{applicationContext, new Intent(Proxy.PROXY_CHANGE_ACTION)});
                    }
                }
            }
            return true;
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            stringWriter.toString();
            // Any failure in the lookup or invocation ends up here and is reported to the caller
            // only as false.
            return false;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Consumes no activity results, so returning false leaves them for other handlers.
        return false;
    }

    @Override
    public void onPluginStart(Activity activity, ViewGroup viewGroup) {
        // Installs the wrapper only when a JVM http proxy is present and no wrapper exists yet.
        // The wrapper is built around the current default selector.
        if (getProxyDetails() != null && this.proxySelector == null) {
            ProxySelectorWrapper proxySelectorWrapper = new ProxySelectorWrapper(ProxySelector.getDefault());
            this.proxySelector = proxySelectorWrapper;
            ProxySelector.setDefault(proxySelectorWrapper);
        }
    }

    @Override
    public void onPreNativeResume() {
        // Repeats the start-time check, so a proxy configured after start is picked up on the next
        // resume. The null check prevents a second wrapper from wrapping the first.
        if (getProxyDetails() != null && this.proxySelector == null) {
            ProxySelectorWrapper proxySelectorWrapper = new ProxySelectorWrapper(ProxySelector.getDefault());
            this.proxySelector = proxySelectorWrapper;
            ProxySelector.setDefault(proxySelectorWrapper);
        }
    }

    @Override
    public void onPostNativeResume() {
    }

    @Override
    public void onPreNativePause() {
    }

    @Override
    public void onPostNativePause() {
    }
}
