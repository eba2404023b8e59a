/*
 * A WebView for article files whose text zoom lives in one static field shared by every instance.
 * A size picked with the font buttons therefore applies to each view built afterwards, moved in
 * steps of 10 and kept within 50 to 300.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one article file. The text size set with the font buttons is kept for the articles
 * opened next.
 */
public class ArticleWebView extends WebView {
    private static final int STEP = 10;
    private static final int MIN_ZOOM = 50;
    private static final int MAX_ZOOM = 300;
    private static int textZoom = 100;

    public ArticleWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
        getSettings().setAllowFileAccess(true);
        getSettings().setTextZoom(textZoom);
    }

    public void increaseFontSize() {
        setTextZoom(getSettings().getTextZoom() + STEP);
    }

    public void decreaseFontSize() {
        setTextZoom(getSettings().getTextZoom() - STEP);
    }

    private void setTextZoom(int zoom) {
        // At 300, another increase gives 310, which is clamped back to 300.
        textZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        getSettings().setTextZoom(textZoom);
    }
}
