package com.selrirex.browserdownloader.ads;

import android.content.Context;

import com.selrirex.browserdownloader.R;

public class PurchaseUtils {
    /**
     * The subscription whose purchase flag is stored under its MD5.
     */
    public static String getCurrentProductID(Context context) {
        return context.getString(R.string.bp_product_id);
    }
}
