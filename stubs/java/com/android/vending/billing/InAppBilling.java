/*
 * Stand-in for the Play Store's in-app billing, which can't be had here. It answers unpaid:
 * nothing is owned and every purchase fails. Only a test's own call to setOwned marks an item
 * owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class InAppBilling {

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String item, boolean success);
    }

    private static final Set<String> owned = new HashSet<String>();

    public InAppBilling(Context context, String base64PublicKey) {
    }

    public boolean isOwned(String item) {
        return owned.contains(item);
    }

    public void purchase(Activity activity, String item, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(item, false);
    }

    /** For tests only. */
    public static void setOwned(String item, boolean isOwned) {
        if (isOwned) {
            owned.add(item);
        } else {
            owned.remove(item);
        }
    }
}
