package com.galvanix.openitemsdk.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.helpers.StringHelper;

/**
 * Base of the scan input controls: a value filled by typing or by a scanner, an optional photo,
 * and the checks (required, maximum length, regular expression) isValid runs.
 */
public abstract class OpenItemScanControl extends LinearLayout {

    public interface OpenItemScanControlListener {
        void onOpenItemScanControlScanClicked(OpenItemScanControl control);

        void onOpenItemScanControlDescriptionClicked(OpenItemScanControl control);
    }

    protected boolean required = false;
    protected boolean photoRequired = false;
    protected boolean photoTaken = false;
    protected int maxLength = 0;
    protected String regEx;
    protected Object displayItem;

    protected EditText tvValue;
    protected TextView tv_expiry;
    protected TextView tvValueLabel;
    protected ImageView iv_scan;
    protected View description_container;
    protected View button_photo;
    protected View tvValueValid;

    protected String photoUrl;
    protected String photoPlaceHolderResource;

    protected OpenItemScanControlListener openItemScanControlListener;

    private boolean mLaidOut = false;

    public OpenItemScanControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        init(context);
    }

    protected abstract void init(Context context);

    public abstract boolean isValid();

    /**
     * Looks up the views this base class handles; subclasses find their own after calling this.
     */
    public void initAfterInflate() {
        this.button_photo = findViewById(R.id.button_photo);
        this.tvValueValid = findViewById(R.id.tv_value_valid);
    }

    /**
     * Runs on every layout pass; the first one also runs afterLayoutOnce.
     */
    public void afterLayout() {
        if (!mLaidOut) {
            mLaidOut = true;
            afterLayoutOnce();
        }
    }

    public void afterLayoutOnce() {
    }

    /**
     * Shows the placeholder drawable named by the photoPlaceHolder attribute on the scan icon.
     */
    public void loadPhotoPlaceHolderResource() {
        if (iv_scan == null || StringHelper.isNullOrEmpty(photoPlaceHolderResource))
            return;

        String name = photoPlaceHolderResource;
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.contains("."))
            name = name.substring(0, name.indexOf('.'));

        int resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (resId != 0)
            iv_scan.setImageResource(resId);
    }

    public void setOpenItemScanControlListener(OpenItemScanControlListener listener) {
        this.openItemScanControlListener = listener;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Object getDisplayItem() {
        return displayItem;
    }

    public String getValue() {
        return tvValue == null ? "" : tvValue.getText().toString();
    }

    public void setValue(String value) {
        if (tvValue != null)
            tvValue.setText(value);
    }

    public boolean hasValue() {
        return tvValue != null && !TextUtils.isEmpty(tvValue.getText());
    }

    public boolean isValidMaxLength() {
        return maxLength <= 0 || tvValue == null || tvValue.getText().length() <= maxLength;
    }

    /**
     * The value must match regEx when one is set; otherwise valid is returned unchanged.
     */
    public boolean isValidRegEx(boolean valid) {
        if (StringHelper.isNullOrEmpty(regEx) || tvValue == null)
            return valid;
        return tvValue.getText().toString().matches(regEx);
    }

    /**
     * Shows a status (e.g. a validity date) in the expiry line, in textColorRes on color.
     */
    public void setStatus(String status, int textColorRes, int color) {
        if (tv_expiry == null)
            return;
        tv_expiry.setText(status);
        tv_expiry.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        tv_expiry.setBackground(new ColorDrawable(color));
        tv_expiry.setVisibility(VISIBLE);
    }
}
