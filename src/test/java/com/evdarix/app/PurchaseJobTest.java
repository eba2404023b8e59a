package com.evdarix.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;
import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;
import com.evdarix.mlks.actions.PurchaseRestorer;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import android.content.Intent;

import io.reactivex.functions.Consumer;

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

/** J10: buying terms and issues through the billing stand-in, which never yields a verified purchase; restoring. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

    static final String FAILURE = "L'achat n'a pas abouti.";

    Screen screen;
    final List<AppEvent.EventType> events = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        screen = Screen.launch();
        screen.activity.getActionSubject().subscribe(new Consumer<AppEvent>() {
            @Override
            public void accept(AppEvent event) {
                events.add(event.getType());
            }
        });
    }

    @After
    public void close() {
        InAppBillingService.setPaidAnswer(null, null);
        screen.close();
    }

    /** The view showing text (a Button when button is set), or null. */
    static View find(View view, String text, boolean button) {
        if (view instanceof TextView && (!button || view instanceof Button)
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, button);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text (its clickable view or parent) and lets the app run. */
    static void tap(Screen screen, String text, boolean button) throws Exception {
        View view = find(screen.activity.findViewById(R.id.app_main_container), text, button);
        assertTrue(text + " not in " + screen.texts(), view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        screen.settle(1500);
    }

    static KCIssue issue(String objectId) {
        return RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
    }

    @Test
    public void termBoughtFromTheIssueDetailsEndsRefused() throws Exception {
        // Kiosk -> title -> version picker -> French edition -> paid issue N°12.
        tap(screen, "Escapades Hexagone", false);
        tap(screen, "English edition", false);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) picker).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Édition française".equals(String.valueOf(items.getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        screen.settle(1500);
        tap(screen, "N°12 - Automne en Provence", false);

        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "Acheter 4,99 €", "Abonnement 1 an", "Acheter 24,99 €", "Abonnement 1 mois", "Acheter 2,99 €")));

        tap(screen, "Acheter 24,99 €", true);
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_START_PURCHASE_TERM));
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_CANCEL_PURCHASE_TERM));
        assertFalse(events.toString(), events.contains(AppEvent.EventType.CORE_FINISH_PURCHASE_TERM));
    }

    @Test
    public void paidAnswerWithoutStoreSignatureStaysRefusedAndRestoreGivesItsToasts() throws Exception {
        InAppBillingService.setPaidAnswer("{\"productId\":\"com.example.esh.issue12\"}", "c2lnbmF0dXJl");
        // Not signed in: the issue's action button buys it.
        screen.activity.showFragment(com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment.newInstance(issue("iss-esh-12")));
        screen.settle(1000);
        tap(screen, "Acheter 4,99 €", true);
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_FAIL_PURCHASE_ISSUE));
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue("iss-esh-12")));

        // Restoring from the side menu: the unsigned purchase is not restored, the restore succeeds.
        Menu menu = ((NavigationView) screen.activity.findViewById(R.id.nav_view_left)).getMenu();
        int index = screen.menuEntries().indexOf("Restaurer mes achats");
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        screen.settle(1000);
        assertEquals("Vos achats ont été restaurés.", ShadowToast.getTextOfLatestToast());
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue("iss-esh-12")));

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
        screen.activity.onRequestPermissionsResult(4243, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle(1000);
        assertEquals("Votre compte lecteur@gmail.com a été associé à cet appareil.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        final List<Integer> results = new ArrayList<>();
        screen.activity.getSession().setPurchaseBackend(new PurchaseManager() {
            public void purchase(KCPurchaseOperation operation, String productId) {
            }

            public void restorePurchases(RestoreListener listener) {
            }

            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return results.add(requestCode);
            }
        });
        shadowOf(screen.activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(1001), results);

        KCIssue issue = issue("iss-esh-12");
        RealmHelper.getRealm().beginTransaction();
        issue.setProductId("prd-none");
        RealmHelper.getRealm().commitTransaction();
        screen.activity.getSession().purchaseIssue(issue);
        screen.settle(1000);
        assertEquals("Achat introuvable.", ShadowToast.getTextOfLatestToast());
        assertTrue(events.toString(), events.contains(AppEvent.EventType.CORE_FAIL_PURCHASE_ISSUE));
    }
}
