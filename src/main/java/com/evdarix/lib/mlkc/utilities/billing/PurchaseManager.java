/*
 * Sets the contract between the kiosk and a store. purchase starts a buy tied to an operation,
 * restorePurchases reports through a RestoreListener, and the owner activity forwards its results
 * so the store can claim its own.
 */
package com.evdarix.lib.mlkc.utilities.billing;

import android.content.Intent;

import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;

/** The store that sells the products: buys one, restores the ones bought. */
public interface PurchaseManager {

    interface RestoreListener {
        void onSuccess(String message);

        void onFailure();
    }

    /** Buys productId for the operation, which it later tells through complete(...). */
    void purchase(KCPurchaseOperation operation, String productId);

    void restorePurchases(RestoreListener listener);

    /** @return true when the result was the store's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
