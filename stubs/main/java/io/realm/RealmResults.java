// Stands in for Realm's io.realm.RealmResults (Realm can't load on this JVM): a live list that
// re-runs its query when the store has changed; iteration goes over a snapshot. Results watched on the
// main thread move to the store's new state with their change notice, as Realm's do on a looper thread.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    private synchronized List<E> rows() {
        boolean watched = !listeners.isEmpty() && Looper.myLooper() == Looper.getMainLooper();
        if (rows == null || !watched) {
            refresh();
        }
        return rows;
    }

    private synchronized void refresh() {
        long current = query.realm.version();
        if (current != version) {
            rows = query.run(sortFields, sortOrders);
            version = current;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public E first() {
        return first(null);
    }

    public E first(E defaultValue) {
        List<E> current = rows();
        return current.isEmpty() ? defaultValue : current.get(0);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(query, new String[]{field}, new Sort[]{order});
    }

    @Override
    public boolean isValid() {
        // This always gives true, unlike Realm, whose results become invalid once their Realm is
        // closed.
        return true;
    }

    /**
     * This always returns true and needs no write transaction, unlike Realm, which requires one
     * and returns false when nothing was deleted.
     */
    public boolean deleteAllFromRealm() {
        for (E object : new ArrayList<>(rows())) {
            query.realm.remove(object);
        }
        return true;
    }

    /**
     * Any thread may add a listener here, unlike Realm, which throws IllegalStateException off a
     * looper thread.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.addIfAbsent(listener);
        query.realm.observe(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        query.realm.observe(this, !listeners.isEmpty());
    }

    void notifyListeners() {
        refresh();
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }
}
