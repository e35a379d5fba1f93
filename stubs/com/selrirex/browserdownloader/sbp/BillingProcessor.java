// Stand-in for the billing service: it initialises, reports a plain price for each of the app's
// product ids, and answers every subscribe unpaid through onBillingError. No payment can be made
// through it; answers arrive on the main looper, as the billing service's do.
package com.selrirex.browserdownloader.sbp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selrirex.browserdownloader.R;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final IBillingHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void initialize() {
        mainHandler.post(handler::onBillingInitialized);
    }

    public void getPurchaseListingDetails(final String sku) {
        final String price;
        // Prices are fixed texts here, where the billing service looks each one up in the store.
        if (sku.equals(context.getString(R.string.bp_product_id))) {
            price = "$4.99";
        } else if (sku.equals(context.getString(R.string.bp_product_id_3month))) {
            price = "$19.99";
        } else if (sku.equals(context.getString(R.string.bp_product_id_12month))) {
            price = "$49.99";
        } else {
            mainHandler.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    new IllegalArgumentException("Unknown product " + sku)));
            return;
        }
        mainHandler.post(() -> {
            handler.onInitSKUPrices(new MBSKUDetails(sku, price));
            handler.onInitSKUPrices(sku, price);
        });
    }

    /**
     * No purchase screen opens and the activity is unused; each call ends as cancelled, where the
     * billing service starts the payment flow.
     */
    public void subscribe(Activity activity, final String sku) {
        mainHandler.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED,
                new IllegalStateException("No payment was made for " + sku)));
    }

    public static class MBSKUDetails {
        public final String productId;
        public final String priceText;

        public MBSKUDetails(String productId, String priceText) {
            this.productId = productId;
            this.priceText = priceText;
        }
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();

        void onInitSKUPrices(MBSKUDetails skuDetails);

        void onInitSKUPrices(String sku, String price);
    }
}
