/*
 * Binds the views of layout deliveries_collections_activity to typed public final fields: buttons,
 * a terms check box, text inputs, photo views and a progress bar. Both inflate overloads feed the
 * inflated root to bind, which can also take a root inflated elsewhere. bind looks every id up in
 * a fixed order and throws NullPointerException naming the first one absent, so an instance exists
 * only when all views were found. The private constructor stores them once, and getRoot returns
 * the root.
 */
package com.galvanix.accesscontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;

import com.galvanix.accesscontrol.R;

/**
 * View binding for layout deliveries_collections_activity.
 */
public final class DeliveriesCollectionsActivityBinding {
    /**
     * Top-level view of the layout; bind casts the root it gets to LinearLayout as its last step,
     * so any other root class fails with ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Typed ImageButton, so a plain ImageView under btn_back fails at bind's assignment, while
     * fields typed ImageView, such as ivPhoto, also accept an ImageButton.
     */
    public final ImageButton btnBack;

    public final Button btnBook;

    public final Button btnDisclaimer;

    public final CheckBox cbTermsConditionsAccept;

    public final AutoCompleteTextView companies;

    /**
     * EditText fields also accept an AutoCompleteTextView, which is its subclass, but fields typed
     * AutoCompleteTextView reject a plain EditText, so a swap of the two in the layout fails in
     * one direction only.
     */
    public final EditText etDescription;

    public final EditText etEndDate;

    public final EditText etPersonName;

    public final AutoCompleteTextView etPurposeOfVisit;

    public final EditText etReferenceNumber;

    public final AutoCompleteTextView etResidences;

    public final EditText etStartDate;

    public final AutoCompleteTextView etTypeOfService;

    public final ImageView ivPhoto;

    public final ImageView ivPhotoPlaceholder;

    public final TextInputLayout lCompanyName;

    public final LinearLayout lEndDate;

    public final LinearLayout lPersonName;

    public final FrameLayout lPhoto;

    public final LinearLayout lResidences;

    public final LinearLayout lTermsConditions;

    public final TextView lblStartDate;

    public final ProgressBar loading;

    public final TextInputLayout pov;

    public final TextInputLayout tov;

    public final TextView tvPersonName;

    public final TextView tvTitle;

    /**
     * Private, called only by bind after every check. The parameter order must match the fields
     * because many share a type, such as five EditText and four AutoCompleteTextView parameters,
     * and a swapped pair would compile but bind the wrong view.
     */
    private DeliveriesCollectionsActivityBinding(LinearLayout rootView,
            ImageButton btnBack,
            Button btnBook,
            Button btnDisclaimer,
            CheckBox cbTermsConditionsAccept,
            AutoCompleteTextView companies,
            EditText etDescription,
            EditText etEndDate,
            EditText etPersonName,
            AutoCompleteTextView etPurposeOfVisit,
            EditText etReferenceNumber,
            AutoCompleteTextView etResidences,
            EditText etStartDate,
            AutoCompleteTextView etTypeOfService,
            ImageView ivPhoto,
            ImageView ivPhotoPlaceholder,
            TextInputLayout lCompanyName,
            LinearLayout lEndDate,
            LinearLayout lPersonName,
            FrameLayout lPhoto,
            LinearLayout lResidences,
            LinearLayout lTermsConditions,
            TextView lblStartDate,
            ProgressBar loading,
            TextInputLayout pov,
            TextInputLayout tov,
            TextView tvPersonName,
            TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnBook = btnBook;
        this.btnDisclaimer = btnDisclaimer;
        this.cbTermsConditionsAccept = cbTermsConditionsAccept;
        this.companies = companies;
        this.etDescription = etDescription;
        this.etEndDate = etEndDate;
        this.etPersonName = etPersonName;
        this.etPurposeOfVisit = etPurposeOfVisit;
        this.etReferenceNumber = etReferenceNumber;
        this.etResidences = etResidences;
        this.etStartDate = etStartDate;
        this.etTypeOfService = etTypeOfService;
        this.ivPhoto = ivPhoto;
        this.ivPhotoPlaceholder = ivPhotoPlaceholder;
        this.lCompanyName = lCompanyName;
        this.lEndDate = lEndDate;
        this.lPersonName = lPersonName;
        this.lPhoto = lPhoto;
        this.lResidences = lResidences;
        this.lTermsConditions = lTermsConditions;
        this.lblStartDate = lblStartDate;
        this.loading = loading;
        this.pov = pov;
        this.tov = tov;
        this.tvPersonName = tvPersonName;
        this.tvTitle = tvTitle;
    }

    /**
     * Hands back the same root bind was given, so edits through it reach the live hierarchy.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root gets no LayoutParams from its XML layout_ attributes and stays
     * detached until a caller adds it somewhere.
     */
    public static DeliveriesCollectionsActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Requires a non-null parent whenever attachToParent is true, since addView is then called on
     * it; otherwise parent may be null and only shapes the root's LayoutParams.
     */
    public static DeliveriesCollectionsActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is fixed to false so the inflater returns the layout's own root, which bind
        // needs, instead of the parent it would return on attach.
        View root = inflater.inflate(R.layout.deliveries_collections_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup searches rootView and its descendants and takes the first match, so an id used
     * twice binds to whichever the search reaches first; the typed local then checks the class,
     * and only a null result goes to missing.
     */
    public static DeliveriesCollectionsActivityBinding bind(View rootView) {
        // Tracks the id being looked up so a failure reports exactly that one.
        int id;

        // Order matters only for which error appears: if btn_back and loading are both absent, the
        // exception names btn_back, and loading is never searched.
        id = R.id.btn_back;
        ImageButton btnBack = rootView.findViewById(id);
        if (btnBack == null) {
            return missing(rootView, id);
        }

        id = R.id.btn_book;
        Button btnBook = rootView.findViewById(id);
        if (btnBook == null) {
            return missing(rootView, id);
        }

        id = R.id.btn_disclaimer;
        Button btnDisclaimer = rootView.findViewById(id);
        if (btnDisclaimer == null) {
            return missing(rootView, id);
        }

        id = R.id.cb_terms_conditions_accept;
        CheckBox cbTermsConditionsAccept = rootView.findViewById(id);
        if (cbTermsConditionsAccept == null) {
            return missing(rootView, id);
        }

        id = R.id.companies;
        AutoCompleteTextView companies = rootView.findViewById(id);
        if (companies == null) {
            return missing(rootView, id);
        }

        id = R.id.et_description;
        EditText etDescription = rootView.findViewById(id);
        if (etDescription == null) {
            return missing(rootView, id);
        }

        id = R.id.et_end_date;
        EditText etEndDate = rootView.findViewById(id);
        if (etEndDate == null) {
            return missing(rootView, id);
        }

        id = R.id.et_person_name;
        EditText etPersonName = rootView.findViewById(id);
        if (etPersonName == null) {
            return missing(rootView, id);
        }

        id = R.id.et_purpose_of_visit;
        AutoCompleteTextView etPurposeOfVisit = rootView.findViewById(id);
        if (etPurposeOfVisit == null) {
            return missing(rootView, id);
        }

        id = R.id.et_reference_number;
        EditText etReferenceNumber = rootView.findViewById(id);
        if (etReferenceNumber == null) {
            return missing(rootView, id);
        }

        id = R.id.et_residences;
        AutoCompleteTextView etResidences = rootView.findViewById(id);
        if (etResidences == null) {
            return missing(rootView, id);
        }

        id = R.id.et_start_date;
        EditText etStartDate = rootView.findViewById(id);
        if (etStartDate == null) {
            return missing(rootView, id);
        }

        id = R.id.et_type_of_service;
        AutoCompleteTextView etTypeOfService = rootView.findViewById(id);
        if (etTypeOfService == null) {
            return missing(rootView, id);
        }

        id = R.id.iv_photo;
        ImageView ivPhoto = rootView.findViewById(id);
        if (ivPhoto == null) {
            return missing(rootView, id);
        }

        id = R.id.iv_photo_placeholder;
        ImageView ivPhotoPlaceholder = rootView.findViewById(id);
        if (ivPhotoPlaceholder == null) {
            return missing(rootView, id);
        }

        id = R.id.l_company_name;
        TextInputLayout lCompanyName = rootView.findViewById(id);
        if (lCompanyName == null) {
            return missing(rootView, id);
        }

        id = R.id.l_end_date;
        LinearLayout lEndDate = rootView.findViewById(id);
        if (lEndDate == null) {
            return missing(rootView, id);
        }

        id = R.id.l_person_name;
        LinearLayout lPersonName = rootView.findViewById(id);
        if (lPersonName == null) {
            return missing(rootView, id);
        }

        id = R.id.l_photo;
        FrameLayout lPhoto = rootView.findViewById(id);
        if (lPhoto == null) {
            return missing(rootView, id);
        }

        id = R.id.l_residences;
        LinearLayout lResidences = rootView.findViewById(id);
        if (lResidences == null) {
            return missing(rootView, id);
        }

        id = R.id.l_terms_conditions;
        LinearLayout lTermsConditions = rootView.findViewById(id);
        if (lTermsConditions == null) {
            return missing(rootView, id);
        }

        id = R.id.lbl_start_date;
        TextView lblStartDate = rootView.findViewById(id);
        if (lblStartDate == null) {
            return missing(rootView, id);
        }

        id = R.id.loading;
        ProgressBar loading = rootView.findViewById(id);
        if (loading == null) {
            return missing(rootView, id);
        }

        id = R.id.pov;
        TextInputLayout pov = rootView.findViewById(id);
        if (pov == null) {
            return missing(rootView, id);
        }

        id = R.id.tov;
        TextInputLayout tov = rootView.findViewById(id);
        if (tov == null) {
            return missing(rootView, id);
        }

        id = R.id.tv_person_name;
        TextView tvPersonName = rootView.findViewById(id);
        if (tvPersonName == null) {
            return missing(rootView, id);
        }

        id = R.id.tv_title;
        TextView tvTitle = rootView.findViewById(id);
        if (tvTitle == null) {
            return missing(rootView, id);
        }

        // Runs only after all checks passed; the cast of rootView here is the last step that can
        // still fail.
        return new DeliveriesCollectionsActivityBinding((LinearLayout) rootView, btnBack, btnBook, btnDisclaimer, cbTermsConditionsAccept, companies, etDescription, etEndDate, etPersonName, etPurposeOfVisit, etReferenceNumber, etResidences, etStartDate, etTypeOfService, ivPhoto, ivPhotoPlaceholder, lCompanyName, lEndDate, lPersonName, lPhoto, lResidences, lTermsConditions, lblStartDate, loading, pov, tov, tvPersonName, tvTitle);
    }

    /**
     * Always throws; the binding return type only lets each check read return missing(...). The
     * name lookup goes through the resources of rootView.
     */
    private static DeliveriesCollectionsActivityBinding missing(View rootView, int id) {
        // Turns the int id into its package:type/entry name, e.g.
        // com.galvanix.accesscontrol:id/btn_back; an id absent from those resources makes
        // getResourceName throw Resources.NotFoundException before the NullPointerException is
        // built.
        String missingId = rootView.getResources().getResourceName(id);
        // For that id the message reads Missing required view with ID:
        // com.galvanix.accesscontrol:id/btn_back.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
