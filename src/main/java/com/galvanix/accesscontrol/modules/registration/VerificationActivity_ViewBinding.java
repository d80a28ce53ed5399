/*
 * Binds VerificationActivity's annotated fields to views found by ID under the activity's decor
 * view or a given root. It also attaches click listeners that call onClickVerify and
 * onClickSupport. ButterKnife's required lookups throw, naming the field, when an ID is missing or
 * has the wrong type. unbind reverses all of this and can run only once.
 */
package com.galvanix.accesscontrol.modules.registration;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvanix.accesscontrol.R;
import com.wyobi.pinentryview.PinEntryView;

public class VerificationActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private VerificationActivity target;

  /**
   * Kept so unbind can detach the click listeners from the two buttons.
   */
  private View nextButtonView;
  private View supportButtonView;

  public VerificationActivity_ViewBinding(VerificationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VerificationActivity_ViewBinding(VerificationActivity target, View source) {
    this.target = target;

    target.etOTP = Utils.findRequiredViewAsType(source, R.id.et_otp, "field 'etOTP'", PinEntryView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_action_bar_next, "field 'btnNext' and method 'onClickVerify'");
    target.btnNext = Utils.castView(view, R.id.btn_action_bar_next, "field 'btnNext'", Button.class);
    nextButtonView = view;
    // ButterKnife's debouncing listener drops clicks that arrive before the previous one has been
    // handled, which limits rapid double taps on Next.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVerify();
      }
    });
    target.tvEstateName = Utils.findRequiredViewAsType(source, R.id.tv_estate_name, "field 'tvEstateName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_support, "field 'btnEmailSupport' and method 'onClickSupport'");
    target.btnEmailSupport = Utils.castView(view, R.id.button_support, "field 'btnEmailSupport'", Button.class);
    supportButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSupport();
      }
    });
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    target.tvSMSTimer = Utils.findRequiredViewAsType(source, R.id.tv_sms_timer, "field 'tvSMSTimer'", TextView.class);
    target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_phone_number, "field 'tvPhoneNumber'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
  }

  /**
   * Clears every bound field on the activity and removes both listeners, so the views no longer
   * hold the activity through the callbacks.
   */
  @Override
  public void unbind() {
    VerificationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etOTP = null;
    target.btnNext = null;
    target.tvEstateName = null;
    target.btnEmailSupport = null;
    target.tvVersion = null;
    target.tvSMSTimer = null;
    target.tvPhoneNumber = null;
    target.tvLocation = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    supportButtonView.setOnClickListener(null);
    supportButtonView = null;
  }
}
