/*
 * Tracks the selected adapter positions of a RecyclerView in a sorted set. Each change through
 * toggle, select-all or clear redraws the whole list with notifyDataSetChanged and then tells the
 * listener, so bound views can query isSelected. The enabled flag is only stored here for callers
 * to read.
 */
package com.evdarix.mlks.core.selection;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Selection of item positions of a RecyclerView; the list is redrawn and the listener told at
 * each change.
 */
public class SelectionManager {

    public interface SelectionListener {
        void onSelectionChanged(SelectionManager selectionManager);
    }

    private final RecyclerView recyclerView;
    /**
     * A TreeSet keeps positions unique and ascending, which is the order getSelectedPositions
     * returns them in.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    private boolean enabled;
    private SelectionListener listener;

    public SelectionManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public boolean isSelectionEnabled() {
        return enabled;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was absent, so this one call unselects a selected
        // position and selects an unselected one.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        changed();
    }

    public void selectAll() {
        // Adds every position from 0 to the item count minus one; with 3 items that is 0, 1 and 2,
        // and positions already selected stay selected.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            selected.add(i);
        }
        changed();
    }

    public void clearSelection() {
        selected.clear();
        changed();
    }

    /** The selected positions, ascending. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selected);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    private void changed() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelectionChanged(this);
        }
    }
}
