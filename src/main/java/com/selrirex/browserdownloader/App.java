/*
 * Sets up ads, analytics and remote config for the app process and keeps one preloaded
 * medium-rectangle banner that screens can borrow. The host must call internalInit, since onCreate
 * does not call it. internalInit gives secondary processes their own WebView data directory, then,
 * only in the main process, starts Firebase and remote config, counts launches, initializes Mobile
 * Ads on a background thread, creates the app-open ad manager and starts AppLovin. The AdMobInitI
 * callback fires once Mobile Ads reports initialization complete. preloadMediumRectAdView must run
 * before loadMediumRectAdView, which moves that single shared view into whichever layout it is
 * given.
 */
package com.selrirex.browserdownloader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.multidex.MultiDex;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.ads.ADSIDsFetcher;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;
import com.selrirex.browserdownloader.analytic.InstallReffersLogic;
import com.selrirex.browserdownloader.vpn.BDVPNManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();

    /**
     * Callback handed from internalInit to initAdmob; onComplete runs inside the Mobile Ads
     * initialization listener, and a null delegate is simply skipped.
     */
    public interface AdMobInitI {

        void onComplete();
    }

    /**
     * Set only by internalInit in the main process; the manager registers its own lifecycle
     * callbacks when constructed.
     */
    private static AppOpenManager appOpenManager;

    /**
     * Single shared banner; stays null until preloadMediumRectAdView runs, and until then
     * loadMediumRectAdView adds nothing.
     */
    private AdView mediumRectAdView = null;

    /**
     * Builds a new banner and starts loading it; each call replaces the field, so a layout still
     * holding the previous view keeps that old one. The listener reports load start, failure with
     * its error code, load and impression to FirebaseEvents.
     */
    public void preloadMediumRectAdView() {
        FirebaseEvents.sendAdEventSimple(App.this, FirebaseEvents.AD_BANNER_LOAD_STARTED, "mediumRectAdView (baner)");
        String adUnitID = getString(R.string.banner_ad_unit_id);
        mediumRectAdView = new AdView(this);
        mediumRectAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mediumRectAdView.setAdUnitId(adUnitID);
        mediumRectAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Log.d(TAG, adError.toString());
                FirebaseEvents.sendAdEventError(App.this, FirebaseEvents.AD_BANNER_FAILED_TO_LOAD, "mediumRectAdView (baner)", adError.getCode(), adError.toString());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                FirebaseEvents.sendAdEventSimple(App.this, FirebaseEvents.AD_BANNER_LOADED, "mediumRectAdView (baner)");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                FirebaseEvents.sendAdEventSimple(App.this, FirebaseEvents.AD_BANNER_IMPRESSION, "mediumRectAdView (baner)");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mediumRectAdView.loadAd(adRequest);
    }

    /**
     * A view can have only one parent, so the banner is detached from its current ViewGroup before
     * being added; otherwise addView throws IllegalStateException. The view is added even if its
     * ad has not finished loading.
     */
    public void loadMediumRectAdView(LinearLayout layout) {
        if (mediumRectAdView != null && mediumRectAdView.getParent() != null) {
            ((ViewGroup)mediumRectAdView.getParent()).removeView(mediumRectAdView);
        }
        if (mediumRectAdView != null) layout.addView(mediumRectAdView);
    }

    /**
     * If the process name cannot be found, getCurrentProcessName returns null, equals gives false,
     * and all main-process setup is skipped.
     */
    private boolean isMainProcess() {
        return getPackageName().equals(getCurrentProcessName());
    }

    /**
     * Scans the running app processes for the entry whose pid matches this process; returns null
     * when none matches or when any exception is thrown.
     */
    private String getCurrentProcessName() {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initAdmob(AdMobInitI adMobDelegate) {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("1518C3AB9A3EA41FC0D1241C5799F4FA");
        testDeviceIds.add("24729C4E71E0072B90BC485BD8330F80");
        testDeviceIds.add("BA1501F4EECE03FC7FF15A02879F2C05");
        testDeviceIds.add("B36F572130CE629D75C3FDA5775771A4");
        testDeviceIds.add("CDCCA03DA5CC4BE122B57B31BAD384CC");
        testDeviceIds.add("81B3932F0B37B8B9D221C5F98C68403F");
        // Test device ids are set before initialize so requests from those devices receive test
        // ads.
        RequestConfiguration configuration = new RequestConfiguration
                .Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "MobileAds.initialize.onInitializationComplete=" + initializationStatus.toString());
                if (adMobDelegate != null) adMobDelegate.onComplete();
            }
        });
    }

    /**
     * Counts launches in the default preferences, incrementing before checking: the first call
     * stores 1, the second stores 2 and sends the second-open event, the third sends the
     * third-open event, and later calls only increment.
     */
    protected void checkOpenCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int openCount = prefs.getInt("app_rc_35197", 0) + 1;
        prefs.edit().putInt("app_rc_35197", openCount).apply();
        if (openCount == 2) {
            FirebaseEvents.sendSecondOpen(App.this);
        }
        if (openCount == 3) {
            FirebaseEvents.sendThirdOpen(App.this);
        }
    }

    protected void initRemoteConfig() {
        // When the config is ready, ADSIDsFetcher reads ad unit ids from it; the plain success
        // callback is ignored.
        RemoteConfigUnit.initConfig(this, new RemoteConfigUnit.RemoteConfigReceiver() {

            @Override
            public void onInitCompleteEx(FirebaseRemoteConfig rc) {
                ADSIDsFetcher.fetchIDs(App.this, rc);
            }

            @Override
            public void onInitComplete(boolean success) {
            }
        });
    }

    public void internalInit(AdMobInitI adMobDelegate) {
        // From API 28, WebView cannot share one data directory between processes, so each non-main
        // process gets a suffix named after itself; this must run before that process creates any
        // WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // The install referrer check runs in every process, not only the main one.
        InstallReffersLogic.checkIR(getApplicationContext());
        if (isMainProcess()) {
            BDVPNManager.setNotificationActivityClass(BrowserActivity.class);
            FirebaseApp.initializeApp(this);
            FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);
            // getApps stays empty when initializeApp could not create the default app, and remote
            // config is then skipped.
            if (!FirebaseApp.getApps(this).isEmpty()) {
                initRemoteConfig();
            }
            checkOpenCount();
            // Mobile Ads setup runs on its own thread so the initialize call stays off the calling
            // thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    initAdmob(adMobDelegate);
                }
            }).start();
            // Its constructor reads purchase and version preferences and registers for activity
            // and process lifecycle events.
            appOpenManager = new AppOpenManager(this);
            // AppLovin starts with MAX mediation; its listener only logs.
            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(getString(R.string.applovin_sdk_key))
                    .setMediationProvider(AppLovinMediationProvider.MAX)
                    .build();
            AppLovinSdk sdk = AppLovinSdk.getInstance(getApplicationContext());
            AppLovinSdk.SdkInitializationListener ssiListener = new AppLovinSdk.SdkInitializationListener() {

                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration configurationLovin) {
                    Log.d(TAG, "AppLovinSdk.initializeSdk onSdkInitialized");
                }
            };
            sdk.initialize(initConfig, ssiListener);
        }
        // Runs in every process; the hook is empty here and can be overridden.
        initAppMetrica();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in every process, so notifications in non-main processes also open BrowserActivity.
        BDVPNManager.setNotificationActivityClass(BrowserActivity.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files are loaded before other app
        // classes are used.
        MultiDex.install(this);
    }

    protected void initAppMetrica() {
    }
}
