// Stands in for Realm's io.realm.OrderedRealmCollection (Realm can't load on this JVM).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();
}
