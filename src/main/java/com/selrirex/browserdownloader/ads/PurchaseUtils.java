/*
 * Answers whether the user has paid by reading a boolean stored in default preferences under the
 * MD5 of the product-ID resource. It returns false when no value is stored.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.R;

public class PurchaseUtils {
    /**
     * The subscription whose purchase flag is stored under its MD5.
     */
    public static String getCurrentProductID(Context context) {
        return context.getString(R.string.bp_product_id);
    }

    public static boolean isPurchased(Context context) {
        String key = CryptUtils.md5(getCurrentProductID(context));
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
