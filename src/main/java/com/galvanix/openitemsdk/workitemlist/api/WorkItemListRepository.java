package com.galvanix.openitemsdk.workitemlist.api;

public class WorkItemListRepository {
}
