/*
 * Describes one product listed in a manifest and opens its entries. The product URI is the
 * manifest's base URI with href appended. openStream builds a ProductInputStream over a file under
 * that URI, passing the key file path and the session's key and IV. getOrCreateDriver keeps one
 * native driver handle per product, created on the first call.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.Logger;

import java.io.InputStream;

public class ContentProduct
{
    private ContentManifest manifest;
    private String href;
    private Uri uri;
    private String readerName;
    private String readerVersion;
    private String type;
    private boolean encrypted;
    private String key;
    private String localPath;
    private String title;
    private String subtitle;
    /**
     * -1 means no driver has been created yet; any other value is the cached handle.
     */
    private long driverHandle = -1;
    private Session session;

    public ContentProduct(ContentManifest manifest, String href, String readerName, String readerVersion, String type, Boolean encrypted, String key, Session session, String title, String subtitle)
    {
        this.manifest = manifest;
        this.href = href;
        this.uri = Uri.withAppendedPath(manifest.getBaseUri(), this.href);
        this.readerName = readerName;
        this.readerVersion = readerVersion;
        this.type = type;
        this.encrypted = encrypted;
        this.key = key;
        this.localPath = null;
        this.session = session;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getHref()
    {
        return href;
    }

    public Uri getUri()
    {
        return uri;
    }

    public String getReaderName()
    {
        return readerName;
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * With localPath unset, the key names a file in the manifest directory: base /data/issue and
     * key k1 give /data/issue/k1. With no key the result is null.
     */
    private String resolveLocalPath()
    {
        if (localPath == null)
        {
            if (key != null)
            {
                return manifest.getBaseUri().getPath() + "/" + key;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return localPath;
        }
    }

    /**
     * Any failure while opening is logged and null is returned, so callers have to check for null.
     */
    public InputStream openStream(String entry)
    {
        InputStream inStream = null;
        try
        {
            inStream = new ProductInputStream(this, uri.getPath() + "/" + entry, resolveLocalPath(), session.getKey(), session.getIv());
        }
        catch (Exception e)
        {
            Logger.error("MLFoundation", e.toString(), e);
        }
        return inStream;
    }

    /**
     * Only the first call's readerName, key and iv take effect; later calls return the cached
     * handle whatever they pass.
     */
    protected long getOrCreateDriver(String lpath, String readerName, byte[] key, byte[] iv)
    {
        if (driverHandle == -1)
        {
            driverHandle = CLayer.mlu_get_or_create_driver(readerName, key, iv);
        }
        return driverHandle;
    }
}
