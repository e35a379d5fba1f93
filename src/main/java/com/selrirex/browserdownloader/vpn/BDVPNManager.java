/*
 * Routes this app's traffic through a randomly chosen remote VPN server, but only when the device
 * country appears in a remotely configured list. The constructor reads both remote lists and
 * parses them into the static start flag and the server list. startRandomVPN then picks a server,
 * fills its host and port into the bundled config template, and asks the library to start that
 * profile. Library state callbacks update the static connected flag, notify the ChangeListener and
 * drive snackbar messages. An unconnected message that stays current for five seconds turns into a
 * Reconnect prompt.
 */
package com.selrirex.browserdownloader.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.text.TextUtils;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.slvrprojects.slvrlib.utils.DeviceCountry;
import com.slvrprojects.vpnlib.VPNLibManager;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDVPNManager extends VPNLibManager {


    /**
     * Asset holding the connection config template, with the two placeholders below marking where
     * the chosen host and port go.
     */
    private static final String VPN_ASSET = "bdva.txt";
    public static final String VPN_NAME = "Secure VPN Server";
    public static final String VPN_CODE = "VPN";
    private static final String REMOTE_ADDR_LINK = "{server_addr}";
    private static final String REMOTE_PORT_LINK = "{server_port}";

    private final ChangeListener changeListener;

    private ArrayList<String> vpnCountriesList;
    private ArrayList<VPNSimpleItem> vpnSimpleItemList;

    /**
     * Static, so both flags are shared by every instance and are readable through the static
     * getters at the end.
     */
    private static boolean isNeedToStartVPN = false;
    private static boolean isConnected = false;
    /**
     * Text of the last progress snackbar, shown again in the Reconnect prompt.
     */
    private String lastSnackbarMessage = "";

    /**
     * Both are created lazily by showSnackbarMessage and then reused, so removeCallbacks can
     * cancel a pending prompt.
     */
    private Handler messageWaitHandler = null;
    private Runnable messageWaitRunnable = null;

    public interface ChangeListener {
        void updateState(String state, boolean isConnected);
    }

    private static class VPNSimpleItem {

        protected String vpnHost;
        protected int vpnPort;

        public VPNSimpleItem(String host, int port) {
            vpnHost = host;
            vpnPort = port;
        }

    }

    /**
     * Order matters: the lists must exist before preInit, which may replace them with parsed
     * remote data, and any configs held by the library are cleared first.
     */
    public BDVPNManager(Activity act, ChangeListener listener) {
        super(act);
        changeListener = listener;
        vpnCountriesList = new ArrayList<>();
        vpnSimpleItemList = new ArrayList<>();
        clearVPNConfigs();
        preInit(act);
    }

    /**
     * An empty server list makes nextInt throw IllegalArgumentException, which startRandomVPN
     * catches, so no connection is started.
     */
    private VPNSimpleItem getRandomVPN() {
        Random rand = new Random();
        int index = rand.nextInt(vpnSimpleItemList.size());
        return vpnSimpleItemList.get(index);
    }

    /**
     * Reads the template line by line and replaces every placeholder, so "remote {server_addr}
     * {server_port}" with host h and port 1194 becomes "remote h 1194". The result is buffered in
     * memory and returned as a fresh reader. Returns null if the asset cannot be read.
     */
    protected BufferedReader loadVPNConfig(Context context, String vpnHost, int vpnPort) {
        AssetManager am = context.getAssets();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(am.open(VPN_ASSET)));
            StringBuilder configText = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replace(REMOTE_ADDR_LINK, vpnHost);
                line = line.replace(REMOTE_PORT_LINK, "" + vpnPort);
                configText.append(line).append("\n");
            }
            in.close();
            return new BufferedReader(new StringReader(configText.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initVPN(Activity act, VPNSimpleItem item) {
        // The profile id is the MD5 of host and port joined, such as "h1194", so the same server
        // always gets the same id. The config is registered under that id before startVPN asks for
        // it.
        String profileId = CryptUtils.md5(item.vpnHost + item.vpnPort);
        addSelectedApp(act.getPackageName());
        addProfileConfig(profileId, loadVPNConfig(act, item.vpnHost, item.vpnPort));
        startVPN(profileId);
    }

    private void showStopSnackbarMessage(Activity act) {
        SnackbarManager.show(
                Snackbar.with(act.getApplicationContext())
                        .type(SnackbarType.MULTI_LINE)
                        .text("Stopping secure connection...")
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT), act);
    }

    /**
     * Offers a Reconnect action that stops the current tunnel and starts again on a freshly chosen
     * random server.
     */
    private void showReconnectMessage(Activity act) {
        SnackbarManager.show(
            Snackbar.with(act.getApplicationContext()) // context
                    .type(SnackbarType.MULTI_LINE)
                    .text(lastSnackbarMessage)
                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                    .actionLabel("Reconnect")
                    .actionListener(snackbar -> {
                        stopVPN();
                        startRandomVPN(act);
                    }), act);
    }

    private void showSnackbarMessage(final Activity act, String msg, boolean isConnected) {
        // Empty messages are ignored entirely, so they neither show a snackbar nor reset the
        // reconnect timer.
        if (!TextUtils.isEmpty(msg)) {
            Snackbar.SnackbarDuration duration = Snackbar.SnackbarDuration.LENGTH_INDEFINITE;
            // Cuts anything after a SUCCESS prefix, so "SUCCESS remote" is shown as "SUCCESS".
            if (msg.startsWith("SUCCESS")) {
                msg = msg.substring(0,7);
            }
            String msgToShow;
            if (isConnected) {
                msgToShow = "Connection is secured now" + '\n' + msg;
                duration = Snackbar.SnackbarDuration.LENGTH_SHORT;
            } else {
                msgToShow = "Establishing secure connection..." + '\n' + msg;
            }
            SnackbarManager.show(
                    Snackbar.with(act.getApplicationContext()) // context
                            .type(SnackbarType.MULTI_LINE)
                            .text(msgToShow)
                            .duration(duration)
                            .actionLabel("Close")
                            .actionListener(Snackbar::dismiss), act);
            lastSnackbarMessage = msgToShow;
            if (messageWaitHandler == null) {
                messageWaitHandler = new Handler(act.getMainLooper());
            }
            if (messageWaitRunnable == null) {
                messageWaitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The activity last passed to startRandomVPN, onResume or onPause.
                        showReconnectMessage(activity);
                    }
                };
            }
            // Any new message cancels the pending prompt. Only unconnected messages start a new
            // five-second wait, so the prompt appears only after five seconds with no further
            // message, and a connected message stops it.
            messageWaitHandler.removeCallbacks(messageWaitRunnable);
            if (!isConnected) {
                messageWaitHandler.postDelayed(messageWaitRunnable, 5000);
            }
        }
    }

    /**
     * Replaces the library listener each time it is called, so callbacks always use the activity
     * passed most recently.
     */
    private void setListener(Activity act) {
        setLibManagerListener(new VPNLibManagerListener() {
            @Override
            public void setConnectedVPN(String uuid) {

            }

            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                // State strings other than "CONNECTED" clear the static connected flag.
                isConnected = TextUtils.equals(state, "CONNECTED");
                if (changeListener != null) {
                    // Errors thrown by the listener are logged so they cannot stop the snackbar
                    // update below.
                    try {
                        changeListener.updateState(state, isConnected);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // "NOPROCESS" states update the flag and listener but show no message.
                if (!state.equals("NOPROCESS")) {
                    String msg = logmessage.replace(",", " ");
                    msg = msg.trim();
                    // An empty log message falls back to the localized state text, or to the raw
                    // state name when no localized text exists.
                    if (msg.equals("")) {
                        int resid = VpnStatus.getLocalizedState(state);
                        if (resid != R.string.unknown_state)
                            msg = act.getString(resid);
                        else
                            msg = state;
                    }
                    final String displayMessage = msg;
                    // Snackbars are shown on the UI thread and only when the activity is a
                    // BrowserActivity.
                    act.runOnUiThread(() -> {
                        if (act instanceof BrowserActivity) {
                            try {
                                showSnackbarMessage(act, displayMessage, isConnected);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void updateByteCount(long in, long out, long diffIn, long diffOut) {

            }
        });
    }

    /**
     * Expects an object whose "list" array holds country codes. Empty or unreadable entries are
     * skipped, but a missing "list" array throws.
     */
    private ArrayList<String> parseCountries(String response) throws JSONException {
        ArrayList<String> result = new ArrayList<>();
        JSONObject jObject  = new JSONObject(response);
        JSONArray ipsList = jObject.getJSONArray("list");
        for (int i = 0; i < ipsList.length(); i++) {
            try {
                String ip = ipsList.getString(i);
                if (!TextUtils.isEmpty(ip)) {
                    result.add(ip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps only entries with a non-empty host and a positive port, trimming the host. Malformed
     * entries are logged and skipped.
     */
    private ArrayList<VPNSimpleItem> parseVPNs(String response) throws JSONException {
        ArrayList<VPNSimpleItem> result = new ArrayList<>();
        JSONObject jObject  = new JSONObject(response);
        JSONArray ipsList = jObject.getJSONArray("list");
        for (int i = 0; i < ipsList.length(); i++) {
            try {
                JSONObject obj = ipsList.getJSONObject(i);
                String host = obj.getString("host");
                int port = obj.getInt("port");
                if (!TextUtils.isEmpty(host) && port > 0) {
                    result.add(new VPNSimpleItem(host.trim(), port));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void checkCountryAndInit(Activity act, String sCountries, String sVPNsList) throws JSONException {
        String countryCode = DeviceCountry.getDeviceCountryCode(act);
        // Cleared first so a parse failure leaves VPN start disabled. If the server list fails
        // after a country match, the flag stays true with the earlier, possibly empty, server
        // list.
        isNeedToStartVPN = false;
        // Curly closing quotes in the remote strings are turned into ASCII quotes so the JSON
        // parses.
        sCountries = sCountries.replace("”", "\"");
        sVPNsList = sVPNsList.replace("”", "\"");
        vpnCountriesList = parseCountries(sCountries);
        isNeedToStartVPN = vpnCountriesList.contains(countryCode);
        vpnSimpleItemList = parseVPNs(sVPNsList);
    }

    private void preInit(Activity act) {
        String vpnCountries = RemoteConfigUnit.getVPNCountries(act);
        String vpnSimpleList = RemoteConfigUnit.getVPNSimpleList(act);
        // Both lists are lowercased, so country entries are matched against the device code in
        // lowercase form.
        vpnCountries = vpnCountries.toLowerCase();
        vpnSimpleList = vpnSimpleList.toLowerCase();
        // The listener is set before the empty check, so state callbacks are handled even when the
        // VPN is never enabled.
        setListener(act);
        if (TextUtils.isEmpty(vpnCountries) || TextUtils.isEmpty(vpnSimpleList)) {
            return;
        }
        try {
            checkCountryAndInit(act, vpnCountries, vpnSimpleList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRandomVPN(Activity act) {
        // Stored first because the delayed Reconnect prompt and stopVPN use this activity.
        activity = act;
        setListener(act);
        try {
            if (!isNeedToStartVPN) {
                return;
            }
            VPNSimpleItem item = getRandomVPN();
            if (item != null) {
                initVPN(act, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopVPN() {
        super.stopVPN();
        // Shows a stop notice when a connection was up, otherwise removes whatever snackbar is
        // showing.
        if (isConnected) {
            showStopSnackbarMessage(activity);
        } else {
            SnackbarManager.dismiss();
        }
    }

    @Override
    public void onResume(Activity act) {
        // Activity and listener are refreshed before the library resumes, so any state it reports
        // reaches the new activity.
        activity = act;
        setListener(act);
        super.onResume(act);
    }

    @Override
    public void onPause(Activity act) {
        activity = act;
        super.onPause(act);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public static boolean isIsNeedToStartVPN() {
        return isNeedToStartVPN;
    }

    public static boolean isIsConnected() {
        return isConnected;
    }

}
