/*
 * Holds one decoded photo bitmap in a lazily created shared instance, together with the path it
 * came from. getBitMap(path) hands back the held bitmap while the path matches. Otherwise it
 * decodes the file again, scaled against the screen width.
 */
package com.jallafen.android.common.caches;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.CameraUtils;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;

public class TakePhotoCache {
    private Bitmap mBitMap;
    private String photoPath;
    private static TakePhotoCache cache;

    public static TakePhotoCache getSharedInstance() {
        if (cache == null) {
            cache = new TakePhotoCache();
        }

        return cache;
    }

    public void setBitMap(Bitmap bitmap) {
        mBitMap = bitmap;
    }

    public Bitmap getBitMap(String path) {
        // A null photoPath means no path has been decoded yet, so a bitmap handed in through
        // setBitMap is returned for any path asked for.
        if (mBitMap != null && (photoPath == null || photoPath.equals(path))) {
            return mBitMap;
        }
        photoPath = path;

        Resources resources = Application.getInstance().getResources();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // All three densities equal the screen's, so decoding applies no density scaling.
        opt.inDensity = resources.getDisplayMetrics().densityDpi;
        opt.inScreenDensity = resources.getDisplayMetrics().densityDpi;
        opt.inTargetDensity = resources.getDisplayMetrics().densityDpi;
        opt.inPurgeable = true;

        FileDescriptor fd = null;
        try {
            fd = new RandomAccessFile(path, "r").getFD();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        mBitMap = BitmapFactory.decodeFileDescriptor(fd, null, opt);

        // The first decode fills opt with the image size. The sample size is then computed against
        // the screen width for both bounds, and the file is decoded again with it.
        opt.inSampleSize = CameraUtils.calculateInSampleSize(opt, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().widthPixels);
        mBitMap = BitmapFactory.decodeFileDescriptor(fd, null, opt);

        return mBitMap;
    }

    public Bitmap getBitMap() {
        return mBitMap;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
