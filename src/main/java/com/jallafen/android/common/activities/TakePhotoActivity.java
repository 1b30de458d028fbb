package com.jallafen.android.common.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.jallafen.android.common.caches.TakePhotoCache;

import java.io.File;

/**
 * Takes a photo with the device's camera app into a file of the cache and hands it to
 * TakePhotoCache; the result is RESULT_OK once the photo is there.
 */
public class TakePhotoActivity extends Activity {
	private static final String TAG = "TakePhotoActivity";

	private static final int CAPTURE_REQUEST = 1;
	private static final String PHOTO_PATH_KEY = "photoPath";

	private String photoPath;

	public static Intent getCameraIntent(Context context) {
		return new Intent(context, TakePhotoActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
			return;
		}

		File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		this.photoPath = file.getAbsolutePath();
		Uri uri = FileProvider.getUriForFile(this, "com.example.fitnessapp.provider", file);

		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivityForResult(capture, CAPTURE_REQUEST);
		} catch (ActivityNotFoundException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PHOTO_PATH_KEY, this.photoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CAPTURE_REQUEST) {
			return;
		}
		if (resultCode == RESULT_OK && new File(this.photoPath).length() > 0) {
			TakePhotoCache.getSharedInstance().getBitMap(this.photoPath);
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
