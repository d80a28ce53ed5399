package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galvanix.openitemsdk.workitemlist.WorkItemListItem;

public class UIHelper {

    public static boolean isFinishingOrNull(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The activity's content view, or null when there is no activity.
     */
    public static View getRootView(Activity activity) {
        if (activity == null)
            return null;
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Shows the work item's icon, or hides the view when it has none.
     */
    public static void loadImage(ImageView imageView, WorkItemListItem item) {
        String url = item.getIconUrl();
        if (url.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(imageView.getContext()).load(url).into(imageView);
        }
    }
}
