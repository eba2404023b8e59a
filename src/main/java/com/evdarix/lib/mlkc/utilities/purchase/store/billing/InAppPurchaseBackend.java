/*
 * Connects the kiosk's purchase operations to the Play billing service. purchase remembers the
 * operation, asks the service for a buy answer and feeds it through onActivityResult, which turns
 * the response code and a signature check into a status for the operation. restorePurchases lists
 * owned one-off items, has the backend verify each one with a valid signature on the session's
 * worker thread, and reports to the listener on the main thread. Only one purchase can be pending
 * at a time.
 */
package com.evdarix.lib.mlkc.utilities.purchase.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Purchases through the Play billing service. A paid answer counts only when its signature holds
 * against the app's license key; the backend (store/verify) then grants the right.
 */
public class InAppPurchaseBackend implements PurchaseManager {

    private static final int REQUEST_PURCHASE = 1001;

    private final Session session;
    private final Activity activity;
    private final String licenseKey;
    /**
     * The operation awaiting an answer; a new purchase replaces an unanswered one, and
     * onActivityResult clears it before answering so it is told only once.
     */
    private KCPurchaseOperation pendingOperation;

    public InAppPurchaseBackend(Session session, Activity activity, String licenseKey) {
        this.session = session;
        this.activity = activity;
        this.licenseKey = licenseKey;
    }

    @Override
    public void purchase(KCPurchaseOperation operation, String productId) {
        pendingOperation = operation;
        // An operation with a term id is bought as a subscription ("subs"), any other as a one-off
        // item ("inapp").
        Bundle answer = InAppBillingService.getBuyIntent(activity.getPackageName(), productId,
                operation.getTermId() != null ? "subs" : "inapp");
        // The real service answers through the activity result of its buy intent; the stand-in
        // answers at once, handed over the same way.
        int code = answer.getInt("RESPONSE_CODE", 1);
        // A response code of 0 becomes RESULT_OK; a missing code defaults to 1 and counts as
        // cancelled. The answer bundle becomes the intent's extras, under the same keys
        // onActivityResult reads.
        onActivityResult(REQUEST_PURCHASE, code == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtras(answer));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        KCPurchaseOperation operation = pendingOperation;
        pendingOperation = null;
        if (operation != null) {
            // Without data every field is missing: the code defaults to 1 and the strings to null,
            // which ends in status 1.
            int code = data != null ? data.getIntExtra("RESPONSE_CODE", 1) : 1;
            String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
            String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
            int status;
            // Codes 7 and 4 decide the status whatever the result code. Status 0 needs RESULT_OK,
            // code 0 and a valid signature together; anything else, e.g. RESULT_OK with code 0 but
            // a bad signature, gives 1.
            if (code == 7) {
                status = 2; // already owned
            } else if (code == 4) {
                status = 3; // item unavailable
            } else if (resultCode == Activity.RESULT_OK && code == 0 && verify(purchaseData, signature)) {
                status = 0;
            } else {
                status = 1;
            }
            operation.onStoreResult(status, purchaseData, signature);
        }
        // Answers true even with no pending operation, since the request code alone marks the
        // result as the store's.
        return true;
    }

    @Override
    public void restorePurchases(final RestoreListener listener) {
        // Only this query runs on the calling thread; parsing, verification and backend calls run
        // on the worker handler.
        final Bundle owned = InAppBillingService.getPurchases(activity.getPackageName(), "inapp");
        session.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // A missing or non-zero response code makes the whole restore a failure before any
                // item is read.
                boolean ok = owned.getInt("RESPONSE_CODE", 1) == 0;
                int restored = 0;
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // data and signatures are read as parallel lists by index. Items with a bad
                // signature are skipped silently, but the first failing backend call clears ok and
                // stops the walk.
                for (int i = 0; ok && data != null && i < data.size(); i++) {
                    if (verify(data.get(i), signatures.get(i))) {
                        try {
                            KCPurchaseOperation.verify(session, new JSONObject(data.get(i)).optString("productId"),
                                    data.get(i), signatures.get(i));
                            restored++;
                        } catch (Exception e) {
                            ok = false;
                        }
                    }
                }
                // The account is refreshed once, after all items, and only when at least one was
                // restored.
                if (restored > 0) {
                    session.refreshAccount();
                }
                final boolean success = ok;
                // The listener gets the count of restored items as its message, e.g. "2"; the
                // failure path gets no count.
                final String message = String.valueOf(restored);
                session.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess(message);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        });
    }

    /** True when signature is the license key's SHA1withRSA signature of purchaseData. */
    private boolean verify(String purchaseData, String signature) {
        // A missing value fails the check without touching the key.
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            // The license key is Base64 text of an X.509-encoded RSA public key, decoded anew on
            // every check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(purchaseData.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a malformed key or an unknown algorithm all end here as false rather
            // than as an exception.
            return false;
        }
    }
}
