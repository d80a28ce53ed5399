/*
 * Declares the repository entry point that yields a template request object, wrapped in an RxJava
 * Single.
 */
package com.galvanix.openitemsdk.workitemlist.api;

import com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates.IRequestWorkItemTemplates;

import io.reactivex.rxjava3.core.Single;

public interface IWorkItemListRepository {
    public Single<IRequestWorkItemTemplates> getWorkItemTemplates(boolean forceRefresh);
}
