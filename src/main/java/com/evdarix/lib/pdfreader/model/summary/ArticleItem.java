/*
 * Holds one article of the summary, unchanged after it is built. ArticleSummary creates these from
 * summary.json; page and rubric feed its section headers, and uri points at the article's HTML
 * file.
 */
package com.evdarix.lib.pdfreader.model.summary;

import android.net.Uri;

/**
 * One article of the summary: its id, title, rubric (may be null), page and HTML file.
 */
public class ArticleItem {
    private final String mid;
    private final String title;
    /**
     * Null when summary.json has no rubric for the article or gives it as JSON null.
     */
    private final String rubric;
    private final int page;
    private final Uri uri;

    public ArticleItem(String mid, String title, String rubric, int page, Uri uri) {
        this.mid = mid;
        this.title = title;
        this.rubric = rubric;
        this.page = page;
        this.uri = uri;
    }

    public String getMid() {
        return mid;
    }

    public String getTitle() {
        return title;
    }

    public String getRubric() {
        return rubric;
    }

    public int getPage() {
        return page;
    }

    public Uri getUri() {
        return uri;
    }
}
