// Stand-in for the VPN library's manager (a VPN connection, a device this machine lacks): keeps the selected
// apps and profile configs; startVPN reports to the listener, posted to the main looper one after another, the
// states a client passes through up to "CONNECTED" (the config's remote host and port in its log message), or an
// error state when the profile has no config; stopVPN reports "NOPROCESS". It opens no connection.
package com.slvrprojects.vpnlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class VPNLibManager {

    private static final long STATE_STEP_MS = 400;
    private static final String[] CONNECT_STATES = {"RESOLVE", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED"};
    private static final ConnectionStatus[] CONNECT_LEVELS = {ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_CONNECTED};

    private static Class<?> notificationActivityClass;

    protected Activity activity;
    private VPNLibManagerListener libManagerListener;
    private final ArrayList<String> selectedApps = new ArrayList<>();
    private final HashMap<String, String> profileConfigs = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable lastReport;
    private boolean paused = false;

    public interface VPNLibManagerListener {
        void setConnectedVPN(String uuid);
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public VPNLibManager(Activity act) {
        activity = act;
    }

    public static void setNotificationActivityClass(Class<?> activityClass) {
        notificationActivityClass = activityClass;
    }

    public void setLibManagerListener(VPNLibManagerListener listener) {
        libManagerListener = listener;
    }

    public void clearVPNConfigs() {
        selectedApps.clear();
        profileConfigs.clear();
    }

    public void addSelectedApp(String packageName) {
        if (!selectedApps.contains(packageName)) {
            selectedApps.add(packageName);
        }
    }

    public void addProfileConfig(String profileId, BufferedReader config) {
        profileConfigs.remove(profileId);
        if (config == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        try {
            String line;
            while ((line = config.readLine()) != null) {
                text.append(line).append('\n');
            }
            profileConfigs.put(profileId, text.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startVPN(String profileId) {
        handler.removeCallbacksAndMessages(null);
        String remote = null;
        String config = profileConfigs.get(profileId);
        for (String line : config == null ? new String[0] : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                remote = words[1] + "," + (words.length > 2 ? words[2] : "1194");
                break;
            }
        }
        if (remote == null) {
            report(0, "EXITING", "ERROR,no config for profile " + profileId, ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        // Timed reports replace the live progress the library sends from its VPN process: the
        // seven states land at 0, 400 and so on up to 2400 ms, and setConnectedVPN, posted at that
        // same 2400 ms after the CONNECTED report, runs just after it.
        for (int i = 0; i < CONNECT_STATES.length; i++) {
            boolean last = i == CONNECT_STATES.length - 1;
            report(i * STATE_STEP_MS, CONNECT_STATES[i], last ? "SUCCESS,," + remote : "", CONNECT_LEVELS[i]);
        }
        handler.postDelayed(() -> {
            if (libManagerListener != null) {
                libManagerListener.setConnectedVPN(profileId);
            }
        }, (CONNECT_STATES.length - 1) * STATE_STEP_MS);
    }

    public void stopVPN() {
        handler.removeCallbacksAndMessages(null);
        report(0, "NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private void report(long delay, String state, String logmessage, ConnectionStatus level) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastReport = this;
                if (libManagerListener != null && !paused) {
                    libManagerListener.updateState(state, logmessage, VpnStatus.getLocalizedState(state), level);
                }
            }
        }, delay);
    }

    public void onResume(Activity act) {
        activity = act;
        paused = false;
        if (lastReport != null) {
            lastReport.run();
        }
    }

    public void onPause(Activity act) {
        activity = act;
        paused = true;
    }

    public void onStop() {
        paused = true;
    }
}
