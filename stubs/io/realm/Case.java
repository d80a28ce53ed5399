/*
 * Stand-in for io.realm.Case (Realm Java): case sensitivity of string conditions in the in-memory
 * Realm stand-in's queries.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
