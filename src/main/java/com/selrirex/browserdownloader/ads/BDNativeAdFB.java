/*
 * Audience Network version of BDNativeAd. refreshAd resolves the native placement ID through
 * ADSIDsFetcher and starts loading a new ad. When the ad loads, the listener calls the base
 * showAd, which decides from the current tab whether internalShowAd or hideAd runs. internalShowAd
 * binds the held ad into the fb_native_ad_container layout and counts the display, or starts a
 * load when no ad is held. The same loaded ad can be bound again on later shows until the refresh
 * count triggers a new load.
 */
package com.selrirex.browserdownloader.ads;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.R;

import java.util.ArrayList;
import java.util.List;

public class BDNativeAdFB extends BDNativeAd {
    private NativeAd nativeAd;
    private LinearLayout adView;
    private NativeAdLayout nativeAdLayout;
    private static final String TAG = BDNativeAdFB.class.getSimpleName();

    public BDNativeAdFB(BrowserActivity activity, boolean isShowAds){
        super(activity, isShowAds);
    }

    @Override
    protected void internalInit() {
        super.internalInit();
        // Initializes Audience Network before any NativeAd is created; this runs from the base
        // constructor through internalInit.
        AudienceNetworkAds.initialize(activity);
    }

    public void destroyAd() {
        if(nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public void refreshAd() {
        // Used only when no remote ID is cached for the current traffic source.
        String defaultFBADPlacementID = "YOUR_FB_NATIVE_PLACEMENT_ID";
        String unitID = ADSIDsFetcher.getADUnitID(activity,
                ADSUnit.ADTYPE_FBAD, ADSUnit.AD_SIZETYPE_NATIVE, defaultFBADPlacementID);

        // The previous ad is destroyed before it is replaced.
        destroyAd();
        nativeAd = new NativeAd(activity, unitID);
        NativeAdListener listener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e(TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Load errors are only logged, and the container keeps whatever views it already
                // had.
                Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Native ad onAdLoaded!");
                // Ignores callbacks from an ad that has since been replaced or destroyed, so only
                // the latest request triggers showAd.
                if (nativeAd == null || nativeAd != ad)
                    return;
                // Loading does not display the ad directly: showAd rechecks the tab and the
                // display limits first.
                showAd();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Native ad impression logged!");
            }
        };

        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(listener).build());
    }

    protected void hideAd() {
        NativeAdLayout nativeAdLayout = activity.findViewById(R.id.fb_native_ad_container);
        // Clears the container but keeps nativeAd, so a later show can bind it again without
        // loading.
        nativeAdLayout.removeAllViews();
    }

    protected void  internalShowAd(){
        if (nativeAd != null) {
            // Inflate Native Ad into Container
            inflateAd(nativeAd);
            // Both counters rise only when an ad is actually bound, and they drive the refresh and
            // lifetime limits in showAd.
            currentRefreshAdShownCount ++;
            allAdShownCount ++;
        }
        else {
            // With no ad yet, this starts a load. Its onAdLoaded calls showAd again, which comes
            // back here with nativeAd set.
            refreshAd();
        }
    }

    /**
     * Runs for each display, possibly several times for the same ad, so the earlier view
     * registration is dropped and the views are rebuilt each time.
     */
    private void inflateAd(NativeAd nativeAd) {
        // Unregister the ad from any previously bound views
        nativeAd.unregisterView();
        nativeAdLayout = activity.findViewById(R.id.fb_native_ad_container);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Add the Ad view into the ad container.
        adView = (LinearLayout) inflater.inflate(R.layout.fb_native_layout, null);
        // The container is cleared first, so it holds one ad at a time.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = activity.findViewById(R.id.ad_choices_container);
        // The options view is tied to the ad and its layout and placed first in the choices
        // container, replacing any earlier one.
        AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // adView is registered as the ad's view with the media and icon views. Only the title and
        // button in clickableViews respond to clicks.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }
}
