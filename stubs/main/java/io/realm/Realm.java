// Stands in for Realm's io.realm.Realm (Realm can't load on this JVM): one in-memory store shared
// by all threads, holding the model objects themselves. Results re-run their query when the store
// changed; after each (outermost) commit the change listeners run on the main looper.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Realm INSTANCE = new Realm();
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<Object>> store = new HashMap<>();
    private final Set<Object> observed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final ReentrantLock writeLock = new ReentrantLock();
    private final AtomicLong version = new AtomicLong();
    private Handler mainHandler;

    public static Realm getDefaultInstance() {
        // One instance serves every thread and is never closed, while Realm gives each thread its
        // own reference-counted instance.
        return INSTANCE;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    // Transactions may nest; the outermost commit publishes the changes.
    public void beginTransaction() {
        // Realm throws IllegalStateException when a transaction is already open on the thread.
        writeLock.lock();
    }

    public void commitTransaction() {
        if (writeLock.getHoldCount() == 1) {
            version.incrementAndGet();
            scheduleNotify();
        }
        writeLock.unlock();
    }

    public void cancelTransaction() {
        // This only releases the lock, so objects created or changed in the transaction stay,
        // where Realm rolls them back.
        writeLock.unlock();
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        try {
            // There is no check that a transaction is open, while Realm throws
            // IllegalStateException outside one.
            E object = clazz.newInstance();
            add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The primary key of every model class is its objectId. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        // An existing primary key is not checked here, while Realm throws when the key is already
        // taken.
        E object = createObject(clazz);
        set(object, "objectId", primaryKeyValue);
        return object;
    }

    /** Objects are kept as they are, so a copy is the objects themselves. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(object);
        }
        return result;
    }

    public void deleteAll() {
        synchronized (store) {
            for (List<Object> objects : store.values()) {
                for (Object object : objects) {
                    ((RealmObject) object).markDeleted();
                }
            }
            store.clear();
            version.incrementAndGet();
        }
    }

    // ---- store ----

    private void add(Object object) {
        synchronized (store) {
            List<Object> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass(), objects);
            }
            objects.add(object);
            version.incrementAndGet();
        }
    }

    void remove(Object object) {
        synchronized (store) {
            List<Object> objects = store.get(object.getClass());
            if (objects != null) {
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i) == object) {
                        objects.remove(i);
                        break;
                    }
                }
            }
            // Realm drops a deleted object from every list that holds it.
            for (Map.Entry<Class<?>, List<Object>> holders : store.entrySet()) {
                for (Field field : fields(holders.getKey())) {
                    if (field.getType() == RealmList.class) {
                        for (Object holder : holders.getValue()) {
                            ((RealmList<?>) get(holder, field.getName())).remove(object);
                        }
                    }
                }
            }
            ((RealmObject) object).markDeleted();
            version.incrementAndGet();
        }
    }

    /** A snapshot of the stored objects of a class. */
    List<Object> all(Class<?> clazz) {
        synchronized (store) {
            List<Object> objects = store.get(clazz);
            return objects == null ? new ArrayList<>() : new ArrayList<>(objects);
        }
    }

    long version() {
        return version.get();
    }

    // ---- listeners ----

    void observe(Object observer, boolean on) {
        synchronized (observed) {
            if (on) {
                observed.add(observer);
            } else {
                observed.remove(observer);
            }
        }
    }

    private void scheduleNotify() {
        synchronized (observed) {
            if (observed.isEmpty()) {
                return;
            }
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        // One notice for the commits not yet told (a notice dropped with its looper's queue is posted anew).
        mainHandler.removeCallbacks(notifier);
        mainHandler.post(notifier);
    }

    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            List<Object> observers;
            synchronized (observed) {
                observers = new ArrayList<>(observed);
            }
            for (Object observer : observers) {
                if (observer instanceof RealmResults) {
                    ((RealmResults<?>) observer).notifyListeners();
                } else {
                    ((RealmObject) observer).notifyListeners();
                }
            }
        }
    };

    // ---- reflection ----

    /** The persisted fields of a model class (its own non-static fields). */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields marked with Realm's @Ignore are kept too, unlike Realm, which does not
                // persist them.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        String key = clazz.getName() + "." + name;
        Field field = FIELDS.get(key);
        if (field == null) {
            for (Field f : fields(clazz)) {
                if (f.getName().equals(name)) {
                    field = f;
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("Invalid field '" + name + "' in " + clazz.getSimpleName());
            }
            FIELDS.put(key, field);
        }
        return field;
    }

    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
