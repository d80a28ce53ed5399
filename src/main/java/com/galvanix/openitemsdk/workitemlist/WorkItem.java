package com.galvanix.openitemsdk.workitemlist;

import com.galvanix.openitemsdk.helpers.communication.CheckPointContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One work item being carried out on the device: its template item, the checkpoint whose gate it
 * opens, the scans taken and the results of opening the gate locally.
 */
public class WorkItem {
    public UUID workItemGuid = UUID.randomUUID();
    public WorkItemListItem workItemListItem;
    /**
     * "siteID.triggerID" of the checkpoint's gate.
     */
    public String checkpointBarcode;
    public CheckPointContract gateCheckPoint;
    public JSONObject openGateResult;
    public JSONObject localTriggerInfo;
    public final JSONArray scanItems = new JSONArray();

    public WorkItem(WorkItemListItem workItemListItem) {
        this.workItemListItem = workItemListItem;
    }

    /**
     * Records a scan (or a reader event) on this work item.
     */
    public void addScanItem(String scanType, String value, String source, int quantity, int durationInSeconds) {
        JSONObject item = new JSONObject();
        try {
            item.put("ScanType", scanType);
            item.put("Value", value);
            item.put("Source", source);
            item.put("Quantity", quantity);
            item.put("DurationInSeconds", durationInSeconds);
            item.put("ScanDate", System.currentTimeMillis());
        } catch (JSONException ignore) {
        }
        synchronized (scanItems) {
            scanItems.put(item);
        }
    }
}
