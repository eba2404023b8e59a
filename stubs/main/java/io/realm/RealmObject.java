// Stands in for Realm's io.realm.RealmObject (Realm can't load on this JVM): a plain object kept
// as it is in the in-memory store of Realm.
package io.realm;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RealmObject implements RealmModel {

    private boolean realmDeleted;
    private final CopyOnWriteArrayList<RealmChangeListener> realmListeners = new CopyOnWriteArrayList<>();

    public final boolean isValid() {
        return !realmDeleted;
    }

    public final void deleteFromRealm() {
        Realm.getDefaultInstance().remove(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        realmListeners.addIfAbsent(listener);
        // Listeners always run on the main looper here, while Realm calls them on the looper of
        // the thread that added them.
        Realm.getDefaultInstance().observe(this, true);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        realmListeners.remove(listener);
        Realm.getDefaultInstance().observe(this, !realmListeners.isEmpty());
    }

    public static void deleteFromRealm(RealmModel object) {
        ((RealmObject) object).deleteFromRealm();
    }

    void markDeleted() {
        realmDeleted = true;
    }

    @SuppressWarnings("unchecked")
    void notifyListeners() {
        for (RealmChangeListener listener : realmListeners) {
            listener.onChange(this);
        }
    }
}
