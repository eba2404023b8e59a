package com.evdarix.app;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10: a member spends one of its credits on a paid issue, which the backend then grants. */
@RunWith(RobolectricTestRunner.class)
public class ConsumableJobTest {

    Screen screen;

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void creditUsedOnAPaidIssueGrantsIt() throws Exception {
        screen = Screen.launch();
        IssueActions.loginMember(screen.activity, "abonne@example.com", "hexagone");
        screen.settle(2000);
        KCIssue issue = PurchaseJobTest.issue("iss-esh-12");
        screen.activity.showFragment(IssueDetailsFragment.newInstance(issue));
        screen.settle(1000);

        PurchaseJobTest.tap(screen, "Utiliser un crédit", true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Utiliser 1 crédit pour lire « N°12 - Automne en Provence » (Escapades Hexagone) ?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(2000);

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("1 crédit utilisé. Il vous reste 1 crédit(s), valable(s) jusqu'au "));
        assertTrue(toast, toast.contains("2031"));
        // The backend holds the right: reading the account again keeps the issue owned.
        screen.activity.getSession().refreshAccount();
        screen.settle(1000);
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue));
        assertFalse(screen.texts().toString(), screen.texts().contains("Utiliser un crédit"));
        assertTrue(screen.texts().toString(), PurchaseJobTest.find(screen.activity.findViewById(
                com.evdarix.standalone.app.detoursenfrancemagazine.R.id.app_main_container), "Télécharger", true) != null);

        // A credit without an end date is told with the member's auto-renewed sale date instead.
        RealmHelper.getRealm().beginTransaction();
        for (KCConsumable credit : RealmHelper.getRealm().where(KCConsumable.class).findAll()) {
            ModelMapper.set(credit, "expiresDate", null);
        }
        RealmHelper.getRealm().commitTransaction();
        screen.settle(100);
        screen.activity.onUseConsumableFinished(null, null, null);
        toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("1 crédit utilisé. Il ne vous reste plus de crédit. ") && toast.contains("2030"));
    }
}
