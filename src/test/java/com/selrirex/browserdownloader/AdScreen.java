package com.selrirex.browserdownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Follows a started AdMob full-screen ad as the system would. */
final class AdScreen {
    private AdScreen() {
    }

    static boolean isAd(Intent intent) {
        return intent != null && AdActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Follows the latest started screen when it is the ad's; false when it is not. */
    static boolean follow(ActivityController<?> below) {
        if (!isAd(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())) return false;
        follow(below, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return true;
    }

    /**
     * Pauses the screen below, opens the ad over it, lets the ad close itself, then resumes the
     * screen below.
     */
    static void follow(ActivityController<?> below, Intent next) {
        below.pause();
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdActivity.CLOSE_AFTER_MILLIS));
        assertTrue(ad.get().isFinishing());
        ad.pause();
        below.resume();
        ad.stop().destroy();
    }
}
