/*
 * IOException subtype for archive failures, with only the default constructor.
 */
package com.evdarix.foundation;

import java.io.IOException;

public class ArchiveException extends IOException
{

}
