/*
 * Shows a subscription paywall and wires it to a billing processor. onCreate reads a remote A/B
 * value once and chooses between a single weekly-product layout (value 0) and a three-product
 * selectable layout (any other value). Both layouts call initBP after setContentView. When billing
 * reports ready, the activity requests listing details for one or three product IDs, and the price
 * callbacks rewrite the matching labels on the UI thread. A buy tap either passes the chosen
 * product ID to IntentUnit and closes, when price extras arrived with the launch intent, or starts
 * the subscription directly once billing is ready.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.sbp.BillingProcessor;

public class PurchaseNewActivity extends BaseActivity {

    private static final String TAG = PurchaseNewActivity.class.getSimpleName();

    /**
     * Null until initBP runs from one of the two layout setups called by onCreate. The buy
     * handlers call subscribe on it, and the billing callbacks use it to request listing details.
     */
    protected BillingProcessor mBP;
    /**
     * 0 selects the single-product layout and any other value the three-product one.
     * onInitSKUPrices only updates labels for 0 and 1, so any other value shows the three-product
     * layout with only its intent-supplied or placeholder prices.
     */
    protected long cABTestPaywall = 0;
    /**
     * Written by the billing callbacks: true on initialization, false on error. Read by the
     * buy-button handlers to choose between calling subscribe and showing the "Billing not
     * initialized." toast.
     */
    protected boolean isReadyForPurchase = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation, and the billing callbacks compare against this stored value. The
        // requested SKUs and the labels they write therefore always match the layout chosen here.
        cABTestPaywall = RemoteConfigUnit.getABTestPaywall(this);
        if (cABTestPaywall == 0) {
            initUINew3();
        } else {
            initUINew2();
        }

    }


    /**
     * Marks the purchase locally and closes the paywall. The preference key is the MD5 of the ID
     * that PurchaseUtils reports as current for this context, not the productID argument. apply()
     * updates the in-memory preferences at once and writes to disk in the background, so readers
     * in this process see the flag immediately.
     */
    protected void productPurchased(final String productID) {
        String itemPurchased = CryptUtils.md5(PurchaseUtils.getCurrentProductID(this));
        SharedPreferences.Editor sharedPre = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPre.putBoolean(itemPurchased, true);
        sharedPre.apply();

        finish();
    }

    /**
     * Must run after setContentView, because onInitSKUPrices looks up label views in the current
     * layout. Both initUINew2 and initUINew3 keep that order.
     */
    protected void initBP() {

        mBP = new BillingProcessor(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(final String productId) {
                Log.d(TAG, "BillingProcessor onProductPurchased + " + productId);
                // runOnUiThread runs the work on the main thread, either immediately or by posting
                // it. This keeps the preference write and finish() on the main thread whichever
                // thread delivers the billing callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productPurchased(productId);
                    }
                });

            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.d("GET_REMOVE_ADS", "BillingProcessor Start");

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.d(TAG, "BillingProcessor onBillingError + " + errorCode);

                // Clearing readiness makes later buy taps show the toast instead of calling
                // subscribe.
                isReadyForPurchase = false;

            }

            @Override
            public void onBillingInitialized() {
                Log.d(TAG, "BillingProcessor onBillingInitialized");

                isReadyForPurchase = true;

                // By default all three product IDs are requested for the three-product layout.
                String[] list = new String[] {getString(R.string.bp_product_id), getString(R.string.bp_product_id_3month), getString(R.string.bp_product_id_12month)};
                // With value 0 only the weekly ID is requested, matching the single price label in
                // activity_purchase_new3. For example, 0 gives one request and 1 gives three.
                if(cABTestPaywall == 0) {
                    list = new String[] {getString(R.string.bp_product_id)};
                }
                for(String sku : list){
                    // Prices are shown by the two-string onInitSKUPrices below, which matches the
                    // SKU against the same three resource IDs.
                    mBP.getPurchaseListingDetails(sku);
                }
            }

            // This overload is empty; only the (sku, price) overload changes the UI.
            @Override
            public void onInitSKUPrices(BillingProcessor.MBSKUDetails skuDetails) {
            }

            // Routes a fetched price to the label for its product in the current layout. Example:
            // with cABTestPaywall 1, sku equal to bp_product_id_12month and price "29.99",
            // pw2_year_txt gets the pw2_year_txt template with every "XX" replaced by "29.99".
            @Override
            public void onInitSKUPrices(final String sku, final String price) {
                Log.d(TAG, "BillingProcessor onInitSKUPrices + " + sku + "=" + price);

                final String bpFree = getString(R.string.bp_product_id);
                final String bpProductID3Month = getString(R.string.bp_product_id_3month);
                final String bpProductID12Month = getString(R.string.bp_product_id_12month);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Value 1 means the three-product layout is showing, so its pw2 view IDs
                        // exist in the current content view.
                        if(cABTestPaywall == 1) {

                            if (bpFree.equals(sku)) {
                                TextView tvWeekPrice = (TextView) findViewById(R.id.pw2_week_txt2);
                                tvWeekPrice.setText(getString(R.string.pw2_week_txt2).replace("XX", price));
                            }
                            if (bpProductID3Month.equals(sku)) {
                                TextView tvMonthPrice = (TextView) findViewById(R.id.pw2_month_txt);
                                tvMonthPrice.setText(getString(R.string.pw2_month_txt).replace("XX", price));
                            }
                            if (bpProductID12Month.equals(sku)) {
                                TextView tvYearPrice = (TextView) findViewById(R.id.pw2_year_txt);
                                tvYearPrice.setText(getString(R.string.pw2_year_txt).replace("XX", price));
                            }

                        }
                        else if(cABTestPaywall == 0) {
                            if (bpFree.equals(sku)) {
                                TextView tvWeekPrice = (TextView) findViewById(R.id.pw3_week_txt2);
                                tvWeekPrice.setText(getString(R.string.pw3_week_txt2).replace("XX", price));
                                tvWeekPrice.invalidate();
                            }
                        }


                    }
                });

            }
        });

        mBP.initialize();
    }

    /**
     * Sets up the single weekly-product layout. The close button clears the purchase-clicked flag
     * before finishing, and the price label starts from the intent extra or a placeholder until a
     * fetched price replaces it.
     */
    protected void initUINew3() {
        setContentView(R.layout.activity_purchase_new3);

        initBP();

        ImageButton cb = (ImageButton) findViewById(R.id.close_btn);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setPurchaseClicked(false);
                finish();
            }
        });

        final String currentSID1 = getString(R.string.bp_product_id);

        final TextView pw2_week_txt = (TextView) findViewById(R.id.pw3_week_txt);
        final TextView pw2_week_txt2 = (TextView) findViewById(R.id.pw3_week_txt2);

        Intent incomingIntent = getIntent();
        boolean isFromMainActivity = false;
        // "..." is shown until either the launch intent or a billing price callback supplies a
        // price.
        String currentBP_FREE_COST = "...";

        // The presence of this extra alone marks the launch as coming from the main activity,
        // which changes what the buy button does.
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_FREE_COST")){
            currentBP_FREE_COST = incomingIntent.getStringExtra("currentBP_FREE_COST");
            isFromMainActivity = true;
        }


        String freeDesc2 = getString(R.string.pw3_week_txt2);


        // String.replace substitutes every "XX" in the template, not just the first.
        freeDesc2 = freeDesc2.replace("XX", currentBP_FREE_COST);


        pw2_week_txt2.setText(freeDesc2);


        // Captured by the anonymous listener below, which Java only allows for effectively final
        // locals.
        final boolean finalIsFromMainActivity = isFromMainActivity;

        LinearLayout pw2buyBtn = (LinearLayout) findViewById(R.id.btnSubscribe);
        pw2buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With price extras present, no purchase starts here. The weekly ID is handed to
                // IntentUnit and the paywall closes.
                if(finalIsFromMainActivity) {
                    IntentUnit.setSubscribeClicked(currentSID1);
                    finish();
                }
                else {
                    // Otherwise the subscription starts here, but only after billing has reported
                    // initialized.
                    if(isReadyForPurchase) {
                        mBP.subscribe(PurchaseNewActivity.this, currentSID1);
                    }
                    else {
                        BDToast.show(PurchaseNewActivity.this, "Billing not initialized.");
                    }
                }
            }
        });

    }


    /**
     * Sets up the three-product layout, where tapping a tile selects its product and the buy
     * button acts on the current selection. Prices come from intent extras first and are later
     * overwritten by billing price callbacks.
     */
    protected void initUINew2() {
        setContentView(R.layout.activity_purchase_new2);

        initBP();

        ImageButton cb = (ImageButton) findViewById(R.id.close_btn);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setPurchaseClicked(false);
                finish();
            }
        });

        // A one-element array holds the selection because anonymous listeners cannot assign a
        // captured local but can change an array slot. It starts at the weekly product, so buying
        // without tapping a tile uses that ID.
        final String[] currentSID = new String[] {getString(R.string.bp_product_id)};
        final String bp_product_id_free = currentSID[0];
        final String bp_product_id_3month = getString(R.string.bp_product_id_3month);
        final String bp_product_id_12month = getString(R.string.bp_product_id_12month);

        final LinearLayout llStartWeek = (LinearLayout) findViewById(R.id.llStartWeek);
        final LinearLayout llStartMonth = (LinearLayout) findViewById(R.id.llStartMonth);
        final LinearLayout llStartYear = (LinearLayout) findViewById(R.id.llStartYear);

        final TextView pw2_week_txt = (TextView) findViewById(R.id.pw2_week_txt);
        final TextView pw2_week_txt2 = (TextView) findViewById(R.id.pw2_week_txt2);

        final TextView pw2_month_txt = (TextView) findViewById(R.id.pw2_month_txt);
        final TextView pw2_month_txt2 = (TextView) findViewById(R.id.pw2_month_txt2);

        final TextView pw2_year_txt = (TextView) findViewById(R.id.pw2_year_txt);
        final TextView pw2_year_txt2 = (TextView) findViewById(R.id.pw2_year_txt2);




        Intent incomingIntent = getIntent();
        boolean isFromMainActivity = false;
        String currentBP_FREE_COST = "...";
        String currentBP_3MONTH_COST = "...";
        String currentBP_12MONTH_COST = "...";


        // Any one of the three extras sets isFromMainActivity. For example, if only the 12-month
        // extra is present, the week and month labels keep "..." and the buy button still hands
        // off through IntentUnit.
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_FREE_COST")){
            currentBP_FREE_COST = incomingIntent.getStringExtra("currentBP_FREE_COST");
            isFromMainActivity = true;
        }
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_3MONTH_COST")){
            currentBP_3MONTH_COST = incomingIntent.getStringExtra("currentBP_3MONTH_COST");
            isFromMainActivity = true;
        }
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_12MONTH_COST")){
            currentBP_12MONTH_COST = incomingIntent.getStringExtra("currentBP_12MONTH_COST");
            isFromMainActivity = true;
        }

        String freeDesc2 = getString(R.string.pw2_week_txt2);
        String startMonthDesc2 = getString(R.string.pw2_month_txt);
        String startYearDesc2 = getString(R.string.pw2_year_txt);


        freeDesc2 = freeDesc2.replace("XX", currentBP_FREE_COST);
        startMonthDesc2 = startMonthDesc2.replace("XX", currentBP_3MONTH_COST);
        startYearDesc2 = startYearDesc2.replace("XX", currentBP_12MONTH_COST);

        pw2_week_txt2.setText(freeDesc2);
        pw2_month_txt.setText(startMonthDesc2);
        pw2_year_txt.setText(startYearDesc2);


        // Each tile listener sets the selection and restyles all three tiles. The chosen tile gets
        // white text and pw2_btn_bg, and the other two get gray_700 text and pw2_btn_bgs, so
        // exactly one tile looks selected after any tap.
        llStartWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSID[0] = bp_product_id_free;

                pw2_week_txt.setTextColor(getResources().getColor(R.color.white));
                pw2_week_txt2.setTextColor(getResources().getColor(R.color.white));
                pw2_month_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_month_txt2.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_year_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_year_txt2.setTextColor(getResources().getColor(R.color.gray_700));

                llStartWeek.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bg));
                llStartMonth.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));
                llStartYear.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));



            }
        });
        // Same restyling as the week tile, with the 3-month tile highlighted.
        llStartMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSID[0] = bp_product_id_3month;

                pw2_week_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_week_txt2.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_month_txt.setTextColor(getResources().getColor(R.color.white));
                pw2_month_txt2.setTextColor(getResources().getColor(R.color.white));
                pw2_year_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_year_txt2.setTextColor(getResources().getColor(R.color.gray_700));

                llStartWeek.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));
                llStartMonth.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bg));
                llStartYear.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));

            }
        });
        // Same restyling, with the 12-month tile highlighted.
        llStartYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSID[0] = bp_product_id_12month;

                pw2_week_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_week_txt2.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_month_txt.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_month_txt2.setTextColor(getResources().getColor(R.color.gray_700));
                pw2_year_txt.setTextColor(getResources().getColor(R.color.white));
                pw2_year_txt2.setTextColor(getResources().getColor(R.color.white));

                llStartWeek.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));
                llStartMonth.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bgs));
                llStartYear.setBackground(AppCompatResources.getDrawable(PurchaseNewActivity.this, R.drawable.pw2_btn_bg));

            }
        });


        final boolean finalIsFromMainActivity = isFromMainActivity;

        LinearLayout pw2buyBtn = (LinearLayout) findViewById(R.id.btnSubscribe);
        pw2buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at tap time, so the most recently tapped tile decides the
                // product.
                String SID = currentSID[0];
                if(finalIsFromMainActivity) {
                    IntentUnit.setSubscribeClicked(SID);
                    finish();
                }
                else {
                    if(isReadyForPurchase) {
                        mBP.subscribe(PurchaseNewActivity.this, SID);
                    }
                    else {
                        BDToast.show(PurchaseNewActivity.this, "Billing not initialized.");
                    }
                }
            }
        });

    }

    /**
     * Sets up an older layout with one button per product. Each button hands its product ID to
     * IntentUnit and finishes. initBP is not called here, so no purchase starts from this screen.
     */
    protected void initUIOld() {
        setContentView(R.layout.activity_purchase_new);

        ImageButton cb = (ImageButton) findViewById(R.id.close_btn);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setPurchaseClicked(false);
                finish();
            }
        });


        // Empty defaults mean a missing extra leaves nothing where the price placeholder was.
        String currentBP_FREE_COST = "";
        String currentBP_3MONTH_COST = "";
        String currentBP_12MONTH_COST = "";
        Intent incomingIntent = getIntent();
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_FREE_COST")){
            currentBP_FREE_COST = incomingIntent.getStringExtra("currentBP_FREE_COST");
        }
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_3MONTH_COST")){
            currentBP_3MONTH_COST = incomingIntent.getStringExtra("currentBP_3MONTH_COST");
        }
        if(incomingIntent != null && incomingIntent.hasExtra("currentBP_12MONTH_COST")){
            currentBP_12MONTH_COST = incomingIntent.getStringExtra("currentBP_12MONTH_COST");
        }

        final TextView freePriceDay = (TextView) findViewById(R.id.free_cost);
        final TextView startMonthPriceDay = (TextView) findViewById(R.id.month_cost);
        final TextView startYearPriceDay = (TextView) findViewById(R.id.year_cost);

        String freeDesc = getString(R.string.free_desc);
        String startMonthDesc = getString(R.string.start_month);
        String startYearDesc = getString(R.string.start_year);


        // This layout's templates use the {GOOGLE_PRICE} token instead of "XX".
        freeDesc = freeDesc.replace("{GOOGLE_PRICE}", currentBP_FREE_COST);
        startMonthDesc = startMonthDesc.replace("{GOOGLE_PRICE}", currentBP_3MONTH_COST);
        startYearDesc = startYearDesc.replace("{GOOGLE_PRICE}", currentBP_12MONTH_COST);

        freePriceDay.setText(freeDesc);
        startMonthPriceDay.setText(startMonthDesc);
        startYearPriceDay.setText(startYearDesc);


        final String bp_product_id_free = getString(R.string.bp_product_id);
        final String bp_product_id_3month = getString(R.string.bp_product_id_3month);
        final String bp_product_id_12month = getString(R.string.bp_product_id_12month);




        LinearLayout pw2buyFreeBtn = (LinearLayout) findViewById(R.id.start_free_week);
        LinearLayout pw2buyMonthBtn = (LinearLayout) findViewById(R.id.start_1month);
        LinearLayout pw2buyYearBtn = (LinearLayout) findViewById(R.id.start_1year);
        pw2buyFreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setSubscribeClicked(bp_product_id_free);
                finish();
            }
        });
        pw2buyMonthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setSubscribeClicked(bp_product_id_3month);
                finish();
            }
        });
        pw2buyYearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUnit.setSubscribeClicked(bp_product_id_12month);
                finish();
            }
        });

    }

}
