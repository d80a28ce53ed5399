/*
 * Stand-in for io.realm.RealmObject (Realm Java): base class of models kept in the in-memory
 * Realm stand-in. It has no fields of its own, so reflection over a model sees only the model's.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        if (!Realm.STORE.isManaged(this))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        Realm.STORE.remove(this);
    }
}
