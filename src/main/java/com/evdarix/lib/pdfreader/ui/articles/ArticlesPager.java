/*
 * Pages horizontally through the reader summary's articles, one web view per page. The adapter
 * reads the summary on each call, and for each page it creates a web view from the reader
 * configuration, wraps it in a FrameLayout, tags it with its position and loads the article's URI;
 * the wrapper itself is the page key. When the ViewPager drops a page, its web view is removed and
 * destroyed. getCurrentArticleWebView finds the visible page through that position tag, and the
 * toolbar's font buttons depend on it.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.summary.ArticleItem;
import com.evdarix.lib.pdfreader.model.summary.ArticleSummary;
import com.evdarix.lib.pdfreader.utils.display.DisplayUtils;

public class ArticlesPager extends ViewPager {
    private final PdfReader reader;

    public ArticlesPager(final Context context, PdfReader reader) {
        super(context);

        this.reader = reader;

        setBackgroundColor(0xFFFAFAFA);
        // A 5dp gap between pages, converted to pixels: at density 2.0 this is 10px.
        setPageMargin(Math.round(5f * DisplayUtils.getDisplayMetrics().density));

        setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                ArticleSummary summary = ArticlesPager.this.reader.getSummary();
                // With no summary the pager shows zero pages.
                return summary != null ? summary.getArticles().length : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the wrapper view
                // itself as the page key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ArticleSummary summary = ArticlesPager.this.reader.getSummary();
                // The URI is read only when a summary exists; otherwise url stays null and nothing
                // is loaded below.
                String url = summary != null ? summary.getArticles()[position].getUri().toString() : null;

                // create article webview
                ArticleWebView articleWebView = ArticlesPager.this.reader.getConfiguration().createArticleWebView(context, ArticlesPager.this.reader.getContentPath());
                // wrapper
                FrameLayout wrapper = new FrameLayout(ArticlesPager.this.getContext());
                wrapper.addView(articleWebView);
                // mark webview
                articleWebView.setTag("item:" + position);
                // apply wrapper to container
                container.addView(wrapper);

                // load if article url available
                if (summary != null) {
                    articleWebView.loadUrl(url);
                }

                // return wrapper
                return wrapper;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object item) {
                FrameLayout wrapper = (FrameLayout) item;

                // destroy webview before remove
                for (int i = 0; i < wrapper.getChildCount(); i++) {
                    if (wrapper.getChildAt(i) instanceof ArticleWebView) {
                        ArticleWebView articleWebView = (ArticleWebView) wrapper.getChildAt(i);
                        // The web view is detached from its wrapper before destroy is called on
                        // it.
                        wrapper.removeView(articleWebView);
                        articleWebView.destroy();
                    }
                }

                // remove wrapper
                container.removeView(wrapper);
            }
        });
    }

    public void onArticleSelected(ArticleItem articleItem) { }

    /**
     * Linear scan by mid using equals, returning the first match's index; for mids a, b, c, a
     * lookup of b gives 1, and the result is -1 when there is no summary or no match.
     */
    public int indexOfArticle(ArticleItem articleItem) {
        ArticleSummary summary = reader.getSummary();
        if (summary != null) {
            int position = 0;
            for (ArticleItem it : summary.getArticles()) {
                if (it.getMid().equals(articleItem.getMid())) {
                    return position;
                }
                position++;
            }
        }

        return -1;
    }

    public ArticleWebView getCurrentArticleWebView() {
        return (ArticleWebView) findViewWithTag("item:" + getCurrentItem());
    }
}
