/*
 * ButterKnife binding for a ticket row. The constructor finds eight views in the row by id, checks
 * each against its field's type and stores them in the ViewHolder's fields. unbind() clears the
 * same fields and may run only once per binding.
 */
package com.galvanix.accesscontrol.modules.support.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binds a ticket row's views into SupportTicketAdapter.ViewHolder's fields. unbind() reverses
 * this.
 */
public class SupportTicketAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Null once unbind() has run, which marks the bindings as cleared.
   */
  private SupportTicketAdapter.ViewHolder target;

  
  public SupportTicketAdapter$ViewHolder_ViewBinding(SupportTicketAdapter.ViewHolder target, View source) {
    this.target = target;

    // The quoted field name is used in the error that findRequiredViewAsType throws when the id is
    // missing from the row or the view has another type.
    target.lSupportTicket = Utils.findRequiredViewAsType(source, R.id.support_ticket, "field 'lSupportTicket'", ConstraintLayout.class);
    target.tvState = Utils.findRequiredViewAsType(source, R.id.tvState, "field 'tvState'", TextView.class);
    target.tvDetails = Utils.findRequiredViewAsType(source, R.id.tvDetails, "field 'tvDetails'", TextView.class);
    target.tvCreationDate = Utils.findRequiredViewAsType(source, R.id.tvCreationDate, "field 'tvCreationDate'", TextView.class);
    target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", CircleImageView.class);
    target.tvContactName = Utils.findRequiredViewAsType(source, R.id.tvContactName, "field 'tvContactName'", TextView.class);
    target.lPersonIdentifier = Utils.findRequiredViewAsType(source, R.id.lPersonIdentifier, "field 'lPersonIdentifier'", LinearLayout.class);
  }

  @Override
  
  public void unbind() {
    SupportTicketAdapter.ViewHolder target = this.target;
    // A second unbind() throws here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the holder from keeping the row's views after unbinding.
    target.lSupportTicket = null;
    target.tvState = null;
    target.tvDetails = null;
    target.tvCreationDate = null;
    target.tvSummary = null;
    target.ivIcon = null;
    target.tvContactName = null;
    target.lPersonIdentifier = null;
  }
}
