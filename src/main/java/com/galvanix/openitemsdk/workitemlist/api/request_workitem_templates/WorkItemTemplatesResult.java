/*
 * Carries parsed template models, an exception, or both. The two-argument constructor is used when
 * parsing fails and cached models are returned alongside the error, so callers should check
 * getException even when getTemplates is non-null; getTemplates is null for error-only results.
 */
package com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates;

import com.galvanix.openitemsdk.workitemlist.WorkItemListItem;

import java.util.ArrayList;

public class WorkItemTemplatesResult {
    private ArrayList<WorkItemListItem> mTemplates;
    private Throwable mException;

    public WorkItemTemplatesResult(Throwable t) {
        mException = t;
    }

    public WorkItemTemplatesResult(ArrayList<WorkItemListItem> result) {
        mTemplates = result;
    }

    public WorkItemTemplatesResult(ArrayList<WorkItemListItem> result, Exception t) {
        mTemplates = result;
        mException = t;
    }

    public ArrayList<WorkItemListItem> getTemplates() {
        return mTemplates;
    }

    public Throwable getException() {
        return mException;
    }
}
