/*
 * Implements Picasso's Transformation contract. transform returns either the same bitmap or a
 * scaled copy, recycling the source in the second case, and key names the result for Picasso's
 * cache.
 */
package net.talrolor.panic.button.utility;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales a bitmap down, keeping its aspect ratio, so that it fits
 * within maxWidth x maxHeight.
 */
public class BitmapTransform implements Transformation {

    private final int maxWidth;
    private final int maxHeight;

    public BitmapTransform(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The tighter of the two ratios wins: a 2000x1000 source with limits 500x500 gives
        // min(0.25, 0.5) = 0.25, hence 500x250.
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        // The bitmap is never scaled up, and a source returned unchanged must not be recycled.
        if (scale >= 1)
            return source;
        // At least one pixel per side, since rounding a very thin image could otherwise give 0.
        int targetWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int targetHeight = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        // Recycled only when a new bitmap was made, because createScaledBitmap can return the
        // source itself.
        if (result != source)
            source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Differs for each pair of limits, e.g. "500x500", so results for different limits are
        // cached apart.
        return maxWidth + "x" + maxHeight;
    }
}
