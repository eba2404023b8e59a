/*
 * ReaderView reports to this listener from its screen events: page changes with 1-based numbers,
 * and article openings as a map of mid, title, rubric and page. It also reports taps on link,
 * video, slideshow and HTML5 boxes.
 */
package com.evdarix.lib.pdfreader.stats;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.Map;

/**
 * Told what the reader shows and what is tapped in it.
 */
public interface StatsListener {
    void onMoveToPageNumber(PdfReader pdfReader, int pageNumber);

    void onOpenArticle(PdfReader pdfReader, Map<String, Object> articleObject);

    void onOpenLinkBoxWithContentUrl(PdfReader pdfReader, String contentUrl);

    void onOpenSlideshowBoxWithResourceName(PdfReader pdfReader, String slideShowName);

    void onOpenVideoBoxWithContentUrl(PdfReader pdfReader, String videoUrl);

    void onOpenHtml5BoxWithResourceName(PdfReader pdfReader, String zipName);
}
