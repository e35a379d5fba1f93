/*
 * Loads and shows one full-screen interstitial through either AdMob or Audience Network, picked by
 * the ad type given at construction. "admob" selects AdMob, and any other value takes the Audience
 * Network path. initAd or preloadAd starts a load, showInterstitial displays a loaded ad, and SDK
 * callbacks update isShowing and report to the OnADListener. Loaded ads and the timing fields are
 * static, so all instances share them and an ad loaded by one instance can be shown by another.
 * The string constants also serve as key parts for ADSIDsFetcher.
 */
package com.selrirex.browserdownloader.ads;

import android.app.Activity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ADSUnit {
    private Activity context;
    private OnADListener delegate;
    private String currentADType;
    /**
     * Static, so the ad loaded by any instance is the one every AdMob-type instance checks and
     * shows.
     */
    public static InterstitialAd mInterstitialAd;
    public static com.facebook.ads.InterstitialAd mInterstitialFBAd;

    public static final String ADTYPE_ADMOB = "admob";
    public static final String ADTYPE_FBAD = "fbad";

    public static final String AD_SIZETYPE_NATIVE = "native";
    public static final String AD_SIZETYPE_BANNER = "banner";
    public static final String AD_SIZETYPE_BANNER2 = "banner2";
    public static final String AD_SIZETYPE_INTER = "inter";
    public static final String AD_SIZETYPE_INTER2 = "inter2";
    public static final String AD_SIZETYPE_REWARD = "reward";


    private boolean isShowing = false;
    /**
     * Both timing checks wait this many seconds, compared as 15000 ms.
     */
    static final int MAX_SECONDS_BEFORE_ADS = 15;
    /**
     * Set on every show attempt, even when no ad is available.
     */
    public static long lastShownAds = 0L;
    public static long lastShownAdsChange = 0L;
    /**
     * Set when an interstitial is dismissed or fails, and isTimeToShowAD measures from this value.
     */
    public static long onPauseTime = 0;
    private static boolean isFirstRun;

    public static boolean isIsFirstRun() {
        return isFirstRun;
    }
    public static void setIsFirstRun(boolean isFirstRun) {
        ADSUnit.isFirstRun = isFirstRun;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public ADSUnit(Activity context, String currentADType, OnADListener delegate) {
        this.context = context;
        this.delegate = delegate;
        this.currentADType = currentADType;
    }

    /**
     * True once more than 15 s have passed since onPauseTime. For example, an ad dismissed at t =
     * 100000 ms blocks until now exceeds 115000. While onPauseTime is still 0 it is true at once.
     */
    public static boolean isTimeToShowAD() {
        long now = System.currentTimeMillis();
        return now - onPauseTime > 1000*MAX_SECONDS_BEFORE_ADS;
    }
    /**
     * Applies the same 15 s rule, measured from the last show attempt instead.
     */
    public static boolean isTimeToShowADResume() {
        long now = System.currentTimeMillis();
        return now - lastShownAds > 1000*MAX_SECONDS_BEFORE_ADS;
    }

    private void requestNewInterstitial_ADMOB() {
        FirebaseEvents.sendAdEventSimple(context, FirebaseEvents.AD_INTERSTITIAL_LOAD_STARTED, "ADSUnit (inter)");
        AdRequest adRequest = new AdRequest.Builder().build();

        // The AdMob unit ID comes from a string resource, not from ADSIDsFetcher.
        String unitID = context.getString(R.string.bf_unitid);

        InterstitialAd.load(context, unitID, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                FirebaseEvents.sendAdEventSimple(context, FirebaseEvents.AD_INTERSTITIAL_LOADED, "ADSUnit (inter)");
                // Stored before the listener is told, so isLoaded is already true inside
                // onAdLoaded.
                mInterstitialAd = interstitialAd;
                if(delegate != null)
                    delegate.onAdLoaded();
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        FirebaseEvents.sendAdEventSimple(context, FirebaseEvents.AD_INTERSTITIAL_DISMISSED, "ADSUnit (inter)");
                        // Restarts the 15 s gap counted by isTimeToShowAD.
                        onPauseTime = System.currentTimeMillis();
                        isShowing = false;
                        if(delegate != null)
                            delegate.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        FirebaseEvents.sendAdEventError(context, FirebaseEvents.AD_INTERSTITIAL_FAILED, "ADSUnit (inter)", adError.getCode(), adError.toString());
                        onPauseTime = System.currentTimeMillis();
                        isShowing = false;
                        // Show failures are reported through the same onAdFailedToLoad callback as
                        // load failures.
                        if(delegate != null)
                            delegate.onAdFailedToLoad(adError.getCode());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        FirebaseEvents.sendAdEventSimple(context, FirebaseEvents.AD_INTERSTITIAL_SHOWN, "ADSUnit (inter)");
                        // Cleared as soon as the ad is shown, so isLoaded is false until initAd
                        // loads another one.
                        mInterstitialAd = null;
                        isShowing = true;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                FirebaseEvents.sendAdEventError(context, FirebaseEvents.AD_INTERSTITIAL_FAILED, "ADSUnit (inter)", loadAdError.getCode(), loadAdError.toString());
                // A failed load leaves no ad, so showInterstitial returns false until a later load
                // succeeds.
                mInterstitialAd = null;
                isShowing = false;
                if(delegate != null)
                    delegate.onAdFailedToLoad(loadAdError.getCode());
            }
        });
    }

    private boolean isLoading_ADMOB() {
        return false;
    }

    private boolean showInterstitial_ADMOB() {
        // Without an activity nothing is shown and lastShownAds stays unchanged.
        if (context == null) return false;
        lastShownAds = System.currentTimeMillis();
        // The ad is shown only while the activity is not finishing; otherwise the loaded ad is
        // kept for a later attempt.
        if (mInterstitialAd != null && !context.isFinishing()) {
            mInterstitialAd.show(context);
            return true;
        }
        return false;
    }

    private boolean isLoaded_ADMOB() {
        return  mInterstitialAd != null;
    }

    /**
     * Process-wide flag, so Audience Network is initialized once, on the first FB request.
     */
    private static boolean isFBADInitialized = false;

    static class FBADPlacemntIDEmptyException extends Exception{

    }

    private void requestNewInterstitial_FBAD() throws FBADPlacemntIDEmptyException {
        if(!isFBADInitialized){
            AudienceNetworkAds.initialize(context);
            isFBADInitialized = true;
        }

        // Only one FB interstitial is kept: the previous one is destroyed before a new request.
        if(mInterstitialFBAd != null){
            mInterstitialFBAd.destroy();
            mInterstitialFBAd = null;
        }

        String defaultFBADPlacementID = context.getString(R.string.bf_fbad_placement_id);
        // The resource value is the fallback when no remote unit ID is cached for the current
        // traffic source.
        String unitID = ADSIDsFetcher.getADUnitID(context, ADSUnit.ADTYPE_FBAD, ADSUnit.AD_SIZETYPE_INTER, defaultFBADPlacementID);
        // Only possible when both the cached value and the resource are empty. initAd catches this
        // and reports code -111.
        if(unitID.isEmpty()){
            throw new FBADPlacemntIDEmptyException();
        }
        mInterstitialFBAd = new com.facebook.ads.InterstitialAd(context, unitID);

        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                isShowing = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissal and error both restart the 15 s gap and clear isShowing, matching the
                // AdMob callbacks.
                onPauseTime = System.currentTimeMillis();
                isShowing = false;
                if(delegate != null)
                    delegate.onAdClosed();
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                Log.e("FBADS", "Interstitial ad failed to load: " + adError.getErrorMessage() + " code="+adError.getErrorCode());
                onPauseTime = System.currentTimeMillis();
                isShowing = false;
                if(delegate != null)
                    delegate.onAdFailedToLoad(adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if(delegate != null)
                    delegate.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        };

        mInterstitialFBAd.loadAd(
                mInterstitialFBAd.buildLoadAdConfig()
                        .withAdListener(interstitialListener)
                        .build());
    }

    private boolean isLoading_FBAD() {
        return false;
    }

    private boolean showInterstitial_FBAD() {
        lastShownAds = System.currentTimeMillis();
        // Precondition: initAd has run for an FB unit so that mInterstitialFBAd is set. An
        // invalidated ad is not shown.
        if (mInterstitialFBAd.isAdLoaded() && !mInterstitialFBAd.isAdInvalidated()) {
            mInterstitialFBAd.show();
            return true;
        }
        return false;
    }

    private boolean isLoaded_FBAD() {
        return mInterstitialFBAd != null && mInterstitialFBAd.isAdLoaded();
    }

    public boolean isLoaded() {
        // Only an exact "admob" selects AdMob; every other type goes to the Audience Network path.
        if (currentADType.equals(ADSUnit.ADTYPE_ADMOB)) {
            return isLoaded_ADMOB();
        } else {
            return isLoaded_FBAD();
        }
    }

    public boolean isLoading() {
        if (currentADType.equals(ADSUnit.ADTYPE_ADMOB)) {
            return isLoading_ADMOB();
        } else {
            return isLoading_FBAD();
        }
    }

    public void setListener(OnADListener listener) {
        delegate = listener;
    }

    public void showInterstitial() {
        if (currentADType.equals(ADSUnit.ADTYPE_ADMOB)) {
            // isShowing takes the show result, so a failed attempt leaves it false. The SDK
            // callbacks set it again on display and dismissal.
            isShowing = showInterstitial_ADMOB();
        } else {
            isShowing = showInterstitial_FBAD();
        }
    }

    public void initAd(){
        Log.d("ADSUnit", "initAd");
        if (currentADType.equals(ADSUnit.ADTYPE_ADMOB)) {
            requestNewInterstitial_ADMOB();
        } else {
            // Any exception from the FB request, not only an empty placement ID, is caught and
            // reported to the listener as -111.
            try {
                requestNewInterstitial_FBAD();
            } catch (Exception e) {
                e.printStackTrace();
                if (delegate != null)
                    delegate.onAdFailedToLoad(-111);
            }
        }
    }

    /**
     * Lets callers report a failure with the fixed code -222 through the same listener path.
     */
    public void failedLoad() {
        if(delegate != null)
            delegate.onAdFailedToLoad(-222);
    }

    public void preloadAd(){
        initAd();
    }

    public interface OnADListener {
        void onAdLoaded();
        void onAdClosed();
        void onAdFailedToLoad(int errorCode);
    }

}
