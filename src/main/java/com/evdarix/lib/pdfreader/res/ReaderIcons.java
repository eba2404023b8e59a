/*
 * Exposes the app's resource ids of the reader's icons as constants; ReaderView takes its close
 * and menu buttons from here.
 */
package com.evdarix.lib.pdfreader.res;

import com.evdarix.mlks.R;

/**
 * Drawable ids of the reader's icons.
 */
public final class ReaderIcons {
    public static final int icon_pdf_reader_close = R.drawable.icon_pdf_reader_close;
    public static final int icon_pdf_reader_menu = R.drawable.icon_pdf_reader_menu;
    public static final int icon_pdf_reader_capital_a = R.drawable.icon_pdf_reader_capital_a;
    public static final int icon_pdf_reader_share_article = R.drawable.icon_pdf_reader_share_article;
    public static final int icon_pdf_reader_expand = R.drawable.icon_pdf_reader_expand;
    public static final int icon_pdf_reader_collapse = R.drawable.icon_pdf_reader_collapse;

    private ReaderIcons() {
    }
}
