/*
 * Turns the JSON article list into ArticleItems and groups them into the rows the reader's summary
 * shows. The section headers come either from page numbers or from rubrics.
 */
package com.evdarix.lib.pdfreader.model.summary;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The articles of an edition, read from the "articles" list of summary.json; article files are
 * relative to the product folder.
 */
public class ArticleSummary {
    private final ArticleItem[] articles;

    public ArticleSummary(JSONArray json, Uri productUri) {
        // A null list gives an empty summary rather than a failure.
        int count = json != null ? json.length() : 0;
        articles = new ArticleItem[count];
        for (int i = 0; i < count; i++) {
            JSONObject a = json.optJSONObject(i);
            // isNull is true both for a missing key and for JSON null, so either way the rubric is
            // null.
            String rubric = a.isNull("rubric") ? null : a.optString("rubric");
            // Missing fields become "" or page 0. The file name is appended to the product uri as
            // a path segment.
            articles[i] = new ArticleItem(a.optString("mid"), a.optString("title"), rubric, a.optInt("page"),
                    Uri.withAppendedPath(productUri, a.optString("file")));
        }
    }

    public ArticleItem[] getArticles() {
        return articles;
    }

    /**
     * The section of an article: its page as pageFormat gives it, or its rubric when pageFormat
     * is null.
     */
    public static String sectionOf(ArticleItem article, String pageFormat) {
        // pageFormat gets the page as its only argument, e.g. a format of "P. %d" with page 3
        // gives "P. 3".
        return pageFormat != null ? String.format(Locale.getDefault(), pageFormat, article.getPage()) : article.getRubric();
    }

    /**
     * Summary rows: a section name (String) before each run of articles of one section, then the
     * articles. An article without a section gets no header; a section that comes back gets a new one.
     */
    public List<Object> getRows(boolean sections, String pageFormat) {
        List<Object> rows = new ArrayList<Object>();
        String previous = null;
        for (ArticleItem article : articles) {
            String section = sections ? sectionOf(article, pageFormat) : null;
            // Trace with rubrics A, A, none, A: the rows are A, a1, a2, a3, A, a4, since a null
            // section resets previous. With sections off, no header is ever added.
            if (section != null && !section.equals(previous)) {
                rows.add(section);
            }
            previous = section;
            rows.add(article);
        }
        return rows;
    }
}
