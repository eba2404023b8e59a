// Stands in for Realm's io.realm.OrderedRealmCollection (Realm can't load on this JVM).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    E first();

    E first(E defaultValue);

    E last();

    RealmResults<E> sort(String field);

    RealmResults<E> sort(String field, Sort order);

    boolean isValid();

    boolean isLoaded();
}
