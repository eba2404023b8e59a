/*
 * Shows a yes/no dialog about a release access failure. Confirming deletes the release from Realm
 * and marks its parent issue as no longer in the library, both in one transaction. Declining only
 * closes the dialog.
 */
package com.evdarix.mlks.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.AppResources;

import io.realm.Realm;

public final class ReleaseRemovalDialog {
    public static void showReleaseRemovalDialog(final Context context, final KCIssueRelease release) {
        new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The release may have been deleted, or its Realm closed, while the dialog
                        // was open. In that case "yes" does nothing.
                        if (release.isValid()) {
                            Realm realm = RealmHelper.getRealm();
                            realm.beginTransaction();

                            // The parent is read before deleteFromRealm, because a deleted Realm
                            // object is no longer valid and its fields can't be read afterwards.
                            KCIssue parent = release.getParentIssue();
                            if (parent != null) {
                                parent.setInLibrary(false);
                            }

                            release.deleteFromRealm();
                            realm.commitTransaction();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setTitle(AppResources.StringRes.ks_core_popup_release_access_failure_title)
                .setMessage(AppResources.StringRes.ks_core_popup_release_access_failure_message)
                .show();
    }
}
