/*
 * Gives the app's code one way to reach the default Realm and to create stored objects keyed by a
 * random UUID string.
 */
package com.evdarix.lib.mlkc.utilities;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.UUID;

/**
 * Access to the app's Realm.
 */
public final class RealmHelper {

    private RealmHelper() {
    }

    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /** A new stored object with a generated objectId (to be replaced by the backend's one). */
    public static <E extends RealmModel> E createObject(Realm realm, Class<E> clazz) {
        // The second argument is the primary key value, so clazz needs a String primary key.
        return realm.createObject(clazz, UUID.randomUUID().toString());
    }
}
