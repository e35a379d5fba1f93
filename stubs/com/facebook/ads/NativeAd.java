// Stand-in for the Audience Network SDK's NativeAd (no network; loading in BaseAd): its texts are
// plain sample values; registered views report clicks, and registering logs the impression.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends BaseAd<NativeAdListener> {
    private List<View> clickableViews;

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void onLoaded() {
        listener.onMediaDownloaded(this);
        super.onLoaded();
    }

    /**
     * Fixed sample text, like the getters below; the SDK returns the loaded ad's own texts.
     */
    public String getAdvertiserName() {
        return "Sample advertiser";
    }

    public String getAdBodyText() {
        return "Sample ad text";
    }

    public String getAdSocialContext() {
        return "Sample social context";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        unregisterView();
        this.clickableViews = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
        mediaView.setBackgroundColor(0xFF64B5F6);
        adIconView.setBackgroundColor(0xFF1976D2);
        // Logged at once here; the SDK logs the impression once the ad is seen on screen.
        listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        if (clickableViews == null) return;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(null);
        }
        clickableViews = null;
    }
}
