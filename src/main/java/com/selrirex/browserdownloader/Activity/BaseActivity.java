/*
 * Wraps each activity's base context in one carrying the app's chosen locale, so resources load in
 * that language for every subclass.
 */
package com.selrirex.browserdownloader.Activity;

import android.app.Activity;
import android.content.Context;

import com.selrirex.browserdownloader.Unit.BrowserUnit;

public class BaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BrowserUnit.updateBaseContextLocale(
                newBase, BrowserUnit.createCurrentLocale(newBase)
        ));
    }
}
