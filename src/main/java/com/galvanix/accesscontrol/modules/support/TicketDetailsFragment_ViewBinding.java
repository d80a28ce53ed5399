/*
 * Wires a ticket-details fragment to its inflated view tree. The constructor finds each required
 * child view by id in the source view and assigns it, cast to the expected type, to the matching
 * field of the target fragment. It also attaches debounced click listeners to three buttons that
 * forward to the fragment's onReply, onBack and onReportClicked. The object holds the fragment and
 * the three clickable views as shared state between the two calls. unbind undoes all of it: it
 * clears the fragment's view fields, detaches the listeners and drops its own references, and it
 * may run only once after construction.
 */
package com.galvanix.accesscontrol.modules.support;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class TicketDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind, so a null value marks the bindings as already
   * cleared.
   */
  private TicketDetailsFragment target;

  /**
   * Click-bound views are kept here so that unbind can remove their listeners later; btnBack and
   * btnReport have no field on the fragment, so this object holds the only reference to them.
   */
  private View btnReplyView;

  private View btnBackView;

  private View btnReportView;

  @UiThread
  public TicketDetailsFragment_ViewBinding(final TicketDetailsFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error that quotes the given description when the id is absent or
    // the view has another type, so a layout change surfaces at bind time rather than as a later
    // null.
    target.tvPageHeading = Utils.findRequiredViewAsType(source, R.id.tvPageHeading, "field 'tvPageHeading'", TextView.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", NestedScrollView.class);
    target.bReplyBar = Utils.findRequiredViewAsType(source, R.id.bReplyBar, "field 'bReplyBar'", LinearLayout.class);
    target.bInfoBar = Utils.findRequiredViewAsType(source, R.id.bInfoBar, "field 'bInfoBar'", LinearLayout.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    target.tvCreationDate = Utils.findRequiredViewAsType(source, R.id.tvCreationDate, "field 'tvCreationDate'", TextView.class);
    target.ivAttachment = Utils.findRequiredViewAsType(source, R.id.ivAttachment, "field 'ivAttachment'", ImageView.class);
    // btnReply is both a field and a click target, so it is fetched once as a plain View, then
    // cast for the field, and the same instance gets the listener.
    view = Utils.findRequiredView(source, R.id.btnReply, "field 'btnReply' and method 'onReply'");
    target.btnReply = Utils.castView(view, R.id.btnReply, "field 'btnReply'", MaterialButton.class);
    btnReplyView = view;
    // The debouncing listener drops clicks that follow too quickly, so a double tap does not call
    // onReply twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onReply();
      }
    });
    target.tvQueryType = Utils.findRequiredViewAsType(source, R.id.tvQueryType, "field 'tvQueryType'", TextView.class);
    target.tvTicketReply = Utils.findRequiredViewAsType(source, R.id.tvTicketReply, "field 'tvTicketReply'", TextView.class);
    target.etReply = Utils.findRequiredViewAsType(source, R.id.etReply, "field 'etReply'", EditText.class);
    target.lAnchor = Utils.findRequiredViewAsType(source, R.id.anchor, "field 'lAnchor'", CoordinatorLayout.class);
    target.lAttachment = Utils.findRequiredViewAsType(source, R.id.lAttachment, "field 'lAttachment'", ConstraintLayout.class);
    target.rvTicketHistory = Utils.findRequiredViewAsType(source, R.id.rvTicketHistory, "field 'rvTicketHistory'", RecyclerView.class);
    target.sStatusTypeSpinner = Utils.findRequiredViewAsType(source, R.id.sStatusTypeSpinner, "field 'sStatusTypeSpinner'", AutoCompleteTextView.class);
    target.itStatusType = Utils.findRequiredViewAsType(source, R.id.itStatusType, "field 'itStatusType'", TextInputLayout.class);
    target.pbTicketDetails = Utils.findRequiredViewAsType(source, R.id.pbTicketDetails, "field 'pbTicketDetails'", ProgressBar.class);
    target.tvDetailsError = Utils.findRequiredViewAsType(source, R.id.tvDetailsError, "field 'tvDetailsError'", TextView.class);
    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_container, "field 'swipeContainer'", SwipeRefreshLayout.class);
    target.lTicketComments = Utils.findRequiredViewAsType(source, R.id.lTicketComments, "field 'lTicketComments'", LinearLayout.class);
    target.ivThumbnail = Utils.findRequiredViewAsType(source, R.id.ivThumbnail, "field 'ivThumbnail'", CircleImageView.class);
    target.btnViewTicket = Utils.findRequiredViewAsType(source, R.id.btnViewTicket, "field 'btnViewTicket'", MaterialButton.class);
    target.tvContactName = Utils.findRequiredViewAsType(source, R.id.tvContactName, "field 'tvContactName'", TextView.class);
    // Only a click handler is bound here, with no fragment field, so the view is kept only locally
    // for unbind.
    view = Utils.findRequiredView(source, R.id.btnBack, "method 'onBack'");
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBack();
      }
    });
    // Same pattern as btnBack: click-only binding forwarding to onReportClicked.
    view = Utils.findRequiredView(source, R.id.btnReport, "method 'onReportClicked'");
    btnReportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onReportClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TicketDetailsFragment target = this.target;
    // A second unbind throws instead of silently working on cleared state.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that any later unbind call hits the guard above.
    this.target = null;

    // Nulling every view field stops the fragment from referencing the old view hierarchy once it
    // is unbound.
    target.tvPageHeading = null;
    target.mContent = null;
    target.bReplyBar = null;
    target.bInfoBar = null;
    target.tvDescription = null;
    target.tvCreationDate = null;
    target.ivAttachment = null;
    target.btnReply = null;
    target.tvQueryType = null;
    target.tvTicketReply = null;
    target.etReply = null;
    target.lAnchor = null;
    target.lAttachment = null;
    target.rvTicketHistory = null;
    target.sStatusTypeSpinner = null;
    target.itStatusType = null;
    target.pbTicketDetails = null;
    target.tvDetailsError = null;
    target.swipeContainer = null;
    target.lTicketComments = null;
    target.ivThumbnail = null;
    target.btnViewTicket = null;
    target.tvContactName = null;

    // The anonymous listeners capture the fragment, so removing them breaks the link from
    // surviving views back to the fragment before the view references are dropped.
    btnReplyView.setOnClickListener(null);
    btnReplyView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnReportView.setOnClickListener(null);
    btnReportView = null;
  }
}
