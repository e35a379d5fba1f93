/*
 * Tests the first-run flow and the paywall. It covers IntroActivity's slides, the search engine it
 * stores for the network country, how Skip and Done open PurchaseNewActivity, and what follows
 * when the paywall closes: an AdMob interstitial or a timed fall-back, then BrowserActivity. It
 * also covers the paywall's prices, plan choice and purchases. Private fields of the paywall and
 * of BillingProcessor are reached by reflection, so a test can swap in a recording billing object
 * or call the purchase handler directly. The helpers that build screens idle the main looper
 * before results are read.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Activity.IntroActivity;
import com.selrirex.browserdownloader.Activity.PurchaseNewActivity;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.sbp.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroPaywallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The key under which the intro stores the chosen search engine in default preferences.
     */
    private final String engineKey = app.getString(R.string.sp_search_engine);
    /**
     * The purchase flag is stored in default preferences under CryptUtils.md5 of the product id,
     * not the id itself.
     */
    private final String purchasedKey = CryptUtils.md5(app.getString(R.string.bp_product_id));

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<IntroActivity> introController() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        idle();
        return controller;
    }

    private static IntroActivity intro() {
        return introController().get();
    }

    private static PurchaseNewActivity paywall() {
        PurchaseNewActivity paywall = Robolectric.buildActivity(PurchaseNewActivity.class).setup().get();
        idle();
        return paywall;
    }

    /** The first shown view whose text holds the given words, or null. */
    private static View view(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches text containing the words, ignoring case, and descends only
        // into visible children; the result is in tree order.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    private static String started(Activity activity) {
        // peek reads the latest started intent without consuming it, so later calls still see it.
        return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    private static void skipAndClosePaywall(IntroActivity intro) {
        // Skip starts the paywall for a result; answering with RESULT_CANCELED and no data acts as
        // the paywall closing without a purchase.
        view(intro, "Skip").performClick();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // A renamed field makes this fail with NoSuchFieldException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The handler the paywall gave its billing: test code may answer a purchase through it. */
    private static BillingProcessor.IBillingHandler handler(PurchaseNewActivity paywall) throws Exception {
        // mBP holds the paywall's billing object, and that object's handler field holds the
        // callback the paywall passed in.
        Object billing = field(PurchaseNewActivity.class, "mBP").get(paywall);
        return (BillingProcessor.IBillingHandler) field(BillingProcessor.class, "handler").get(billing);
    }

    /** The billing stand-in, noting which plans the paywall subscribes. */
    static class RecordingBilling extends BillingProcessor {
        final List<String> subscribed = new ArrayList<>();

        /**
         * Built with the paywall's own handler and then written into mBP, so the paywall's later
         * subscribe calls reach this object; it must be made after the paywall is set up, because
         * handler reads the paywall's current billing.
         */
        RecordingBilling(PurchaseNewActivity paywall) throws Exception {
            super(paywall, handler(paywall));
            field(PurchaseNewActivity.class, "mBP").set(paywall, this);
        }

        @Override
        public void subscribe(Activity activity, String sku) {
            subscribed.add(sku);
            super.subscribe(activity, sku);
        }
    }

    @Test
    public void nextWalksTheSlidesAndDoneOpensThePaywall() {
        // A British network: the engine list names the United Kingdom by its ISO code.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("gb");
        IntroActivity intro = intro();
        // With a gb network the intro stores engine "1"; the Japanese test stores nothing.
        assertEquals("1", sp.getString(engineKey, null));
        // Done shows only on the last slide, where Next is gone; each click is followed by idle so
        // the page change happens before the check.
        assertNull(view(intro, "Done"));
        view(intro, "Next").performClick();
        idle();
        assertTrue(view(intro, "Step 2") != null && view(intro, "Step 1") == null);
        view(intro, "Next").performClick();
        idle();
        assertTrue(view(intro, "Step 3") != null && view(intro, "Next") == null);
        view(intro, "Done").performClick();
        assertEquals(PurchaseNewActivity.class.getName(), started(intro));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void skipOpensThePaywallOnlyOnceAndOtherCountriesKeepTheirEngine() {
        IntroActivity intro = intro();
        assertNull(sp.getString(engineKey, null));
        view(intro, "Skip").performClick();
        // Skip is clicked twice but only one paywall request is recorded, so the second
        // getNextStartedActivityForResult finds none.
        view(intro, "Skip").performClick();
        assertEquals(PurchaseNewActivity.class.getName(),
                shadowOf(intro).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(intro).getNextStartedActivityForResult());
    }

    @Test
    public void unpaidCloseShowsTheInterstitialWhoseCloseOpensTheBrowser() {
        ActivityController<IntroActivity> controller = introController();
        IntroActivity intro = controller.get();
        skipAndClosePaywall(intro);
        // The ad starts as the paywall's result arrives; only after the ad closes itself is the
        // browser started and the intro finished.
        assertTrue(AdScreen.follow(controller));
        assertEquals(BrowserActivity.class.getName(), started(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withNoAdTheBrowserOpensWhenTheWaitRunsOut() {
        IntroActivity intro = intro();
        // With no interstitial held, no ad opens; at 11 seconds of clock time the latest start is
        // still the paywall, and by 12 seconds it is the browser, so the wait ends between the
        // two.
        ADSUnit.mInterstitialAd = null; // no ad was filled
        skipAndClosePaywall(intro);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(PurchaseNewActivity.class.getName(), started(intro));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BrowserActivity.class.getName(), started(intro));
    }

    @Test
    public void weeklyPaywallShowsItsPriceSubscribesUnpaidAndCloses() throws Exception {
        PurchaseNewActivity paywall = paywall();
        // With RC_ABTEST_PAYWALL unset, the weekly layout (pw3 views) is shown.
        assertEquals("$4.99 per week", ((TextView) paywall.findViewById(R.id.pw3_week_txt2)).getText().toString());
        RecordingBilling billing = new RecordingBilling(paywall);
        paywall.findViewById(R.id.btnSubscribe).performClick();
        idle();
        assertEquals(Collections.singletonList(app.getString(R.string.bp_product_id)), billing.subscribed);
        // Subscribing alone neither sets the purchase flag nor closes the paywall; the last test
        // gets both through onProductPurchased.
        assertFalse(sp.getBoolean(purchasedKey, false));
        assertFalse(paywall.isFinishing());
        // Close clears IntentUnit's purchase-clicked flag and finishes the paywall.
        IntentUnit.setPurchaseClicked(true);
        paywall.findViewById(R.id.close_btn).performClick();
        assertFalse(IntentUnit.isPurchaseClicked());
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void threePlanPaywallShowsPricesAndSubscribesThePickedPlan() throws Exception {
        // RC_ABTEST_PAYWALL set to 1 in default preferences selects the three-plan layout (pw2
        // views).
        sp.edit().putLong("RC_ABTEST_PAYWALL", 1).apply();
        PurchaseNewActivity paywall = paywall();
        TextView week = paywall.findViewById(R.id.pw2_week_txt2);
        TextView year = paywall.findViewById(R.id.pw2_year_txt);
        assertEquals("$4.99 per week", week.getText().toString());
        assertEquals("3 months for $19.99", ((TextView) paywall.findViewById(R.id.pw2_month_txt)).getText().toString());
        assertEquals("12 months for $49.99", year.getText().toString());
        RecordingBilling billing = new RecordingBilling(paywall);
        // Picking the year plan turns its text white and the week's text gray, and Subscribe then
        // uses the 12-month product.
        paywall.findViewById(R.id.llStartYear).performClick();
        assertEquals(app.getColor(R.color.white), year.getCurrentTextColor());
        assertEquals(app.getColor(R.color.gray_700), week.getCurrentTextColor());
        paywall.findViewById(R.id.btnSubscribe).performClick();
        idle();
        assertEquals(Collections.singletonList(app.getString(R.string.bp_product_id_12month)), billing.subscribed);
        // A second Subscribe is refused with a toast and records nothing, so the list stays at
        // one.
        paywall.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, billing.subscribed.size());
    }

    @Test
    public void purchaseByTestCodeSetsTheFlagAndTheIntroGoesToTheBrowser() throws Exception {
        IntroActivity intro = intro();
        view(intro, "Skip").performClick();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        // The paywall is built from the intent the intro requested, so it is the screen Skip leads
        // to.
        PurchaseNewActivity paywall = Robolectric.buildActivity(PurchaseNewActivity.class, request.intent).setup().get();
        idle();
        // Calling the handler as billing would after a purchase sets the flag under purchasedKey
        // and finishes the paywall; the intro then goes to the browser even though its result is
        // RESULT_CANCELED.
        handler(paywall).onProductPurchased(app.getString(R.string.bp_product_id));
        assertTrue(sp.getBoolean(purchasedKey, false));
        assertTrue(paywall.isFinishing());
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(BrowserActivity.class.getName(), started(intro));
    }
}
