/*
 * Stand-in for io.realm.RealmObject (Realm Java): base class of models kept in the in-memory
 * Realm stand-in. It has no fields of its own, so reflection over a model sees only the model's.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** An unmanaged object is always valid; a managed one until it is deleted. */
    public final boolean isValid() {
        return isValid(this);
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static boolean isValid(RealmModel object) {
        return object != null && (!Realm.STORE.isManaged(object) || Realm.STORE.contains(object));
    }

    public static boolean isManaged(RealmModel object) {
        return object != null && Realm.STORE.isManaged(object);
    }

    public static void deleteFromRealm(RealmModel object) {
        if (!isManaged(object))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        Realm.STORE.checkInTransaction();
        Realm.STORE.remove(object);
    }
}
