/*
 * Logs each event whose type name contains _PURCHASE_, which covers the start, finish, fail and
 * cancel events of both issue purchases and term purchases.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

/**
 * Logs the purchase events (issues and terms).
 */
public class PurchaseEventObserver extends EventObserver {

    private static final String TAG = PurchaseEventObserver.class.getSimpleName();

    public PurchaseEventObserver(KioskActivity activity) {
        super(activity);
    }

    @Override
    public void onNext(AppEvent event) {
        if (event.getType().name().contains("_PURCHASE_")) {
            log(TAG, event);
        }
    }
}
