// Stands in for Realm's io.realm.RealmList (Realm can't load on this JVM): a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public E first() {
        // An empty list gives null here, while Realm's first() throws IndexOutOfBoundsException.
        return isEmpty() ? null : get(0);
    }
}
