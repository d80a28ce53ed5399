/*
 * Stand-in for io.realm.Sort (Realm Java): sort order of the in-memory Realm stand-in's queries.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
