/*
 * Shows lookup items in a dropdown, with a colour swatch next to each item's text, and filters
 * them as the user types. The constructor keeps two copies of the items: the adapter's own list,
 * which filtering replaces, and mAllItems, which each filter pass searches in full. getView and
 * getDropDownView share createView, and the filter's convertResultToString decides the text a
 * chosen item leaves in the field.
 */
package com.galvanix.accesscontrol.controls.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;


import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dropdown of lookup items that shows each item's display text next to a swatch of the colour
 * held in its description (for example "#FF0000"). A picked item puts its display text in the
 * field.
 */
public class TextAndColourArrayAdapter extends ArrayAdapter<IDisplayItem> {
    private final int mResource;
    private final int mTextViewResourceId;
    /**
     * The full list, left unchanged. Filtering always starts from it, so narrowing and then
     * widening the typed text brings items back.
     */
    private final List<IDisplayItem> mAllItems;

    public TextAndColourArrayAdapter(Context context, int resource, int textViewResourceId, List<IDisplayItem> objects) {
        super(context, resource, textViewResourceId, new ArrayList<>(objects));
        mResource = resource;
        mTextViewResourceId = textViewResourceId;
        mAllItems = new ArrayList<>(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text and swatch colour are set again.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        IDisplayItem item = getItem(position);
        TextView text = view.findViewById(mTextViewResourceId);
        text.setText(item != null ? item._display() : "");

        View swatch = view.findViewById(R.id.colourSwatch);
        if (swatch != null && swatch.getBackground() instanceof GradientDrawable) {
            // mutate gives this view its own drawable state, so setting its colour does not change
            // other views that share the same background.
            GradientDrawable gd = (GradientDrawable) swatch.getBackground().mutate();
            // A description that is not a colour, or a missing item, paints the swatch white.
            try {
                gd.setColor(Color.parseColor(item._description()));
            } catch (Exception ex) {
                gd.setColor(Color.WHITE);
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<IDisplayItem> matches = new ArrayList<>();
                // Matches case-insensitively anywhere in the display text, not only at its start:
                // "ed" matches "Red". An empty or null constraint keeps every item that has
                // display text.
                String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                for (IDisplayItem item : mAllItems) {
                    if (item._display() != null && item._display().toLowerCase(Locale.ROOT).contains(prefix))
                        matches.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stops clear and addAll from each sending a change notice; the single
                // notifyDataSetChanged at the end then redraws once.
                setNotifyOnChange(false);
                clear();
                addAll((List<IDisplayItem>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((IDisplayItem) resultValue)._display();
            }
        };
    }
}
