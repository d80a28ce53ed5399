/*
 * Stand-in for io.realm.RealmModel (Realm Java): the marker interface of classes kept in the
 * in-memory Realm stand-in. Realm's own library needs native code and a bytecode plugin, so it
 * cannot run on the JVM.
 */
package io.realm;

public interface RealmModel {
}
