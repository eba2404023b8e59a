// Stands in for Realm's io.realm.RealmModel (Realm can't load on this JVM).
package io.realm;

public interface RealmModel {
}
