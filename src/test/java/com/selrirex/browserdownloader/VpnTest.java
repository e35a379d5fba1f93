/*
 * Robolectric tests of BDVPNManager, run through BrowserActivity and a recording subclass. Each
 * test first sets the remote-config preferences (enable flag, country list, server list) and the
 * telephony network country. It then starts the manager and advances the main looper in simulated
 * time. The Manager subclass captures each reported state and the config text that gets loaded, so
 * a test can check which server was picked, or that none was. Snackbars are found by walking the
 * window's view tree, and their message and action labels are compared with the expected texts,
 * including the five-second reconnect prompt.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.vpn.BDVPNManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private static final String COUNTRIES = "{\"list\":[\"AT\",\"DE\"]}";
    private static final String SERVERS = "{\"list\":[{\"host\":\" 10.0.2.2 \",\"port\":1194},{\"host\":\"10.0.2.3\",\"port\":1195}]}";

    /** Records the states and the config the manager loads; dropConfig makes the config unreadable. */
    static class Manager extends BDVPNManager {
        /**
         * Filled by the callback passed to super, which appends every state string the manager
         * reports, in order.
         */
        final List<String> states;
        String config;
        boolean dropConfig;

        Manager(Activity act, List<String> states) {
            // The lambda captures the constructor argument, not the field, because fields cannot
            // be read before super returns.
            super(act, (state, isConnected) -> states.add(state));
            this.states = states;
        }

        @Override
        protected BufferedReader loadVPNConfig(Context context, String vpnHost, int vpnPort) {
            // Reads the whole config from the manager's own reader into one string; lines() drops
            // line endings, so lines are rejoined with "\n". The field stays null when no config
            // is loaded, which the no-server and other-country checks rely on.
            config = super.loadVPNConfig(context, vpnHost, vpnPort).lines().collect(Collectors.joining("\n"));
            // A null reader leaves the manager unable to connect, which the reconnect test uses to
            // keep it unconnected.
            return dropConfig ? null : new BufferedReader(new StringReader(config));
        }
    }

    private static void setRemoteConfig(boolean enable, String countries, String servers) {
        // commit() writes synchronously, so the values are in place before the activity or manager
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("RC_VPN_ENABLE", enable).putString("RC_VPN_COUNTRIES", countries)
                .putString("RC_VPN_SIMPLELIST", servers).commit();
    }

    private static void setCountry(Activity activity, String country) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
    }

    private static BrowserActivity browser(boolean vpnEnable) {
        setRemoteConfig(vpnEnable, COUNTRIES, SERVERS);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class);
        // The country is set on the unstarted activity, so onCreate in setup() already sees "de".
        // The list holds "DE", so the tests expect case to be ignored.
        setCountry(controller.get(), "de");
        return controller.setup().get();
    }

    private static void idleUntil(BooleanSupplier done) {
        // At most 100 steps of 100 ms, so a condition gets 10 s of simulated time before the
        // assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The newest snackbar in the activity's views. */
    private static Snackbar snackbar(Activity activity) {
        // Breadth-first walk from the decor view. Each Snackbar met overwrites the last, so the
        // one reached last is taken as the newest.
        Snackbar found = null;
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof Snackbar) {
                found = (Snackbar) view;
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    private static String text(Snackbar snackbar, int id) {
        return ((TextView) snackbar.findViewById(id)).getText().toString();
    }

    @Test
    public void browserStartsVpnAndShowsItsStates() {
        BrowserActivity activity = browser(true);
        // Runs the posted work that shows the first snackbar.
        ShadowLooper.idleMainLooper();
        assertTrue(text(snackbar(activity), com.nispok.snackbar.R.id.sb__text).startsWith("Establishing secure connection...\n"));
        // The test expects the activity title to follow the VPN state.
        idleUntil(() -> "CONNECTED".contentEquals(activity.getTitle()));
        assertEquals("Connection is secured now\nSUCCESS", text(snackbar(activity), com.nispok.snackbar.R.id.sb__text));
    }

    @Test
    public void startsAListedServerOnlyInAListedCountry() {
        BrowserActivity activity = browser(false);
        Manager manager = new Manager(activity, new ArrayList<>());
        manager.startRandomVPN(activity);
        // (?s) lets .* span newlines, so the config only has to contain a "remote" line naming one
        // of the two listed servers, with the host trimmed.
        assertTrue(manager.config, manager.config.matches("(?s).*\nremote (10\\.0\\.2\\.2 1194|10\\.0\\.2\\.3 1195)\n.*"));
        idleUntil(() -> manager.states.contains("CONNECTED"));

        // "fr" is not in the country list, so no config should be loaded and config stays null.
        setCountry(activity, "fr");
        Manager otherCountry = new Manager(activity, new ArrayList<>());
        otherCountry.startRandomVPN(activity);
        assertNull(otherCountry.config);

        setCountry(activity, "de");
        // None of the three entries is usable: the first has no host, the second an empty host and
        // the third port 0. So no server should be picked.
        setRemoteConfig(false, COUNTRIES, "{\"list\":[{\"port\":1194},{\"host\":\"\",\"port\":1194},{\"host\":\"10.0.2.2\",\"port\":0}]}");
        Manager noServer = new Manager(activity, new ArrayList<>());
        noServer.startRandomVPN(activity);
        assertNull(noServer.config);
    }

    @Test
    public void promptsToReconnectAfterFiveSecondsWithoutUpdate() {
        BrowserActivity activity = browser(false);
        Manager manager = new Manager(activity, new ArrayList<>());
        manager.dropConfig = true;
        manager.startRandomVPN(activity);
        // The state (and its 5 s timer) comes first; the snackbar's frames then move the clock on.
        long stateTime = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper();
        String message = text(snackbar(activity), com.nispok.snackbar.R.id.sb__text);
        assertTrue(message.startsWith("Establishing secure connection...\n"));
        // Moves the clock to 4900 ms after the state was set, 100 ms short of the 5 s timer, so
        // the snackbar still shows "Close". For example, if the snackbar frames already took 300
        // ms, this idles 4600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stateTime + 4900 - SystemClock.uptimeMillis()));
        assertEquals("Close", text(snackbar(activity), com.nispok.snackbar.R.id.sb__action));
        // Another 200 ms puts the clock at 5100 ms, past the timer, so the prompt appears with the
        // same message and a "Reconnect" action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Snackbar prompt = snackbar(activity);
        assertEquals(message, text(prompt, com.nispok.snackbar.R.id.sb__text));
        assertEquals("Reconnect", text(prompt, com.nispok.snackbar.R.id.sb__action));

        // A later unconnected state, with another browser in front, prompts on that browser.
        BrowserActivity other = browser(false);
        // From here on, the manager's prompts are expected on the other browser.
        manager.onResume(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        prompt = snackbar(other);
        assertEquals("Reconnect", text(prompt, com.nispok.snackbar.R.id.sb__action));

        // Lets the next config load succeed, so the Reconnect click below can reach CONNECTED.
        manager.dropConfig = false;
        prompt.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        idleUntil(() -> manager.states.contains("CONNECTED"));
    }

    @Test
    public void stoppingAConnectedVpnSaysSo() {
        BrowserActivity activity = browser(false);
        Manager manager = new Manager(activity, new ArrayList<>());
        manager.startRandomVPN(activity);
        idleUntil(() -> manager.states.contains("CONNECTED"));
        manager.stopVPN();
        ShadowLooper.idleMainLooper();
        // After stopVPN the last reported state is expected to be NOPROCESS.
        assertEquals("NOPROCESS", manager.states.get(manager.states.size() - 1));
        assertEquals("Stopping secure connection...", text(snackbar(activity), com.nispok.snackbar.R.id.sb__text));
    }
}
