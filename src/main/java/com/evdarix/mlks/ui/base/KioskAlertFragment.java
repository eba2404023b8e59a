package com.evdarix.mlks.ui.base;

/** A kiosk screen that KioskActivity shows as a dialog on tablets. */
public class KioskAlertFragment extends BaseFragment {
}
