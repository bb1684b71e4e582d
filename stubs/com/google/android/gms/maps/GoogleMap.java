// Stand-in for Google Maps' GoogleMap (play-services-maps is served only for androidx): a Web-Mercator map view
// that holds its markers, ground overlays and camera, draws them (without map tiles), pans on drag and reports
// taps on markers and on the shown info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocation;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private static final float TILE = 256;

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<GroundOverlayOptions> overlays = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private Marker infoWindowMarker;
	private View infoWindow;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapLoadedCallback onMapLoadedCallback;

	GoogleMap(Context context) {
		view = new MapView(context);
	}

	View getView() {
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		// The type is stored but nothing reads it when drawing; the library would switch the tile
		// style, while this stub draws no tiles at all.
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Unlike the library, which throws SecurityException without location permission, this
		// stub sets the flag unchecked and then draws a dot at the last known fix.
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void addGroundOverlay(GroundOverlayOptions options) {
		overlays.add(options);
		view.invalidate();
	}

	public void clear() {
		markers.clear();
		overlays.clear();
		infoWindowMarker = null;
		view.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = apply(update);
		view.invalidate();
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** Moves at once; the callback hears of the end on the main thread, as after an animation. */
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public Projection getProjection() {
		// Only the view's top two corners go into the region; the library's visible region also
		// carries the bottom corners and the bounds.
		return new Projection(new VisibleRegion(fromScreen(0, 0), fromScreen(view.getWidth(), 0)), this);
	}

	public void snapshot(SnapshotReadyCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}

	@Override
	public void showInfoWindow(Marker marker, boolean show) {
		if (show) {
			infoWindowMarker = marker;
			infoWindow = makeInfoWindow(marker);
		} else if (infoWindowMarker == marker) {
			infoWindowMarker = null;
		}
		view.invalidate();
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	private CameraPosition apply(CameraUpdate update) {
		if (update.bounds != null) {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
			}
			float x1 = worldX(update.bounds.southwest.longitude, 0), x2 = worldX(update.bounds.northeast.longitude, 0);
			float y1 = worldY(update.bounds.northeast.latitude, 0), y2 = worldY(update.bounds.southwest.latitude, 0);
			double zoomX = log2((view.getWidth() - 2 * update.padding) / Math.max(x2 - x1, 1e-9));
			double zoomY = log2((view.getHeight() - 2 * update.padding) / Math.max(y2 - y1, 1e-9));
			float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
			return new CameraPosition(fromWorld((x1 + x2) / 2, (y1 + y2) / 2, 0), zoom);
		}
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = update.zoom != null ? update.zoom : camera.zoom + update.zoomBy;
		return new CameraPosition(target, Math.max(2, Math.min(21, zoom)));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float worldX(double longitude, float zoom) {
		return (float) ((longitude + 180) / 360 * TILE * Math.pow(2, zoom));
	}

	private static float worldY(double latitude, float zoom) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (float) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE * Math.pow(2, zoom));
	}

	private static LatLng fromWorld(double x, double y, float zoom) {
		double size = TILE * Math.pow(2, zoom);
		return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(Math.PI - 2 * Math.PI * y / size)) - Math.PI / 2), x / size * 360 - 180);
	}

	PointF toScreen(LatLng latLng) {
		return new PointF(worldX(latLng.longitude, camera.zoom) - worldX(camera.target.longitude, camera.zoom) + view.getWidth() / 2f,
				worldY(latLng.latitude, camera.zoom) - worldY(camera.target.latitude, camera.zoom) + view.getHeight() / 2f);
	}

	LatLng fromScreen(float x, float y) {
		return fromWorld(worldX(camera.target.longitude, camera.zoom) + x - view.getWidth() / 2f,
				worldY(camera.target.latitude, camera.zoom) + y - view.getHeight() / 2f, camera.zoom);
	}

	private View makeInfoWindow(Marker marker) {
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
			if (window != null) {
				// Contents from the adapter get a plain white background instead of being placed
				// in the library's default window frame.
				window.setBackgroundColor(Color.WHITE);
			}
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setBackgroundColor(Color.WHITE);
			text.setPadding(16, 8, 16, 8);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		return window;
	}

	private RectF infoWindowRect() {
		PointF p = toScreen(infoWindowMarker.getPosition());
		float top = p.y - view.pinRadius * 3 - infoWindow.getHeight();
		return new RectF(p.x - infoWindow.getWidth() / 2f, top, p.x + infoWindow.getWidth() / 2f, top + infoWindow.getHeight());
	}

	/** Taps: on the shown info window, on a marker (the nearest within reach), or elsewhere (closes the window). */
	private void onTap(float x, float y) {
		if (infoWindowMarker != null && infoWindowRect().contains(x, y)) {
			if (onInfoWindowClickListener != null) {
				onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
			}
			return;
		}
		Marker hit = null;
		float best = view.pinRadius * 3;
		for (Marker marker : markers) {
			PointF p = toScreen(marker.getPosition());
			float distance = (float) Math.hypot(p.x - x, p.y - view.pinRadius - y);
			if (distance <= best) {
				best = distance;
				hit = marker;
			}
		}
		if (hit == null) {
			showInfoWindow(infoWindowMarker, false);
		} else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
			hit.showInfoWindow();
			animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
		}
	}

	private final class MapView extends View {

		final float pinRadius;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private boolean loaded;
		private float downX, downY, lastX, lastY;

		MapView(Context context) {
			super(context);
			pinRadius = 10 * context.getResources().getDisplayMetrics().density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xFFE8E4DA);
			for (GroundOverlayOptions overlay : overlays) {
				PointF sw = toScreen(overlay.getBounds().southwest), ne = toScreen(overlay.getBounds().northeast);
				canvas.drawBitmap(overlay.getImage().bitmap, null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
			}
			for (Marker marker : markers) {
				PointF p = toScreen(marker.getPosition());
				BitmapDescriptor icon = marker.getIcon();
				if (icon.bitmap != null) {
					canvas.drawBitmap(icon.bitmap, p.x - icon.bitmap.getWidth() / 2f, p.y - icon.bitmap.getHeight(), paint);
				} else {
					// The default marker is a filled circle in the hue, drawn just above the
					// position, not the library's pin shape.
					paint.setColor(Color.HSVToColor(new float[] {icon.hue, 1, 1}));
					canvas.drawCircle(p.x, p.y - pinRadius, pinRadius, paint);
				}
			}
			Location location = myLocationEnabled ? FusedLocation.last(getContext()) : null;
			if (location != null) {
				PointF p = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
				paint.setColor(0xFF4285F4);
				canvas.drawCircle(p.x, p.y, pinRadius / 2, paint);
			}
			if (infoWindowMarker != null) {
				RectF rect = infoWindowRect();
				canvas.save();
				canvas.translate(rect.left, rect.top);
				infoWindow.draw(canvas);
				canvas.restore();
			}
			// Fires once after the first draw, since there are no tiles to wait for as in the
			// library.
			if (!loaded && onMapLoadedCallback != null) {
				loaded = true;
				post(new Runnable() {
					@Override
					public void run() {
						onMapLoadedCallback.onMapLoaded();
					}
				});
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only one-finger panning is handled; the library's pinch zoom, rotation and tilt
			// gestures do nothing here.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				camera = new CameraPosition(fromScreen(getWidth() / 2f - event.getX() + lastX, getHeight() / 2f - event.getY() + lastY), camera.zoom);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (Math.hypot(event.getX() - downX, event.getY() - downY) < pinRadius) {
					onTap(event.getX(), event.getY());
				} else if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}
	}
}
