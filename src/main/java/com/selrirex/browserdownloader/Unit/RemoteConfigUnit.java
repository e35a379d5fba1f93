/*
 * Pulls app settings from Firebase Remote Config and caches them in SharedPreferences so the rest
 * of the app can read them synchronously through static getters. initConfig must run first: it
 * fetches and activates the config, and on success copies each value into the default preferences,
 * except the RC_CHATK value, which goes to the separate "chk" file. Each getter reads one key back
 * and supplies its own fallback, which applies only while the key has never been written. The
 * optional RemoteConfigReceiver learns when the fetch finished and, on success, also gets the live
 * config object.
 */
package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigUnit
{
    private static final String TAG = "RemoteConfigUnit";
    /**
     * Each RC_ key names both the Remote Config parameter and the SharedPreferences key its value
     * is cached under, so renaming one changes both sides.
     */
    private static final String RC_NATIVEAD_SHOW_CNT = "nativead_show_cnt";
    private static final String RC_NATIVEAD_SHOW_AFTER_SECONDS = "nativead_show_after_seconds";
    private static final String RC_HP_LINK = "hp_link";
    private static final String RC_ADTYPE = "splash_ad_type";
    private static final String RC_SHOWPURCHASEAFTERDOWNLOAD = "showpurchase_afterdownload";
    private static final String RC_SHOWBACKAD = "show_backad";
    private static final String RC_SHOWLINKCLICKEDAD = "show_link_clicked_ad";
    private static final String RC_SHOWLINKCLICKEDAD_SOURCE = "RC_SHOWLINKCLICKEDAD_SOURCE";
    private static final String RC_SHOW_EXIT_DIALOG = "RC_SHOW_EXIT_DIALOG";
    private static final String RC_PROXYLIST_URL = "RC_PROXYLIST_URL";
    private static final String RC_PROXYLIST = "RC_PROXYLIST";
    private static final String RC_PROXYLIST_AD = "RC_PROXYLIST_AD";
    private static final String RC_PROXYLIST_AD_DELAY = "RC_PROXYLIST_AD_DELAY";
    private static final String RC_VPN_ENABLE = "RC_VPN_ENABLE";
    private static final String RC_VPN_COUNTRIES = "RC_VPN_COUNTRIES";
    private static final String RC_VPN_SIMPLELIST = "RC_VPN_SIMPLELIST";
    private static final String RC_CHATCONTEXT_LENGTH = "RC_CHATCONTEXT_LENGTH";
    private static final String RC_CHATMESBEFOREAD_COUNT = "RC_CHATMESBEFOREAD_COUNT";
    private static final String RC_CHATMESPERDAY_COUNT = "RC_CHATMESPERDAY_COUNT";
    private static final String RC_CHATK = "RC_CHATK";
    private static final String RC_SOURCES_PUSH = "RC_SOURCES_PUSH";
    private static final String RC_ABTEST_PAYWALL = "RC_ABTEST_PAYWALL";

    private static final long FETCH_TIMEOUT = 30; // sec

    /**
     * Starts an asynchronous fetch and returns at once; all reading and storing happens later in
     * the completion listener, and rcr may be null. With a minimum fetch interval of 3600 seconds,
     * calls within an hour of a successful fetch are served from the cached config rather than the
     * network, yet they still succeed and rewrite the preferences.
     */
    public static void initConfig(final Context context, final RemoteConfigReceiver rcr) {
        // getInstance returns the shared default-app instance, so the settings applied here affect
        // every other user of it in the process.
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings c = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(FETCH_TIMEOUT)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(c);
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    Log.d(TAG, "OnCompleteListener.onComplete");
                    // Nothing is written on failure, so the preferences keep the last successful
                    // values, or the getter fallbacks if there were none. A parameter with neither
                    // a remote nor an in-app default value reads here as 0, an empty string or
                    // false, and that value is then stored over the getter fallback; for example
                    // getShowExitDialog returns true before the first successful fetch but false
                    // afterwards if RC_SHOW_EXIT_DIALOG is unset.
                    if (task.isSuccessful()) {
                        // The (int) cast keeps only the low 32 bits of the long, so values beyond
                        // the int range wrap rather than clamp.
                        int nativead_show_cnt = (int)mFirebaseRemoteConfig.getLong(RC_NATIVEAD_SHOW_CNT);
                        int nativead_show_after_seconds = (int)mFirebaseRemoteConfig.getLong(RC_NATIVEAD_SHOW_AFTER_SECONDS);
                        String hp_link = mFirebaseRemoteConfig.getString(RC_HP_LINK).trim();
                        String ad_type = mFirebaseRemoteConfig.getString(RC_ADTYPE).trim();
                        boolean showpurchase_afterdownload = mFirebaseRemoteConfig.getBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD);
                        boolean show_backad = mFirebaseRemoteConfig.getBoolean(RC_SHOWBACKAD);
                        int show_link_clicked_ad = (int)mFirebaseRemoteConfig.getLong(RC_SHOWLINKCLICKEDAD);
                        String show_link_clicked_ad_source = mFirebaseRemoteConfig.getString(RC_SHOWLINKCLICKEDAD_SOURCE).trim();
                        boolean show_exit_dialog = mFirebaseRemoteConfig.getBoolean(RC_SHOW_EXIT_DIALOG);
                        String proxylisturl = mFirebaseRemoteConfig.getString(RC_PROXYLIST_URL).trim();
                        String proxylist = mFirebaseRemoteConfig.getString(RC_PROXYLIST).trim();
                        boolean proxylistad = mFirebaseRemoteConfig.getBoolean(RC_PROXYLIST_AD);
                        long proxylistaddelay = mFirebaseRemoteConfig.getLong(RC_PROXYLIST_AD_DELAY);
                        boolean vpnenable = mFirebaseRemoteConfig.getBoolean(RC_VPN_ENABLE);
                        String vpncountries = mFirebaseRemoteConfig.getString(RC_VPN_COUNTRIES).trim();
                        String vpnsimplelist = mFirebaseRemoteConfig.getString(RC_VPN_SIMPLELIST).trim();

                        //Assistant
                        long chatcontextlength = mFirebaseRemoteConfig.getLong(RC_CHATCONTEXT_LENGTH);
                        long chatmesbeforead = mFirebaseRemoteConfig.getLong(RC_CHATMESBEFOREAD_COUNT);
                        long chatmesperday = mFirebaseRemoteConfig.getLong(RC_CHATMESPERDAY_COUNT);
                        String s_chatk = mFirebaseRemoteConfig.getString(RC_CHATK).trim();
                        String s_sourcespush = mFirebaseRemoteConfig.getString(RC_SOURCES_PUSH).trim();

                        long abtest_paywall = mFirebaseRemoteConfig.getLong(RC_ABTEST_PAYWALL);

                        // An empty URL is replaced by the same fallback that getProxyListURL uses,
                        // so the value stored by this method is never empty.
                        if (TextUtils.isEmpty(proxylisturl))
                            proxylisturl = "http://proxylist.example/list/pr.txt";

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(RC_NATIVEAD_SHOW_CNT, nativead_show_cnt);
                        editor.putInt(RC_NATIVEAD_SHOW_AFTER_SECONDS, nativead_show_after_seconds);
                        editor.putString(RC_HP_LINK, hp_link);
                        // The ad type is the only value skipped when empty, so a blank remote
                        // value keeps the previously stored type; getCurrentADType then falls back
                        // to admob if none was ever stored.
                        if (!TextUtils.isEmpty(ad_type)) editor.putString(RC_ADTYPE, ad_type);
                        editor.putBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD, showpurchase_afterdownload);
                        editor.putBoolean(RC_SHOWBACKAD, show_backad);
                        editor.putInt(RC_SHOWLINKCLICKEDAD, show_link_clicked_ad);
                        editor.putString(RC_SHOWLINKCLICKEDAD_SOURCE, show_link_clicked_ad_source);
                        editor.putBoolean(RC_SHOW_EXIT_DIALOG, show_exit_dialog);
                        editor.putString(RC_PROXYLIST_URL, proxylisturl);
                        editor.putString(RC_PROXYLIST, proxylist);
                        editor.putBoolean(RC_PROXYLIST_AD, proxylistad);
                        editor.putLong(RC_PROXYLIST_AD_DELAY, proxylistaddelay);
                        editor.putBoolean(RC_VPN_ENABLE, vpnenable);
                        editor.putString(RC_VPN_COUNTRIES, vpncountries);
                        editor.putString(RC_VPN_SIMPLELIST, vpnsimplelist);

                        editor.putLong(RC_CHATCONTEXT_LENGTH, chatcontextlength);
                        editor.putLong(RC_CHATMESBEFOREAD_COUNT, chatmesbeforead);
                        editor.putLong(RC_CHATMESPERDAY_COUNT, chatmesperday);

                        editor.putString(RC_SOURCES_PUSH, s_sourcespush);
                        editor.putLong(RC_ABTEST_PAYWALL, abtest_paywall);
                        // apply updates the in-memory preferences immediately and writes to disk
                        // in the background, so the getters called from the receiver callbacks
                        // below already see the new values.
                        editor.apply();

                        // the chat key is kept in its own preferences file
                        SharedPreferences.Editor se = context.getSharedPreferences("chk", Context.MODE_PRIVATE).edit();
                        se.putString(RC_CHATK, s_chatk);
                        se.apply();

                        // onInitCompleteEx runs only on success and always before onInitComplete,
                        // which runs in both cases with the task's outcome.
                        if (rcr != null) rcr.onInitCompleteEx(mFirebaseRemoteConfig);
                    }
                    if (rcr != null) rcr.onInitComplete(task.isSuccessful());
                }
            });
    }

    /**
     * Callbacks from initConfig, invoked from the Task completion listener, which by default runs
     * on the main thread; implementations must tolerate onInitCompleteEx being skipped when the
     * fetch fails.
     */
    public interface RemoteConfigReceiver {
        void onInitComplete(boolean success);
        void onInitCompleteEx(FirebaseRemoteConfig fc);
    }

    /**
     * This and the getters below each read one cached key from the default preferences without any
     * network work; the second argument to the preferences read is returned only until initConfig
     * has once succeeded.
     */
    public static int getNativeAdShowCnt(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(RC_NATIVEAD_SHOW_CNT, 1);
    }

    public static int getNativeAdShowAfterSeconds(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(RC_NATIVEAD_SHOW_AFTER_SECONDS, 5); //sec
    }

    public static String getCurrentHPLink(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_HP_LINK, "");
    }

    /**
     * Only admob and fbad are accepted; any other stored string, such as unity, is mapped to
     * admob, so callers can rely on exactly two values.
     */
    public static String getCurrentADType(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sp.getString(RC_ADTYPE, "admob");
        if (s.equals("admob") || s.equals("fbad")) {
            return s;
        } else return "admob";
    }

    public static boolean getShowPurchaseAfterDownload(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD, false);
    }

    public static boolean getShowBackAD(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(RC_SHOWBACKAD, false);
    }

    public static int getShowLinkClickedAd(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(RC_SHOWLINKCLICKEDAD, 0);
    }

    public static String getShowLinkClickedAdSource(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_SHOWLINKCLICKEDAD_SOURCE, "");
    }

    public static boolean getShowExitDialog(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(RC_SHOW_EXIT_DIALOG, true);
    }

    /**
     * Before the first successful fetch this returns the built-in fallback URL, which initConfig
     * also stores when the remote value is empty.
     */
    public static String getProxyListURL(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_PROXYLIST_URL, "http://proxylist.example/list/pr.txt");
    }

    public static String getProxyList(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_PROXYLIST, "");
    }

    public static boolean getProxyListAD(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(RC_PROXYLIST_AD, false);
    }

    public static long getProxyListADDelay(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(RC_PROXYLIST_AD_DELAY, 30);
    }

    public static boolean getVPNEnable(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(RC_VPN_ENABLE, false);
    }

    public static String getVPNCountries(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_VPN_COUNTRIES, "");
    }

    public static String getVPNSimpleList(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_VPN_SIMPLELIST, "");
    }

    /**
     * The fallbacks of 4, 3 and 10 for this and the next two getters hold only until a fetch
     * succeeds.
     */
    public static long getChatContextLength(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(RC_CHATCONTEXT_LENGTH, 4);
    }

    public static long getChatMesBeforeAd(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(RC_CHATMESBEFOREAD_COUNT, 3);
    }

    public static long getChatMesPerDay(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(RC_CHATMESPERDAY_COUNT, 10);
    }

    public static String getSourcesPush(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(RC_SOURCES_PUSH, "");
    }

    /**
     * Reads from the "chk" file rather than the default preferences, matching where initConfig
     * writes RC_CHATK; it returns an empty string until a fetch has succeeded.
     */
    public static String getChatK(final Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("chk", Context.MODE_PRIVATE);
        return sp.getString(RC_CHATK, "");
    }

    /**
     * Returns 0 before the first successful fetch, which is also what an unset RC_ABTEST_PAYWALL
     * parameter stores, so callers cannot tell the two cases apart.
     */
    public static long getABTestPaywall(final Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(RC_ABTEST_PAYWALL, 0);
    }
}
