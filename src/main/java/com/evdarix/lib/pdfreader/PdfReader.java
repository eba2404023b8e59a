/*
 * Holds what one reader session needs: the content folder, the app's configuration, the stats
 * listener and, once PdfReaderActivity has read the folder, the product and its article summary.
 * Each new instance becomes the static current reader; the activity finds it there, since the
 * intent that starts it carries no extras. The activity registers itself through setActivity and
 * fills the content through setContent, and reset clears that content so the next start reads the
 * folder again.
 */
package com.evdarix.lib.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdarix.foundation.ContentProduct;
import com.evdarix.lib.pdfreader.model.summary.ArticleSummary;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reader of one edition's content folder. The last one made is the current reader, which
 * PdfReaderActivity shows.
 */
public class PdfReader {
    /** What the app decides for the reader. */
    public interface Configuration {
        /**
         * areSectionsEnabled and usePageNumbersAsArticleSections decide the summary headers that
         * ReaderView builds.
         */
        boolean areSectionsEnabled();

        /**
         * The tint colours the navigation bar and page strip; the text colour is used for the
         * title and the icons.
         */
        int getNavigationTintColor();

        int getNavigationTextColor();

        int getSelectedPageBorderColor();

        int getDeselectedSectionTextColor();

        int getSelectedSectionTextColor();

        int getSelectedSectionBackgroundColor();

        boolean isArticlesSharingEnabled();

        boolean usePageNumbersAsArticleSections();

        void shareArticleContent(Article article, Activity context);

        ArticleWebView createArticleWebView(Context context, String testProgramName);
    }

    /** An article handed to the app for sharing. */
    public static class Article {
        public String mid;
        public Uri uri;
        public String title;
        public String editionTitle;
        public String editionSubtitle;

        /** The article's HTML, or "" when its file cannot be read. */
        public String getContent() {
            try {
                // The uri's path is opened as a local file, so the uri must point at a file;
                // readAll closes the stream.
                return new String(readAll(new FileInputStream(uri.getPath())), "UTF-8");
            } catch (IOException e) {
                return "";
            }
        }
    }

    /**
     * Static, so it outlives activities; only the constructor sets it, replacing any earlier
     * reader.
     */
    private static PdfReader currentReader;

    private String contentPath;
    private Configuration configuration;
    private StatsListener statsListener;
    private PdfReaderActivity activity;
    private ContentProduct material;
    private ArticleSummary summary;
    private boolean closed;

    public PdfReader(Context context, String contentPath, Configuration configuration) {
        this.contentPath = contentPath;
        this.configuration = configuration;
        currentReader = this;
    }

    public static PdfReader getCurrentReader() {
        return currentReader;
    }

    /** Points the reader at other content; it is read again when the reader activity starts. */
    public void reset(Context context, Configuration configuration, String contentPath) {
        this.configuration = configuration;
        this.contentPath = contentPath;
        material = null;
        summary = null;
        closed = false;
    }

    public void startReaderActivity(Context context) {
        Intent intent = new Intent(context, PdfReaderActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Cleared before starting so isClosed is false from the moment the reader is shown again.
        closed = false;
        context.startActivity(intent);
    }

    public void setStatsListener(StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    public StatsListener getStatsListener() {
        return statsListener;
    }

    /** Called by PdfReaderActivity: itself when shown, null when gone; closed once it finished. */
    public void setActivity(PdfReaderActivity activity, boolean closed) {
        // PdfReaderActivity passes itself with false once its view is built, and null with
        // isFinishing() when destroyed.
        this.activity = activity;
        this.closed = closed;
    }

    /** Called by PdfReaderActivity once it has read the content. */
    public void setContent(ContentProduct material, ArticleSummary summary) {
        this.material = material;
        this.summary = summary;
    }

    public PdfReaderActivity getActivity() {
        return activity;
    }

    public ReaderView getReaderView() {
        // Null while no activity is registered, and also while the activity has not built its view
        // yet.
        return activity != null ? activity.getReaderView() : null;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** The edition's product: its title and subtitle. */
    public ContentProduct getMaterial() {
        return material;
    }

    public ArticleSummary getSummary() {
        return summary;
    }

    public String getContentPath() {
        return contentPath;
    }

    public boolean isClosed() {
        // True after the activity went away while finishing, until startReaderActivity or reset
        // clears it.
        return closed;
    }

    /**
     * Reads in 4096-byte chunks to the end of the stream and closes it in every case, also when
     * reading fails; an empty stream gives an empty array.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int r;
            while ((r = in.read(buffer)) != -1) {
                out.write(buffer, 0, r);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
