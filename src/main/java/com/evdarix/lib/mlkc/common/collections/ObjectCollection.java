package com.evdarix.lib.mlkc.common.collections;

import java.util.ArrayList;

/**
 * A plain ordered collection of objects.
 */
public class ObjectCollection<T> extends ArrayList<T> {
}
