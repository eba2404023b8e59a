/*
 * Two flags under one lock decide whether a catalog fetch may start. begin marks the fetch running
 * and valid, end clears running, and invalidate clears valid.
 */
package com.evdarix.lib.mlkc.core.fetchers;

/**
 * Fetch state of one catalog list: a fetch already running is not started twice unless the
 * fetcher was invalidated meanwhile (its answer may then be outdated).
 */
public final class KCFetcher {
    private boolean running;
    private boolean valid;

    /** @return true when a fetch should start now. */
    public synchronized boolean begin() {
        // Example: begin, then invalidate, then begin again. The second begin returns true, so a
        // second fetch starts while the first is still running.
        if (running && valid) {
            return false;
        }
        running = true;
        valid = true;
        return true;
    }

    public synchronized void end() {
        running = false;
    }

    public synchronized void invalidate() {
        valid = false;
    }
}
