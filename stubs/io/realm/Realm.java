/*
 * Stand-in for io.realm.Realm (Realm Java), whose library needs native code and a bytecode plugin
 * and so cannot run on the JVM. Every instance is a handle on one process-wide in-memory store
 * (RealmStore); writes need a write transaction as in Realm, and results of where(...) are live.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;

import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {

    static final RealmStore STORE = new RealmStore();

    private boolean mClosed;

    private Realm() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        // The in-memory store needs no file and no setup.
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Runs the transaction in a write transaction; an exception cancels it and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        STORE.begin();
        try {
            transaction.execute(this);
            STORE.commit();
        } catch (RuntimeException | Error e) {
            if (STORE.inTransaction())
                STORE.cancel();
            throw e;
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return STORE.put(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return STORE.put(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E object : objects)
            result.add(STORE.put(object, true));
        return result;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        STORE.clear(clazz);
    }

    public void deleteAll() {
        STORE.clear(null);
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void close() {
        mClosed = true;
    }
}
