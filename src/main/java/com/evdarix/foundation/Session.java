/*
 * An immutable holder for a key and IV pair. The arrays are returned exactly as they were passed
 * in, not copied.
 */
package com.evdarix.foundation;

/**
 * Key and IV handed to the content driver when an encrypted product is read.
 */
public class Session
{
    private final byte[] key;
    private final byte[] iv;

    public Session(byte[] key, byte[] iv)
    {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey()
    {
        return key;
    }

    public byte[] getIv()
    {
        return iv;
    }
}
