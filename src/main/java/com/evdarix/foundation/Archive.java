/*
 * Wraps a content folder's URI together with the session used to read it. It builds the
 * ContentManifest once, on first request, and returns that same instance afterwards.
 */
package com.evdarix.foundation;

import android.net.Uri;

/**
 * An unpacked content folder; its manifest.xml is parsed on first use.
 */
public class Archive
{
    private final Session session;
    private final Uri uri;
    private ContentManifest manifest;

    public Archive(Session session, Uri uri)
    {
        this.session = session;
        this.uri = uri;
    }

    /**
     * Synchronized so that two threads asking at once build only one manifest.
     */
    public synchronized ContentManifest getManifest()
    {
        if (manifest == null)
        {
            manifest = new ContentManifest(session, uri);
        }
        return manifest;
    }
}
