/*
 * Reads the crop options from its intent and launches the camera app once. On the camera's reply
 * it feeds the returned bitmap to an in-memory CropImageView, writes the crop to a new PNG in the
 * cache directory and returns the file Uri. A cancelled or empty camera reply ends with
 * RESULT_CANCELED and no data, and any exception ends with the error result code.
 */
package com.wyobi.openitemcore.ui.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo with the camera app, crops it to the requested shape and returns it as a PNG
 * file Uri in the cache directory.
 */
public class CropImageActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;

    private CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCropImageView = new CropImageView(this);
        // valueOf throws on a missing or unknown name, so the activity must be started through
        // CropImage's builder.
        mCropImageView.setCropShape(CropImageView.CropShape.valueOf(getIntent().getStringExtra(CropImage.CROP_IMAGE_EXTRA_SHAPE)));
        mCropImageView.setFixedAspectRatio(getIntent().getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false));
        setContentView(mCropImageView);

        // Only the first creation launches the camera, so a recreated activity waits for the
        // pending reply instead of opening a second camera.
        if (savedInstanceState == null) {
            try {
                // Without EXTRA_OUTPUT the camera app returns a small bitmap in the data extra,
                // which is what is read below.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } catch (Exception ex) {
                // For example, having no app that handles ACTION_IMAGE_CAPTURE makes the launch
                // throw.
                finishWithError(ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_CAMERA)
            return;

        if (resultCode != RESULT_OK || data == null || data.getExtras() == null || !(data.getExtras().get("data") instanceof Bitmap)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            mCropImageView.setImageBitmap((Bitmap) data.getExtras().get("data"));
            Bitmap cropped = mCropImageView.getCroppedImage();

            // The timestamp gives each crop its own file.
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG ignores the quality value and keeps alpha, so oval crops keep their
                // transparent corners.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null));
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception ex) {
            finishWithError(ex);
        }
    }

    private void finishWithError(Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, error));
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
