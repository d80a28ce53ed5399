/*
 * Passes crop options to CropImageActivity through intent extras, sending the shape as its enum
 * name. It reads back a Serializable ActivityResult that holds either the image Uri or the error.
 * The builder defaults to a rectangle without a fixed aspect ratio.
 */
package com.wyobi.openitemcore.ui.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

/**
 * Entry point of the image cropper. activity() builds the request; the cropped image comes back
 * to the caller's onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE, RESULT_OK and the image
 * Uri, or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
 */
public final class CropImage {
    /**
     * Callers match this request code in onActivityResult; the error code arrives as the result
     * code, not as a request code.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String CROP_IMAGE_EXTRA_SHAPE = "CROP_IMAGE_EXTRA_SHAPE";
    static final String CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    /**
     * Key of the ActivityResult extra, which is set on success and on error.
     */
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result carried in the returned intent, or null when there is none (e.g. cancelled).
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {
        private CropImageView.CropShape mCropShape = CropImageView.CropShape.RECTANGLE;
        private boolean mFixAspectRatio = false;

        private ActivityBuilder() {
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            mCropShape = cropShape;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            // The activity turns the name back into the enum with valueOf.
            intent.putExtra(CROP_IMAGE_EXTRA_SHAPE, mCropShape.name());
            intent.putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
            // The result returns to this activity's onActivityResult.
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Kept as a string because android.net.Uri is Parcelable but not Serializable; getUri
         * parses it back.
         */
        private final String mUri;
        /**
         * Throwable is Serializable, so the error travels in the extra too.
         */
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri != null ? uri.toString() : null;
            mError = error;
        }

        public Uri getUri() {
            return mUri != null ? Uri.parse(mUri) : null;
        }

        public Exception getError() {
            return mError;
        }
    }
}
