package com.galvanix.openitemsdk.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container used in the SDK's and the app's layouts.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
