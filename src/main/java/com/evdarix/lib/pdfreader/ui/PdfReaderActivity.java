/*
 * Picks up the current PdfReader, reads its folder's manifest to find the reader product, loads
 * that product's summary.json into the reader and builds a ReaderView from the page list.
 * Unreadable content ends the activity with a message. Page, open article and panel state are
 * saved with the instance and handed to ReaderView.restore on recreation. On destroy the activity
 * unregisters from the reader; toolbar actions are passed through to the view.
 */
package com.evdarix.lib.pdfreader.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.evdarix.foundation.Archive;
import com.evdarix.foundation.ContentProduct;
import com.evdarix.foundation.Session;
import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.summary.ArticleItem;
import com.evdarix.lib.pdfreader.model.summary.ArticleSummary;
import com.evdarix.mlks.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

/**
 * Shows the current PdfReader's content: the "pdfreader" product of the folder's manifest and
 * its summary.json (pages with their boxes, articles).
 */
public class PdfReaderActivity extends Activity {
    private static final String TAG = "PdfReader";
    private static final String READER_NAME = "pdfreader";

    private PdfReader reader;
    private ReaderView readerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        reader = PdfReader.getCurrentReader();
        // No current reader, no matching product, a missing summary.json, bad JSON or no "pages"
        // list all yield null and take the same exit.
        JSONArray pages = reader != null ? readContent(reader) : null;
        if (pages == null) {
            Toast.makeText(this, R.string.pdf_reader_unreadable, Toast.LENGTH_LONG).show();
            // Returning here leaves readerView null, which the null checks below cover.
            finish();
            return;
        }
        // Marks the reader open and registers this activity before the view is built.
        reader.setActivity(this, false);
        readerView = new ReaderView(this, reader, pages);
        setContentView(readerView);
        if (savedInstanceState != null) {
            // A missing article defaults to -1, meaning none to reopen; the other keys default to
            // 0 and false.
            readerView.restore(savedInstanceState.getInt("page"), savedInstanceState.getInt("article", -1),
                    savedInstanceState.getBoolean("panel"), savedInstanceState.getBoolean("expanded"));
        }
    }

    /** Reads the reader product's summary.json; returns its pages, or null when unreadable. */
    private static JSONArray readContent(PdfReader reader) {
        Archive archive = new Archive(new Session(null, null), Uri.fromFile(new File(reader.getContentPath())));
        for (ContentProduct product : archive.getManifest().getProducts()) {
            // Only the first product whose reader name matches is read; the loop returns on it
            // whether or not the read works.
            if (READER_NAME.equals(product.getReaderName())) {
                InputStream in = product.openStream("summary.json");
                if (in == null) {
                    return null;
                }
                try {
                    JSONObject json = new JSONObject(new String(PdfReader.readAll(in), "UTF-8"));
                    // setContent runs before the pages are returned, so product and summary are in
                    // place when ReaderView is built; a missing "articles" list gives an empty
                    // summary.
                    reader.setContent(product, new ArticleSummary(json.optJSONArray("articles"), product.getUri()));
                    return json.optJSONArray("pages");
                } catch (Exception e) {
                    Logger.error(TAG, "unreadable summary in " + reader.getContentPath(), e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (readerView != null) {
            // These four keys are the ones onCreate reads back.
            outState.putInt("page", readerView.getCurrentPage());
            outState.putInt("article", readerView.getOpenArticleIndex());
            outState.putBoolean("panel", readerView.isPanelOpen());
            outState.putBoolean("expanded", readerView.isArticleExpanded());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel first; only a second back leaves the reader.
        if (readerView != null && readerView.isPanelOpen()) {
            readerView.closeArticles();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the registered activity unregisters, so an old instance destroyed after a new one
        // registered leaves it alone. closed is true only when finishing, not when the activity is
        // recreated.
        if (reader != null && reader.getActivity() == this) {
            reader.setActivity(null, isFinishing());
        }
        super.onDestroy();
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    public void closeArticles() {
        readerView.closeArticles();
    }

    public void showSummary() {
        readerView.showSummary();
    }

    public void expandArticle() {
        readerView.expandArticle();
    }

    public boolean isArticleExpanded() {
        // the article toolbar asks while the reader view is being built
        return readerView != null && readerView.isArticleExpanded();
    }

    public ArticleItem getCurrentArticle() {
        // Null while the view is not built.
        return readerView != null ? readerView.getCurrentArticle() : null;
    }
}
