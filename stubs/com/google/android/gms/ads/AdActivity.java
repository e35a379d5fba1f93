// Stand-in for the AdMob SDK's full-screen ad screen (no network): shows the unit id of the ad
// being shown on a plain grey full screen, reports it shown, closes itself shortly after (or on
// Back) and reports it dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdActivity extends Activity {
    public static final long CLOSE_AFTER_MILLIS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FullScreenAd ad;
    private boolean shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = FullScreenAd.showing;
        FullScreenAd.showing = null;
        TextView content = new TextView(this);
        content.setText("Ad " + (ad == null ? "" : ad.getAdUnitId()));
        content.setBackgroundColor(0xFF9E9E9E);
        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shown) return;
        shown = true;
        if (ad != null && ad.getFullScreenContentCallback() != null) ad.getFullScreenContentCallback().onAdShowedFullScreenContent();
        handler.postDelayed(this::finish, CLOSE_AFTER_MILLIS);
    }

    @Override
    public void finish() {
        if (isFinishing()) return;
        handler.removeCallbacksAndMessages(null);
        super.finish();
        if (ad != null && ad.getFullScreenContentCallback() != null) ad.getFullScreenContentCallback().onAdDismissedFullScreenContent();
    }
}
