/*
 * Shows a three-slide download tutorial, then sends the user to the browser screen. Finishing or
 * skipping the slides opens the purchase screen unless the launching intent says the user already
 * bought. When that screen returns, the stored purchase flag decides between going straight to the
 * browser or first waiting for an interstitial ad, whose closing also leads to the browser. Before
 * the slides are built, the device's country may set the default search engine preference. The
 * base context gets the app's locale, as in the other activities.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;

import java.util.Arrays;

public class IntroActivity extends AppIntro {
    private static final String TAG = "IntroActivity";

    ADSUnit adsUnit;
    /**
     * Number of one-second retries tryShowAd allows for the ad to finish loading; it is counted
     * down and never reset.
     */
    protected int waitingAdSec = 12;

    /**
     * Polls once a second: if the ad is loaded it is shown and onAdClosed moves on; otherwise it
     * waits. With the start value of 12, after twelve empty polls the count hits 0 and the browser
     * opens without an ad.
     */
    protected void tryShowAd(boolean isAfterPurchase) {
        Log.d(TAG, "tryShowAd");

        if(waitingAdSec<=0) {
            startMainActivity();
            return;
        }
        if (adsUnit != null && adsUnit.isLoaded()) {
            adsUnit.showInterstitial();
        } else {
            if (waitingAdSec > 0) {
                new Handler().postDelayed(() -> {
                    // Leaving the intro, with Back or to the browser, ends the wait.
                    if (isFinishing()) return;
                    Log.d(TAG, "waiting ad");
                    waitingAdSec--;
                    tryShowAd(isAfterPurchase);
                }, 1000);

            }
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Repeats BaseActivity's locale wrapping, since this class extends AppIntro rather than
        // BaseActivity.
        super.attachBaseContext(BrowserUnit.updateBaseContextLocale(
                newBase, BrowserUnit.createCurrentLocale(newBase)
        ));
    }

    protected ActivityResultLauncher<Intent> mStartPayWall;
    boolean isAlreadyPurchased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareDefaultSearchEngine();
        Intent i = getIntent();
        // Note the extra key here is "isPurchased", which differs from the one ChatActivity reads.
        isAlreadyPurchased = i.getBooleanExtra("isPurchased", false);
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        mStartPayWall = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult activityResult) {
                        Log.d(TAG, "onActivityResult");
                        // The purchase flag is stored in preferences under the MD5 hash of the
                        // current product ID, so the same hashing must be used to read it.
                        String hash = PurchaseUtils.getCurrentProductID(IntroActivity.this);
                        hash = CryptUtils.md5(hash);

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
                        // Re-read after the purchase screen closes, so a purchase made there skips
                        // the ad wait.
                        isAlreadyPurchased = preferences.getBoolean(hash, false);
                        if(!isAlreadyPurchased) {
                            tryShowAd(true);
                        } else {
                            startMainActivity();
                        }
                    }
                });
        setIndicatorColor(
                Color.parseColor("#61A1FF"),
                Color.parseColor("#000000")
        );
        setColorSkipButton(Color.parseColor("#4A4A4A"));
        setColorDoneText(Color.parseColor("#4A4A4A"));
        setNextArrowColor(Color.parseColor("#4A4A4A"));

        SliderPage page1 = new SliderPage();
        page1.setBackgroundColor(getResources().getColor(R.color.white));
        page1.setTitleColor(Color.parseColor("#4A4A4A"));
        page1.setDescriptionColor(Color.parseColor("#4A4A4A"));
        page1.setTitle("How to download");
        page1.setDescription("Step 1: Go to Website");
        page1.setImageDrawable(R.drawable.ic_intro1);
        addSlide(AppIntroFragment.newInstance(page1));

        SliderPage page2 = new SliderPage();
        page2.setBackgroundColor(getResources().getColor(R.color.white));
        page2.setTitleColor(Color.parseColor("#4A4A4A"));
        page2.setDescriptionColor(Color.parseColor("#4A4A4A"));
        page2.setTitle("How to download");
        page2.setDescription("Step 2: Click Play button");
        page2.setImageDrawable(R.drawable.ic_intro2);
        addSlide(AppIntroFragment.newInstance(page2));

        SliderPage page3 = new SliderPage();
        page3.setBackgroundColor(getResources().getColor(R.color.white));
        page3.setTitleColor(Color.parseColor("#4A4A4A"));
        page3.setDescriptionColor(Color.parseColor("#4A4A4A"));
        page3.setTitle("How to download");
        page3.setDescription("Step 3: Click Download button");
        page3.setImageDrawable(R.drawable.ic_intro3);
        addSlide(AppIntroFragment.newInstance(page3));

        // The ad network comes from remote config; the unit is always built, but it is preloaded
        // only for non-purchasers.
        String adType = RemoteConfigUnit.getCurrentADType(this);

        adsUnit = new ADSUnit(this, adType, new ADSUnit.OnADListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load only shows a toast; tryShowAd keeps polling until its seconds run
                // out and then opens the browser.
                BDToast.show(getApplicationContext(), "Interstitial Ads loading failed");
            }

            @Override
            public void onAdClosed() {
                // Closing the interstitial is the only way out of an ad that was actually shown.
                startMainActivity();
            }
        });

        if(!isAlreadyPurchased) {
            adsUnit.preloadAd();
        }


    }

    /**
     * Prefers the mobile network's country; if that fails or is empty, falls back to the first
     * locale in the configuration. The result is upper-cased to match the list in
     * prepareDefaultSearchEngine.
     */
    private String getCurrentCountryCode() {
        String code = "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives a null manager, and the exception from calling it
            // is caught, leaving the code empty.
            code = tm.getNetworkCountryIso();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            code = "";
        }

        if(code == null || code.equals("")) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                code = getResources().getConfiguration().getLocales().get(0).getCountry();
            else
                code = getResources().getConfiguration().locale.getCountry();
        }
        return code.toUpperCase();
    }
    private void prepareDefaultSearchEngine() {
        String[] usa_country_code = {"US","CA","GB","DE","FR","IT","ES","AU"};
        String country_code = getCurrentCountryCode();
        // Only the listed countries change the preference; elsewhere any existing value is left as
        // it is.
        if(Arrays.asList(usa_country_code).contains(country_code)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putString(getString(R.string.sp_search_engine), "1").apply();
        }
    }

    /**
     * Guards against running the exit path twice, for example when skip and done both fire or a
     * button is tapped again.
     */
    private boolean doneClicked = false;
    private void introDone() {
        if(!doneClicked) {
            doneClicked = true;

            // Non-purchasers go through the paywall; its result callback then decides between the
            // ad wait and the browser.
            if(!isAlreadyPurchased) {
                showPayWall();
                return;
            }
            startMainActivity();
        }
    }

    protected void showPayWall() {
        Intent i = new Intent(this, PurchaseNewActivity.class);
        i.putExtra("from_splash", true);
        // Goes through the launcher registered in onCreate so that onActivityResult runs when the
        // purchase screen closes.
        mStartPayWall.launch(i);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        introDone();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        introDone();
    }

    @Override
    protected void onNextPressed(Fragment currentFragment) {
        super.onNextPressed(currentFragment);
        Log.d(TAG, "onNextPressed");
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, BrowserActivity.class);
        startActivity(intent);
        // Finishing removes the intro from the back stack, so Back from the browser does not
        // return here; it also ends any pending ad wait.
        finish();
    }
}
