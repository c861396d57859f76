/*
 * Converts density-independent sizes to whole pixels for the current screen, and re-encodes an
 * image file as Base64 text, choosing PNG or JPEG from the file extension.
 */
package net.talrolor.panic.button.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

/**
 * Class used for Utilities
 */

public class Utility {

    public static int dipToPixels(Context ctx, float dipValue) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // applyDimension scales by screen density and the cast drops the fraction, so 10.5 dip at
        // density 1.5 gives 15.75, stored as 15.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
        Log.e("pixel", "" + pixels);
        return pixels;
    }

    public static String imageToBase64String(String path) {
        // A path without a dot makes lastIndexOf return -1, and substring then throws.
        String extension = path.substring(path.lastIndexOf("."));
        Bitmap bm = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The check is case-sensitive, so ".PNG" falls through to JPEG; the quality value of 80
        // only affects JPEG.
        if (extension.contains("png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 80, baos);
        } else {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
}
