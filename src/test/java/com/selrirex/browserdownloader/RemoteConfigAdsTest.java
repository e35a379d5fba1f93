/*
 * Checks four things: how a Remote Config document reaches the getters and preferences, how ad
 * unit ids are picked by traffic source, how the install referrer fills that source, and the
 * interstitial load, show and close cycle for AdMob and Audience Network. Config is read from the
 * file named by FirebaseRemoteConfig.URL_PROPERTY, and initConfig waits until a "complete" call is
 * recorded. ADSUnit keeps its ads and pause time in static fields, and events pile up on one
 * FirebaseAnalytics instance, so both are reset before each test.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.ads.ADSIDsFetcher;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;
import com.selrirex.browserdownloader.analytic.InstallReffersLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Callback names in arrival order, written by both the config receiver and the ad listener.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void resetStatics() {
        ADSUnit.mInterstitialAd = null;
        ADSUnit.mInterstitialFBAd = null;
        ADSUnit.onPauseTime = 0;
        FirebaseAnalytics.getInstance(app).getEvents().clear();
    }

    private void initConfig(String place) throws InterruptedException {
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, place);
        RemoteConfigUnit.initConfig(app, new RemoteConfigUnit.RemoteConfigReceiver() {
            @Override
            public void onInitComplete(boolean success) {
                calls.add("complete " + success);
            }

            @Override
            public void onInitCompleteEx(FirebaseRemoteConfig rc) {
                // Ad ids are copied from the config here, which is why "ex" comes before "complete
                // true" on a good fetch and never appears on a failed one.
                calls.add("ex");
                ADSIDsFetcher.fetchIDs(app, rc);
            }
        });
        // Sleeps real time and idles the main looper up to 500 times, about five seconds, stopping
        // at the first recorded call containing "complete", whatever its success value.
        for (int i = 0; i < 500 && !String.join(",", calls).contains("complete"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private void initConfigFrom(String json) throws Exception {
        // Written as UTF-8 to a temp file that is deleted when the JVM exits; its path becomes the
        // config location.
        File document = File.createTempFile("remote_config", ".json");
        document.deleteOnExit();
        Files.write(document.toPath(), json.getBytes("UTF-8"));
        initConfig(document.getPath());
    }

    @Test
    public void fetchedDocumentReachesGetters() throws Exception {
        // A stored splash_ad_type of fbad is kept even though the document's value is empty.
        sp.edit().putString("splash_ad_type", "fbad").apply();
        initConfigFrom("{\"nativead_show_cnt\": 7, \"splash_ad_type\": \"\", \"RC_VPN_ENABLE\": \"true\","
                + " \"RC_CHATK\": \"key-1\", \"RC_ABTEST_PAYWALL\": 1, \"RC_CHATMESPERDAY_COUNT\": \"x\"}");
        assertEquals(Arrays.asList("ex", "complete true"), calls);
        assertEquals(7, RemoteConfigUnit.getNativeAdShowCnt(app));
        // A key the document lacks is stored as Firebase answers it (0), not left to the default 5.
        assertEquals(0, RemoteConfigUnit.getNativeAdShowAfterSeconds(app));
        assertEquals(0, RemoteConfigUnit.getChatMesPerDay(app));
        assertEquals("fbad", RemoteConfigUnit.getCurrentADType(app));
        assertTrue(RemoteConfigUnit.getVPNEnable(app));
        // getChatK returns key-1 while default preferences keep RC_CHATK empty; ChatTest stores
        // its key in the "chk" preferences.
        assertEquals("key-1", RemoteConfigUnit.getChatK(app));
        assertEquals("", sp.getString("RC_CHATK", ""));
        assertEquals(1, RemoteConfigUnit.getABTestPaywall(app));
        // RC_PROXYLIST_URL is stored even though the document has no such key.
        assertEquals("http://proxylist.example/list/pr.txt", sp.getString("RC_PROXYLIST_URL", null));
    }

    @Test
    public void failedFetchLeavesDefaults() throws Exception {
        // A missing file makes the fetch fail: only "complete false" is recorded, the getters keep
        // 1, 5 and admob, and no ad id preference is written because "ex" never ran.
        initConfig(new File(app.getFilesDir(), "missing.json").getPath());
        assertEquals(Arrays.asList("complete false"), calls);
        assertEquals(1, RemoteConfigUnit.getNativeAdShowCnt(app));
        assertEquals(5, RemoteConfigUnit.getNativeAdShowAfterSeconds(app));
        assertEquals("admob", RemoteConfigUnit.getCurrentADType(app));
        assertFalse(sp.contains("sp_fbad_inter_organic_unit_id"));
    }

    @Test
    public void adUnitIdPicksCampaignThenMediumThenPromoThenOrganic() throws Exception {
        // The traffic source is stored in preferences as sp_utm_campaign, sp_utm_medium and
        // sp_promo.
        sp.edit().putString("sp_utm_campaign", "spring").putString("sp_utm_medium", "cpc")
                .putString("sp_promo", "p1").apply();
        // Ids are looked up as fbad_inter_ plus utm_campaign_<name>, utm_medium_<name>,
        // promo_<name> or organic; the campaign value " id-spring " comes back trimmed.
        initConfigFrom("{\"fbad_inter_organic\": \"id-organic\", \"fbad_inter_utm_campaign_spring\": \" id-spring \","
                + " \"fbad_inter_utm_medium_cpc\": \"id-cpc\", \"fbad_inter_promo_p1\": \"id-p1\"}");
        assertEquals("id-spring", unitId("fbad", "inter"));
        sp.edit().remove("sp_utm_campaign").apply();
        assertEquals("id-cpc", unitId("fbad", "inter"));
        // With the campaign gone and the medium set to organic, the promo id is used; once the
        // promo is also removed, the organic id is used.
        sp.edit().putString("sp_utm_medium", "organic").apply();
        assertEquals("id-p1", unitId("fbad", "inter"));
        sp.edit().remove("sp_promo").apply();
        assertEquals("id-organic", unitId("fbad", "inter"));
        // Absent admob keys are stored as empty strings, and an empty id makes getADUnitID return
        // the default it was given.
        assertEquals("", sp.getString("sp_admob_inter_organic_unit_id", null));
        assertEquals("default", unitId("admob", "inter"));
    }

    private String unitId(String adType, String sizeType) {
        return ADSIDsFetcher.getADUnitID(app, adType, sizeType, "default");
    }

    @Test
    public void referrerStringSetsTrafficSource() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The store package is installed with a version code, and the referrer service's bind
        // intent resolves to it, so the Install Referrer client finds a store to bind.
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName component = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        // Binding returns this stub, whose overridden c hands back the referrer string; its
        // URL-encoded campaign "spring%20sale" is stored decoded as "spring sale".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ads&utm_medium=cpc&utm_campaign=spring%20sale&promo=p1");
                return details;
            }
        });
        InstallReffersLogic.checkIR(app);
        // Idling runs the posted bind and callback work before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("cpc", sp.getString("sp_utm_medium", ""));
        assertEquals("spring sale", sp.getString("sp_utm_campaign", ""));
        assertEquals("p1", sp.getString("sp_promo", ""));
    }

    @Test
    public void referrerWithoutStoreStoresNothing() {
        // With no store installed, nothing binds and no source is stored.
        InstallReffersLogic.checkIR(app);
        ShadowLooper.idleMainLooper();
        assertFalse(sp.contains("sp_utm_medium"));
    }

    private ADSUnit unit(Activity activity, String type) {
        return new ADSUnit(activity, type, new ADSUnit.OnADListener() {
            public void onAdLoaded() {
                calls.add("loaded");
            }

            public void onAdClosed() {
                calls.add("closed");
            }

            public void onAdFailedToLoad(int errorCode) {
                calls.add("failed " + errorCode);
            }
        });
    }

    @Test
    public void interstitialLoadShowClose() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Both types run the same cycle: a preload is not loaded until the looper idles, show
        // marks it showing, and a close leaves it neither showing nor loaded.
        for (String type : new String[]{ADSUnit.ADTYPE_ADMOB, ADSUnit.ADTYPE_FBAD}) {
            calls.clear();
            ADSUnit unit = unit(activity, type);
            unit.preloadAd();
            assertFalse(unit.isLoaded());
            ShadowLooper.idleMainLooper();
            assertTrue(type, unit.isLoaded());
            unit.showInterstitial();
            assertTrue(unit.isShowing());
            // AdMob's ad is a screen of its own; Audience Network's stand-in closes when idle.
            assertEquals(type.equals(ADSUnit.ADTYPE_ADMOB), AdScreen.follow(controller));
            ShadowLooper.idleMainLooper();
            assertEquals(type, Arrays.asList("loaded", "closed"), calls);
            assertFalse(unit.isShowing());
            assertFalse(unit.isLoaded());
            // Right after a close isTimeToShowAD is false; zeroing onPauseTime gives the next type
            // the same start that resetStatics set.
            assertFalse(ADSUnit.isTimeToShowAD());
            ADSUnit.onPauseTime = 0;
        }
        // Only one load-started, loaded, shown, dismissed sequence is expected, even though two ad
        // types ran.
        assertEquals(Arrays.asList(FirebaseEvents.AD_INTERSTITIAL_LOAD_STARTED, FirebaseEvents.AD_INTERSTITIAL_LOADED,
                FirebaseEvents.AD_INTERSTITIAL_SHOWN, FirebaseEvents.AD_INTERSTITIAL_DISMISSED), eventNames());
    }

    @Test
    public void interstitialWithEmptyIdFails() {
        // NoAdIdsActivity makes both ids empty. AdMob's failure (code 1) comes only after idling,
        // while Audience Network's (-111) is recorded during preload itself, since no idle follows
        // it.
        Activity activity = Robolectric.buildActivity(NoAdIdsActivity.class).setup().get();
        ADSUnit admob = unit(activity, ADSUnit.ADTYPE_ADMOB);
        admob.preloadAd();
        ShadowLooper.idleMainLooper();
        ADSUnit fbad = unit(activity, ADSUnit.ADTYPE_FBAD);
        fbad.preloadAd();
        assertEquals(Arrays.asList("failed 1", "failed -111"), calls);
        assertFalse(admob.isLoaded() || fbad.isLoaded());
        // The second event is the failure, logged with its error code as a parameter.
        Pair<String, Bundle> failed = FirebaseAnalytics.getInstance(app).getEvents().get(1);
        assertEquals(FirebaseEvents.AD_INTERSTITIAL_FAILED, failed.first);
        assertEquals(1, failed.second.getInt(FirebaseEvents.PARAM_ERROR_CODE));
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getEvents()) names.add(event.first);
        return names;
    }

    /** An activity whose interstitial ids (AdMob unit, Audience Network placement) are empty. */
    public static class NoAdIdsActivity extends Activity {
        /**
         * Built once on first use from the base resources' assets, display metrics and
         * configuration.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden, so other lookups of these ids still
                        // return their real values.
                        return id == R.string.bf_unitid || id == R.string.bf_fbad_placement_id ? "" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }
}
