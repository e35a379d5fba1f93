/*
 * Shows short toasts from either a string resource id or ready text; the id form resolves through
 * the context.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.widget.Toast;

public class BDToast {
    public static void show(Context context, int stringResId) {
        show(context, context.getString(stringResId));
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
