/*
 * Binds the views of layout advanced_booking_activity_new to typed public final fields, so callers
 * reach them without their own lookups. Either inflate overload inflates the layout and ends in
 * bind, or a caller passes an already inflated root straight to bind. bind looks up each id under
 * that root in a fixed order. It stops at the first absent one by throwing NullPointerException
 * with its resource name, and it calls the private constructor only when every lookup succeeds.
 * The fields are set once there and never reassigned, and getRoot hands back the root.
 */
package com.galvanix.accesscontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.textfield.TextInputLayout;

import com.galvanix.accesscontrol.R;

/**
 * View binding for layout advanced_booking_activity_new.
 */
public final class AdvancedBookingActivityNewBinding {
    /**
     * The layout's top-level view, exposed only through getRoot; bind casts whatever root it
     * receives to LinearLayout, so a root of another class fails there with ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Every public view field is non-null on a constructed instance, because bind builds the
     * object only after all lookups came back non-null; fields of a broader type such as TextView
     * also accept subclasses like Button.
     */
    public final AutoCompleteTextView bookingVisitorType;

    public final TextInputLayout bookingVisitorTypeLayout;

    public final Button cancel;

    public final ImageView datePicker;

    public final TextView datesArrow;

    public final Button done;

    public final TextView endDate;

    public final AutoCompleteTextView etResidences;

    public final ScrollView layout;

    public final TextView maxDuration;

    public final LinearLayout minors;

    public final LinearLayout multiEntryPin;

    public final NumberPicker pAdults;

    public final NumberPicker pMinors;

    public final LinearLayout plannedEvent;

    public final TextInputLayout purposeOfVisit;

    public final LinearLayout residences;

    public final AutoCompleteTextView selectContactVia;

    public final TextInputLayout selectContactViaLayout;

    public final TextView selectDate;

    public final AutoCompleteTextView selectPurposeOfVisit;

    public final AutoCompleteTextView shareBookingVia;

    public final TextInputLayout shareViaLayout;

    public final TextView startDate;

    public final SwitchCompat swMultiEntryPin;

    public final TextView tvAdults;

    public final TextView tvTitle;

    /**
     * Private so that only bind creates instances, after all checks have passed. The arguments
     * must follow the field order, since several share a type (TextView, AutoCompleteTextView,
     * LinearLayout), and a swapped pair would compile but wire each field to the other's view.
     */
    private AdvancedBookingActivityNewBinding(LinearLayout rootView,
            AutoCompleteTextView bookingVisitorType,
            TextInputLayout bookingVisitorTypeLayout,
            Button cancel,
            ImageView datePicker,
            TextView datesArrow,
            Button done,
            TextView endDate,
            AutoCompleteTextView etResidences,
            ScrollView layout,
            TextView maxDuration,
            LinearLayout minors,
            LinearLayout multiEntryPin,
            NumberPicker pAdults,
            NumberPicker pMinors,
            LinearLayout plannedEvent,
            TextInputLayout purposeOfVisit,
            LinearLayout residences,
            AutoCompleteTextView selectContactVia,
            TextInputLayout selectContactViaLayout,
            TextView selectDate,
            AutoCompleteTextView selectPurposeOfVisit,
            AutoCompleteTextView shareBookingVia,
            TextInputLayout shareViaLayout,
            TextView startDate,
            SwitchCompat swMultiEntryPin,
            TextView tvAdults,
            TextView tvTitle) {
        this.rootView = rootView;
        this.bookingVisitorType = bookingVisitorType;
        this.bookingVisitorTypeLayout = bookingVisitorTypeLayout;
        this.cancel = cancel;
        this.datePicker = datePicker;
        this.datesArrow = datesArrow;
        this.done = done;
        this.endDate = endDate;
        this.etResidences = etResidences;
        this.layout = layout;
        this.maxDuration = maxDuration;
        this.minors = minors;
        this.multiEntryPin = multiEntryPin;
        this.pAdults = pAdults;
        this.pMinors = pMinors;
        this.plannedEvent = plannedEvent;
        this.purposeOfVisit = purposeOfVisit;
        this.residences = residences;
        this.selectContactVia = selectContactVia;
        this.selectContactViaLayout = selectContactViaLayout;
        this.selectDate = selectDate;
        this.selectPurposeOfVisit = selectPurposeOfVisit;
        this.shareBookingVia = shareBookingVia;
        this.shareViaLayout = shareViaLayout;
        this.startDate = startDate;
        this.swMultiEntryPin = swMultiEntryPin;
        this.tvAdults = tvAdults;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the very root bind received, not a copy, so changes made through it apply to the
     * live view hierarchy.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent and no attachment, the inflater does not turn the root tag's layout_
     * attributes into LayoutParams, so the returned root is detached and carries none until
     * something adds it to a container.
     */
    public static AdvancedBookingActivityNewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false, then adds the root itself when asked: the parent
     * still supplies LayoutParams, and bind receives the layout's own root, whereas inflating with
     * attachToRoot true would return the parent instead.
     */
    public static AdvancedBookingActivityNewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.advanced_booking_activity_new, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView, after
        // inflation has already happened.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * findViewById checks rootView itself and then its descendants, returning the first match;
     * each result is stored in a local of the field's type, so a view of an unrelated class under
     * an id fails with ClassCastException at that assignment instead of reaching missing.
     */
    public static AdvancedBookingActivityNewBinding bind(View rootView) {
        // Reused for every lookup so each failed check hands missing the exact id it could not
        // find.
        int id;

        // Checks run in this fixed order and the first failure throws; with both cancel and done
        // absent, only cancel is reported, since done is never looked up.
        id = R.id.booking_visitor_type;
        AutoCompleteTextView bookingVisitorType = rootView.findViewById(id);
        if (bookingVisitorType == null) {
            return missing(rootView, id);
        }

        id = R.id.booking_visitor_type_layout;
        TextInputLayout bookingVisitorTypeLayout = rootView.findViewById(id);
        if (bookingVisitorTypeLayout == null) {
            return missing(rootView, id);
        }

        id = R.id.cancel;
        Button cancel = rootView.findViewById(id);
        if (cancel == null) {
            return missing(rootView, id);
        }

        id = R.id.date_picker;
        ImageView datePicker = rootView.findViewById(id);
        if (datePicker == null) {
            return missing(rootView, id);
        }

        id = R.id.dates_arrow;
        TextView datesArrow = rootView.findViewById(id);
        if (datesArrow == null) {
            return missing(rootView, id);
        }

        id = R.id.done;
        Button done = rootView.findViewById(id);
        if (done == null) {
            return missing(rootView, id);
        }

        id = R.id.end_date;
        TextView endDate = rootView.findViewById(id);
        if (endDate == null) {
            return missing(rootView, id);
        }

        id = R.id.et_residences;
        AutoCompleteTextView etResidences = rootView.findViewById(id);
        if (etResidences == null) {
            return missing(rootView, id);
        }

        id = R.id.layout;
        ScrollView layout = rootView.findViewById(id);
        if (layout == null) {
            return missing(rootView, id);
        }

        id = R.id.max_duration;
        TextView maxDuration = rootView.findViewById(id);
        if (maxDuration == null) {
            return missing(rootView, id);
        }

        id = R.id.minors;
        LinearLayout minors = rootView.findViewById(id);
        if (minors == null) {
            return missing(rootView, id);
        }

        id = R.id.multi_entry_pin;
        LinearLayout multiEntryPin = rootView.findViewById(id);
        if (multiEntryPin == null) {
            return missing(rootView, id);
        }

        id = R.id.p_adults;
        NumberPicker pAdults = rootView.findViewById(id);
        if (pAdults == null) {
            return missing(rootView, id);
        }

        id = R.id.p_minors;
        NumberPicker pMinors = rootView.findViewById(id);
        if (pMinors == null) {
            return missing(rootView, id);
        }

        id = R.id.planned_event;
        LinearLayout plannedEvent = rootView.findViewById(id);
        if (plannedEvent == null) {
            return missing(rootView, id);
        }

        id = R.id.purpose_of_visit;
        TextInputLayout purposeOfVisit = rootView.findViewById(id);
        if (purposeOfVisit == null) {
            return missing(rootView, id);
        }

        id = R.id.residences;
        LinearLayout residences = rootView.findViewById(id);
        if (residences == null) {
            return missing(rootView, id);
        }

        id = R.id.select_contact_via;
        AutoCompleteTextView selectContactVia = rootView.findViewById(id);
        if (selectContactVia == null) {
            return missing(rootView, id);
        }

        id = R.id.select_contact_via_layout;
        TextInputLayout selectContactViaLayout = rootView.findViewById(id);
        if (selectContactViaLayout == null) {
            return missing(rootView, id);
        }

        id = R.id.select_date;
        TextView selectDate = rootView.findViewById(id);
        if (selectDate == null) {
            return missing(rootView, id);
        }

        id = R.id.select_purpose_of_visit;
        AutoCompleteTextView selectPurposeOfVisit = rootView.findViewById(id);
        if (selectPurposeOfVisit == null) {
            return missing(rootView, id);
        }

        id = R.id.share_booking_via;
        AutoCompleteTextView shareBookingVia = rootView.findViewById(id);
        if (shareBookingVia == null) {
            return missing(rootView, id);
        }

        id = R.id.share_via_layout;
        TextInputLayout shareViaLayout = rootView.findViewById(id);
        if (shareViaLayout == null) {
            return missing(rootView, id);
        }

        id = R.id.start_date;
        TextView startDate = rootView.findViewById(id);
        if (startDate == null) {
            return missing(rootView, id);
        }

        // SwitchCompat comes from androidx, so a platform android.widget.Switch under this id is
        // not a match and fails at the assignment rather than passing the null check.
        id = R.id.sw_multi_entry_pin;
        SwitchCompat swMultiEntryPin = rootView.findViewById(id);
        if (swMultiEntryPin == null) {
            return missing(rootView, id);
        }

        id = R.id.tv_adults;
        TextView tvAdults = rootView.findViewById(id);
        if (tvAdults == null) {
            return missing(rootView, id);
        }

        id = R.id.tv_title;
        TextView tvTitle = rootView.findViewById(id);
        if (tvTitle == null) {
            return missing(rootView, id);
        }

        // Reached only when every lookup succeeded; the LinearLayout cast happens last, so a root
        // of the wrong class is reported only after all the id checks have passed.
        return new AdvancedBookingActivityNewBinding((LinearLayout) rootView, bookingVisitorType, bookingVisitorTypeLayout, cancel, datePicker, datesArrow, done, endDate, etResidences, layout, maxDuration, minors, multiEntryPin, pAdults, pMinors, plannedEvent, purposeOfVisit, residences, selectContactVia, selectContactViaLayout, selectDate, selectPurposeOfVisit, shareBookingVia, shareViaLayout, startDate, swMultiEntryPin, tvAdults, tvTitle);
    }

    /**
     * Declared to return the binding type so each failure can read return missing(...), yet it
     * never returns normally because it always throws.
     */
    private static AdvancedBookingActivityNewBinding missing(View rootView, int id) {
        // getResourceName gives the package:type/entry form, such as
        // com.galvanix.accesscontrol:id/cancel, which is easier to read than the raw int; for an
        // id unknown to these resources it throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // For that id the message reads Missing required view with ID:
        // com.galvanix.accesscontrol:id/cancel.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
