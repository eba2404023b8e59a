/*
 * Opens one product entry as a stream. A plain file is streamed straight from disk. An encrypted
 * file is read whole into memory, deciphered by CLayer.mlu_decrypt with the product's driver, and
 * served from the resulting byte array.
 */
package com.evdarix.foundation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one entry of a product: the file itself, or, for an encrypted product, the file
 * deciphered by the product's content driver.
 */
public class ProductInputStream extends FilterInputStream
{
    public ProductInputStream(ContentProduct product, String path, String localPath, byte[] key, byte[] iv) throws IOException
    {
        super(open(product, path, localPath, key, iv));
    }

    private static InputStream open(ContentProduct product, String path, String localPath, byte[] key, byte[] iv) throws IOException
    {
        if (!product.isEncrypted())
        {
            return new FileInputStream(path);
        }
        // The driver is obtained before the file is read, and it is keyed by localPath and the
        // product's reader name.
        long driver = product.getOrCreateDriver(localPath, product.getReaderName(), key, iv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(path);
        try
        {
            byte[] buffer = new byte[4096];
            int r;
            while ((r = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, r);
            }
        }
        finally
        {
            // The file stream is closed even when reading fails. The whole ciphertext must be in
            // memory before decryption starts.
            in.close();
        }
        byte[] data = CLayer.mlu_decrypt(driver, out.toByteArray());
        // A null result from decryption becomes an IOException, so callers handle it like any
        // other read error.
        if (data == null)
        {
            throw new IOException("cannot decrypt " + path);
        }
        return new ByteArrayInputStream(data);
    }
}
