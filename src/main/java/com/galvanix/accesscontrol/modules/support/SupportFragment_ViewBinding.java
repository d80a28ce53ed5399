/*
 * Connects SupportFragment's bound fields and click methods to the views of an inflated layout.
 * The constructor finds each required view by id, checks its type and assigns it to the fragment,
 * then attaches click listeners that call onAddSupportClick and btnRefresh. unbind reverses this
 * by nulling the fields and detaching both listeners, and may run only once.
 */
package com.galvanix.accesscontrol.modules.support;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.lib.ui.SearchBoxWidget;
import com.galvanix.openitemsdk.controls.SwipeRefreshLayout;

public class SupportFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private SupportFragment target;

  /**
   * The clicked views are kept so that unbind can remove their listeners.
   */
  private View fabView;

  private View btnRefreshView;

  @UiThread
  public SupportFragment_ViewBinding(final SupportFragment target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing or the view has another type; the quoted field name goes into
    // the error message.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.btnExpand = Utils.findRequiredViewAsType(source, R.id.btnExpand, "field 'btnExpand'", MaterialButton.class);
    target.lFooter = Utils.findRequiredViewAsType(source, R.id.lFooter, "field 'lFooter'", ConstraintLayout.class);
    target.tvNetworkErrorContacts = Utils.findRequiredViewAsType(source, R.id.tvNetworkErrorContacts, "field 'tvNetworkErrorContacts'", TextView.class);
    target.lContacts = Utils.findRequiredViewAsType(source, R.id.lContacts, "field 'lContacts'", LinearLayout.class);
    target.lContactError = Utils.findRequiredViewAsType(source, R.id.lContactError, "field 'lContactError'", LinearLayout.class);
    target.lDivider = Utils.findRequiredViewAsType(source, R.id.lDivider, "field 'lDivider'", LinearLayout.class);
    target.etSearchBox = Utils.findRequiredViewAsType(source, R.id.et_search_tickets, "field 'etSearchBox'", SearchBoxWidget.class);
    target.lRefreshTickets = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_container, "field 'lRefreshTickets'", SwipeRefreshLayout.class);
    target.rvContacts = Utils.findRequiredViewAsType(source, R.id.rvContacts, "field 'rvContacts'", RecyclerView.class);
    target.tvDisclaimer = Utils.findRequiredViewAsType(source, R.id.tvDisclaimer, "field 'tvDisclaimer'", TextView.class);
    target.btnManual = Utils.findRequiredViewAsType(source, R.id.btnManual, "field 'btnManual'", Button.class);
    target.lAnchor = Utils.findRequiredViewAsType(source, R.id.lAnchor, "field 'lAnchor'", CoordinatorLayout.class);
    target.mRecyclerTickets = Utils.findRequiredViewAsType(source, R.id.recycler_tickets, "field 'mRecyclerTickets'", RecyclerView.class);
    // One lookup serves both the fab field and its click method; castView checks the type
    // afterwards.
    view = Utils.findRequiredView(source, R.id.floating_action_button, "field 'fab' and method 'onAddSupportClick'");
    target.fab = Utils.castView(view, R.id.floating_action_button, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    // ButterKnife's debouncing listener ignores clicks that arrive in quick succession, so rapid
    // taps do not open several dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddSupportClick();
      }
    });
    // btnRefresh has no field, only a click method, so the view is kept just for unbinding.
    view = Utils.findRequiredView(source, R.id.btnRefresh, "method 'btnRefresh'");
    btnRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRefresh();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SupportFragment target = this.target;
    // A second call throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.btnExpand = null;
    target.lFooter = null;
    target.tvNetworkErrorContacts = null;
    target.lContacts = null;
    target.lContactError = null;
    target.lDivider = null;
    target.etSearchBox = null;
    target.lRefreshTickets = null;
    target.rvContacts = null;
    target.tvDisclaimer = null;
    target.btnManual = null;
    target.lAnchor = null;
    target.mRecyclerTickets = null;
    target.fab = null;

    // Detaching the listeners stops the views from holding references to the fragment.
    fabView.setOnClickListener(null);
    fabView = null;
    btnRefreshView.setOnClickListener(null);
    btnRefreshView = null;
  }
}
