// Stand-in for what the Audience Network SDK's ads share (no network): loadAd answers on the main
// looper, loaded for a non-empty placement id, onError otherwise; destroy invalidates the ad.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class BaseAd<ListenerT extends AdListener> implements Ad {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    protected ListenerT listener;
    protected boolean loaded = false;
    protected boolean invalidated = false;

    protected BaseAd(String placementId) {
        this.placementId = placementId;
    }

    public AdLoadConfig<ListenerT> buildLoadAdConfig() {
        return new AdLoadConfig<>();
    }

    public void loadAd(AdLoadConfig<ListenerT> config) {
        listener = config.listener;
        handler.post(() -> {
            if (invalidated || listener == null) return;
            if (TextUtils.isEmpty(placementId)) {
                listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id"));
                return;
            }
            loaded = true;
            onLoaded();
        });
    }

    protected void onLoaded() {
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public boolean isAdInvalidated() {
        return invalidated;
    }

    @Override
    public void destroy() {
        invalidated = true;
        loaded = false;
    }
}
