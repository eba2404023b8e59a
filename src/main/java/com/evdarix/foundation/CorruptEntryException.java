/*
 * A checked exception that carries only a message and is raised for a bad archive entry.
 */
package com.evdarix.foundation;

/**
 * An archive entry that cannot be read or that points outside the target folder. Not an
 * IOException, so ArchiveUnpacker does not turn it into an InvalidArchiveException.
 */
public class CorruptEntryException extends Exception
{
    public CorruptEntryException(String message)
    {
        super(message);
    }
}
