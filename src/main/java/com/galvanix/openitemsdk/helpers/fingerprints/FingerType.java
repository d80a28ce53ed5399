/*
 * The finger a template belongs to; UNKNOWN_FINGER is the only value.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

public enum FingerType {
    UNKNOWN_FINGER
}
