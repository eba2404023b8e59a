/*
 * Builds the white top bar shown over the articles view and lays out its icon buttons by hand. The
 * constructor creates a close button, a menu button on tablets only, two font-size buttons, a
 * share button when the reader configuration enables article sharing, an expand toggle on
 * non-tablets only, and thin grey dividers; absent optional buttons stay null. Clicks go to the
 * reader's activity, to its configuration, or through the reader view and articles pager to the
 * article web view on screen. onMeasure then sizes each button as a square as tall as the bar and
 * places it with setX, before the FrameLayout measures them.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.res.ReaderIcons;
import com.evdarix.lib.pdfreader.model.summary.ArticleItem;
import com.evdarix.lib.pdfreader.utils.display.DisplayUtils;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;

public class ArticleToolbar extends FrameLayout {
    /**
     * Source of the activity, configuration, material and reader view that the click handlers look
     * up at click time rather than holding on to.
     */
    private final PdfReader reader;

    private final View horizontalDivider;
    private final View verticalDividerLeft;
    private final View verticalDividerRight;

    private final ImageView closeButton;
    private final ImageView menuButton;
    private final ImageView increaseFontButton;
    private final ImageView decreaseFontButton;
    private final ImageView expandButton;
    /**
     * Not final because it is assigned only when sharing is enabled; onMeasure treats null as no
     * share button.
     */
    private ImageView shareButton;

    public ArticleToolbar(Context context, PdfReader reader) {
        super(context);

        this.reader = reader;

        setBackgroundColor(Color.WHITE);

        closeButton = new ImageView(getContext());
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), ReaderIcons.icon_pdf_reader_close, null));
        // Paints a translucent black background (alpha 0x19, about 10%) while pressed and clears
        // it on release or cancel; every button below repeats this pattern.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // highlight while pressed
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    closeButton.setBackgroundColor(0x19000000);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_UP)) {
                    closeButton.setBackgroundColor(Color.TRANSPARENT);
                }

                // Returning false leaves the event unconsumed, so the view's normal handling still
                // runs and the click listener fires on release.
                return false;
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity may be null here, in which case the tap does nothing.
                PdfReaderActivity activity = reader.getActivity();
                if (activity != null) {
                    activity.closeArticles();
                }
            }
        });
        addView(closeButton);

        // Tablets get a menu button right of the close button that opens the summary; phones get
        // the expand toggle instead.
        if (DisplayUtils.isTablet(context)) {
            menuButton = new ImageView(getContext());
            menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            menuButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), ReaderIcons.icon_pdf_reader_menu, null));
            menuButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        menuButton.setBackgroundColor(0x19000000);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                            (event.getAction() == MotionEvent.ACTION_UP)) {
                        menuButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    return false;
                }
            });
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PdfReaderActivity activity = reader.getActivity();
                    if (activity != null) {
                        activity.showSummary();
                    }
                }
            });
            addView(menuButton);
        } else {
            // The final field must be set on every path, so null here tells onMeasure that no menu
            // button exists.
            menuButton = null;
        }

        decreaseFontButton = new ImageView(getContext());
        decreaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both font buttons use the same capital A icon; this one is drawn smaller by the larger
        // vertical padding it gets in onMeasure.
        decreaseFontButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), ReaderIcons.icon_pdf_reader_capital_a, null));
        decreaseFontButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decreaseFontButton.setBackgroundColor(0x19000000);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_UP)) {
                    decreaseFontButton.setBackgroundColor(Color.TRANSPARENT);
                }

                return false;
            }
        });
        decreaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks reader view, articles pager, then the pager's current page web view,
                // stopping silently at any null link, so a tap before an article page exists is a
                // no-op.
                ReaderView readerView = reader.getReaderView();
                if (readerView != null) {
                    ArticlesPager articlesPager = readerView.getArticlesViewPager();
                    if (articlesPager != null) {
                        ArticleWebView articleWebView = articlesPager.getCurrentArticleWebView();
                        if (articleWebView != null) {
                            articleWebView.decreaseFontSize();
                        }
                    }
                }
            }
        });
        addView(decreaseFontButton);

        increaseFontButton = new ImageView(getContext());
        increaseFontButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        increaseFontButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), ReaderIcons.icon_pdf_reader_capital_a, null));
        increaseFontButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    increaseFontButton.setBackgroundColor(0x19000000);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        (event.getAction() == MotionEvent.ACTION_UP)) {
                    increaseFontButton.setBackgroundColor(Color.TRANSPARENT);
                }

                return false;
            }
        });
        increaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup chain as the decrease button, ending in increaseFontSize instead.
                ReaderView readerView = reader.getReaderView();
                if (readerView != null) {
                    ArticlesPager articlesPager = readerView.getArticlesViewPager();
                    if (articlesPager != null) {
                        ArticleWebView articleWebView = articlesPager.getCurrentArticleWebView();
                        if (articleWebView != null) {
                            articleWebView.increaseFontSize();
                        }
                    }
                }
            }
        });
        addView(increaseFontButton);

        // The share button exists only when the reader configuration enables article sharing.
        if (reader.getConfiguration().isArticlesSharingEnabled()) {
            shareButton = new ImageView(getContext());
            shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            shareButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), ReaderIcons.icon_pdf_reader_share_article, null));
            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        shareButton.setBackgroundColor(0x19000000);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                            (event.getAction() == MotionEvent.ACTION_UP)) {
                        shareButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    return false;
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs both an activity and a current article; copies mid, uri and title into
                    // a PdfReader.Article, adds edition title and subtitle only when material is
                    // loaded, and hands it with the activity to the configuration's share handler.
                    if (reader.getActivity() != null && reader.getActivity().getCurrentArticle() != null) {
                        final ArticleItem articleItem = reader.getActivity().getCurrentArticle();
                        PdfReader.Article article = new PdfReader.Article();
                        article.mid = articleItem.getMid();
                        article.uri = articleItem.getUri();
                        article.title = articleItem.getTitle();
                        if (reader.getMaterial() != null) {
                            article.editionTitle = reader.getMaterial().getTitle();
                            article.editionSubtitle = reader.getMaterial().getSubtitle();
                        }

                        reader.getConfiguration().shareArticleContent(article, reader.getActivity());
                    }
                }
            });
            addView(shareButton);
        }

        if (!DisplayUtils.isTablet(context)) {
            expandButton = new ImageView(getContext());
            expandButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The first icon reflects the activity's expanded state at construction; with no
            // activity the button has no image until its first click.
            if (reader.getActivity() != null) {
                expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        reader.getActivity().isArticleExpanded() ? ReaderIcons.icon_pdf_reader_collapse : ReaderIcons.icon_pdf_reader_expand, null));
            }
            expandButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        expandButton.setBackgroundColor(0x19000000);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                            (event.getAction() == MotionEvent.ACTION_UP)) {
                        expandButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    return false;
                }
            });
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles state: an expanded article goes back to the summary, otherwise the
                    // article expands; the icon is then read from the new state, showing collapse
                    // while expanded and expand otherwise.
                    if (reader.getActivity().isArticleExpanded()) {
                        reader.getActivity().showSummary();
                    } else {
                        reader.getActivity().expandArticle();
                    }
                    expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            reader.getActivity().isArticleExpanded() ? ReaderIcons.icon_pdf_reader_collapse : ReaderIcons.icon_pdf_reader_expand, null));
                }
            });
            addView(expandButton);
        } else {
            expandButton = null;
        }

        // One 1px full-height divider per layout: on tablets it ends up at x = height, between
        // close and menu; on phones at width - height, left of the expand button.
        if (DisplayUtils.isTablet(context)) {
            verticalDividerRight = null;
            verticalDividerLeft = new View(getContext());
            verticalDividerLeft.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            verticalDividerLeft.setBackgroundColor(0xFFDDDDDD);
            addView(verticalDividerLeft);
        } else {
            verticalDividerLeft = null;
            verticalDividerRight = new View(getContext());
            verticalDividerRight.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            verticalDividerRight.setBackgroundColor(0xFFDDDDDD);
            addView(verticalDividerRight);
        }

        // 1px full-width line that onMeasure moves to the bottom row of the bar.
        horizontalDivider = new View(getContext());
        horizontalDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        horizontalDivider.setBackgroundColor(0xFFDDDDDD);
        addView(horizontalDivider);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the reader is closed, button layout is skipped and only the normal measure runs.
        if (reader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // space taken on the right by the optional share and expand buttons
        int buttonOffset = 0;

        // buttons are squares as high as the toolbar
        int padding = height / 4;
        // A quarter of the height on each side leaves an icon area half the button size; height
        // 120 gives padding 30 and a 60px icon area.
        closeButton.setPadding(padding, padding, padding, padding);
        // addView gave each button default FrameLayout params; they are overwritten here, before
        // super.onMeasure at the end measures children with them.
        closeButton.getLayoutParams().width = height;
        closeButton.getLayoutParams().height = height;

        if (menuButton != null) {
            menuButton.setPadding(padding, padding, padding, padding);
            menuButton.getLayoutParams().width = height;
            menuButton.getLayoutParams().height = height;
            // The menu button sits directly right of the close button, which stays at x 0.
            menuButton.setX(height);
        }

        // Each right-hand optional button shifts the font buttons left by one height; with both
        // present and height 120, buttonOffset is 240.
        if (expandButton != null) {
            buttonOffset += height;
        }

        if (shareButton != null) {
            buttonOffset += height;
        }

        increaseFontButton.setPadding(padding, padding, padding, padding);
        increaseFontButton.getLayoutParams().width = height;
        increaseFontButton.getLayoutParams().height = height;
        // With width 1080, height 120 and offset 240, increase sits at 1080 - 120 - 240 = 720.
        increaseFontButton.setX(width - height - buttonOffset);

        // Extra top (1.77x) and bottom (1.13x) padding shrinks and lowers the shared A icon:
        // padding 30 gives top 53 and bottom 34, leaving 33px of height instead of 60.
        decreaseFontButton.setPadding(padding, Math.round(padding * 1.77f), padding, Math.round(padding * 1.13f));
        decreaseFontButton.getLayoutParams().width = height;
        decreaseFontButton.getLayoutParams().height = height;
        // One button further left than increase: 600 in the same example.
        decreaseFontButton.setX(width - height * 2 - buttonOffset);

        if (shareButton != null) {
            shareButton.setPadding(padding, padding, padding, padding);
            shareButton.getLayoutParams().width = height;
            shareButton.getLayoutParams().height = height;
            // Just left of the expand button when it exists (840 in the example), otherwise flush
            // right at width - height.
            shareButton.setX(width - height - (expandButton != null ? height : 0));
        }

        if (expandButton != null) {
            expandButton.setPadding(padding, padding, padding, padding);
            expandButton.getLayoutParams().width = height;
            expandButton.getLayoutParams().height = height;
            // Always flush right, 960 in the example, so the phone's right divider at width -
            // height marks its left edge.
            expandButton.setX(width - height);
        }

        if (verticalDividerLeft != null) {
            // Right edge of the close button, which is the left edge of the menu button.
            verticalDividerLeft.setX(height);
        }
        if (verticalDividerRight != null) {
            verticalDividerRight.setX(width - height);
        }

        // Height - 1 puts the 1px line in the last pixel row of the bar.
        horizontalDivider.setY(height - 1);

        // Runs last so children are measured with the sizes set above; setX moves them from the
        // top-left corner where the FrameLayout puts them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
