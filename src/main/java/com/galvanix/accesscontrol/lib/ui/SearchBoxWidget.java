/*
 * Edit text that turns a finger lift over a compound drawable into a callback. onTouchEvent maps
 * the lift point to a side through findDrawableAt, calls the listener, then cancels the event
 * before passing it on. With no listener set, touches are handled as in a plain edit text.
 */
package com.galvanix.accesscontrol.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Search field whose compound drawables (e.g. a clear or search icon) can be tapped. A tap that
 * lands on a drawable is reported to the listener with the drawable's side.
 */
public class SearchBoxWidget extends AppCompatEditText {

    /**
     * Declared in the same order as the getCompoundDrawables array, so an index converts straight
     * into a value.
     */
    public enum DrawablePosition { LEFT, TOP, RIGHT, BOTTOM }

    public interface DrawableClickListener {
        void onClick(View view, DrawablePosition target);
    }

    private DrawableClickListener mDrawableClickListener;

    public SearchBoxWidget(Context context) {
        super(context);
    }

    public SearchBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBoxWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mDrawableClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift is tested, so a press that starts on the icon and slides off is judged by
        // where it ends.
        if (mDrawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawablePosition position = findDrawableAt((int) event.getX(), (int) event.getY());
            if (position != null) {
                mDrawableClickListener.onClick(this, position);
                // Rewriting the action to CANCEL lets the base edit text drop the gesture instead
                // of treating it as a tap in the text.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Drawables are indexed left, top, right, bottom, as getCompoundDrawables returns them.
     */
    private DrawablePosition findDrawableAt(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        int width = getWidth();
        int height = getHeight();
        // Each area is the drawable's bounds plus the padding on its side, across the whole other
        // dimension: with width 300, right padding 16 and a 24-wide right drawable, the right area
        // spans x 260 to 300.
        Rect[] areas = new Rect[]{
                drawables[0] == null ? null : new Rect(0, 0, getPaddingLeft() + drawables[0].getBounds().width(), height),
                drawables[1] == null ? null : new Rect(0, 0, width, getPaddingTop() + drawables[1].getBounds().height()),
                drawables[2] == null ? null : new Rect(width - getPaddingRight() - drawables[2].getBounds().width(), 0, width, height),
                drawables[3] == null ? null : new Rect(0, height - getPaddingBottom() - drawables[3].getBounds().height(), width, height)
        };
        // The first hit wins in LEFT, TOP, RIGHT, BOTTOM order, so a corner covered by both left
        // and top areas reports LEFT; no hit returns null.
        for (int i = 0; i < areas.length; i++) {
            if (areas[i] != null && areas[i].contains(x, y)) {
                return DrawablePosition.values()[i];
            }
        }
        return null;
    }
}
