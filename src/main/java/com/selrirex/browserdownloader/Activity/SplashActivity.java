package com.selrirex.browserdownloader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selrirex.browserdownloader.App;
import com.selrirex.browserdownloader.BuildConfig;
import com.selrirex.browserdownloader.ads.PurchaseUtils;

/**
 * The launcher: initialises the app once per process, then opens the intro on the first run of
 * this version, else the browser.
 */
public class SplashActivity extends Activity {
    private static App initedApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initedApp != getApplication()) {
            initedApp = (App) getApplication();
            initedApp.internalInit(null);
        }
        // AppOpenManager, created above, has already read whether this is the first run.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent;
        if (prefs.getInt("B_FIRST_RUN_3", 0) != BuildConfig.VERSION_CODE) {
            prefs.edit().putInt("B_FIRST_RUN_3", BuildConfig.VERSION_CODE).apply();
            intent = new Intent(this, IntroActivity.class);
            intent.putExtra("isPurchased", PurchaseUtils.isPurchased(this));
        } else {
            intent = new Intent(this, BrowserActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
