/*
 * Logs ad-lifecycle and app-open events to Firebase Analytics. Each helper builds a fresh Bundle
 * and logs through the FirebaseAnalytics instance for the given context.
 */
package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Names of the analytics events the app logs, and the helpers that log them.
 */
public class FirebaseEvents {
    /**
     * Event names for the banner and interstitial ad lifecycles, passed as the event argument of
     * the two ad helpers.
     */
    public static final String AD_BANNER_LOAD_STARTED = "ad_banner_load_started";
    public static final String AD_BANNER_LOADED = "ad_banner_loaded";
    public static final String AD_BANNER_FAILED_TO_LOAD = "ad_banner_failed_to_load";
    public static final String AD_BANNER_IMPRESSION = "ad_banner_impression";
    public static final String AD_INTERSTITIAL_LOAD_STARTED = "ad_interstitial_load_started";
    public static final String AD_INTERSTITIAL_LOADED = "ad_interstitial_loaded";
    public static final String AD_INTERSTITIAL_FAILED = "ad_interstitial_failed";
    public static final String AD_INTERSTITIAL_SHOWN = "ad_interstitial_shown";
    public static final String AD_INTERSTITIAL_DISMISSED = "ad_interstitial_dismissed";
    /**
     * Logged without parameters by sendSecondOpen and sendThirdOpen.
     */
    public static final String SECOND_OPEN = "second_open";
    public static final String THIRD_OPEN = "third_open";

    /**
     * Parameter keys of the ad helpers' bundles; the error code and message appear only in
     * sendAdEventError.
     */
    public static final String PARAM_AD_NAME = "ad_name";
    public static final String PARAM_ERROR_CODE = "error_code";
    public static final String PARAM_ERROR_MESSAGE = "error_message";

    /**
     * Logs the given event with the ad name as its only parameter.
     */
    public static void sendAdEventSimple(Context context, String event, String adName) {
        Bundle params = new Bundle();
        params.putString(PARAM_AD_NAME, adName);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    /**
     * Adds the numeric error code and its message to the ad name under the keys above.
     */
    public static void sendAdEventError(Context context, String event, String adName, int errorCode, String errorMessage) {
        Bundle params = new Bundle();
        params.putString(PARAM_AD_NAME, adName);
        params.putInt(PARAM_ERROR_CODE, errorCode);
        params.putString(PARAM_ERROR_MESSAGE, errorMessage);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void sendSecondOpen(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent(SECOND_OPEN, new Bundle());
    }

    public static void sendThirdOpen(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent(THIRD_OPEN, new Bundle());
    }
}
