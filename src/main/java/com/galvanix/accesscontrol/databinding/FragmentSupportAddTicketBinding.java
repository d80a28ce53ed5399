/*
 * Binds the views of layout fragment_support_add_ticket to typed public final fields through one
 * generic helper instead of a separate check per view. Both inflate overloads end in bind, which
 * calls the helper once per field in constructor order. The first absent id throws
 * NullPointerException with the name string passed for it, and only a complete set reaches the
 * private constructor.
 */
package com.galvanix.accesscontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import com.galvanix.accesscontrol.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * View binding of layout fragment_support_add_ticket: one field per view with an id, named after
 * the id.
 */
public final class FragmentSupportAddTicketBinding {
  /**
   * Root of the layout, cast to LinearLayout in bind before any view lookup runs.
   */
  private final LinearLayout rootView;

  /**
   * Typed ImageView, so an ImageButton under this id also passes.
   */
  public final ImageView btnBack;

  public final Button btnCreate;

  public final Button btnCreateAdd;

  public final EditText etDescription;

  public final ImageView ivAddAttachment;

  public final ImageView ivAttachment;

  public final LinearLayout lAddAttachment;

  public final LinearLayout lPermissions;

  public final TextInputLayout lQueryGroup;

  public final TextInputLayout lQueryType;

  public final AutoCompleteTextView queryGroups;

  public final AutoCompleteTextView queryTypes;

  public final ScrollView scrollView;

  public final TextView tvInvalidForm;

  private FragmentSupportAddTicketBinding(LinearLayout rootView, ImageView btnBack,
      Button btnCreate, Button btnCreateAdd, EditText etDescription,
      ImageView ivAddAttachment, ImageView ivAttachment,
      LinearLayout lAddAttachment, LinearLayout lPermissions,
      TextInputLayout lQueryGroup, TextInputLayout lQueryType,
      AutoCompleteTextView queryGroups, AutoCompleteTextView queryTypes,
      ScrollView scrollView, TextView tvInvalidForm) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreate = btnCreate;
    this.btnCreateAdd = btnCreateAdd;
    this.etDescription = etDescription;
    this.ivAddAttachment = ivAddAttachment;
    this.ivAttachment = ivAttachment;
    this.lAddAttachment = lAddAttachment;
    this.lPermissions = lPermissions;
    this.lQueryGroup = lQueryGroup;
    this.lQueryType = lQueryType;
    this.queryGroups = queryGroups;
    this.queryTypes = queryTypes;
    this.scrollView = scrollView;
    this.tvInvalidForm = tvInvalidForm;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentSupportAddTicketBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentSupportAddTicketBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build LayoutParams for the root, while attachToRoot
    // false keeps the returned view the layout's own root; attaching is then done by hand and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_support_add_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every view is required: a missing id throws NullPointerException naming it.
   */
  public static FragmentSupportAddTicketBinding bind(View rootView) {
    // The cast and then each argument are evaluated left to right, so a wrong root class fails
    // before any lookup, and with several ids absent only the first in this list is reported.
    return new FragmentSupportAddTicketBinding((LinearLayout) rootView,
        required(rootView, R.id.btnBack, "btnBack"),
        required(rootView, R.id.btnCreate, "btnCreate"),
        required(rootView, R.id.btnCreateAdd, "btnCreateAdd"),
        required(rootView, R.id.etDescription, "etDescription"),
        required(rootView, R.id.ivAddAttachment, "ivAddAttachment"),
        required(rootView, R.id.ivAttachment, "ivAttachment"),
        required(rootView, R.id.lAddAttachment, "lAddAttachment"),
        required(rootView, R.id.lPermissions, "lPermissions"),
        required(rootView, R.id.lQueryGroup, "lQueryGroup"),
        required(rootView, R.id.lQueryType, "lQueryType"),
        required(rootView, R.id.queryGroups, "queryGroups"),
        required(rootView, R.id.queryTypes, "queryTypes"),
        required(rootView, R.id.scrollView, "scrollView"),
        required(rootView, R.id.tvInvalidForm, "tvInvalidForm"));
  }

  /**
   * T is inferred from the constructor parameter each call fills, so one method serves every view
   * type; findViewById's result is cast unchecked, so a view of the wrong class under an id fails
   * with ClassCastException in bind, not here.
   */
  private static <T extends View> T required(View rootView, int id, String name) {
    T view = rootView.findViewById(id);
    if (view == null) {
      // Uses the name passed in rather than a resources lookup, so building the message cannot
      // fail on its own; for the first call it reads Missing required view with ID: btnBack.
      throw new NullPointerException("Missing required view with ID: " + name);
    }
    return view;
  }
}
