/*
 * Stand-in for io.realm.RealmQuery (Realm Java): conditions on the fields of one model class of
 * the in-memory Realm stand-in, read by name through reflection ("Name", "TicketGUID", ...).
 * Conditions are joined by AND unless or() comes between them; beginGroup/endGroup nest them.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Field names are looked up only when a row is tested, so a misspelt name throws from findAll or a
 * later read rather than from equalTo or sort as in Realm, and a query on an empty table never
 * throws.
 */
public class RealmQuery<E> {

    private final Class<E> mClass;
    private final Deque<Group> mGroups = new ArrayDeque<>();
    private Comparator<Object> mOrder;

    /** Conditions of one level: OR of AND-terms. */
    private static class Group {
        final List<Predicate<Object>> terms = new ArrayList<>();
        Predicate<Object> current;
        boolean or;

        void add(Predicate<Object> condition) {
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
        mClass = clazz;
        mGroups.push(new Group());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        mGroups.peek().add(condition);
        return this;
    }

    private static Object value(Object o, String field) {
        return RealmStore.read(o, field);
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
        // Lower-cases every letter, so non-Latin text also matches case-insensitively, while Realm
        // folds case only for Latin-1 letters.
        return casing == Case.INSENSITIVE ? v.toString().toLowerCase(Locale.ROOT) : v.toString();
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(o -> Objects.equals(text(value(o, field), casing), text(value, casing)));
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(o -> {
            String v = text(value(o, field), casing);
            return v != null && v.contains(text(value, casing));
        });
    }

    // ---- grouping ----

    public RealmQuery<E> or() {
        mGroups.peek().or = true;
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

    public RealmResults<E> findAll() {
        return new RealmResults<>(mClass, mGroups.getLast().build(), mOrder);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
