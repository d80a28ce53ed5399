/*
 * Stand-in for io.realm.RealmChangeListener (Realm Java): called on the main thread after a
 * write transaction of the in-memory Realm stand-in is committed.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
