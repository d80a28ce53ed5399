package com.galvanix.accesscontrol.modules.support.model;

import org.json.JSONObject;

/**
 * One way of reaching support: a name and a number, mail address or link.
 */
public class SupportContact {
    public String mContactName;
    public String mContactNumber;

    public SupportContact(JSONObject json) {
        mContactName = json.optString("ContactName", "");
        mContactNumber = json.optString("ContactNumber", "");
    }
}
