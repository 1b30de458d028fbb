package com.jallafen.android.common.utils;

import android.graphics.BitmapFactory;

public class CameraUtils {

    /**
     * The largest power-of-two sample size that keeps the decoded image at least the requested
     * width and height (the options hold the image's own size from a bounds-only decode).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
