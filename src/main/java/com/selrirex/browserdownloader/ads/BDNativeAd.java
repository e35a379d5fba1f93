/*
 * Base for a native ad shown inside BrowserActivity; it decides from the current tab whether the
 * ad and a paywall banner appear. prepareAndShowAd delays the first display by a Remote Config
 * number of seconds. showAd hides both on loaded web pages and BDRelativeLayout tabs. Otherwise it
 * shows the banner and asks the subclass to show the ad until maxAdShownCount displays are
 * reached. Subclasses load, display, hide and destroy the ad and must increment the two shown
 * counters.
 */
package com.selrirex.browserdownloader.ads;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDRelativeLayout;
import com.selrirex.browserdownloader.View.BDWebView;

public abstract class BDNativeAd {
    protected BrowserActivity activity;
    protected boolean isShowAds;
    protected final int REFRESH_AD_SHOW = 3;
    protected int currentRefreshAdShownCount = 0;
    protected int maxAdShownCount = 0;
    protected int allAdShownCount = 0;
    protected boolean mFirstShow = true;

    public BDNativeAd(BrowserActivity activity, boolean isShowAds) {
        this.activity = activity;
        this.isShowAds = isShowAds;
        // internalInit runs from this constructor, so a subclass override executes before the
        // subclass constructor body.
        internalInit();
    }

    abstract public void refreshAd();
    abstract public void destroyAd();

    protected void internalInit(){
        maxAdShownCount = RemoteConfigUnit.getNativeAdShowCnt(activity);
    }

    public void prepareAndShowAd() {
        int delaySec = RemoteConfigUnit.getNativeAdShowAfterSeconds(activity);
        if (mFirstShow) {
            // With a delay of zero or less the first call shows nothing, yet mFirstShow is still
            // cleared, so the next call shows at once.
            if (delaySec > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                }, delaySec*1000);
            }
        } else {
            showAd();
        }
        mFirstShow = false;
    }

    public void showAd(){
        AlbumController currentAlbumController = activity.getCurrentAlbumController();
        if (currentAlbumController instanceof BDWebView) {
            BDWebView currentWebView = (BDWebView) currentAlbumController;
            String url = currentWebView.getUrl();
            if (url == null) {
                url = "";
            }
            // Any non-empty URL other than a data URL hides the ad. "about:blank" keeps the
            // banner's current visibility, while other pages hide it. Empty and data URLs fall
            // through to showing.
            if (!url.equals("") && !url.startsWith("data")) {
                if (!TextUtils.equals(url, "about:blank")) {
                    hideBaner();
                }
                hideAd();
                return;
            }
        } else if (currentAlbumController instanceof BDRelativeLayout) {
            hideBaner();
            hideAd();
            return;
        }

        showBaner();
        // Example with maxAdShownCount 5: displays 1–3 raise currentRefreshAdShownCount to 3, so
        // the fourth call resets it and refreshes instead of showing. After 5 displays only hideAd
        // runs.
        if (allAdShownCount < maxAdShownCount) {
            if (currentRefreshAdShownCount >= REFRESH_AD_SHOW) {
                currentRefreshAdShownCount = 0;
                refreshAd();
                return;
            }
            internalShowAd();
        }
        else {
            hideAd();
        }
    }

    protected void showBaner() {
        ImageView img = activity.findViewById(R.id.ivPaywallBaner);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.doPurchaseOrSubscript();
            }
        });
    }

    protected void hideBaner() {
        ImageView img = activity.findViewById(R.id.ivPaywallBaner);
        img.setVisibility(View.GONE);
    }

    abstract protected void internalShowAd();
    abstract protected void hideAd();
}
