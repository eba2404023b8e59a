// Stands in for Realm's io.realm.RealmChangeListener (Realm can't load on this JVM).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
