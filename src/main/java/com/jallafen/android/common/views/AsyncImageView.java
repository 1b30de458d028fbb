/*
 * View wrapping an ImageView whose picture is loaded through one shared, lazily built Picasso
 * instance. Callers set a URL or a resource plus an optional placeholder, error image, size and
 * transformation through chained setters, then call load(). load() builds the Picasso request from
 * those fields. With no source it cancels any pending load and shows the error image, the
 * placeholder or nothing. URLs whose load succeeded go into a process-wide set that isCached
 * reads.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jallafen.android.common.app.Application;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Image loaded through Picasso. The setters describe the request and return this view, load()
 * starts it.
 */
public class AsyncImageView extends FrameLayout {
	private static final String TAG = "AsyncImageView";

	private static Picasso picasso;

	/**
	 * Urls that were loaded in this process.
	 */
	private static final Set<String> loadedUrls = Collections.synchronizedSet(new HashSet<String>());

	private ImageView imageView;

	private String imageUrl;
	private int imageResource;
	private int placeHolderResource;
	private int errorResource;
	private int targetWidth;
	private int targetHeight;
	private Transformation transformation;

	public AsyncImageView(Context context) {
		super(context);
		setupUI(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		this.imageView = new ImageView(context);
		this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(this.imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static synchronized Picasso getPicasso() {
		if (picasso == null) {
			picasso = new Picasso.Builder(Application.getInstance()).build();
		}
		return picasso;
	}

	/**
	 * True only for a URL whose load succeeded earlier in this process. The set is never emptied,
	 * so it says nothing about whether Picasso's cache still holds the image.
	 */
	public static boolean isCached(String url) {
		return url != null && loadedUrls.contains(url);
	}

	/*
	 * Request
	 */

	public AsyncImageView setImage(String url) {
		this.imageUrl = url;
		// Setting a URL clears the resource and the other way round, so load() sees at most one
		// source.
		this.imageResource = 0;
		return this;
	}

	public AsyncImageView setImage(int resourceId) {
		this.imageResource = resourceId;
		this.imageUrl = null;
		return this;
	}

	public AsyncImageView resize(int width, int height) {
		this.targetWidth = width;
		this.targetHeight = height;
		return this;
	}

	public AsyncImageView setPlaceHolder(int resourceId) {
		this.placeHolderResource = resourceId;
		return this;
	}

	public AsyncImageView setError(int resourceId) {
		this.errorResource = resourceId;
		return this;
	}

	public AsyncImageView transform(Transformation transformation) {
		this.transformation = transformation;
		return this;
	}

	public AsyncImageView setScaleType(ImageView.ScaleType scaleType) {
		this.imageView.setScaleType(scaleType);
		return this;
	}

	public AsyncImageView setImageDrawable(Drawable drawable) {
		// Cancelling first stops a pending Picasso load from replacing this drawable later.
		getPicasso().cancelRequest(this.imageView);
		this.imageView.setImageDrawable(drawable);
		return this;
	}

	public void load() {
		RequestCreator request;
		if (this.imageUrl != null && this.imageUrl.length() > 0) {
			request = getPicasso().load(this.imageUrl);
		} else if (this.imageResource != 0) {
			request = getPicasso().load(this.imageResource);
		} else {
			// With no source (an empty URL counts as none) the pending request is cancelled so it
			// cannot overwrite the fallback. The fallback is the error image first, then the
			// placeholder, else an empty view.
			getPicasso().cancelRequest(this.imageView);
			if (this.errorResource != 0) {
				this.imageView.setImageResource(this.errorResource);
			} else if (this.placeHolderResource != 0) {
				this.imageView.setImageResource(this.placeHolderResource);
			} else {
				this.imageView.setImageDrawable(null);
			}
			return;
		}

		if (this.placeHolderResource != 0) {
			request.placeholder(this.placeHolderResource);
		}
		if (this.errorResource != 0) {
			request.error(this.errorResource);
		}
		// Both sizes must be positive: one zero side skips both resizing and cropping.
		if (this.targetWidth > 0 && this.targetHeight > 0) {
			request.resize(this.targetWidth, this.targetHeight).centerCrop();
		}
		if (this.transformation != null) {
			request.transform(this.transformation);
		}

		// Copied into a final local so the callback records the URL this request was made for.
		final String url = this.imageUrl;
		request.into(this.imageView, new Callback() {
			@Override
			public void onSuccess() {
				if (url != null) {
					loadedUrls.add(url);
				}
			}

			@Override
			public void onError(final Exception e) {
			}
		});
	}
}
