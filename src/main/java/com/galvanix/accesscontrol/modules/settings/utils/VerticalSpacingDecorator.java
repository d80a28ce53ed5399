/*
 * Example: with spacing 16 and three rows, rows 0 and 1 get 16 pixels below and row 2 gets none;
 * without an adapter no row gets spacing.
 */
package com.galvanix.accesscontrol.modules.settings.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given space, in pixels, below every row except the last.
 */
public class VerticalSpacingDecorator extends RecyclerView.ItemDecoration {
    private final int mSpacing;

    public VerticalSpacingDecorator(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (parent.getAdapter() != null && position != parent.getAdapter().getItemCount() - 1)
            outRect.bottom = mSpacing;
    }
}
