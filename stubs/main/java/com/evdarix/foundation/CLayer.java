// Stand-in for the native content driver library (JNI) that deciphers encrypted content products.
package com.evdarix.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A driver is a reader name with a key and an IV; it deciphers AES/CBC/PKCS5Padding data.
 */
public final class CLayer
{
    private static final List<Object[]> drivers = new ArrayList<Object[]>();

    private CLayer()
    {
    }

    /** Returns the handle of the driver for these values, made on first request. */
    public static synchronized long mlu_get_or_create_driver(String readerName, byte[] key, byte[] iv)
    {
        for (int i = 0; i < drivers.size(); i++)
        {
            Object[] d = drivers.get(i);
            if (String.valueOf(readerName).equals(d[0]) && Arrays.equals(key, (byte[]) d[1]) && Arrays.equals(iv, (byte[]) d[2]))
            {
                return i;
            }
        }
        drivers.add(new Object[] { String.valueOf(readerName), key, iv });
        return drivers.size() - 1;
    }

    /** Deciphers data with the driver's key and IV; null when it cannot. */
    public static byte[] mlu_decrypt(long driver, byte[] data)
    {
        Object[] d;
        synchronized (CLayer.class)
        {
            if (driver < 0 || driver >= drivers.size())
            {
                return null;
            }
            d = drivers.get((int) driver);
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) d[1], "AES"), new IvParameterSpec((byte[]) d[2]));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
