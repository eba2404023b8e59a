/*
 * Creates the web screen with its URL and title in the arguments bundle, which BaseWebFragment
 * reads in createContentView and getTitle.
 */
package com.evdarix.mlks.ui.web;

import android.os.Bundle;

/** The web page screen the kiosk opens (links of the side menu and the account screen, sign-in). */
public class WebFragment extends BaseWebFragment {

    public static WebFragment newInstance(String url, String title) {
        final Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putString(TITLE_KEY, title);
        final WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
