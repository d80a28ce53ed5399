/*
 * Declares the two template operations: parsed retrieval with an optional refresh, and the raw
 * server request.
 */
package com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates;

import io.reactivex.rxjava3.core.Single;

public interface IRequestWorkItemTemplates {
    public Single<WorkItemTemplatesResult> getWorkItemTemplates(boolean forceRefresh);
    public Single<RequestWorkItemTemplatesResult> requestWorkItemTemplates();
}
