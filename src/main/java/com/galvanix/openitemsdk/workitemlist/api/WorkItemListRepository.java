/*
 * Supplies a new RequestWorkItemTemplates for each call, wrapped in an already-completed Single.
 */
package com.galvanix.openitemsdk.workitemlist.api;

import com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates.IRequestWorkItemTemplates;
import com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates.RequestWorkItemTemplates;

import io.reactivex.rxjava3.core.Single;

public class WorkItemListRepository implements IWorkItemListRepository {

    @Override
    public Single<IRequestWorkItemTemplates> getWorkItemTemplates(boolean forceRefresh) {
        // Because a new instance is built on every call, its endpoint URI is read from APIHelper
        // at that moment.
        return Single.just(new RequestWorkItemTemplates());
    }
}
