/*
 * Single-method callback; the location client passes it a Location that may be null.
 */
package com.galvanix.accesscontrol.lib.location;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
