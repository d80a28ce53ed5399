package com.galvanix.openitemsdk.helpers.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvanix.openitemsdk.repositories.LookupItemRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class LookupItemsTest {

    private static JSONObject item(String guid, String group, String code, String name, String type, String action, int sort, String edited, boolean active) throws Exception {
        return new JSONObject().put("LookupItemGuid", guid).put("GroupName", group).put("Code", code).put("Name", name)
                .put("Description", "#00FF00").put("Type", type).put("Action", action).put("SortOrder", sort)
                .put("LastEditDate", edited).put("Active", active);
    }

    private static void load(String lastEditDate, JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items)
            array.put(item);
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmHelper.storeLookupItems(realm, array, lastEditDate);
        }
    }

    @Before
    public void setUp() throws Exception {
        load("",
                item("1", "PurposeOfVisit", "Taxi", "Taxi", "MobileAppDeliveries", "", 2, "2026-01-01T00:00:00", true),
                item("2", "PurposeOfVisit", "GatePass", "Gate Pass", "MobileAppAdvancedBookings", "https://x/terms.pdf", 1, "2026-01-01T00:00:00", true),
                item("3", "Companies", "Uber", "Uber", "", "Taxi", 2, "2026-01-01T00:00:00", true),
                item("4", "Companies", "Bolt", "Bolt", "", "taxi", 1, "2026-01-01T00:00:00", true),
                item("5", "Companies", "DHL", "DHL", "", "Delivery", 1, "2026-01-01T00:00:00", true),
                item("6", "AssetColour", "Green", "Green", "GolfCart", "", 1, "2026-01-01T00:00:00", true));
    }

    @Test
    public void companiesAreFilteredByGroupAndActionInSortOrder() {
        assertArrayEquals(new String[]{"Bolt", "Uber"}, RealmHelper.findLookupItemNamesByGroupName("Companies", "Taxi"));
        assertArrayEquals(new String[]{"Bolt", "DHL", "Uber"}, RealmHelper.findLookupItemNamesByGroupName("Companies"));
    }

    @Test
    public void purposesOfVisitByCodeNameAndScreen() {
        assertEquals("Gate Pass", LookupItemRepository.LookUpPurposeOfVisitByCode("gatepass").realmGet$Name());
        assertEquals("GatePass", LookupItemRepository.LookUpPurposeOfVisit("Gate Pass").realmGet$Code());
        assertEquals(2, LookupItemRepository.LookUpPurposeOfVisit().length);
        assertEquals(1, LookupItemRepository.getPurposeOfVisitAdapter(RuntimeEnvironment.getApplication()).getCount());
        assertEquals("#00FF00", LookupItemRepository.LookUpAssetMajorColour("GolfCart", "Green").get(0)._description());
    }

    @Test
    public void laterLoadUpdatesChangedItemsAndRemovesInactiveOnes() throws Exception {
        load("2026-06-01T00:00:00",
                item("3", "Companies", "Uber", "Uber Taxi", "", "Taxi", 2, "2026-07-01T00:00:00", true),
                item("4", "Companies", "Bolt", "Bolt", "", "Taxi", 1, "2026-07-01T00:00:00", false),
                item("5", "Companies", "DHL", "DHL Express", "", "Delivery", 1, "2026-01-01T00:00:00", true));

        assertArrayEquals(new String[]{"Uber Taxi"}, RealmHelper.findLookupItemNamesByGroupName("Companies", "Taxi"));
        assertArrayEquals(new String[]{"DHL"}, RealmHelper.findLookupItemNamesByGroupName("Companies", "Delivery"));
        assertNull(LookupItemRepository.LookUpPurposeOfVisitByCode("Unknown"));
    }
}
