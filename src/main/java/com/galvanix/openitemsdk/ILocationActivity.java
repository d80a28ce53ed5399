/*
 * Contract for an activity that can start and stop its location service.
 */
package com.galvanix.openitemsdk;

public interface ILocationActivity {

    void startLocationService();

    void stopLocationService();
}
