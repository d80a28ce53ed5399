/*
 * Part of the stand-in for the maker's backend (see BackendServer).
 */
package backend;

public class SupportApi {
    SupportApi(BackendServer server) {
    }
}
