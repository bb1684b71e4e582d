// Stand-in for VolleyPlus' com.android.volley.toolbox.ImageLoader (VolleyPlus is not served by any registry).
// It replaces the served Volley's class of the same name; the served Volley's RequestQueue and ImageRequest
// fetch, cache and decode the images.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	public interface ImageListener {
		void onResponse(ImageContainer response, boolean isImmediate);

		void onErrorResponse(VolleyError error);
	}

	public class ImageContainer {
		private Bitmap bitmap;
		private Request<Bitmap> request;

		ImageContainer(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void cancelRequest() {
			if (request != null) {
				request.cancel();
			}
		}
	}

	private final RequestQueue requestQueue;
	/**
	 * Keyed by size and URL and capped at 8 MB of bitmap bytes; Volley's ImageLoader instead uses
	 * the ImageCache given to its constructor.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** the url each ImageView waits for, so that a recycled view only shows its latest image */
	private final Map<ImageView, String> viewUrls = new WeakHashMap<>();

	public ImageLoader(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	public ImageContainer get(String requestUrl, ImageListener listener) {
		return get(requestUrl, listener, 0, 0);
	}

	/**
	 * Unlike Volley's ImageLoader, this stub does not check that it runs on the main thread.
	 */
	public ImageContainer get(String requestUrl, final ImageListener listener, int maxWidth, int maxHeight) {
		final String key = maxWidth + "x" + maxHeight + ":" + requestUrl;
		Bitmap cached = TextUtils.isEmpty(requestUrl) ? null : cache.get(key);
		final ImageContainer container = new ImageContainer(cached);
		listener.onResponse(container, true);
		if (cached != null || TextUtils.isEmpty(requestUrl)) {
			return container;
		}
		container.request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				cache.put(key, response);
				container.bitmap = response;
				listener.onResponse(container, false);
			}
		}, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				listener.onErrorResponse(new VolleyError(error));
			}
		});
		// Each call queues its own request, whereas Volley's ImageLoader joins calls for the same
		// key onto one in-flight request.
		requestQueue.add(container.request);
		return container;
	}

	public ImageContainer get(String requestUrl, ImageView view) {
		return get(requestUrl, view, null);
	}

	public ImageContainer get(String requestUrl, ImageView view, int placeHolderResId) {
		return get(requestUrl, view, placeHolderResId == 0 ? null : view.getContext().getResources().getDrawable(placeHolderResId));
	}

	/** Shows placeHolder (if any) in view until the image of requestUrl is loaded, and keeps it on failure. */
	public ImageContainer get(final String requestUrl, final ImageView view, final Drawable placeHolder) {
		viewUrls.put(view, requestUrl);
		return get(requestUrl, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (!TextUtils.equals(viewUrls.get(view), requestUrl)) {
					return;
				}
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else if (isImmediate && placeHolder != null) {
					view.setImageDrawable(placeHolder);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
}
