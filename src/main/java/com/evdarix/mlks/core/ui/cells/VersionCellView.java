/*
 * Builds a vertical cell: a tappable version name with a tinted down arrow, above an IssueCardView
 * laid out horizontally that fills the rest of the height. setIssue feeds the card and takes the
 * name from the issue's parent version. A tap on the name queries the catalog versions of the same
 * title and lists them in a dialog, and the chosen one goes to the listener set through
 * setOnSelectVersionListener. reset clears both parts for reuse.
 */
package com.evdarix.mlks.core.ui.cells;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.ui.issue.IssueCardView;


import java.util.List;

/**
 * First cell of a title's issue list: the version name, which opens the version picker, above the
 * latest issue of that version shown large.
 */
public class VersionCellView extends LinearLayout {

    /**
     * Receives the version picked in the dialog; the cell does not change its own issue in
     * response.
     */
    public interface OnSelectVersionListener {
        void onSelectVersion(KCVersion version);
    }

    private final KioskActivity activity;
    private final TextView versionName;
    private final IssueCardView issueCard;
    /**
     * Read at tap time, so it may be set or replaced after the dialog opens; while it is null,
     * picks are ignored.
     */
    private OnSelectVersionListener listener;

    public VersionCellView(KioskActivity activity) {
        super(activity);
        this.activity = activity;
        final AppSettings settings = activity.getAppConfig();
        setOrientation(VERTICAL);
        setBackgroundColor(settings.getPrimaryColor());

        versionName = new TextView(activity);
        final int padding = settings.getPadding(activity);
        versionName.setPadding(padding, padding, padding, 0);
        versionName.setGravity(Gravity.CENTER_VERTICAL);
        versionName.setTextColor(settings.getTextColor());
        versionName.setTextSize(settings.getTextSize() * 1.2f);
        versionName.setTypeface(settings.getTypeface(activity));
        // mutate gives this drawable its own state, so the tint below does not reach other users
        // of the same resource.
        final Drawable arrow = DrawableCompat.wrap(ContextCompat.getDrawable(activity, R.drawable.ic_keyboard_arrow_down_black_24dp)).mutate();
        DrawableCompat.setTint(arrow, settings.getTextColor());
        versionName.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
        versionName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionPicker();
            }
        });
        addView(versionName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        issueCard = new IssueCardView(activity);
        issueCard.setOrientation(HORIZONTAL);
        // The card itself takes no taps; its action button keeps its own click listener.
        issueCard.setClickable(false);
        // Height 0 with weight 1 gives the card all the height left under the name.
        addView(issueCard, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setOnSelectVersionListener(OnSelectVersionListener listener) {
        this.listener = listener;
    }

    public KCIssue getIssue() {
        return issueCard.getIssue();
    }

    public void setIssue(KCIssue issue) {
        issueCard.setIssue(issue);
        // A null issue, or one without a version, leaves the name blank.
        final KCVersion version = issue != null ? issue.getParentVersion() : null;
        versionName.setText(version != null ? version.getName() : null);
    }

    public void reset() {
        issueCard.reset();
        versionName.setText(null);
    }

    /** Lists the versions of the shown issue's title; picking one tells the listener. */
    private void showVersionPicker() {
        final KCIssue issue = getIssue();
        // Stops without a dialog when no issue is bound or its version or title is missing, since
        // the title's id is needed for the query.
        if (issue == null || issue.getParentVersion() == null || issue.getParentVersion().getParentTitle() == null) {
            return;
        }
        final List<KCVersion> versions = RealmHelper.getRealm().where(KCVersion.class)
                .equalTo("parentTitle.objectId", issue.getParentVersion().getParentTitle().getObjectId())
                .equalTo("inCatalog", true)
                .findAll();
        // names keeps the result order, so the dialog index which picks the matching entry from
        // versions.
        final CharSequence[] names = new CharSequence[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ks_kiosk_version_picker_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelectVersion(versions.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.ks_kiosk_version_picker_cancel, null)
                .show();
    }

    public static class Holder extends RecyclerView.ViewHolder {

        private final VersionCellView versionCell;

        public Holder(VersionCellView versionCell) {
            super(versionCell);
            this.versionCell = versionCell;
        }

        public VersionCellView getVersionCell() {
            return versionCell;
        }
    }
}
