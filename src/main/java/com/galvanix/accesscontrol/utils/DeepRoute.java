package com.galvanix.accesscontrol.utils;

import java.util.Map;

/**
 * A route to a tab's content: the tag names the module that should act on it, the details carry
 * its data (e.g. "url").
 */
public class DeepRoute {

    private final String mTag;
    private final Map<String, Object> mDetails;

    public DeepRoute(String tag, Map<String, Object> details) {
        mTag = tag;
        mDetails = details;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * The details as given; the values callers read (e.g. "url") are Strings.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getDetails() {
        return (Map<String, String>) (Map<String, ?>) mDetails;
    }

    @Override
    public String toString() {
        return "DeepRoute{" + mTag + ", " + mDetails + "}";
    }
}
