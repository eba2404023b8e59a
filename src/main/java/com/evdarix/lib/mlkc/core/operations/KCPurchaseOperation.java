/*
 * Works in two halves. execute resolves the product, flags the issue as purchasing and posts the
 * store purchase to the main handler. The store later calls onStoreResult, which posts back to the
 * worker handler to verify the receipt, apply the granted right, refresh the account and then
 * finish or fail. statusCode is what listeners receive on both outcomes.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;

import io.realm.Realm;

import org.json.JSONObject;

/**
 * Buys an issue's or a term's product through the purchase backend, then has the backend
 * (store/verify) check the receipt and grant the right. Status codes: 0 bought, 1 failed or
 * cancelled, 2 already bought, 3 product not found.
 */
public class KCPurchaseOperation extends Operation {

    public interface Listener extends OperationListener {
        void onPurchaseStarted(KCPurchaseOperation operation);

        void onPurchaseFailed(KCPurchaseOperation operation, int statusCode);

        void onPurchaseFinished(KCPurchaseOperation operation, int statusCode);
    }

    private final String issueId;
    private final String termId;
    private final String productObjectId;
    private String productIdentifier;
    /**
     * Starts at 1, so any failure before the store answers is reported as failed.
     */
    private int statusCode = 1;

    public KCPurchaseOperation(Session session, String issueId, String termId, String productObjectId) {
        super(session);
        this.issueId = issueId;
        this.termId = termId;
        this.productObjectId = productObjectId;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getTermId() {
        return termId;
    }

    @Override
    protected void execute() throws Exception {
        final PurchaseManager backend = session.getPurchaseBackend();
        // The product is looked up before the backend is checked. A missing backend therefore
        // reports 1 even when the product is also missing.
        KCProduct product = productObjectId == null ? null
                : ModelMapper.find(RealmHelper.getRealm(), KCProduct.class, productObjectId, false);
        if (backend == null) {
            throw new ApiRequest.Failure(1, "no purchase backend");
        }
        if (product == null) {
            // Set before throwing, because listeners read statusCode rather than the failure's
            // code.
            statusCode = 3;
            throw new ApiRequest.Failure(3, "product not found");
        }
        // Kept in a field for onStoreResult, which runs later and passes it to verify.
        productIdentifier = product.getIdentifier();
        setPurchasing(true);
        // Set before the purchase is posted. onStoreResult later ends the operation through finish
        // or fail.
        pending = true;
        session.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                backend.purchase(KCPurchaseOperation.this, productIdentifier);
            }
        });
    }

    /** The store's answer (0 only for a paid answer whose signature holds); ends the operation. */
    public void onStoreResult(final int status, final String receipt, final String signature) {
        // Everything after the store's answer, including the backend call in verify, runs on the
        // worker handler.
        session.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // The store's status is recorded first, so a non-zero status reaches listeners
                // unchanged. Example: for status 2, already bought, onPurchaseFailed receives 2.
                statusCode = status;
                try {
                    if (status != 0) {
                        throw new ApiRequest.Failure(status, "purchase not made");
                    }
                    final Object right = verify(session, productIdentifier, receipt, signature);
                    ModelMapper.inTransaction(new ModelMapper.Work() {
                        @Override
                        public void run(Realm realm) {
                            ModelMapper.applyRight(realm, right);
                        }
                    });
                    setPurchasing(false);
                    session.refreshAccount();
                    finish();
                } catch (Exception e) {
                    // A failure after the store reported 0, such as a verify error, is changed to
                    // 1. On this path listeners never see 0 for a failed purchase.
                    if (statusCode == 0) {
                        statusCode = 1;
                    }
                    // The purchasing flag is cleared on both paths before finish or fail is
                    // called.
                    setPurchasing(false);
                    fail(e);
                }
            }
        });
    }

    /** Has the backend check a store receipt (store/verify); returns the right it grants. */
    public static Object verify(Session session, String product, String receipt, String signature) throws ApiRequest.Failure {
        // Static, because it needs only a session and no operation. The backend's answer is
        // returned unchanged as the right to apply.
        JSONObject params = new JSONObject();
        Session.put(params, "product", product);
        Session.put(params, "receipt", receipt);
        Session.put(params, "signature", signature);
        return session.call("store", "verify", params);
    }

    private void setPurchasing(final boolean purchasing) {
        // With no issue id, as for a term purchase, nothing is flagged.
        if (issueId == null) {
            return;
        }
        try {
            ModelMapper.inTransaction(new ModelMapper.Work() {
                @Override
                public void run(Realm realm) {
                    KCIssue issue = ModelMapper.find(realm, KCIssue.class, issueId, false);
                    if (issue != null) {
                        issue.setIsPurchasing(purchasing);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onPurchaseStarted(this);
            } else if (event == FINISHED) {
                listener.onPurchaseFinished(this, statusCode);
            } else if (event == FAILED) {
                listener.onPurchaseFailed(this, statusCode);
            }
        }
    }
}
