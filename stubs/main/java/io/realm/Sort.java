// Stands in for Realm's io.realm.Sort (Realm can't load on this JVM).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
