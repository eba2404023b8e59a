/*
 * Extracts a gzip-compressed tar file into a directory and wraps the result as an Archive. The
 * source file is fixed at construction, and each unpack call takes the destination. Entries are
 * streamed one by one, each path is checked to stay inside the destination, file data is copied in
 * chunks of up to 1024 bytes, and a .nomedia marker is added at the end. cancel, called from
 * another thread, sets a volatile flag that the loop checks before each entry.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.Logger;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class ArchiveUnpacker
{
    // Private
    private Session session;
    /**
     * Read only by the log line at the start of unpack.
     */
    private Uri archiveUri;
    private ArrayList<String> entryNames;
    private File archiveFile;
    private volatile boolean cancelled = false;

    //
    // Construction
    //

    public ArchiveUnpacker(Session session, File file)
    {
        this.session = session;
        this.archiveFile = file;
        this.archiveUri = Uri.parse("file://" + file.getAbsolutePath());
    }

    //
    // Public API
    //

    public Archive unpack(File file) throws InvalidArchiveException, ArchiveException, CorruptEntryException
    {
        return unpack(Uri.parse("file://" + file.getAbsolutePath()));
    }

    /**
     * synchronized serialises unpacks on one instance; uri is the output directory, not the
     * source. Returns null when cancelled, otherwise an Archive over that directory.
     */
    public synchronized Archive unpack(Uri uri) throws InvalidArchiveException, ArchiveException, CorruptEntryException
    {
        Logger.debug("MLFoundation", "UNPACKING from " + archiveUri.getPath() + " to " + uri.getPath());

        // Because the flag is reset here, a cancel issued before this call has no effect.
        cancelled = false;
        entryNames = new ArrayList<String>();
        try (FileInputStream file = new FileInputStream(archiveFile))
        {
            GZIPInputStream in = new GZIPInputStream(file);
            TarArchiveInputStream tar = new TarArchiveInputStream(in);
            TarArchiveEntry entry = null;
            File outDir = new File(uri.getPath());
            outDir.mkdirs();
            byte[] buffer = new byte[1024];
            while (true)
            {
                if (cancelled)
                {
                    return null;
                }
                try
                {
                    // Any exception while reading a header is reported as a corrupt entry.
                    // getNextEntry also skips unread data of the previous entry, which lets kept
                    // files below leave their bytes unread.
                    entry = tar.getNextEntry();
                    if (entry == null)
                    {
                        break;
                    }
                    Logger.debug("MLFoundation", "entry: " + entry.getName());
                }
                catch (Exception e)
                {
                    throw new CorruptEntryException("invalid file in archive");
                }
                // A directory is created only after its path passes the containment check.
                if (entry.isDirectory())
                {
                    File f = new File(outDir, entry.getName());
                    if (!isWithinDirectory(outDir, f))
                    {
                        throw new CorruptEntryException("invalid file in archive");
                    }
                    f.mkdirs();
                }
                else if (entry.isFile())
                {
                    long size = entry.getSize();
                    // Replacing "/./" folds entries named like "./a.txt": /out/./a.txt becomes
                    // /out/a.txt.
                    File outFile = new File(new File(outDir, entry.getName()).getAbsolutePath().replace("/./", "/"));
                    if (!isWithinDirectory(outDir, outFile))
                    {
                        throw new CorruptEntryException("invalid file in archive");
                    }
                    // A file already present with exactly the entry's size is kept as is, so
                    // unpacking again into the same directory rewrites only new or differently
                    // sized files.
                    if (!outFile.exists() || size != outFile.length())
                    {
                        try (FileOutputStream outStream = new FileOutputStream(outFile))
                        {
                            int r;
                            for (long l = 0; l < size; l += r)
                            {
                                // Asks for the remaining bytes, capped at the buffer size; for
                                // size 2500 with full reads, the requests are 1024, 1024, then
                                // 452.
                                r = Math.min(1024, Math.max(0, (int) (size - l)));
                                if (r > 0)
                                {
                                    try
                                    {
                                        // A read may return fewer bytes than asked; r is what was read.
                                        if ((r = tar.read(buffer, 0, r)) < 0)
                                        {
                                            // End of stream before size bytes means a truncated
                                            // entry, which the catch turns into a corrupt-entry
                                            // error.
                                            throw new IOException("truncated entry");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        throw new CorruptEntryException("invalid file in archive");
                                    }
                                    // Writes only the bytes actually read, and the loop advances l
                                    // by that same count.
                                    outStream.write(buffer, 0, r);
                                }
                            }
                        }
                    }
                }
            }
            tar.close();
            try
            {
                // Android's media scanner skips a directory holding .nomedia; failures to create
                // it are ignored.
                File nomediaFile = new File(uri.getPath(), ".nomedia");
                if (!nomediaFile.exists())
                {
                    nomediaFile.createNewFile();
                }
            }
            catch (Exception e)
            {
            }
            Logger.debug("MLFoundation", "finished UNPACKING");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Logger.error("MLFoundation", "failed UNPACKING " + e.toString() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            // Any IOException, such as a missing source file, a bad gzip header or a failed write,
            // is rethrown as InvalidArchiveException with the original text.
            throw new InvalidArchiveException("invalid archive: " + e);
        }
        return new Archive(session, uri);
    }

    /** Stops a running unpack after its current entry; unpack then returns null. */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The
     * separator-suffixed prefix stops /data/out from accepting /data/outside. With destination
     * /data/out, an entry "../x" resolves to /data/x and is rejected.
     */
    private static boolean isWithinDirectory(File dir, File target) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }
}
