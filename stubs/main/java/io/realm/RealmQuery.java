// Stands in for Realm's io.realm.RealmQuery (Realm can't load on this JVM): conditions on field
// paths read by reflection; a path through a list matches when any element matches. Conditions
// are and-ed; or() starts an alternative.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {

    private static final int EQ = 0, NOT_NULL = 1;

    private static final class Cond {
        int op;
        String[] path;
        Object value;
    }

    final Realm realm;
    private final Class<E> clazz;
    /** The alternatives, each a list of and-ed conditions. */
    private final List<List<Cond>> alternatives = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        alternatives.add(new ArrayList<Cond>());
    }

    private RealmQuery<E> add(int op, String field, Object value) {
        Cond cond = new Cond();
        cond.op = op;
        // A field name that does not exist fails only when the query runs, and not at all with no
        // stored objects, while Realm throws IllegalArgumentException in equalTo.
        cond.path = field.split("\\.");
        cond.value = value;
        alternatives.get(alternatives.size() - 1).add(cond);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Object value) { return add(EQ, field, value); }
    public RealmQuery<E> isNotNull(String field) { return add(NOT_NULL, field, null); }

    public RealmQuery<E> or() {
        // An or() with nothing before it leaves an empty first alternative, which matches every
        // object, while Realm rejects an or() with no left-hand side.
        alternatives.add(new ArrayList<Cond>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return new RealmResults<>(this, new String[]{field}, new Sort[]{order});
    }

    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run(null, null).size();
    }

    @SuppressWarnings("unchecked")
    List<E> run(final String[] fields, final Sort[] orders) {
        List<E> rows = new ArrayList<>();
        for (Object candidate : realm.all(clazz)) {
            if (matches(candidate)) {
                rows.add((E) candidate);
            }
        }
        if (fields != null) {
            Collections.sort(rows, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    for (int i = 0; i < fields.length; i++) {
                        // A path through a list sorts by its first element's value here, while
                        // Realm does not allow sorting across a list link.
                        String[] path = fields[i].split("\\.");
                        int c = compareValues(first(a, path), first(b, path));
                        if (c != 0) {
                            return orders[i] == Sort.DESCENDING ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        return rows;
    }

    private boolean matches(Object object) {
        for (List<Cond> conds : alternatives) {
            boolean all = true;
            for (Cond c : conds) {
                all = all && matches(c, object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Cond cond, Object object) {
        List<Object> values = new ArrayList<>();
        collect(object, cond.path, 0, values);
        for (Object value : values) {
            if (cond.op == EQ ? equal(value, cond.value) : value != null) {
                return true;
            }
        }
        return false;
    }

    /** The values at the end of a field path; lists on the way give all their elements' values. */
    private static void collect(Object object, String[] path, int index, List<Object> out) {
        if (object instanceof List) {
            for (Object element : (List<?>) object) {
                collect(element, path, index, out);
            }
        } else if (index == path.length || object == null) {
            out.add(object);
        } else {
            collect(Realm.get(object, path[index]), path, index + 1, out);
        }
    }

    private static Object first(Object object, String[] path) {
        List<Object> values = new ArrayList<>();
        collect(object, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Nulls first; numbers by value; dates, strings and booleans by their natural order. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
