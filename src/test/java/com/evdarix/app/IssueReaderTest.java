/*
 * Covers the issue details and the reader: the summary button that waits for the articles, sharing
 * an article link from the PDF reader, and the removal offered when an installed issue's content
 * is gone. installedIssue downloads a free issue and polls its release status. The reader is built
 * from the intent the activity started when the issue was opened.
 */
package com.evdarix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IssueReaderTest extends ScreenTestBase {

    /** Downloads a free issue and waits until it is installed. */
    private KCIssue installedIssue() throws Exception {
        KCIssue issue = Screen.issue("iss-rdf-4");
        IssueActions.downloadIssue(screen.activity, issue);
        // Polls up to 20 times, 500 ms each, about ten seconds, and returns the issue even if the
        // release never became AVAILABLE.
        for (int i = 0; i < 20 && KCIssueRelease.getStatus(KCIssue.getDefaultRelease(screen.activity.getSession(), issue)) != KCIssueRelease.Status.AVAILABLE; i++) {
            screen.settle(500);
        }
        return issue;
    }

    @Test
    public void summaryButtonShowsOnceArticlesArrive() throws Exception {
        // the worker waits, so the articles are not fetched yet
        final CountDownLatch fetch = new CountDownLatch(1);
        // The posted task blocks the session's worker thread on the latch, so any article fetch
        // queued behind it waits.
        screen.activity.getSession().getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        screen.activity.showFragment(IssueDetailsFragment.newInstance(Screen.issue("iss-esh-12")));
        // Only the main looper runs here, not settle, so the details show while the worker is
        // still held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.texts().contains("Aperçu"));
        assertFalse(screen.texts().contains("Sommaire"));
        // Releasing the latch lets the worker run the article fetch.
        fetch.countDown();
        screen.settle(1000);
        assertEquals(3, Screen.issue("iss-esh-12").getNumberOfArticles());
        assertTrue(screen.texts().contains("Sommaire"));
    }

    @Test
    public void sharesArticleLinkByEmail() throws Exception {
        // The activity's appConfig field is replaced by reflection with a config that turns on
        // sharing by email under a fixed base address.
        ReflectionHelpers.setField(screen.activity, "appConfig", new AppConfig() {
            @Override
            public String getShareBaseUrl() {
                return "https://lire.example.com";
            }

            @Override
            public boolean isShareByEmail() {
                return true;
            }
        });
        IssueActions.openIssue(screen.activity, installedIssue());
        screen.settle(500);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        // Article index 1 gives the art-2 segment of the link asserted below.
        reader.getReaderView().openArticle(1);
        screen.settle(200);
        ViewGroup toolbar = ReadIssueTest.toolbar(reader.getReaderView());
        // The fourth toolbar child is the share button, as the started intent below shows.
        toolbar.getChildAt(3).performClick();
        // The started activity is a chooser, and the share intent itself sits in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", share.getType());
        assertEquals("https://lire.example.com/share/article/rdf-4/art-2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Trois jours en baie de Somme", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unreadableContentOffersRemoval() throws Exception {
        KCIssue issue = installedIssue();
        KCIssueRelease release = KCIssue.getDefaultRelease(screen.activity.getSession(), issue);
        // Deleting the content folder leaves the release stored but unreadable, which openIssue
        // then finds.
        Session.delete(new File(release.getContentPath()));
        IssueActions.openIssue(screen.activity, issue);
        screen.settle(500);
        // The dialog's positive button confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(200);
        // Removal deletes the release from Realm, so the held object is no longer valid and no
        // default release remains.
        assertFalse(release.isValid());
        assertEquals(null, KCIssue.getDefaultRelease(screen.activity.getSession(), issue));
        assertEquals(false, Screen.field(issue, "inLibrary"));
        // No reader activity is started for the broken issue.
        assertEquals(null, shadowOf(screen.activity).getNextStartedActivity());
    }
}
