/*
 * Caches ad unit IDs from Firebase Remote Config in default SharedPreferences and looks them up
 * later by ad network, ad size type and traffic source. fetchIDs reads the stored attribution
 * values (utm medium, utm campaign, promo) and builds one Remote Config key for every combination
 * of network, size type and traffic key. It writes each value under a derived preference key.
 * getADUnitID picks a single traffic source by priority, reads the cached value and falls back to
 * the caller's default. Until fetchIDs has stored a key, lookups return that default.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

public class ADSIDsFetcher {
    private static final String TAG = ADSIDsFetcher.class.getSimpleName();
         
    public static void fetchIDs(Context context, FirebaseRemoteConfig mFirebaseRemoteConfig){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spEdit = sp.edit();
        String rcKey = null;

        // The list always starts with "organic" and grows to at most four keys, so one fetchIDs
        // call writes between 12 and 48 entries (2 networks × 6 size types × 1–4 keys).
        ArrayList<String> trafficAdKeys = new ArrayList<String>();
        trafficAdKeys.add("organic");
        String sp_utm_medium = sp.getString("sp_utm_medium", "");
        String sp_utm_campaign = sp.getString("sp_utm_campaign", "");
        String sp_promo = sp.getString("sp_promo", "");

        if (!TextUtils.isEmpty(sp_utm_medium)) {
            trafficAdKeys.add("utm_medium_" + sp_utm_medium);
        }
        if (!TextUtils.isEmpty(sp_utm_campaign)) {
            trafficAdKeys.add("utm_campaign_" + sp_utm_campaign);
        }
        if (!TextUtils.isEmpty(sp_promo)) {
            trafficAdKeys.add("promo_" + sp_promo);
        }

        // Get all in adTypes + adSizeTypes + trafficAdKeys
        for (String adType: adTypes) {
            for (String adSizeType: adSizeTypes) {
                for (String trafficKey: trafficAdKeys) {
                    // Example: "fbad", "inter" and medium "cpc" give the key
                    // "fbad_inter_utm_medium_cpc", which is stored as
                    // "sp_fbad_inter_utm_medium_cpc_unit_id".
                    rcKey = getRCKey(adType, adSizeType, trafficKey);
                    // A key missing from Remote Config yields the library's empty default string,
                    // which is stored as is. getADUnitID treats a stored empty value as absent.
                    String unitID = mFirebaseRemoteConfig.getString(rcKey).trim();
                    Log.d(TAG, rcKey + "=" + unitID);
                    spEdit.putString(getSPRCKey(rcKey), unitID);
                }
            }
        }
        spEdit.apply();
    }

    protected static String getRCKey(String adType, String adSizeType, String trafficAdKey) {
        return adType + "_" + adSizeType + "_" + trafficAdKey;
    }

    protected static String getSPRCKey(String rcKey) {
        return "sp_" + rcKey + "_unit_id";
    }


    public static ArrayList<String> adTypes = new ArrayList<String>(){
        {
            add(ADSUnit.ADTYPE_ADMOB);
            add(ADSUnit.ADTYPE_FBAD);
        }
    };
    public static ArrayList<String> adSizeTypes = new ArrayList<String>(){
        {
            add(ADSUnit.AD_SIZETYPE_NATIVE);
            add(ADSUnit.AD_SIZETYPE_BANNER);
            add(ADSUnit.AD_SIZETYPE_BANNER2);
            add(ADSUnit.AD_SIZETYPE_INTER);
            add(ADSUnit.AD_SIZETYPE_INTER2);
            add(ADSUnit.AD_SIZETYPE_REWARD);
        }
    };

    /**
     * Priority is campaign, then medium (unless it is "organic"), then promo, then "organic". Only
     * one source is used even when several values are set.
     */
    protected static String getCurrentTrafficSource(SharedPreferences sp) {
        String sp_utm_campaign = sp.getString("sp_utm_campaign", "");
        if (!TextUtils.isEmpty(sp_utm_campaign)) {
            return "utm_campaign_" + sp_utm_campaign;
        }

        String sp_utm_medium = sp.getString("sp_utm_medium", "");
        if (!TextUtils.isEmpty(sp_utm_medium) && !TextUtils.equals(sp_utm_medium, "organic")) {
            return "utm_medium_" + sp_utm_medium;
        }

        String sp_promo = sp.getString("sp_promo", "");
        if (!TextUtils.isEmpty(sp_promo)) {
            return "promo_" + sp_promo;
        }

        return "organic";
    }

    public static String getADUnitID(Context context, String adType, String adSizeType, String defaultUnitID) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentTrafficSource = getCurrentTrafficSource(sp);
        String rcKey = getRCKey(adType, adSizeType, currentTrafficSource);
        // The default covers a preference that was never written, and the empty check below also
        // covers a stored empty string.
        String unitID = sp.getString(getSPRCKey(rcKey), defaultUnitID);
        if (TextUtils.isEmpty(unitID)) {
            return defaultUnitID;
        }
        return unitID;
     }
}
