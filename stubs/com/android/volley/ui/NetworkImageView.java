// Stand-in for VolleyPlus' com.android.volley.ui.NetworkImageView (VolleyPlus is not served by any registry):
// an ImageView that shows the image at a URL through an ImageLoader.
package com.android.volley.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {

	private String url;
	private int defaultImageId;
	private int errorImageId;
	private int maxWidth;
	private int maxHeight;
	private ImageLoader.ImageContainer imageContainer;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResId(int defaultImage) {
		defaultImageId = defaultImage;
		if (TextUtils.isEmpty(url)) {
			setDefaultImage();
		}
	}

	public void setErrorImageResId(int errorImage) {
		errorImageId = errorImage;
	}

	public void setMaxImageSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Unlike Volley's NetworkImageView, which waits for layout before loading and cancels its
	 * request when detached from the window, this stub requests the image at once and never
	 * cancels on detach.
	 */
	public void setImageUrl(final String url, ImageLoader imageLoader) {
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
		this.url = url;
		if (TextUtils.isEmpty(url)) {
			setDefaultImage();
			return;
		}
		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (!TextUtils.equals(url, NetworkImageView.this.url)) {
					return;
				}
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
				} else if (isImmediate) {
					setDefaultImage();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (TextUtils.equals(url, NetworkImageView.this.url) && errorImageId != 0) {
					setImageResource(errorImageId);
				}
			}
		}, maxWidth, maxHeight);
	}

	private void setDefaultImage() {
		if (defaultImageId != 0) {
			setImageResource(defaultImageId);
		} else {
			setImageBitmap(null);
		}
	}
}
