/*
 * A card for one issue in a title's list, behaving exactly like IssueCardView, with a RecyclerView
 * holder that keeps the cell so binding code can reach it.
 */
package com.evdarix.mlks.core.ui.cells;

import android.support.v7.widget.RecyclerView;

import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.ui.issue.IssueCardView;

/** An issue cell of a title's issue list. */
public class IssueCellView extends IssueCardView {

    public IssueCellView(KioskActivity activity) {
        super(activity);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        private final IssueCellView issueCell;

        public Holder(IssueCellView issueCell) {
            super(issueCell);
            this.issueCell = issueCell;
        }

        public IssueCellView getIssueCell() {
            return issueCell;
        }
    }
}
