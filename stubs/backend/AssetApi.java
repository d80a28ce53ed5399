/*
 * Part of the stand-in for the maker's backend (see BackendServer).
 */
package backend;

public class AssetApi {
    AssetApi(BackendServer server) {
    }
}
