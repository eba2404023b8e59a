// Stand-in for the Google Play billing service (IInAppBillingService): it answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/** Answers a purchase as cancelled and lists no purchases, unless a test set a paid answer. */
public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static String paidData;
    private static String paidSignature;

    /** Only a test calls this: later answers are paid with this purchase data and signature (null: unpaid). */
    public static void setPaidAnswer(String purchaseData, String signature) {
        paidData = purchaseData;
        paidSignature = signature;
    }

    /** The answer to a purchase of sku: RESPONSE_CODE, and for a paid one INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
    public static Bundle getBuyIntent(String packageName, String sku, String type) {
        // Play billing answers getBuyIntent with a BUY_INTENT to launch and gives
        // INAPP_PURCHASE_DATA only in the activity result, but this stub puts the paid answer
        // straight into this bundle.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", paidData == null ? RESULT_USER_CANCELED : RESULT_OK);
        if (paidData != null) {
            answer.putString("INAPP_PURCHASE_DATA", paidData);
            answer.putString("INAPP_DATA_SIGNATURE", paidSignature);
        }
        return answer;
    }

    /** The purchases owned: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    public static Bundle getPurchases(String packageName, String type) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (paidData != null) {
            data.add(paidData);
            signatures.add(paidSignature);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
