/*
 * Starts the app the way a launcher does and checks the start path and the ads around the browser.
 * SplashActivity picks the intro on a first run and the browser after that, adding an app-open ad
 * only for a later, unpaid start. Other tests check the open counter's analytics events, the
 * native ad's show count, the paywall banner, the assistant menu and the medium-rectangle ad in
 * the video download dialog. Every activity built through build is kept in controllers and taken
 * down in tearDown. purchase and laterRun write the preferences that select the paid and later-run
 * paths, so they must run before startApp reads them.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Activity.ChatActivity;
import com.selrirex.browserdownloader.Activity.IntroActivity;
import com.selrirex.browserdownloader.Activity.PurchaseNewActivity;
import com.selrirex.browserdownloader.Activity.SplashActivity;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartBrowserTest {
    /**
     * Controllers in start order. Tests index into it, so after startApp index 0 is the splash and
     * index 1 is the screen it opened.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Set by startApp only when the splash started an ad; null otherwise.
     */
    private Intent appOpenAd;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Events recorded by the analytics instance outlive a test, so they are cleared to let
        // each test compare only its own events.
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents().clear();
    }

    @After
    public void tearDown() {
        // Takes every built activity through pause, stop and destroy in lifecycle order, so none
        // outlive the test.
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        // Lets the app-open manager and the process lifecycle settle before the next test.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    }

    private <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /**
     * Starts the app as a phone does: providers, the launcher, then the screen it opens. An
     * app-open ad that the launcher started after that screen is kept in appOpenAd.
     */
    private Activity startApp() throws Exception {
        // Runs the androidx startup provider first, as the system creates providers before any
        // activity.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent next = shadowOf(build(SplashActivity.class, null).get()).getNextStartedActivity();
        // When the splash started an ad first, the screen it opened is the next start recorded on
        // the application rather than on the splash.
        if (AdScreen.isAd(next)) {
            appOpenAd = next;
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Builds whatever class the intent names, with that intent, so its extras reach the
        // screen.
        Activity screen = build(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void purchase() {
        // Marks the current product as bought: the key is the md5 of its product id and the value
        // is true.
        prefs.edit().putBoolean(CryptUtils.md5(PurchaseUtils.getCurrentProductID(RuntimeEnvironment.getApplication())), true).commit();
    }

    private void laterRun() {
        // Storing the current version code under this key makes the splash treat the start as a
        // later run, not the first.
        prefs.edit().putInt("B_FIRST_RUN_3", BuildConfig.VERSION_CODE).commit();
    }

    @Test
    public void firstRunOpensTheIntroWithoutAppOpenAdAndLaterRunsTheBrowser() throws Exception {
        Activity first = startApp();
        assertTrue(first instanceof IntroActivity);
        // The default of true makes the assertion require the extra to be present and false.
        assertFalse(first.getIntent().getBooleanExtra("isPurchased", true));
        assertNull(appOpenAd);
        // After the first start, a second splash opens the browser instead of the intro.
        Intent later = shadowOf(build(SplashActivity.class, null).get()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), later.getComponent().getClassName());
    }

    @Test
    public void appOpenAdShowsOnAnUnpaidLaterStartOnly() throws Exception {
        laterRun();
        assertTrue(startApp() instanceof BrowserActivity);
        assertTrue(AdScreen.isAd(appOpenAd));
        // Index 1 is the browser screen that startApp built after the splash.
        AdScreen.follow(controllers.get(1), appOpenAd);
    }

    @Test
    public void appOpenAdIsNeverShownToAPurchaser() throws Exception {
        laterRun();
        purchase();
        startApp();
        assertNull(appOpenAd);
    }

    @Test
    public void openCounterSendsSecondAndThirdOpen() throws Exception {
        laterRun();
        // With this preference at 1, the start sends SECOND_OPEN. Each further internalInit call
        // moves one step, and the third call adds nothing.
        prefs.edit().putInt("app_rc_35197", 1).commit();
        startApp();
        assertEquals(List.of(FirebaseEvents.SECOND_OPEN), openEvents());
        ((App) RuntimeEnvironment.getApplication()).internalInit(null);
        assertEquals(List.of(FirebaseEvents.SECOND_OPEN, FirebaseEvents.THIRD_OPEN), openEvents());
        ((App) RuntimeEnvironment.getApplication()).internalInit(null);
        // Only the second and third opens are sent; a further init adds no event.
        assertEquals(2, openEvents().size());
    }

    private List<String> openEvents() {
        List<String> names = new ArrayList<>();
        for (Pair<String, ?> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents()) {
            // Keeps only events whose name ends in "_open".
            if (event.first.endsWith("_open")) names.add(event.first);
        }
        return names;
    }

    private BrowserActivity browserWithAds(int showCount) {
        // nativead_show_cnt sets how many shows happen before the ad stops. A show delay of 1
        // second, with the one-second idle below, lets the first delayed show run before the
        // activity is returned.
        prefs.edit().putInt("nativead_show_cnt", showCount).putInt("nativead_show_after_seconds", 1).commit();
        ActivityController<BrowserActivity> controller = build(BrowserActivity.class, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller.get();
    }

    @Test
    public void nativeAdStopsAtTheShowCountAndRefreshesAfterThreeShows() {
        // With a count of 4, the start shows the ad once and two resumes make three shows. The
        // fourth show waits for a fresh ad, and the fifth empties the container.
        BrowserActivity activity = browserWithAds(4);
        ViewGroup container = activity.findViewById(R.id.fb_native_ad_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPaywallBaner).getVisibility());
        assertEquals(1, container.getChildCount());
        ActivityController<?> controller = controllers.get(0);
        controller.pause().resume();
        controller.pause().resume();
        // Each show replaces the ad view in the container.
        assertEquals(1, container.getChildCount());
        View third = container.getChildAt(0);
        // The fourth show waits for a new ad to load.
        controller.pause().resume();
        assertSame(third, container.getChildAt(0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, container.getChildCount());
        assertNotSame(third, container.getChildAt(0));
        controller.pause().resume();
        // The fifth show is past the count of four, so the container is emptied while the paywall
        // banner stays visible.
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPaywallBaner).getVisibility());
    }

    @Test
    public void aRealPageHidesTheAdAndTheBanner() {
        BrowserActivity activity = browserWithAds(10);
        EditText addressBar = activity.findViewById(R.id.address_bar);
        addressBar.setText("example.com");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(activity.getCurrentAlbumController() instanceof com.selrirex.browserdownloader.View.BDWebView);
        assertEquals("http://example.com", ((android.webkit.WebView) activity.getCurrentAlbumController()).getUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.ivPaywallBaner).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fb_native_ad_container)).getChildCount());
    }

    @Test
    public void bannerOpensThePaywallAndTheMenuTheAssistant() {
        BrowserActivity activity = browserWithAds(10);
        activity.findViewById(R.id.ivPaywallBaner).performClick();
        assertEquals(PurchaseNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_assistant);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets false for an unpaid user; the default of true makes the extra
        // required.
        assertFalse(chat.getBooleanExtra("isAlreadyPurchased", true));
    }

    @Test
    public void videoDownloadDialogShowsTheMediumRectangleToTheUnpaidOnly() throws Exception {
        // A loopback server that never answers keeps the download, and so its dialog, open.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Runs unpaid first, then paid. The purchase stays in preferences and isn't undone, so
            // this order is needed.
            for (boolean purchased : new boolean[]{false, true}) {
                if (purchased) purchase();
                // Events are cleared each round so the list holds only that round's banner events.
                FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents().clear();
                BrowserActivity activity = browserWithAds(10);
                EditText addressBar = activity.findViewById(R.id.address_bar);
                // The URL points at the silent server, so the video request stays pending while
                // the assertions run.
                addressBar.setText("http://127.0.0.1:" + silent.getLocalPort() + "/video.json");
                addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
                shadowOf(activity).clickMenuItem(R.id.menu_download_video);
                ShadowLooper.idleMainLooper();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                ViewGroup container = dialog.findViewById(R.id.medium_rect_ad_container);
                List<String> events = new ArrayList<>();
                for (Pair<String, ?> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents()) {
                    if (event.first.startsWith("ad_banner_")) events.add(event.first);
                }
                if (purchased) {
                    assertEquals(0, container.getChildCount());
                    assertTrue(events.isEmpty());
                } else {
                    View ad = container.getChildAt(0);
                    assertTrue(ad instanceof AdView);
                    // The ad view is laid out at the medium-rectangle size in pixels for this
                    // activity's density.
                    assertEquals(AdSize.MEDIUM_RECTANGLE.getWidthInPixels(activity), ad.getWidth());
                    assertEquals(AdSize.MEDIUM_RECTANGLE.getHeightInPixels(activity), ad.getHeight());
                    // Banner events must come in this order: load started, loaded, impression.
                    assertEquals(List.of(FirebaseEvents.AD_BANNER_LOAD_STARTED, FirebaseEvents.AD_BANNER_LOADED,
                            FirebaseEvents.AD_BANNER_IMPRESSION), events);
                }
            }
        }
        // The closed server ends both downloads.
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
