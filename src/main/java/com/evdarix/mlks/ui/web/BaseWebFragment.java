/*
 * Builds the web screen around a WebView, which loads the start URL from the arguments or restores
 * the state saved in onSaveInstanceState. The WebViewClient decides per link whether it leaves for
 * an external activity, and passes each started page to the optional listener. The title comes
 * from setToolbarTitle or else the arguments.
 */
package com.evdarix.mlks.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.mlks.ui.base.BaseFragment;

/**
 * A screen showing a web page. Display mode 0 (default) opens links to other hosts in the browser;
 * mode 2 keeps every page in the view (an authentication flow crosses hosts). A listener may take
 * over a page as it starts.
 */
public class BaseWebFragment extends BaseFragment {

    /** Told about the pages the view loads. */
    public interface WebListener {
        /** Returns true when it handled the page, which then stops loading. */
        boolean onPageStarted(WebView view, String url, Bitmap icon);
    }

    /** A WebListener that handles nothing. */
    public static class WebListenerAdapter implements WebListener {
        @Override
        public boolean onPageStarted(WebView view, String url, Bitmap icon) {
            return false;
        }
    }

    protected static final String URL_KEY = "URL_KEY";
    protected static final String TITLE_KEY = "TITLE_KEY";

    private WebListener listener;
    private String toolbarTitle;
    /**
     * Only the value 2 keeps foreign hosts in the view.
     */
    private int displayMode = 0;
    private WebView webView;

    public void setListener(WebListener listener) {
        this.listener = listener;
    }

    /**
     * The activity's title changes at once only while the fragment is resumed. Otherwise just the
     * stored value changes.
     */
    public void setToolbarTitle(String title) {
        toolbarTitle = title;
        if (activity != null && isResumed()) {
            activity.setTitle(title);
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a context there is no view, and webView stays null, which onSaveInstanceState
        // checks.
        if (context == null) {
            return null;
        }
        final String url = getArguments() != null ? getArguments().getString(URL_KEY) : null;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                final Uri target = Uri.parse(next);
                if (displayMode != 2 && url != null && target.getHost() != null
                        && !target.getHost().equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String started, Bitmap favicon) {
                super.onPageStarted(view, started, favicon);
                if (listener != null && listener.onPageStarted(view, started, favicon)) {
                    view.stopLoading();
                }
            }
        });
        // Saved state brings back the page and its history instead of reloading the start URL.
        // Without a URL argument nothing loads.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public String getTitle(Context context) {
        // A title set through setToolbarTitle wins over the one in the arguments.
        if (toolbarTitle != null) {
            return toolbarTitle;
        }
        return getArguments() != null ? getArguments().getString(TITLE_KEY) : null;
    }
}
