// Stand-in for the Audience Network SDK's InterstitialAd (no network; loading in BaseAd): show
// reports displayed and the impression, then dismissed (posted); a shown ad is used up.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public boolean show() {
        if (!loaded || invalidated) return false;
        loaded = false;
        handler.post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            handler.post(() -> listener.onInterstitialDismissed(this));
        });
        return true;
    }
}
