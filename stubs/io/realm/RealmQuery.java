/*
 * Stand-in for io.realm.RealmQuery (Realm Java): conditions on the fields of one model class of
 * the in-memory Realm stand-in, read by name through reflection ("Name", "TicketGUID", ...).
 * Conditions are joined by AND unless or() comes between them; beginGroup/endGroup nest them.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Class<E> mClass;
    private final Predicate<Object> mBase;
    private final Deque<Group> mGroups = new ArrayDeque<>();
    private Comparator<Object> mOrder;

    /** Conditions of one level: OR of AND-terms. */
    private static class Group {
        final List<Predicate<Object>> terms = new ArrayList<>();
        Predicate<Object> current;
        boolean or;
        boolean not;

        void add(Predicate<Object> condition) {
            if (not) {
                condition = condition.negate();
                not = false;
            }
            if (current == null || or) {
                if (current != null)
                    terms.add(current);
                current = condition;
                or = false;
            } else {
                current = current.and(condition);
            }
        }

        Predicate<Object> build() {
            List<Predicate<Object>> all = new ArrayList<>(terms);
            if (current != null)
                all.add(current);
            if (all.isEmpty())
                return o -> true;
            Predicate<Object> p = all.get(0);
            for (int i = 1; i < all.size(); i++)
                p = p.or(all.get(i));
            return p;
        }
    }

    RealmQuery(Class<E> clazz) {
        this(clazz, null);
    }

    RealmQuery(Class<E> clazz, Predicate<Object> base) {
        mClass = clazz;
        mBase = base;
        mGroups.push(new Group());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        mGroups.peek().add(condition);
        return this;
    }

    private static Object value(Object o, String field) {
        return RealmStore.read(o, field);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    private static String text(Object v, Case casing) {
        if (v == null)
            return null;
        return casing == Case.INSENSITIVE ? v.toString().toLowerCase(Locale.ROOT) : v.toString();
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(o -> Objects.equals(text(value(o, field), casing), text(value, casing)));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(o -> same(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(o -> same(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return add(o -> same(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(o -> same(value(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(o -> same(value(o, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return notEqualTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String field, String value, Case casing) {
        return add(o -> !Objects.equals(text(value(o, field), casing), text(value, casing)));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(o -> !same(value(o, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return add(o -> !same(value(o, field), value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        return add(o -> Arrays.asList(values).contains((String) value(o, field)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(o -> {
            String v = text(value(o, field), casing);
            return v != null && v.contains(text(value, casing));
        });
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return add(o -> {
            String v = text(value(o, field), casing);
            return v != null && v.startsWith(text(value, casing));
        });
    }

    public RealmQuery<E> endsWith(String field, String value) {
        return endsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> endsWith(String field, String value, Case casing) {
        return add(o -> {
            String v = text(value(o, field), casing);
            return v != null && v.endsWith(text(value, casing));
        });
    }

    public RealmQuery<E> isNull(String field) {
        return add(o -> value(o, field) == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(o -> value(o, field) != null);
    }

    public RealmQuery<E> isEmpty(String field) {
        return add(o -> {
            Object v = value(o, field);
            return v == null || v.toString().isEmpty();
        });
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return add(o -> {
            Object v = value(o, field);
            return v != null && !v.toString().isEmpty();
        });
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return add(o -> value(o, field) != null && compare(value(o, field), value) > 0);
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(o -> value(o, field) != null && compare(value(o, field), value) > 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return add(o -> value(o, field) != null && compare(value(o, field), value) < 0);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(o -> value(o, field) != null && compare(value(o, field), value) < 0);
    }

    // ---- grouping ----

    public RealmQuery<E> or() {
        mGroups.peek().or = true;
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        mGroups.peek().not = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        mGroups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (mGroups.size() < 2)
            throw new IllegalStateException("endGroup() without beginGroup()");
        Predicate<Object> group = mGroups.pop().build();
        return add(group);
    }

    // ---- order and results ----

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        Comparator<Object> c = (a, b) -> {
            Object x = value(a, field), y = value(b, field);
            if (x == null || y == null)
                return x == null ? (y == null ? 0 : -1) : 1;
            return compare(x, y);
        };
        if (order == Sort.DESCENDING)
            c = c.reversed();
        mOrder = mOrder == null ? c : mOrder.thenComparing(c);
        return this;
    }

    private Predicate<Object> predicate() {
        Predicate<Object> p = mGroups.getLast().build();
        return mBase == null ? p : mBase.and(p);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mClass, predicate(), mOrder);
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
