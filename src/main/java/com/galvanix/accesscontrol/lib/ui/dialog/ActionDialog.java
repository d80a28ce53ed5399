/*
 * Builds its whole layout in code, in onCreate, from the settings held by its Builder: picture,
 * title, message, the action buttons in primary, secondary, tertiary order and, last, a dismiss
 * button. The Builder collects options through chained setters, and create wraps it in a new
 * dialog. onCreate reads the builder when the dialog is first shown, so later setter calls affect
 * any dialog from it not yet shown.
 */
package com.galvanix.accesscontrol.lib.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.galvanix.accesscontrol.R;

/**
 * A dialog with an optional picture, a title, a message and up to three action buttons, plus a
 * dismiss button unless hidden. Built with ActionDialog.Builder.
 */
public class ActionDialog extends AppCompatDialog {

    /**
     * Held by reference, not copied, so options are read only when onCreate runs.
     */
    private final Builder mBuilder;

    private ActionDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which happens at the end of onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // 16 dp in pixels: at density 2.0 this is 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        // A resource id of 0 means no picture, so no image view is added.
        if (mBuilder.mDrawable != 0) {
            ImageView image = new ImageView(context);
            image.setId(R.id.action_dialog_image);
            image.setImageResource(mBuilder.mDrawable);
            // 48 dp start-aligned for the alternate layout, else 72 dp centred; at density 3.0
            // that is 144 or 216 pixels.
            int size = (int) ((mBuilder.mAlternateDrawableLayout ? 48 : 72) * context.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = mBuilder.mAlternateDrawableLayout ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            root.addView(image, params);
        }

        TextView title = new TextView(context);
        title.setId(R.id.action_dialog_title);
        title.setText(mBuilder.mTitle);
        title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        // isEmpty covers null, so an unset title takes no space.
        title.setVisibility(TextUtils.isEmpty(mBuilder.mTitle) ? View.GONE : View.VISIBLE);
        root.addView(title);

        TextView message = new TextView(context);
        message.setId(R.id.action_dialog_message);
        message.setText(mBuilder.mMessage);
        // Half the padding above, a full padding below: 16 and 32 pixels at density 2.0.
        message.setPadding(0, padding / 2, 0, padding);
        message.setVisibility(TextUtils.isEmpty(mBuilder.mMessage) ? View.GONE : View.VISIBLE);
        root.addView(message);

        // Unset actions are skipped by addButton, so the buttons stack without gaps in this order.
        addButton(root, mBuilder.mPrimaryAction);
        addButton(root, mBuilder.mSecondaryAction);
        addButton(root, mBuilder.mTertiaryAction);
        // The dismiss button, when shown, always comes below the action buttons.
        if (!mBuilder.mHideDismiss) {
            Button dismiss = new Button(context);
            dismiss.setText(R.string.dismiss);
            dismiss.setOnClickListener(v -> dismiss());
            root.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        setCanceledOnTouchOutside(mBuilder.mAllowDismissOnOutsideClick);
        // Back cancels unless the dismiss button is hidden and outside touches are refused; with
        // both, the user has no built-in way to close the dialog.
        setCancelable(!mBuilder.mHideDismiss || mBuilder.mAllowDismissOnOutsideClick);
    }

    private void addButton(LinearLayout root, ActionDialogButton<?> action) {
        if (action == null) return;
        Button button = new Button(getContext());
        button.setText(action.getLabel());
        // The click only forwards to the action with this dialog; nothing here dismisses the
        // dialog afterwards.
        button.setOnClickListener(v -> action.onClick(this, v));
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Defaults: no picture, standard layout, outside touches allowed, dismiss button shown, no
     * actions.
     */
    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mMessage;
        private int mDrawable = 0;
        private boolean mAlternateDrawableLayout = false;
        private boolean mAllowDismissOnOutsideClick = true;
        private boolean mHideDismiss = false;
        private ActionDialogButton<?> mPrimaryAction;
        private ActionDialogButton<?> mSecondaryAction;
        private ActionDialogButton<?> mTertiaryAction;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setDrawable(int drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder useAlternateDrawableLayout(boolean alternate) {
            mAlternateDrawableLayout = alternate;
            return this;
        }

        /**
         * Also feeds cancelability: together with hideDimiss, false here makes the dialog ignore
         * back as well.
         */
        public Builder setAllowDimissOnOutsideClick(boolean allow) {
            mAllowDismissOnOutsideClick = allow;
            return this;
        }

        /**
         * No setter shows the dismiss button again on this builder.
         */
        public Builder hideDimiss() {
            mHideDismiss = true;
            return this;
        }

        public Builder setPrimaryAction(ActionDialogButton<?> action) {
            mPrimaryAction = action;
            return this;
        }

        public Builder setSecondaryAction(ActionDialogButton<?> action) {
            mSecondaryAction = action;
            return this;
        }

        public Builder setTertiaryAction(ActionDialogButton<?> action) {
            mTertiaryAction = action;
            return this;
        }

        /**
         * Each call makes a new dialog around this same builder.
         */
        public ActionDialog create() {
            return new ActionDialog(this);
        }
    }
}
