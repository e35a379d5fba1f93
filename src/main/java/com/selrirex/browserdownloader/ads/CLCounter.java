/*
 * Keeps a count capped at 100 in a static field mirrored to SharedPreferences, and resets it when
 * more than 24 hours pass since the stored time. init must load the saved count first.
 * isCountReached is true once the count exceeds maxValue.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CLCounter {

    private static final String sp_key_clc = "sp_key_clc";
    private static final String sp_key_clt = "sp_key_clt";
    private static int count = 0;

    public static void inc(Context context, int maxValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTime = sp.getLong(sp_key_clt, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime > 1000*60*60*24) {
            resetCount();
        }

        if(count < 100)
            ++count;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(sp_key_clc, count);
        // The time is stored only while under the limit, so with maxValue 3 the fourth increment
        // keeps the third's time, and the reset comes 24 hours after that.
        if(!isCountReached(context, maxValue)) {
            editor.putLong(sp_key_clt, currentTime);
        }
        editor.apply();
    }

    public static boolean isCountReached(Context context, int maxValue){
        return (count > maxValue);
    }

    public static void resetCount() {
        count = 0;
    }

    public static void init(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        count = sp.getInt(sp_key_clc, 0);
    }
}
