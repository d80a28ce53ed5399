/*
 * An Android scan-input field built on OpenItemScanControl. The constructor reads a photo
 * placeholder attribute, and init inflates the layout, registers a global layout listener that
 * calls afterLayout, then binds the child views. isValid combines the max-length, required, photo
 * and regex checks, and mirrors the result on tvValueValid. Tapping the scan icon focuses the
 * value field and notifies openItemScanControlListener, and tapping the description also notifies
 * it. After layout, a default camera image is loaded when no photo URL or placeholder exists, and
 * the placeholder resource is loaded on attach.
 */
package com.galvanix.openitemsdk.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.VehicleContract;
import com.galvanix.openitemsdk.utils.Crashlytics;

public class OpenItemScanInputControl extends OpenItemScanControl {

    private static final String TAG = "OpenItemScanInputCtrl";

    @Override
    public boolean isValid() {

        // The result starts from the max-length check, and each later branch may keep or overwrite
        // it.
        boolean valid = this.isValidMaxLength();
        if (valid && this.required && !TextUtils.isEmpty(this.tvValue.getText())) {
            valid = true;
        } else if (this.required && this.getDisplayItem() == null) {
            valid = false;
        } else if (this.getDisplayItem() instanceof VehicleContract) {
            VehicleContract vehicleContract = (VehicleContract) this.getDisplayItem();
            if (vehicleContract.realmGet$Valid() != null && vehicleContract.realmGet$ValidUntil() != null) {
                setStatus(vehicleContract.getValidUntilFormattedDate(), R.color.white, vehicleContract.getValidColor());
                this.button_photo.setVisibility(View.GONE);
            }
        }

        // When both required and photoRequired are set, a passing field still fails until a photo
        // is taken. For example, valid=true with photoTaken=false gives false.
        if (valid && this.required && this.photoRequired) {
            valid = this.photoTaken;
        }

        // Has a value and should be valid but...
        if (valid && this.hasValue()) {

            // RegEx?
            valid = this.isValidRegEx(valid);
        }

        if (this.tvValueValid != null) {
            // The indicator is enabled for an invalid field and disabled for a valid one.
            this.tvValueValid.setEnabled(!valid);
        }

        return valid;
    }

    // region AttributeSet and Init

    public OpenItemScanInputControl(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Get custom attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OpenItemScanInputControl, 0, 0);
        this.photoPlaceHolderResource = attributes.getString(R.styleable.OpenItemScanInputControl_photoPlaceHolder);
        // The TypedArray must be recycled after the attribute is read.
        attributes.recycle();
    }

    @Override
    protected void init(final Context context) {
        Log.d(TAG, "init");

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout directly under this control.
        inflater.inflate(R.layout.openitem_scan_input, this, true);

        this.getViewTreeObserver().addOnGlobalLayoutListener(() -> this.afterLayout());

        this.initAfterInflate();
    }

    /**
     * inititalize after inflating
     */
    @Override
    public void initAfterInflate () {
        super.initAfterInflate();

        // TextView
        this.tvValue = findViewById(R.id.tv_value);

        // Expiry default hidden!
        this.tv_expiry = findViewById(R.id.tv_expiry);
        // Each lookup is null-checked, so the layout may omit these views.
        if (tv_expiry != null) {
            tv_expiry.setVisibility(GONE);
        }

        // Default hidden
        this.tvValueLabel = findViewById(R.id.tv_value_label);
        if (tvValueLabel != null) {
            tvValueLabel.setVisibility(GONE);
        }

        // ImageView: iv_scan
        this.iv_scan = findViewById(R.id.iv_scan);
        if (this.iv_scan != null) {
            this.iv_scan.setOnClickListener(view -> {
                // Request focus on the value field
                final boolean isFocused = this.tvValue.requestFocusFromTouch();
                // The focus result is logged to show whether the tap moved focus to the value
                // field.
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "[initAfterInflate] " + this + " isFocused? " + ((isFocused) ? ("YES") : ("NO")));

                // Allow scanning by an device/scanner?
                if (this.openItemScanControlListener != null) {
                    this.openItemScanControlListener.onOpenItemScanControlScanClicked(this);
                }
            });
        }

        this.description_container = findViewById(R.id.description_container);
        if (description_container != null) {
            description_container.setOnClickListener(view -> {

                // Allow pressing the description
                if (this.openItemScanControlListener != null) {
                    this.openItemScanControlListener.onOpenItemScanControlDescriptionClicked(this);
                }
            });
        }
    }

    @Override
    public void afterLayoutOnce() {
        super.afterLayoutOnce();

        try {
            // Only set the photo when not in preview
            if (this.iv_scan != null && !this.isInEditMode()) {

                // Neither a photoUrl nor a placeholder set?
                if (StringHelper.isNullOrEmpty(this.photoUrl) && StringHelper.isNullOrEmpty(this.photoPlaceHolderResource)) {
                    Glide.with(this.iv_scan.getContext())
                            .load(R.drawable.camera_scan)
                            .into(this.iv_scan);
                }
            }
        } catch (Exception e) {
            // Any Glide failure is logged here and does not propagate out of the layout callback.
            Log.e("ScanAssetControl", "Glide.with(iv_scan.getContext()).load(R.drawable.phone_tablet_and_laptop).into(iv_scan);", e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The placeholder is loaded each time the control is attached to a window.
        loadPhotoPlaceHolderResource();
    }

    // endregion AttributeSet and Init
}
