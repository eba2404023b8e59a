/*
 * Copies backend JSON into Realm objects by reflection and groups store writes into one
 * transaction. map finds or creates an object by its objectId through find. For each JSON key it
 * then looks up the same-named instance field with field and converts the value with value. value
 * calls map again for relations and lists of relations, and falls back to scalar for plain types.
 * keepInCatalog and applyRight change objects that are already stored. Every method that writes,
 * map included, must run inside a write transaction, which inTransaction opens.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Maps backend JSON onto the model: each key sets the field of the same name; a relation is an
 * objectId (or the nested object), a list of relations an array of either.
 */
public final class ModelMapper {

    /**
     * The store work handed to inTransaction; it receives the open realm and throws to undo every
     * write it made.
     */
    public interface Work {
        void run(Realm realm) throws Exception;
    }

    /** Runs work in one transaction of the default realm; a failure cancels it. */
    public static void inTransaction(Work work) throws Exception {
        Realm realm = RealmHelper.getRealm();
        realm.beginTransaction();
        // The commit is reached only when run returns normally; any exception cancels the
        // transaction, so the partial writes of a failing mapping are discarded, and the same
        // exception is rethrown.
        try {
            work.run(realm);
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
            throw e;
        }
    }

    /** The stored object with this objectId; a new one when create is set and none is stored. */
    public static <T extends RealmModel> T find(Realm realm, Class<T> cls, String objectId, boolean create) {
        T obj = realm.where(cls).equalTo("objectId", objectId).findFirst();
        if (obj == null && create) {
            // createObject takes objectId as the primary key value, so the class must declare
            // objectId as its primary key; the new object is empty until the caller fills it.
            obj = realm.createObject(cls, objectId);
        }
        return obj;
    }

    /**
     * Maps each array element in order; a null array gives an empty list, and any other non-array
     * value fails the cast.
     */
    public static <T extends RealmModel> List<T> mapAll(Realm realm, Class<T> cls, Object array) throws Exception {
        List<T> list = new ArrayList<>();
        JSONArray a = (JSONArray) array;
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(map(realm, cls, a.get(i)));
        }
        return list;
    }

    /**
     * Accepts a JSONObject or a bare id; a non-object value such as the number 42 becomes objectId
     * "42" and only finds or creates that object, setting no other field.
     */
    @SuppressWarnings("unchecked")
    public static <T extends RealmModel> T map(Realm realm, Class<T> cls, Object json) throws Exception {
        if (!(json instanceof JSONObject)) {
            return find(realm, cls, String.valueOf(json), true);
        }
        JSONObject o = (JSONObject) json;
        T obj = find(realm, cls, o.getString("objectId"), true);
        // Keys without a matching instance field are skipped, and fields without a key keep their
        // stored value, which is how local-state fields survive a remap.
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field f = field(cls, key);
            if (f != null) {
                f.set(obj, value(realm, f, o.get(key), obj));
            }
        }
        return obj;
    }

    /** Sets inCatalog on each object of all: true when kept holds it. */
    public static void keepInCatalog(List<?> all, List<?> kept) throws Exception {
        // Every object in all is written, so one missing from kept is set to false rather than
        // left as it was; a class without an inCatalog instance field makes field return null and
        // this line throw.
        for (Object next : all) {
            field(next.getClass(), "inCatalog").set(next, kept.contains(next));
        }
    }

    /** The issue objectId of a right: {"issue": id} or the bare id. */
    public static String rightIssueId(Object right) {
        return right instanceof JSONObject ? ((JSONObject) right).optString("issue") : String.valueOf(right);
    }

    /** Gives the right's issue to the caller. */
    public static void applyRight(Realm realm, Object right) {
        // create is false, so a right for an issue that is not stored yet is dropped instead of
        // creating an empty issue.
        KCIssue issue = find(realm, KCIssue.class, rightIssueId(right), false);
        if (issue != null) {
            issue.setHasRight(true);
        }
    }

    /** The instance field of that name (in the class or its parents), or null. */
    public static Field field(Class<?> cls, String name) {
        // Walks from the class up to, but not including, Object, so an inherited field is found;
        // the match nearest the class wins.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Realm realm, Field f, Object v, Object owner) throws Exception {
        Class<?> t = f.getType();
        if (v == JSONObject.NULL) {
            // JSON null cannot be held by a primitive, so the field's current value is read and
            // written back unchanged; reference fields become null.
            return t.isPrimitive() ? f.get(owner) : null;
        }
        if (RealmList.class.isAssignableFrom(t)) {
            Class<?> et = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            // A new list replaces the stored one, so relations missing from the JSON array are
            // dropped, not merged.
            RealmList list = new RealmList();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                if (RealmModel.class.isAssignableFrom(et)) {
                    Object e = map(realm, (Class<RealmModel>) et, a.get(i));
                    // Each mapped element is offered the owner; for example, each KCVersion in a
                    // KCTitle's versions gets parentTitle set to that title while it is still
                    // null.
                    linkBack(e, owner);
                    list.add(e);
                } else {
                    list.add(scalar(et, a.get(i)));
                }
            }
            return list;
        }
        if (RealmModel.class.isAssignableFrom(t)) {
            return map(realm, (Class<RealmModel>) t, v);
        }
        return scalar(t, v);
    }

    /** A nested child whose parent relation is unset gets the owner (e.g. a version its title). */
    private static void linkBack(Object child, Object owner) throws Exception {
        for (Class<?> c = child.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field g : c.getDeclaredFields()) {
                if (!Modifier.isStatic(g.getModifiers()) && g.getType().isInstance(owner)) {
                    g.setAccessible(true);
                    if (g.get(child) == null) {
                        g.set(child, owner);
                    }
                }
            }
        }
    }

    /**
     * Numeric fields are converted through Number, so 3.7 in an int field becomes 3; a non-number
     * for a numeric field throws ClassCastException.
     */
    private static Object scalar(Class<?> t, Object v) throws Exception {
        if (t == String.class) {
            return String.valueOf(v);
        } else if (t == int.class || t == Integer.class) {
            return ((Number) v).intValue();
        } else if (t == long.class || t == Long.class) {
            return ((Number) v).longValue();
        } else if (t == double.class || t == Double.class) {
            return ((Number) v).doubleValue();
        } else if (t == float.class || t == Float.class) {
            return ((Number) v).floatValue();
        } else if (t == boolean.class || t == Boolean.class) {
            return v instanceof Boolean ? v : Boolean.valueOf(String.valueOf(v));
        } else if (t == Date.class) {
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            String s = String.valueOf(v);
            // A string of at most 10 characters is read as a date only, and a longer one as a
            // timestamp ending in Z; both are read in UTC.
            SimpleDateFormat format = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(s);
        }
        return v;
    }
}
