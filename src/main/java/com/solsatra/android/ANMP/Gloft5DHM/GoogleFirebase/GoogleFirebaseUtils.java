/*
 * Wraps one static FirebaseAnalytics handle so callers can log events, set the user ID and user
 * properties, toggle collection and reset analytics data. Init must run first with a Context.
 * Until it obtains an instance, the methods that use the handle skip their work, because each
 * checks IsInitialized, which derives the flag from whether the handle is non-null. Exceptions
 * from most analytics calls are caught and dropped, so failures do not reach the caller. Event
 * parameters are always strings, built either from action, label and value arguments or from a
 * JSON array of objects.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GoogleFirebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleFirebaseUtils {

  /**
   * SetUserProperty rejects property names that start with any of these prefixes. The match is
   * case-sensitive, so "Firebase_x" still passes.
   */
  private static final String[] prefixes = { "firebase_", "google_", "ga_" };

  private static boolean ContainsPrefixes(String userPropertyName) {
    for (final String prefix : prefixes) {
      // Returns on the first match. A null name throws NullPointerException here, and
      // SetUserProperty calls this before its try block.
      if (userPropertyName.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  private static Context context;
  private static FirebaseAnalytics firebaseAnalytics;
  /**
   * Init never sets this field; each IsInitialized call overwrites it.
   */
  private static Boolean initialized = false;

  public static void Init(final Context context) {
    // Once a handle exists, later Init calls are ignored and the first Context stays stored. If
    // getInstance throws, the handle stays null and a later Init can try again.
    if (IsInitialized()) return;

    try {
      GoogleFirebaseUtils.context = context;
      firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    } catch (final Exception e) {

    }
  }

  public static boolean IsInitialized() {
    initialized = firebaseAnalytics != null;
    return initialized;
  }

  /**
   * Resets the analytics data of this app instance.
   */
  public static void ResetAnalyticsDataFirebase() {
    if (!IsInitialized()) return;

    try {
      firebaseAnalytics.resetAnalyticsData();
    } catch (final Exception e) {

    }
  }

  /**
   * Sends a dummy event track
   */
  public static void SendDummyEventFirebase() {
    if (!IsInitialized()) return;

    try {
      final Bundle bundle = new Bundle();
      bundle.putString("Action", "NONE");
      bundle.putString("Label", "NONE");
      bundle.putString("Value", "0");

      firebaseAnalytics.logEvent("DUMMY_EVENT_TRACK", bundle);
    } catch (final Exception e) {

    }
  }

  /**
   * Sets whether analytics collection is enabled for this app on this device.
   *
   * @param enabled true to enable, false to disable
   */
  public static void SetAnalyticsCollectionEnabled(final boolean enabled) {
    if (IsInitialized()) firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
  }

  public static void SetUserId(final String userId) {
    try {
      if (IsInitialized()) {
        firebaseAnalytics.setUserId(userId);
        // The same ID is also recorded as the user property "uid".
        firebaseAnalytics.setUserProperty("uid", userId);
      }
    } catch (final Exception e) {

    }
  }

  public static void SetUserProperty(final String propertyName, final String propertyValue) {
    if (ContainsPrefixes(propertyName)) {
      return;
    }

    try {
      if (IsInitialized()) firebaseAnalytics.setUserProperty(propertyName, propertyValue);
    } catch (final Exception e) {

    }
  }

  /**
   * Event track using FirebaseAnalytics
   *
   * @param value auto converted to string value
   */
  public static void TrackEventFirebase(final String category, final String action, final String label, final long value) {
    // For example, 42 becomes "42". A long never converts to "", so the Value parameter is always
    // sent.
    TrackEventFirebase(category, action, label, String.valueOf(value));
  }

  /** Simple event track using FirebaseAnalytics */
  public static void TrackEventFirebase(final String category, final String action, final String label, final String value) {
    if (!IsInitialized()) return;

    try {
      final Bundle bundle = new Bundle();
      bundle.putString("Action", action);
      bundle.putString("Label", label);
      // An empty value leaves the Value parameter out entirely. A null value is not equal to "",
      // so it is passed on to putString.
      if (!"".equals(value)) {
        bundle.putString("Value", value);
      }

      firebaseAnalytics.logEvent(category, bundle);
    } catch (final Exception e) {

    }
  }

  /**
   * Complex event track using FirebaseAnalytics
   *
   * @param extraData
   *          JSON array of objects whose entries become the event parameters
   */
  public static void TrackEventFirebase(final String category, final String extraData) {
    if (!IsInitialized()) return;

    try {
      final Bundle bundle = new Bundle();

      // A null extraData logs the event with no parameters.
      if (extraData != null) {
        final JSONArray jarr = new JSONArray(extraData);
        for (int j = 0; j < jarr.length(); j++) {
          final JSONObject jsonObject = jarr.getJSONObject(j);
          final Iterator<String> keys = jsonObject.keys();
          while (keys.hasNext()) {
            final String key = keys.next();
            // Each value is stringified, so {"lvl":3} stores "3". A key repeated in a later object
            // overwrites the earlier one. Malformed JSON throws before logEvent runs, so the whole
            // event is dropped.
            bundle.putString(key, jsonObject.get(key).toString());
          }
        }
      }

      firebaseAnalytics.logEvent(category, bundle);
    } catch (final Exception e) {

    }
  }

}
