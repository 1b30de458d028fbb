package com.lorretor.android.camera;

import android.app.Activity;
import android.media.ExifInterface;

import com.lorretor.android.util.FZLog;

import java.io.IOException;

/**
 * Base for activities that take photos.
 */
public class CameraActivity extends Activity {
    private static final String TAG = "CameraActivity";

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the photo's EXIF orientation asks
     * for; 0 when the file has none or can't be read.
     */
    public static int getExifOrientation(final String path) {
        try {
            // A file without the tag reads as ORIENTATION_NORMAL and gives 0. Flipped and
            // transposed values also fall to the default and give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Only IOException is caught here. It is logged and treated like a photo needing no
            // rotation.
            FZLog.e(TAG, "No EXIF in " + path + ": " + e.getMessage());
            return 0;
        }
    }
}
