// Stand-in for the VPN library's status texts (a VPN device this machine lacks): a state name to the app's string resource.
package de.blinkt.openvpn.core;

import com.selrirex.browserdownloader.R;

public class VpnStatus {

    public static int getLocalizedState(String state) {
        switch (state) {
            case "RESOLVE": return R.string.state_resolve;
            case "WAIT": return R.string.state_wait;
            case "AUTH": return R.string.state_auth;
            case "GET_CONFIG": return R.string.state_get_config;
            case "ASSIGN_IP": return R.string.state_assign_ip;
            case "ADD_ROUTES": return R.string.state_add_routes;
            case "CONNECTED": return R.string.state_connected;
            case "EXITING": return R.string.state_exiting;
            case "NOPROCESS": return R.string.state_noprocess;
            default: return R.string.unknown_state;
        }
    }
}
