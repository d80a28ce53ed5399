/*
 * Part of the in-memory stand-in for Realm Java (io.realm): the one process-wide store that every
 * Realm instance reads and writes. Objects are kept as they are (no copies), one list per model
 * class in insertion order; write transactions are serialised by a lock, and live results are
 * told of every commit on the main thread.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Writes made inside a transaction are seen at once by select on every thread, before commit,
 * whereas Realm keeps them from other threads until the commit.
 */
final class RealmStore {

    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final Map<Object, Boolean> managed = new IdentityHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    // By identity: results are lists, and two results with the same rows are equal lists.
    private final Set<RealmResults<?>> observed = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private Map<Class<?>, List<Object>> snapshot;
    private long version;

    private static final Map<String, Object> ACCESSORS = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    synchronized long version() {
        return version;
    }

    // ---- transactions ----

    void begin() {
        // The lock is reentrant, so a nested executeTransaction on the same thread goes ahead and
        // replaces the snapshot; Realm throws IllegalStateException when a write transaction is
        // already open.
        writeLock.lock();
        synchronized (this) {
            snapshot = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet())
                snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!inTransaction())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    void commit() {
        checkInTransaction();
        synchronized (this) {
            snapshot = null;
            version++;
        }
        writeLock.unlock();
        notifyObservers();
    }

    void cancel() {
        checkInTransaction();
        synchronized (this) {
            tables.clear();
            managed.clear();
            // Restores only which objects each table holds; fields changed on stored objects
            // during the transaction keep their new values, whereas a Realm cancel reverts them.
            for (Map.Entry<Class<?>, List<Object>> e : snapshot.entrySet()) {
                tables.put(e.getKey(), e.getValue());
                for (Object o : e.getValue())
                    managed.put(o, Boolean.TRUE);
            }
            snapshot = null;
            version++;
        }
        writeLock.unlock();
    }

    // ---- reads and writes ----

    synchronized <E> List<E> select(Class<E> clazz, Predicate<Object> where) {
        List<E> result = new ArrayList<>();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            if (clazz.isAssignableFrom(e.getKey())) {
                for (Object o : e.getValue()) {
                    if (where == null || where.test(o))
                        result.add(clazz.cast(o));
                }
            }
        }
        return result;
    }

    /** Adds the object, or with update replaces the stored object with the same primary key. */
    synchronized <E> E put(E object, boolean update) {
        checkInTransaction();
        if (managed.containsKey(object))
            return object;
        List<Object> table = tables.computeIfAbsent(object.getClass(), k -> new ArrayList<>());
        Field key = primaryKey(object.getClass());
        // With update and no @PrimaryKey field the object is simply appended; Realm's
        // copyToRealmOrUpdate throws IllegalArgumentException for such a class.
        if (key != null) {
            Object id = read(object, key.getName());
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(read(table.get(i), key.getName()), id)) {
                    if (!update)
                        throw new IllegalArgumentException("Primary key value already exists: " + id);
                    managed.remove(table.get(i));
                    table.set(i, object);
                    managed.put(object, Boolean.TRUE);
                    version++;
                    return object;
                }
            }
        }
        table.add(object);
        managed.put(object, Boolean.TRUE);
        version++;
        return object;
    }

    synchronized void remove(Object object) {
        checkInTransaction();
        List<Object> table = tables.get(object.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
        }
        managed.remove(object);
        version++;
    }

    synchronized void clear(Class<?> clazz) {
        checkInTransaction();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            if (clazz == null || clazz.isAssignableFrom(e.getKey())) {
                for (Object o : e.getValue())
                    managed.remove(o);
                e.getValue().clear();
            }
        }
        version++;
    }

    synchronized boolean isManaged(Object object) {
        return managed.containsKey(object);
    }

    // ---- change listeners ----

    void observe(RealmResults<?> results, boolean on) {
        if (on)
            observed.add(results);
        else
            observed.remove(results);
    }

    private void notifyObservers() {
        final List<RealmResults<?>> targets;
        synchronized (observed) {
            targets = new ArrayList<>(observed);
        }
        if (targets.isEmpty())
            return;
        Runnable notify = () -> {
            for (RealmResults<?> results : targets)
                results.notifyListeners();
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            notify.run();
        else
            new Handler(Looper.getMainLooper()).post(notify);
    }

    // ---- reflection over model fields ----

    static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The value of a model's field by name: the field itself, else its realmGet$Name() or
     * getName() accessor.
     */
    static Object read(Object object, String name) {
        String key = object.getClass().getName() + "#" + name;
        Object accessor = ACCESSORS.get(key);
        if (accessor == null) {
            accessor = find(object.getClass(), name);
            ACCESSORS.put(key, accessor);
        }
        try {
            if (accessor instanceof Field)
                return ((Field) accessor).get(object);
            if (accessor instanceof Method)
                return ((Method) accessor).invoke(object);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read field '" + name + "' of " + object.getClass().getSimpleName(), e);
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' does not exist in class " + object.getClass().getSimpleName());
    }

    private static Object find(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        for (String prefix : new String[]{"realmGet$", "get", "is"}) {
            try {
                Method m = clazz.getMethod(prefix + name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return NONE;
    }
}
