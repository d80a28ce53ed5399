/*
 * Part of the stand-in for the maker's backend (see BackendServer): the guard's work item
 * templates that the config reply (Contacts/GetContactByDeviceToken) carries as WorkItemTemplates.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkItemApi {

    private Object mTemplates;

    WorkItemApi() {
        List<Object> gates = new ArrayList<>();
        gates.add(item("Main gate", "Check the main gate is locked", 1, "GATE.MAIN", new ArrayList<>()));
        gates.add(item("Side gate", "Check the side gate is locked", 2, "GATE.SIDE", new ArrayList<>()));
        List<Object> items = new ArrayList<>();
        items.add(item("Gate round", "Check every gate in order", 1, "", gates));
        items.add(item("Clubhouse", "Check the clubhouse doors", 2, "CLUBHOUSE", new ArrayList<>()));
        List<Object> templates = new ArrayList<>();
        templates.add(Json.obj("WorkItemTemplateGuid", BackendServer.newGuid(), "Name", "Guard patrol",
                "EnforceSequence", true, "WorkItemTemplateItems", items));
        mTemplates = templates;
    }

    private static Map<String, Object> item(String name, String description, int sequence, String barcode, List<Object> children) {
        return Json.obj("WorkItemTemplateItemGuid", BackendServer.newGuid(), "Name", name,
                "WorkItemName", name, "WorkItemDescription", description, "Sequence", sequence,
                "Barcode", barcode, "WorkItemTemplateItems", children);
    }

    /** The WorkItemTemplates value of the config reply. */
    public synchronized Object templates() { return mTemplates; }

    /** Replaces the templates: Lists and Maps (e.g. Json.parse(text)), or null. */
    public synchronized void setTemplates(Object templates) { mTemplates = templates; }
}
