package com.evdarix.lib.mlkc.session;

/**
 * Marker of everything that listens to operations; the session calls the listener interfaces of
 * each operation that the registered object implements.
 */
public interface OperationListener {
}
