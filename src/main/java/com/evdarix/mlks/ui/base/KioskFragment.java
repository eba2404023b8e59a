/*
 * Base of the kiosk screens. onCreateView only forwards to createContentView, whose default gives
 * no view, and getTitle defaults to null for subclasses to override.
 */
package com.evdarix.mlks.ui.base;

import android.content.Context;
import android.os.Bundle;
import com.trello.rxlifecycle2.components.support.RxDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every kiosk screen: a support DialogFragment (with its lifecycle events) that keeps its context and builds its view
 * through createContentView.
 */
public class KioskFragment extends RxDialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Title shown in the toolbar while this fragment is on top. */
    public String getTitle(Context context) {
        return null;
    }
}
