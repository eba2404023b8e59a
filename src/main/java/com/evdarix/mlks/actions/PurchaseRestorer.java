/*
 * Asks a purchase manager to restore purchases and shows a long toast for success or for failure.
 * A null manager makes the call do nothing, and then no toast appears.
 */
package com.evdarix.mlks.actions;

import android.content.Context;
import android.widget.Toast;

import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;
import com.evdarix.mlks.AppResources;

public final class PurchaseRestorer {

    public static void restorePurchases(final Context context, PurchaseManager purchaseObserver) {
        if(purchaseObserver != null) {
            purchaseObserver.restorePurchases(new PurchaseManager.RestoreListener() {
                @Override
                public void onSuccess(String message) {
                    // The success message passed in is ignored; the fixed resource string is shown
                    // instead.
                    Toast.makeText(context, AppResources.StringRes.ks_popup_restore_purchases_success, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(context, AppResources.StringRes.ks_popup_restore_purchases_failure, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
