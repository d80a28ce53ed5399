/*
 * Stand-in for io.realm.OrderedRealmCollection (Realm Java): an ordered, live view of objects in
 * the in-memory Realm stand-in.
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
