/*
 * Drives purchases through InAppBillingService, which never yields a verified purchase. Buying a
 * term or an issue ends in failure toasts and the matching events, restoring reports success or
 * failure, activity results reach the session's purchase backend, and an issue whose product is
 * unknown gets its own message. Events are recorded from before each test. The paid answer set on
 * InAppBillingService is static, so it is cleared after each test.
 */
package com.evdarix.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;
import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;
import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.mlks.actions.PurchaseRestorer;
import com.evdarix.mlks.core.events.AppEvent;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying terms and issues through the billing stand-in, which never yields a verified purchase; restoring. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends ScreenTestBase {

    /**
     * Shared by the tests that expect a refused purchase.
     */
    static final String FAILURE = "L'achat n'a pas abouti.";

    List<AppEvent.EventType> events;

    @Before
    public void listen() {
        events = screen.recordEvents();
    }

    @After
    public void clearPaidAnswer() {
        // Passing nulls clears the answer so it cannot leak into the next test.
        InAppBillingService.setPaidAnswer(null, null);
    }

    /** Taps the text shown (its clickable view or parent) and lets the app run. */
    private void tap(String text) throws Exception {
        screen.tap(text);
        screen.settle(1500);
    }

    @Test
    public void termBoughtFromTheIssueDetailsEndsRefused() throws Exception {
        // Kiosk -> title -> version picker -> French edition -> paid issue N°12.
        tap("Escapades Hexagone");
        // The current version's label opens the version picker dialog.
        tap("English edition");
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) picker).getListView();
        ListAdapter items = list.getAdapter();
        // Compares each entry's string form with the wanted label and clicks that position.
        for (int i = 0; i < items.getCount(); i++) {
            if ("Édition française".equals(String.valueOf(items.getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        screen.settle(1500);
        tap("N°12 - Automne en Provence");

        List<String> texts = screen.texts();
        // The issue's price and both term offers with their prices must show on the details.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "Acheter 4,99 €", "Abonnement 1 an", "Acheter 24,99 €", "Abonnement 1 mois", "Acheter 2,99 €")));

        tap("Acheter 24,99 €");
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_START_PURCHASE_TERM));
        // A started term purchase that is refused is recorded as cancelled, never as finished.
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_CANCEL_PURCHASE_TERM));
        assertFalse(events.toString(), events.contains(AppEvent.EventType.CORE_FINISH_PURCHASE_TERM));
    }

    @Test
    public void paidAnswerWithoutStoreSignatureStaysRefusedAndRestoreGivesItsToasts() throws Exception {
        // The answer names the issue's product but carries a signature that does not verify, so
        // the purchase must still be refused.
        InAppBillingService.setPaidAnswer("{\"productId\":\"com.example.esh.issue12\"}", "c2lnbmF0dXJl");
        // Not signed in: the issue's action button buys it.
        screen.activity.showFragment(com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment.newInstance(Screen.issue("iss-esh-12")));
        screen.settle(1000);
        tap("Acheter 4,99 €");
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_FAIL_PURCHASE_ISSUE));
        // The refused answer leaves the stored issue purchasable.
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(Screen.issue("iss-esh-12")));

        // Restoring from the side menu: the unsigned purchase is not restored, the restore succeeds.
        screen.openMenu("Restaurer mes achats");
        screen.settle(500);
        assertEquals("Vos achats ont été restaurés.", ShadowToast.getTextOfLatestToast());
        // Restore reports success without granting the unsigned purchase.
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(Screen.issue("iss-esh-12")));

        // A purchase manager whose restore fails at once gives the failure toast without any
        // settle.
        PurchaseRestorer.restorePurchases(screen.activity, new PurchaseManager() {
            @Override
            public void purchase(KCPurchaseOperation operation, String productId) {
            }

            @Override
            public void restorePurchases(RestoreListener listener) {
                listener.onFailure();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        assertEquals("La restauration des achats a échoué.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsReachTheSessionAndAMissingProductHasItsToast() throws Exception {
        // A granted permission syncs the device's account, named in the message.
        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(screen.activity)).addAccount(new Account("lecteur@gmail.com", "com.google"));
        // Calls the result callback directly, as if the user had granted the request.
        screen.activity.onRequestPermissionsResult(4243, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle(1000);
        assertEquals("Votre compte lecteur@gmail.com a été associé à cet appareil.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        final List<Integer> results = new ArrayList<>();
        // The recording manager returns true from add, so the activity sees the result as handled.
        screen.activity.getSession().setPurchaseBackend(new PurchaseManager() {
            public void purchase(KCPurchaseOperation operation, String productId) {
            }

            public void restorePurchases(RestoreListener listener) {
            }

            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return results.add(requestCode);
            }
        });
        // The activity passes the result to the session's purchase backend with its request code
        // unchanged.
        shadowOf(screen.activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(1001), results);

        // Rewrites the stored issue's productId to one with no matching product, so the purchase
        // ends in the not-found toast and a failed-issue event.
        KCIssue issue = ModelMapper.map(RealmHelper.getRealm(), KCIssue.class, new JSONObject("{objectId: 'iss-esh-12', productId: 'prd-none'}"));
        screen.activity.getSession().purchaseIssue(issue);
        screen.settle(1000);
        assertEquals("Achat introuvable.", ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_FAIL_PURCHASE_ISSUE));
    }
}
