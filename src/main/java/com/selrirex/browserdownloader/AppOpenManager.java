/*
 * Loads and shows a full-screen app-open ad when the app comes to the foreground. The constructor
 * registers this object both for activity callbacks, which track the most recently started or
 * resumed activity as the host for the ad, and as a process lifecycle observer whose ON_START asks
 * for an ad. fetchAd loads an ad that counts as usable for 4 hours; when a start has asked for
 * display, an ad that finishes loading later is shown on the UI thread. Users with a stored
 * purchase flag and the first run of an installed version get no ad on start.
 */
package com.selrirex.browserdownloader;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";

    /**
     * Static and read from resources in the constructor; when empty, fetchAd does nothing.
     */
    private static String APPOPENAD_UNIT_ID;

    /**
     * Shared by all instances; set when an ad appears and cleared 10 seconds after dismissal,
     * blocking another show in between.
     */
    private static boolean isShowingAd = false;

    /**
     * Gates onStart; only while true does a foreground start try to show an ad.
     */
    private static boolean isFirstTimeShow = true;

    /**
     * Null before the first load and again after each dismissal.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App myApplication;
    private Activity currentActivity;

    /**
     * Epoch milliseconds of the last successful load, used for the 4-hour freshness check.
     */
    private long loadTime = 0L;

    private boolean isAlreadyPurchased = false;

    /** Set by an app start that asked for the ad; only then does a loaded ad show at once. */
    private boolean isShowOnLoad = false;

    boolean isFirstRun = false;

    /** Constructor. */
    public AppOpenManager(App myApplication) {
        this.myApplication = myApplication;
        isFirstRun = isFirstOpen();
        // The purchase flag is stored in the default preferences under the md5 hash of the current
        // product id and read only here.
        String key = CryptUtils.md5(PurchaseUtils.getCurrentProductID(myApplication));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApplication);
        isAlreadyPurchased = prefs.getBoolean(key, false);
        APPOPENAD_UNIT_ID = myApplication.getString(R.string.appopen_ad_unit_id);
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Returns early without loading when the unit id is empty or a fresh ad is already held.
     */
    public void fetchAd() {
        if (TextUtils.isEmpty(APPOPENAD_UNIT_ID)) return;
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        // A late-loaded ad is shown only if a start asked for one and an activity
                        // is known; show has to run on the UI thread.
                        if (currentActivity != null && isShowOnLoad) {
                            currentActivity.runOnUiThread(() -> {
                                showAdIfAvailable();
                            });

                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(LOG_TAG, "onAppOpenAdFailedToLoad " + loadAdError.toString());
                    }
                };
        AdRequest request = getAdRequest();
        Log.d(LOG_TAG, "isTestDevice=" + request.isTestDevice(myApplication));
        AppOpenAd.load(
                myApplication, APPOPENAD_UNIT_ID, request, loadCallback);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    /**
     * Example: an ad loaded 3 hours ago gives 10,800,000 ms, below 4 × 3,600,000 = 14,400,000, so
     * it is fresh; at exactly 4 hours the check fails.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        Log.d(LOG_TAG, "showAdIfAvailable");
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd || !isAdAvailable()) {
            Log.d(LOG_TAG, "Can not show ad.");
            fetchAd();
            return;
        }
        Log.d(LOG_TAG, "Will show ad.");
        // With no tracked activity the ad stays loaded and isShowOnLoad stays set.
        if (currentActivity != null) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // isShowingAd is cleared only after 10 seconds, so calls in that
                            // window refuse and fetch instead; the Handler posts to the calling
                            // thread's looper.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    isShowingAd = false;
                                }
                            }, 10000);

                            // Starts loading the next ad right after dismissal.
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Cleared before showing so later loads do not display automatically.
            isShowOnLoad = false;
            appOpenAd.show(currentActivity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the tracked one, so a newer activity that
        // already replaced it is kept.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    /**
     * Process-wide start, fired when the app comes to the foreground; setting isShowOnLoad lets an
     * ad that is still loading appear once its load finishes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d(LOG_TAG, "onStart");
        if (isFirstTimeShow) {
            if (!isAlreadyPurchased && !isFirstRun) {
                isShowOnLoad = true;
                showAdIfAvailable();
            }
        }
    }

    /**
     * Compares the installed versionCode with the value stored under B_FIRST_RUN_3, default 0; any
     * mismatch counts as a first run, so with nothing stored it is true. It only reads, and
     * returns false if the package lookup fails.
     */
    protected boolean isFirstOpen() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApplication);
            int vc = myApplication.getPackageManager().getPackageInfo(myApplication.getPackageName(), 0).versionCode;
            int lastRunVC = prefs.getInt("B_FIRST_RUN_3", 0);
            return lastRunVC != vc;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
