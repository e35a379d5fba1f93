package com.selrirex.browserdownloader.Unit;

/**
 * Flags that the settings screen and the paywall leave for the browser to act on when it resumes.
 */
public class IntentUnit {
    private static boolean dbChange = false;
    private static boolean spChange = false;
    private static boolean purchaseClicked = false;
    private static String subscribeClicked = null;

    public static boolean isDBChange() {
        return dbChange;
    }

    public static void setDBChange(boolean change) {
        dbChange = change;
    }

    public static boolean isSPChange() {
        return spChange;
    }

    public static void setSPChange(boolean change) {
        spChange = change;
    }

    public static boolean isPurchaseClicked() {
        return purchaseClicked;
    }

    public static void setPurchaseClicked(boolean clicked) {
        purchaseClicked = clicked;
    }

    public static void setSubscribeClicked(String productID) {
        subscribeClicked = productID;
    }
}
