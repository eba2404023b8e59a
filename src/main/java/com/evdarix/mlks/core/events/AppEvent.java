/*
 * Immutable pairing of an event type with an optional parameter map. The observers pick their
 * events by matching prefixes and suffixes of the type's constant name, so renaming or adding a
 * constant changes which observers receive it.
 */
package com.evdarix.mlks.core.events;

import java.util.Map;

/**
 * An event of the app (life cycle, kiosk, library, core operations, reader) with its parameters.
 */
public class AppEvent {

    /**
     * The names carry meaning: CORE_ names ending in _DOWNLOAD are download events, names
     * containing _PURCHASE_ are purchase events, and CORE_PRESENT_READER is grouped with the
     * READER_ events.
     */
    public enum EventType {
        APP_CREATE, APP_N_LAUNCH, APP_START, APP_FIRST_START, APP_RESUME, APP_PAUSE, APP_STOP, APP_ON_BACK_PRESSED,
        KIOSK_PRESENT_CATALOG, KIOSK_PRESENT_CATEGORY, KIOSK_PRESENT_TITLE, KIOSK_PRESENT_VERSION,
        LIBRARY_PRESENT_LOCAL, LIBRARY_PRESENT_REMOTE, LIBRARY_DELETE_ISSUE,
        CORE_START_DOWNLOAD, CORE_PAUSE_DOWNLOAD, CORE_FINISH_DOWNLOAD, CORE_FAIL_DOWNLOAD,
        CORE_START_PURCHASE_ISSUE, CORE_FINISH_PURCHASE_ISSUE, CORE_FAIL_PURCHASE_ISSUE,
        CORE_START_PURCHASE_TERM, CORE_FINISH_PURCHASE_TERM, CORE_CANCEL_PURCHASE_TERM,
        CORE_PRESENT_READER,
        READER_MOVE_TO_PAGE, READER_OPEN_ARTICLE, READER_OPEN_LINK, READER_OPEN_SLIDESHOW, READER_OPEN_VIDEO, READER_OPEN_HTML5
    }

    private final EventType type;
    private final Map<String, Object> params;

    public AppEvent(EventType type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public EventType getType() {
        return type;
    }

    /** The parameters, or null. */
    public Map<String, Object> getParams() {
        return params;
    }
}
