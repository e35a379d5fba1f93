package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * Reads the install referrer from the store and keeps its traffic source (utm_medium, utm_campaign,
 * promo) in default preferences, where ADSIDsFetcher picks ad unit IDs by it.
 */
public class InstallReffersLogic {
    private static final String TAG = InstallReffersLogic.class.getSimpleName();

    public static void checkIR(final Context context) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Without the store's referrer service nothing is stored.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        storeReferrer(context, client.getInstallReferrer().getInstallReferrer());
                    } catch (RemoteException e) {
                        Log.e(TAG, "install referrer", e);
                    }
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * The referrer is a query string such as "utm_source=x&utm_medium=cpc&utm_campaign=y&promo=z";
     * a parameter it lacks removes the stored value.
     */
    private static void storeReferrer(Context context, String referrer) {
        Uri uri = new Uri.Builder().encodedQuery(referrer).build();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sp_utm_medium", uri.getQueryParameter("utm_medium"))
                .putString("sp_utm_campaign", uri.getQueryParameter("utm_campaign"))
                .putString("sp_promo", uri.getQueryParameter("promo"))
                .apply();
    }
}
