/*
 * IOException with a message, thrown by ArchiveUnpacker when an unpack fails on an I/O error.
 */
package com.evdarix.foundation;

import java.io.IOException;

public class InvalidArchiveException extends IOException
{
    public InvalidArchiveException(String string)
    {
        super(string);
    }
}
