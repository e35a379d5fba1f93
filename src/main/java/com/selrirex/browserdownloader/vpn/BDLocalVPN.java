/*
 * Placeholder local VPN controller whose static start and stop entry points take an activity or
 * context and currently do nothing.
 */
package com.selrirex.browserdownloader.vpn;

import android.app.Activity;
import android.content.Context;

public class BDLocalVPN {

    private static boolean isNeedToStart = false;
    private static boolean isInited = false;

    public static void prepareAndStartLocalVPN(final Activity act, int code) {
    }

    public static void startLocalVPN(final Context context) {
    }

    public static void stopLocalVPN(Context context) {
    }
}
