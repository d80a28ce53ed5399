/*
 * Part of the stand-in for the maker's backend (see BackendServer): each customer's assets and
 * the photos posted with assets, tickets and deliveries. Contacts/GetAssetContracts: CustomerID
 * (else the contact's) -> Assets (the active ones, with FIELDS and Active).
 * Contacts/AddAssetContract: FIELDS, PhotoData; adds or updates by AssetGuid; 409 when another
 * active asset holds the Barcode. Contacts/AddAssetByBarcode: the same; the category defaults to
 * the config's first MobileAppAssetCategories. Contacts/RemoveAssetContract: AssetGuid,
 * ReasonCode. Data/Image.ashx?PhotoGuid=<guid> -> the photo.
 */
package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssetApi {

    private static final String[] FIELDS = {"AssetGuid", "AssetName", "SerialNumber", "Barcode", "MajorCategory",
            "MinorCategory", "Make", "Type", "Model", "Colour", "PurchaseDate", "CreationDate", "LastEditDate",
            "CustomerID", "PrincipalID", "PhotoGuid"};

    private final BackendServer mServer;
    private final Map<String, Map<String, Map<String, Object>>> mAssets = new LinkedHashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();

    AssetApi(BackendServer server) {
        mServer = server;
        server.route("Contacts/GetAssetContracts", true, this::list);
        server.route("Contacts/AddAssetContract", true, this::save);
        server.route("Contacts/AddAssetByBarcode", true, c -> {
            // A scanned tag without a category joins the estate's first asset category.
            Object majors = mServer.contacts.getConfig("MobileAppAssetCategories");
            if (c.param("MajorCategory").isEmpty() && majors instanceof List && !((List<?>) majors).isEmpty())
                c.params.put("MajorCategory", String.valueOf(((List<?>) majors).get(0)));
            return c.param("Barcode").isEmpty() ? BackendServer.result(400, "No barcode was scanned.") : save(c);
        });
        server.route("Contacts/RemoveAssetContract", true, this::remove);
        server.route("Data/Image.ashx", false, this::image);
    }

    /** The customer's assets (active and removed), keyed by AssetGuid; customer "C12" or "C12 Main". */
    public synchronized List<Map<String, Object>> assets(String customerId) {
        return new ArrayList<>(customer(key(customerId)).values());
    }

    /** Stores a Base64 photo and returns its PhotoGuid. */
    public synchronized String storePhoto(String base64) {
        String guid = BackendServer.newGuid();
        mPhotos.put(guid, Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
        return guid;
    }

    // "C12 Main" (CustomerID and principal name, as the app stores it) counts as customer "C12".
    private static String key(String customerId) {
        String t = customerId == null ? "" : customerId.trim();
        return t.contains(" ") ? t.substring(0, t.indexOf(' ')) : t;
    }

    private Map<String, Map<String, Object>> customer(String key) {
        return mAssets.computeIfAbsent(key.toUpperCase(), k -> new LinkedHashMap<>());
    }

    private String customerOf(BackendServer.Call call) {
        String id = key(call.param("CustomerID"));
        return id.isEmpty() ? String.valueOf(mServer.contacts.current(call).get("CustomerID")) : id;
    }

    private Object list(BackendServer.Call call) {
        List<Object> list = new ArrayList<>();
        String major = call.param("MajorCategory");
        for (Map<String, Object> a : customer(customerOf(call)).values()) {
            if (Boolean.TRUE.equals(a.get("Active")) && (major.isEmpty() || major.equals(a.get("MajorCategory"))))
                list.add(a);
        }
        Map<String, Object> r = BackendServer.result(200, "");
        r.put("Assets", list);
        return r;
    }

    private Object save(BackendServer.Call call) {
        if (call.param("MajorCategory").isEmpty()) return BackendServer.result(400, "The asset's category is required.");
        String guid = call.param("AssetGuid"), barcode = call.param("Barcode");
        if (guid.isEmpty()) guid = BackendServer.newGuid();
        for (Map<String, Map<String, Object>> all : mAssets.values()) {
            for (Map<String, Object> a : all.values()) {
                if (!barcode.isEmpty() && barcode.equals(a.get("Barcode")) && !guid.equals(a.get("AssetGuid"))
                        && Boolean.TRUE.equals(a.get("Active")))
                    return BackendServer.result(409, "The tag " + barcode + " is already registered.");
            }
        }
        Map<String, Map<String, Object>> assets = customer(customerOf(call));
        Map<String, Object> asset = assets.computeIfAbsent(guid, g -> new LinkedHashMap<>());
        for (String f : FIELDS) {
            if (call.params.containsKey(f)) asset.put(f, call.params.get(f));
            else asset.putIfAbsent(f, f.equals("PhotoGuid") ? null : "");
        }
        asset.put("AssetGuid", guid);
        asset.put("CustomerID", customerOf(call));
        String photo = call.param("PhotoData");
        if (!photo.isEmpty()) asset.put("PhotoGuid", storePhoto(photo));
        asset.put("Active", !"false".equalsIgnoreCase(call.param("Active")));
        asset.put("LastEditDate", call.param("LastEditDate").isEmpty() ? BackendServer.now() : call.param("LastEditDate"));
        Map<String, Object> r = BackendServer.result(200, "Saved " + guid);
        r.put("AssetGuid", guid);
        r.put("PhotoGuid", asset.get("PhotoGuid"));
        return r;
    }

    private Object remove(BackendServer.Call call) {
        String guid = call.param("AssetGuid");
        String reason = call.param("ReasonCode");
        if (reason.isEmpty()) return BackendServer.result(400, "A reason for removing the asset is required.");
        for (Map<String, Map<String, Object>> assets : mAssets.values()) {
            Map<String, Object> a = assets.get(guid);
            if (a != null && Boolean.TRUE.equals(a.get("Active"))) {
                a.put("Active", false);
                a.put("DeleteReason", reason);
                a.put("LastEditDate", BackendServer.now());
                return BackendServer.result(200, "Removed " + guid);
            }
        }
        return BackendServer.result(404, "No such asset: " + guid);
    }

    private Object image(BackendServer.Call call) {
        byte[] bytes = mPhotos.get(call.param("PhotoGuid"));
        if (bytes == null) return new BackendServer.Reply(404, "text/plain", "No such photo".getBytes());
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return new BackendServer.Reply(200, png ? "image/png" : "image/jpeg", bytes);
    }
}
