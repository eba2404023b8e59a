/*
 * Narrows the attached context to KioskActivity when it is one. activity is null before onAttach,
 * after onDetach and under any other host, which is why subclasses check it before use.
 */
package com.evdarix.mlks.ui.base;

import android.content.Context;

import com.evdarix.mlks.core.KioskActivity;

/** A kiosk fragment that knows the KioskActivity it is attached to. */
public class BaseFragment extends KioskFragment {

    protected KioskActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof KioskActivity) {
            activity = (KioskActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
