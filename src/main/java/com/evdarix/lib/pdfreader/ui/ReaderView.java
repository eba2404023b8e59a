/*
 * Builds the whole reader screen in code: a vertical layout with the navigation bar, a ViewPager
 * of pages and a strip of thumbnails, and over it a panel, hidden at first, with the summary list
 * and an articles box made of toolbar and ArticlesPager. Page changes keep the thumbnail strip and
 * the stats listener in step; taps on page boxes go to the listener and open links and videos.
 * What the panel shows depends on its visibility and the articleOpen and expanded flags, changed
 * only by showSummary, expandArticle, closeArticles and openArticle. The ArticlesPager position is
 * used as an index into the summary's article array.
 */
package com.evdarix.lib.pdfreader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.summary.ArticleItem;
import com.evdarix.lib.pdfreader.model.summary.ArticleSummary;
import com.evdarix.lib.pdfreader.render.PageRenderer;
import com.evdarix.lib.pdfreader.res.ReaderIcons;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.articles.ArticleToolbar;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesPager;
import com.evdarix.lib.pdfreader.utils.display.DisplayUtils;
import com.evdarix.mlks.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's screen: navigation bar, pages, page list, and over them the panel with the
 * summary and the articles (side by side on tablets, one above the other on phones).
 */
public class ReaderView extends FrameLayout {
    /**
     * The same instance is given to several views, so it must not be changed; the panel copies it
     * before adding its margin.
     */
    private static final ViewGroup.LayoutParams FILL = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private final PdfReader reader;
    private final JSONArray pages;
    /**
     * 48dp is the height of the navigation bar, the article toolbar and the nav buttons, and the
     * panel's top margin.
     */
    private final int barHeight = DisplayUtils.dp(48);
    private final ViewPager pagesPager;
    private final LinearLayout pageList;
    private final LinearLayout panel;
    private final ScrollView summaryView;
    private final LinearLayout summaryList;
    private final LinearLayout articlesBox;
    private final ArticlesPager articlesPager;
    /**
     * articleOpen means an article has been opened since the panel was last closed; expanded means
     * the article fills the panel and the summary is hidden.
     */
    private boolean articleOpen;
    private boolean expanded;

    public ReaderView(final PdfReaderActivity activity, final PdfReader reader, JSONArray pages) {
        super(activity);
        this.reader = reader;
        this.pages = pages;
        PdfReader.Configuration config = reader.getConfiguration();
        // Decides the panel's orientation here and, in openArticle, whether an article opens
        // expanded.
        boolean tablet = DisplayUtils.isTablet(activity);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        addView(main, FILL);

        // navigation bar: close, edition title, summary
        LinearLayout navBar = new LinearLayout(activity);
        navBar.setBackgroundColor(config.getNavigationTintColor());
        navBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        navBar.addView(navButton(ReaderIcons.icon_pdf_reader_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        }), new LinearLayout.LayoutParams(barHeight, barHeight));
        TextView title = new TextView(activity);
        title.setTextColor(config.getNavigationTextColor());
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        if (reader.getMaterial() != null) {
            // Shows "title - subtitle" when there is a subtitle, the title alone otherwise;
            // nothing when the material is not loaded.
            title.setText(reader.getMaterial().getSubtitle() != null ? reader.getMaterial().getTitle() + " - " + reader.getMaterial().getSubtitle() : reader.getMaterial().getTitle());
        }
        navBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        navBar.addView(navButton(ReaderIcons.icon_pdf_reader_menu, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles: an open panel closes, forgetting any article, and a
                // closed one shows the summary.
                if (isPanelOpen()) {
                    closeArticles();
                } else {
                    showSummary();
                }
            }
        }), new LinearLayout.LayoutParams(barHeight, barHeight));
        main.addView(navBar, ViewGroup.LayoutParams.MATCH_PARENT, barHeight);

        // pages
        pagesPager = new ViewPager(activity);
        pagesPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per entry of pages.
                return ReaderView.this.pages.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The pager creates pages lazily and removes them when they leave its window; the
                // view itself is the key object that isViewFromObject compares.
                PageView page = new PageView(getContext(), position, true);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pagesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is 0-based and the listener gets position + 1, e.g. the first page is
                // reported as 1.
                selectPageInList(position);
                StatsListener listener = reader.getStatsListener();
                if (listener != null) {
                    listener.onMoveToPageNumber(reader, position + 1);
                }
            }
        });
        main.addView(pagesPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // page list
        HorizontalScrollView pageListScroll = new HorizontalScrollView(activity);
        pageListScroll.setBackgroundColor(config.getNavigationTintColor());
        pageList = new LinearLayout(activity);
        for (int i = 0; i < pages.length(); i++) {
            final int position = i;
            // Each thumbnail is a non-interactive PageView inside a frame whose 3dp padding shows
            // the selection colour as a border.
            FrameLayout thumb = new FrameLayout(activity);
            int border = DisplayUtils.dp(3);
            thumb.setPadding(border, border, border, border);
            thumb.addView(new PageView(activity, i, false), FILL);
            thumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the pager with animation; onPageSelected then highlights the thumbnail
                    // and notifies the listener.
                    pagesPager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dp(48), DisplayUtils.dp(66));
            lp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
            pageList.addView(thumb, lp);
        }
        pageListScroll.addView(pageList);
        main.addView(pageListScroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // ViewPager does not report its initial page as selected, so the first thumbnail is
        // highlighted here.
        selectPageInList(0);

        // summary and articles panel, under the navigation bar
        panel = new LinearLayout(activity);
        panel.setOrientation(tablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(GONE);
        // Clickable so taps on the panel do not fall through to the pages beneath it.
        panel.setClickable(true);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FILL);
        // The margin keeps the navigation bar visible and usable above the panel.
        panelParams.topMargin = barHeight;
        addView(panel, panelParams);
        summaryView = new ScrollView(activity);
        summaryList = new LinearLayout(activity);
        summaryList.setOrientation(LinearLayout.VERTICAL);
        summaryView.addView(summaryList);
        // On tablets the summary's weight of 1 against the articles' 2 splits the width 1:2; on
        // phones both halves share the height equally when both show.
        panel.addView(summaryView, panelChildParams(tablet, 1f));
        articlesBox = new LinearLayout(activity);
        articlesBox.setOrientation(LinearLayout.VERTICAL);
        articlesPager = new ArticlesPager(activity, reader);
        // Swiping through articles goes through the same onArticleShown as opening one from the
        // summary.
        articlesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onArticleShown(position);
            }
        });
        articlesBox.addView(new ArticleToolbar(activity, reader), ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        articlesBox.addView(articlesPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        panel.addView(articlesBox, panelChildParams(tablet, tablet ? 2f : 1f));
    }

    private static LinearLayout.LayoutParams panelChildParams(boolean tablet, float weight) {
        // Tablets size children by width and phones by height; the zero dimension is the one the
        // weight fills.
        return tablet ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
    }

    private ImageView navButton(int icon, OnClickListener listener) {
        ImageView button = new ImageView(getContext());
        // A quarter of the bar height on each side, 12dp of 48dp, leaves the icon half the
        // button's size.
        int padding = barHeight / 4;
        button.setPadding(padding, padding, padding, padding);
        button.setImageResource(icon);
        button.setColorFilter(reader.getConfiguration().getNavigationTextColor());
        button.setOnClickListener(listener);
        return button;
    }

    private void selectPageInList(int position) {
        for (int i = 0; i < pageList.getChildCount(); i++) {
            // Only the selected thumbnail frame gets the border colour; all others become
            // transparent.
            pageList.getChildAt(i).setBackgroundColor(i == position ? reader.getConfiguration().getSelectedPageBorderColor() : Color.TRANSPARENT);
        }
    }

    //
    // Pages
    //

    public int getCurrentPage() {
        return pagesPager.getCurrentItem();
    }

    public void moveToPage(int position) {
        // Jumps without animation; onPageSelected still fires when the page actually changes.
        pagesPager.setCurrentItem(position, false);
    }

    /** A tap on a box of a page: the stats listener hears it, links and videos open. */
    private void onBoxTapped(JSONObject box) {
        StatsListener listener = reader.getStatsListener();
        String type = box.optString("type");
        // url is null when absent, so a link or video box without one notifies the listener with
        // null and opens nothing.
        String url = box.optString("url", null);
        if (listener != null) {
            if ("link".equals(type)) {
                listener.onOpenLinkBoxWithContentUrl(reader, url);
            } else if ("video".equals(type)) {
                listener.onOpenVideoBoxWithContentUrl(reader, url);
            } else if ("slideshow".equals(type)) {
                listener.onOpenSlideshowBoxWithResourceName(reader, box.optString("name"));
            } else if ("html5".equals(type)) {
                listener.onOpenHtml5BoxWithResourceName(reader, box.optString("zipName"));
            }
        }
        // Links and videos open in any app that handles ACTION_VIEW, and with no such app the tap
        // goes no further; slideshow and HTML5 boxes are left to the listener.
        if (url != null && ("link".equals(type) || "video".equals(type))) {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    //
    // Summary and articles
    //

    public ArticlesPager getArticlesViewPager() {
        return articlesPager;
    }

    public boolean isPanelOpen() {
        return panel.getVisibility() == VISIBLE;
    }

    public boolean isArticleExpanded() {
        return expanded;
    }

    /** The article shown, or null when none is open. */
    public ArticleItem getCurrentArticle() {
        // Both flags must hold, and the pager position indexes the summary's article array.
        return articleOpen && isPanelOpen() ? reader.getSummary().getArticles()[articlesPager.getCurrentItem()] : null;
    }

    public int getOpenArticleIndex() {
        // -1 when no article is open, which restore reads as nothing to reopen.
        return articleOpen ? articlesPager.getCurrentItem() : -1;
    }

    /** Shows the summary, with the open article beside or under it. */
    public void showSummary() {
        panel.setVisibility(VISIBLE);
        summaryView.setVisibility(VISIBLE);
        // The articles box shows only after an article was opened; expanded is cleared since the
        // summary is visible again, and refreshSummary moves the highlight.
        articlesBox.setVisibility(articleOpen ? VISIBLE : GONE);
        expanded = false;
        refreshSummary();
    }

    /** The open article takes the whole panel. */
    public void expandArticle() {
        panel.setVisibility(VISIBLE);
        // The summary is hidden, not cleared, so showSummary can show it again as it was.
        summaryView.setVisibility(GONE);
        articlesBox.setVisibility(VISIBLE);
        expanded = true;
    }

    /** Back to the pages. */
    public void closeArticles() {
        panel.setVisibility(GONE);
        // Closing forgets the article, so the next showSummary shows the summary alone.
        articleOpen = false;
        expanded = false;
    }

    /** Opens an article of the summary: expanded on phones, beside the summary on tablets. */
    public void openArticle(int index) {
        articleOpen = true;
        if (DisplayUtils.isTablet(getContext())) {
            showSummary();
        } else {
            expandArticle();
        }
        // a new toolbar shows the expand icon of the new state
        articlesBox.removeViewAt(0);
        articlesBox.addView(new ArticleToolbar(getContext(), reader), 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        // setCurrentItem fires onPageSelected only when the item changes, so reopening the article
        // already under the pager calls onArticleShown directly; either path runs it exactly once.
        if (articlesPager.getCurrentItem() == index) {
            onArticleShown(index);
        } else {
            articlesPager.setCurrentItem(index, false);
        }
    }

    private void onArticleShown(int position) {
        ArticleItem article = reader.getSummary().getArticles()[position];
        articlesPager.onArticleSelected(article);
        // Rebuilt so the section header of the newly shown article is highlighted.
        refreshSummary();
        StatsListener listener = reader.getStatsListener();
        if (listener != null) {
            // The map mirrors the article's fields; rubric may be null and page is boxed to an
            // Integer.
            Map<String, Object> articleObject = new HashMap<String, Object>();
            articleObject.put("mid", article.getMid());
            articleObject.put("title", article.getTitle());
            articleObject.put("rubric", article.getRubric());
            articleObject.put("page", article.getPage());
            listener.onOpenArticle(reader, articleObject);
        }
    }

    /** Rebuilds the summary rows; the header over the current article is shown selected. */
    private void refreshSummary() {
        PdfReader.Configuration config = reader.getConfiguration();
        // With page numbers as sections, headers are the page run through the
        // pdf_reader_page_section format; otherwise they are rubrics.
        String pageFormat = config.usePageNumbersAsArticleSections() ? getContext().getString(R.string.pdf_reader_page_section) : null;
        // Read before the rows are rebuilt; null when no article is open, so no header gets
        // highlighted.
        ArticleItem current = getCurrentArticle();
        summaryList.removeAllViews();
        // Tracks the last header row, so an article is matched to the section above it; articles
        // before any header have nothing to highlight.
        TextView header = null;
        for (Object row : reader.getSummary().getRows(config.areSectionsEnabled(), pageFormat)) {
            TextView view = new TextView(getContext());
            int padding = DisplayUtils.dp(12);
            view.setPadding(padding, padding, padding, padding);
            if (row instanceof String) {
                header = view;
                view.setText((String) row);
                view.setTypeface(Typeface.DEFAULT_BOLD);
                view.setTextColor(config.getDeselectedSectionTextColor());
            } else {
                final ArticleItem article = (ArticleItem) row;
                view.setText(article.getTitle());
                view.setTextColor(Color.BLACK);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up in the pager at tap time, then opened like any
                        // other article.
                        openArticle(articlesPager.indexOfArticle(article));
                    }
                });
                // Identity comparison works because the rows and current both come from the same
                // summary array.
                if (article == current && header != null) {
                    header.setTextColor(config.getSelectedSectionTextColor());
                    header.setBackgroundColor(config.getSelectedSectionBackgroundColor());
                }
            }
            summaryList.addView(view);
        }
    }

    /** Puts back the state saved by PdfReaderActivity. */
    public void restore(int page, int article, boolean panelOpen, boolean expandedArticle) {
        // Page first, then article, then panel state, since openArticle sets a panel state that
        // the last step may override. Trace on a phone with article 2 open, panel open and not
        // expanded: openArticle expands it, then showSummary puts the summary back beside it.
        moveToPage(page);
        if (article >= 0) {
            openArticle(article);
        }
        if (panelOpen && !expandedArticle) {
            showSummary();
        } else if (expandedArticle) {
            expandArticle();
        }
    }

    /** One page, drawn by the page renderer with its boxes; on the pages pager a tap hits a box. */
    private class PageView extends View {
        private final int index;
        private final boolean interactive;
        private final Paint boxPaint = new Paint();
        /**
         * Left, top, width and height of the drawn page inside the view, kept from the last draw
         * so taps can be mapped onto the page.
         */
        private final float[] pageRect = new float[4];
        private float downX;
        private float downY;

        PageView(Context context, int index, boolean interactive) {
            super(context);
            this.index = index;
            this.interactive = interactive;
            boxPaint.setColor(0x221E88E5);
        }

        private JSONArray boxes() {
            JSONObject page = pages.optJSONObject(index);
            // A missing page entry or a page without "boxes" gives null, which the loops treat as
            // no boxes.
            return page != null ? page.optJSONArray("boxes") : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // the page keeps an A4-like ratio, centred
            float w = Math.min(getWidth(), getHeight() * 0.71f);
            // w was capped at 0.71 times the height, e.g. a 1000×1000 view gives w 710, h 1000 and
            // left 145, while a 700×2000 view gives w 700, h about 986 and top about 507.
            float h = w / 0.71f;
            pageRect[0] = (getWidth() - w) / 2;
            pageRect[1] = (getHeight() - h) / 2;
            pageRect[2] = w;
            pageRect[3] = h;
            canvas.save();
            canvas.translate(pageRect[0], pageRect[1]);
            // The renderer gets 1-based page numbers, and the canvas is translated so the page's
            // top-left is the origin.
            PageRenderer.drawPage(canvas, Math.round(w), Math.round(h), index + 1);
            JSONArray boxes = boxes();
            for (int i = 0; boxes != null && i < boxes.length(); i++) {
                JSONObject b = boxes.optJSONObject(i);
                // Box coordinates are fractions of the page; x and y default to 0 and w and h to
                // 1, so a box without fields covers the whole page. E.g. x 0.5 and w 0.25 on a
                // 710-wide page span 355 to 532.5.
                canvas.drawRect((float) b.optDouble("x", 0) * w, (float) b.optDouble("y", 0) * h,
                        (float) (b.optDouble("x", 0) + b.optDouble("w", 1)) * w, (float) (b.optDouble("y", 0) + b.optDouble("h", 1)) * h, boxPaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Thumbnails return false so their touches reach the clickable frame around them.
            if (!interactive) {
                return false;
            }
            // A tap is a down and an up closer together than the touch slop; longer moves are left
            // as swipes for the pager.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Maps view pixels to page fractions through the rect from the last draw, e.g. x
                // 500 on the 1000-wide view above gives (500 - 145) / 710 = 0.5.
                tap((event.getX() - pageRect[0]) / pageRect[2], (event.getY() - pageRect[1]) / pageRect[3]);
            }
            // Every event is taken so that the up arrives after the down.
            return true;
        }

        /** x and y are fractions of the page. */
        private void tap(float x, float y) {
            JSONArray boxes = boxes();
            for (int i = 0; boxes != null && i < boxes.length(); i++) {
                JSONObject b = boxes.optJSONObject(i);
                double bx = b.optDouble("x", 0);
                double by = b.optDouble("y", 0);
                // Edges count as inside, and the first matching box in array order wins, so
                // overlapping boxes favour the earlier one.
                if (x >= bx && y >= by && x <= bx + b.optDouble("w", 1) && y <= by + b.optDouble("h", 1)) {
                    onBoxTapped(b);
                    return;
                }
            }
        }
    }
}
