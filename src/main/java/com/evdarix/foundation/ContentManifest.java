/*
 * Loads manifest.xml from a content directory and turns each product element into a
 * ContentProduct. The constructor parses the file with a namespace-aware SAX reader whose handler
 * builds products as their start tags arrive. Each product goes into an ordered list and a lookup
 * keyed by href, and gets this manifest so its paths resolve against the directory. Parse errors
 * are logged with their stack trace instead of thrown, leaving whatever products were read before
 * the failure.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.Logger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentManifest
{
    /**
     * Points at this instance; it is set before parsing so the handler can hand it to each
     * product.
     */
    private ContentManifest manifest;
    private Session session;
    private List<ContentProduct> products = new ArrayList<ContentProduct>();
    /**
     * Keyed by href; a repeated href replaces the earlier entry here, while both stay in the
     * products list.
     */
    private Hashtable<String, ContentProduct> productsByHref;
    private final Uri baseUri;

    public ContentManifest(Session session, Uri parent)
    {
        baseUri = parent;
        productsByHref = new Hashtable<String, ContentProduct>();
        manifest = this;
        this.session = session;


        Logger.info("MLFoundation", "new ContentManifest() from " + parent.getPath() + "/manifest.xml");
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            // do not resolve external entities
            try
            {
                // The features are switched off where the parser supports them; a parser that
                // rejects them is still used.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
            }
            reader.setContentHandler(new ManifestHandler());
            // try-with-resources closes the stream once parsing ends, also when it fails.
            try (FileInputStream stream = new FileInputStream(parent.getPath() + "/manifest.xml"))
            {
                reader.parse(new InputSource(stream));
            }
        }
        catch (Exception e)
        {
            Logger.error("MLFoundation", "ContentManifest() -> " + e.toString());
            for (StackTraceElement s : e.getStackTrace())
            {
                Logger.error("MLFoundation", "    " + s.toString());
            }
        }
    }

    //
    // Public
    //
    public ContentProduct[] getProducts()
    {
        // Returns a fresh array in document order; changing it does not change the manifest.
        return products.toArray(new ContentProduct[products.size()]);
    }

    public Uri getBaseUri()
    {
        return baseUri;
    }

    /*
     * manifest.xml parser
     */
    private class ManifestHandler extends DefaultHandler
    {
        /**
         * Net count of currently open elements per local name, raised on each start tag, lowered
         * on each end tag and removed at zero.
         */
        private final Hashtable<String, Integer> elementCounts = new Hashtable<String, Integer>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            elementCounts.put(localName, elementCounts.containsKey(localName) ? elementCounts.get(localName) + 1 : 1);
            // Matches on local name only, so a product element in any namespace counts; attributes
            // are read from the empty namespace only.
            if (localName.equals("product"))
            {
                Logger.debug("MLFoundation", "ContentManifest() -> product " + attributes.getValue("", "href"));
                // encrypted is true unless the attribute is missing, empty, "0" or exactly
                // "false"; "1", "yes" and "False" all give true.
                ContentProduct product = new ContentProduct(
                        manifest, attributes.getValue("", "href"),
                        attributes.getValue("", "readername"),
                        attributes.getValue("", "readerversion"),
                        attributes.getValue("", "type"),
                        attributes.getValue("", "encrypted") != null && !attributes.getValue("", "encrypted").equals("0") && !attributes.getValue("", "encrypted").isEmpty() && !attributes.getValue("", "encrypted").equals("false"),
                        attributes.getValue("", "key"), session,
                        attributes.getValue("", "title"), attributes.getValue("", "subtitle"));
                products.add(product);
                // A product without href ends the parse with an exception, at the latest here
                // because Hashtable rejects null keys.
                productsByHref.put(product.getHref(), product);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if (elementCounts.containsKey(localName))
            {
                // A count of one or less is removed rather than stored as zero, so only names
                // still open remain as keys.
                if (elementCounts.get(localName) <= 1)
                {
                    elementCounts.remove(localName);
                }
                else
                {
                    elementCounts.put(localName, elementCounts.get(localName) - 1);
                }
            }
        }
    }
}
