/*
 * Signs in a member, spends a credit on a paid issue from its details screen and follows the grant
 * through an account refresh, the details buttons and the library pager. Every step that reaches
 * the backend or the worker is followed by screen.settle so its results land before the
 * assertions. The last part rewrites the stored credits in Realm and calls the activity's
 * completion callback directly to check the message built when no credit has an end date.
 */
package com.evdarix.app;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;
import com.evdarix.mlks.library.LibraryPagerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A member spends one of its credits on a paid issue, which the backend then grants and the library's purchases tab lists. */
@RunWith(RobolectricTestRunner.class)
public class ConsumableTest extends ScreenTestBase {

    @Test
    public void creditUsedOnAPaidIssueGrantsIt() throws Exception {
        // The member's credits come with the login, so the credit button only shows after this
        // settles.
        IssueActions.loginMember(screen.activity, "abonne@example.com", "hexagone");
        screen.settle(2000);
        KCIssue issue = Screen.issue("iss-esh-12");
        screen.activity.showFragment(IssueDetailsFragment.newInstance(issue));
        screen.settle(1000);

        screen.tap("Utiliser un crédit");
        screen.settle(1500);
        // The credit button opens a confirmation dialog, and nothing is spent until its positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Utiliser 1 crédit pour lire « N°12 - Automne en Provence » (Escapades Hexagone) ?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(2000);

        String toast = ShadowToast.getTextOfLatestToast();
        // The remaining count and the end date in this toast come from the credits stored after
        // the backend's answer.
        assertTrue(toast, toast.startsWith("1 crédit utilisé. Il vous reste 1 crédit(s), valable(s) jusqu'au "));
        assertTrue(toast, toast.contains("2031"));
        // The backend holds the right: reading the account again keeps the issue owned.
        screen.activity.getSession().refreshAccount();
        screen.settle(1000);
        // getStatus reads the stored issue, so OWNED here shows the right survived a fresh account
        // read and was not only set locally.
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue));
        assertFalse(screen.texts().toString(), screen.texts().contains("Utiliser un crédit"));
        // find fails when the view is not shown
        Screen.find(screen.activity.findViewById(com.evdarix.standalone.app.detoursenfrancemagazine.R.id.app_main_container),
                Button.class, "Télécharger");

        // The library's purchases tab lists the granted issue; each tab shown is announced
        List<AppEvent.EventType> events = screen.recordEvents();
        // Pager index 1 is the purchases tab that libraryTab(1) reads below; events are recorded
        // before the pager shows so its tab announcements are caught.
        screen.activity.replaceRootFragment(LibraryPagerFragment.newInstance(1));
        screen.settle(1000);
        Fragment pager = screen.activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG");
        Screen.find(screen.libraryTab(1).getView(), TextView.class, "N°12 - Automne en Provence");
        ((TabLayout) ((ViewGroup) pager.getView()).getChildAt(0)).getTabAt(0).select();
        assertTrue(events.toString(), events.containsAll(Arrays.asList(AppEvent.EventType.LIBRARY_PRESENT_REMOTE, AppEvent.EventType.LIBRARY_PRESENT_LOCAL)));

        // A credit without an end date is told with the member's auto-renewed sale date instead.
        RealmHelper.getRealm().beginTransaction();
        for (KCConsumable credit : RealmHelper.getRealm().where(KCConsumable.class).findAll()) {
            // Mapping by objectId updates the existing credit, and JSONObject.NULL clears its end
            // date.
            ModelMapper.map(RealmHelper.getRealm(), KCConsumable.class, new JSONObject().put("objectId", credit.getObjectId()).put("expiresDate", JSONObject.NULL));
        }
        RealmHelper.getRealm().commitTransaction();
        screen.settle(100);
        // Called with null arguments, the callback still shows a toast whose text depends on the
        // stored credits, as the changed wording below shows.
        screen.activity.onUseConsumableFinished(null, null, null);
        toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("1 crédit utilisé. Il ne vous reste plus de crédit. ") && toast.contains("2030"));
    }
}
