/*
 * Builds every input in a per-test temporary folder: archive() assembles tar.gz files in memory,
 * manifest() writes a manifest.xml around the given product tags, and the encrypt test writes
 * AES/CBC cipher text with the same key and IV it hands to Session. The unpack tests check three
 * things. Files already present with the entry's size are kept. Entries that escape the target or
 * are cut short raise CorruptEntryException. A cancel() issued from a Logger subscriber stops
 * before the next entry. The manifest tests check how the encrypted attribute is parsed and that
 * products keep document order, repeated hrefs included.
 */
package com.evdarix.foundation;

import android.app.Application;
import android.net.Uri;

import com.evdarix.foundation.log.LogEvent;
import com.evdarix.foundation.log.Logger;

import io.reactivex.observers.DisposableObserver;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;

/** ArchiveUnpacker, ContentManifest and ContentProduct.openStream on files made here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both arrays are 16 bytes long, so KEY gives AES-128 and IV fills the single 16-byte block
     * that CBC needs.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    /** A tar.gz of name/text pairs; a name ending in "/" is a folder. */
    private File archive(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
        // Entries come in name/text pairs, so the argument count must be even.
        for (int i = 0; i < entries.length; i += 2) {
            TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
            // The size is the char count, which matches the UTF-8 byte count only for ASCII text;
            // every text these tests pass is ASCII.
            entry.setSize(entries[i + 1].length());
            tar.putArchiveEntry(entry);
            tar.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            tar.closeArchiveEntry();
        }
        // Closing the tar also finishes and closes the gzip stream beneath it, so the byte array
        // is complete only after this call.
        tar.close();
        return write(tmp.newFile(), bytes.toByteArray());
    }

    private static File write(File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unpacksFoldersAndFilesKeepingExistingFilesOfEqualSize() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // same.txt already holds 4 bytes, the same size as its entry "abcd", while other.txt holds
        // only 1. The unpacker is expected to leave the first untouched and overwrite the second,
        // as the assertions below check.
        new File(out, "d").mkdirs();
        write(new File(out, "d/same.txt"), "XXXX".getBytes());
        write(new File(out, "d/other.txt"), "X".getBytes());
        // Varied text: the gzip stream hands it on in reads shorter than the copy buffer.
        StringBuilder big = new StringBuilder();
        java.util.Random random = new java.util.Random(7);
        while (big.length() < 5000) {
            big.append((char) ('a' + random.nextInt(26)));
        }
        // d/e/ does not exist beforehand, so it must be created while unpacking. A non-null result
        // marks a finished unpack, while the cancel test expects null.
        assertNotNull(new ArchiveUnpacker(null, archive("d/", "", "d/same.txt", "abcd", "d/other.txt", "abcd",
                "d/e/", "", "d/e/big.txt", big.toString())).unpack(out));
        assertEquals("XXXX", read(new File(out, "d/same.txt")));
        assertEquals("abcd", read(new File(out, "d/other.txt")));
        assertEquals(big.toString(), read(new File(out, "d/e/big.txt")));
        // Besides the entries, the unpacker is expected to leave a .nomedia file in the target
        // folder.
        assertTrue(new File(out, ".nomedia").isFile());
    }

    @Test
    public void refusesEntriesOutsideTheFolderAndCorruptEntries() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        try {
            // ../evil.txt would land in the temporary root beside out, which the catch block
            // checks stays free of the file.
            new ArchiveUnpacker(null, archive("../evil.txt", "evil")).unpack(out);
            fail("../ entry unpacked");
        } catch (CorruptEntryException expected) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
        // 20000 repeated 'a' characters compress to a short stream, and halving the compressed
        // file ends it before the entry's bytes are all there.
        byte[] whole = Files.readAllBytes(archive("a.txt", new String(new char[20000]).replace('\0', 'a')).toPath());
        try {
            new ArchiveUnpacker(null, write(tmp.newFile(), Arrays.copyOf(whole, whole.length / 2))).unpack(out);
            fail("truncated entry unpacked");
        } catch (CorruptEntryException expected) {
        }
    }

    @Test
    public void cancelStopsTheUnpacking() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        final ArchiveUnpacker unpacker = new ArchiveUnpacker(null, archive("a.txt", "a", "b.txt", "b", "c.txt", "c"));
        // The unpacker is expected to log "entry: <name>" as it reaches each entry. Cancelling on
        // a.txt's message must still let a.txt be written, while b.txt is never started.
        DisposableObserver<LogEvent> canceller = new DisposableObserver<LogEvent>() {
            public void onNext(LogEvent event) {
                if (event.getMessage().equals("entry: a.txt")) {
                    unpacker.cancel();
                }
            }

            public void onError(Throwable e) { }

            public void onComplete() { }
        };
        Logger.subscribe(canceller);
        try {
            assertNull(unpacker.unpack(out));
        } finally {
            // Disposing in finally unsubscribes the observer even when an assertion fails, so it
            // stops receiving later log events.
            canceller.dispose();
        }
        assertTrue(new File(out, "a.txt").exists());
        assertFalse(new File(out, "b.txt").exists());
    }

    private ContentManifest manifest(Session session, String products) throws Exception {
        File base = tmp.newFolder();
        write(new File(base, "manifest.xml"), ("<?xml version=\"1.0\"?><manifest>" + products + "</manifest>").getBytes(StandardCharsets.UTF_8));
        // The base is a file: Uri of the folder that holds manifest.xml; the encrypt test turns it
        // back into a path to place the product folders.
        return new ContentManifest(session, Uri.fromFile(base));
    }

    @Test
    public void manifestReadsEncryptedRulesAndKeepsRepeatedHrefs() throws Exception {
        // Only "true" and "1" count as encrypted; a missing or empty attribute, "0" and "false"
        // all read as plain. The second href a is kept as its own product, not merged with the
        // first.
        ContentProduct[] products = manifest(null, "<product href=\"a\"/>"
                + "<product href=\"b\" encrypted=\"\"/><product href=\"c\" encrypted=\"0\"/>"
                + "<product href=\"d\" encrypted=\"false\"/><product href=\"a\" encrypted=\"true\"/>").getProducts();
        StringBuilder flags = new StringBuilder();
        for (ContentProduct product : products) {
            flags.append(product.getHref()).append(product.isEncrypted() ? "+" : "-");
        }
        assertEquals("a-b-c-d-a+", flags.toString());
    }

    @Test
    public void openStreamReadsPlainAndEncryptedProducts() throws Exception {
        // Session gets the same KEY and IV used below to encrypt secret/a.html, so the encrypted
        // product can decrypt it.
        ContentManifest manifest = manifest(new Session(KEY, IV),
                "<product href=\"plain\" encrypted=\"0\"/><product href=\"secret\" readername=\"pdfreader\" encrypted=\"1\"/>");
        File base = new File(manifest.getBaseUri().getPath());
        new File(base, "plain").mkdirs();
        new File(base, "secret").mkdirs();
        byte[] text = "<h1>Cols des Alpes</h1>".getBytes(StandardCharsets.UTF_8);
        write(new File(base, "plain/a.html"), text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // The 23-byte heading becomes 32 bytes of cipher text, since PKCS5 padding rounds it up to
        // two 16-byte blocks.
        write(new File(base, "secret/a.html"), cipher.doFinal(text));

        assertArrayEquals(text, IOUtils.toByteArray(manifest.getProducts()[0].openStream("a.html")));
        assertArrayEquals(text, IOUtils.toByteArray(manifest.getProducts()[1].openStream("a.html")));
        // A file missing under a product's folder gives null from openStream rather than an
        // exception.
        assertNull(manifest.getProducts()[0].openStream("missing.html"));
    }
}
