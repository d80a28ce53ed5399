/*
 * Keeps the bitmap passed to setImageBitmap so getCroppedImage works from the full image rather
 * than what the view draws; the shape and aspect settings affect only that method.
 */
package com.wyobi.openitemcore.ui.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows an image and gives it back cropped to the chosen shape: centred, square when the aspect
 * ratio is fixed, and with the corners outside the oval made transparent for OVAL.
 */
public class CropImageView extends ImageView {
    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private Bitmap mBitmap;
    private CropShape mCropShape = CropShape.RECTANGLE;
    private boolean mFixAspectRatio = false;

    public CropImageView(Context context) {
        super(context);
    }

    public void setCropShape(CropShape cropShape) {
        mCropShape = cropShape;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixAspectRatio = fixAspectRatio;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getCroppedImage() {
        // Null before any bitmap has been set.
        if (mBitmap == null)
            return null;

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        if (mFixAspectRatio) {
            // The fixed ratio takes the shorter side. For 1200x800 both sides become 800, so left
            // is (1200-800)/2 = 200 and top is 0.
            width = height = Math.min(width, height);
        }
        int left = (mBitmap.getWidth() - width) / 2;
        int top = (mBitmap.getHeight() - height) / 2;

        // ARGB_8888 starts fully transparent, which the oval mask relies on.
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect source = new Rect(left, top, left + width, top + height);
        RectF target = new RectF(0, 0, width, height);

        if (mCropShape == CropShape.OVAL) {
            // The oval must be drawn before SRC_IN is set. The bitmap is then drawn only where the
            // oval left opaque pixels, so the corners stay transparent.
            canvas.drawOval(target, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(mBitmap, source, target, paint);

        return cropped;
    }
}
