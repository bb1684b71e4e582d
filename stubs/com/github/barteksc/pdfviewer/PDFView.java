// Stand-in for AndroidPdfViewer's PDFView (not served by any registry): shows one page of a PDF file at a time
// with the platform's PdfRenderer, fitted to the view; a fling turns the page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {

	private PdfRenderer renderer;
	private int currentPage;
	private Bitmap pageBitmap;
	private final Paint paint = new Paint();
	private boolean swipeHorizontal;
	private boolean pageFling;
	private int spacingPx;
	private OnPageChangeListener onPageChangeListener;
	private OnPageErrorListener onPageErrorListener;
	private final GestureDetector gestureDetector;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!pageFling) {
					return false;
				}
				float velocity = swipeHorizontal ? velocityX : velocityY;
				jumpTo(currentPage + (velocity < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	/**
	 * A page outside 0 to count minus one is ignored here, while the library clamps it to the
	 * nearest valid page.
	 */
	public void jumpTo(int page) {
		if (renderer == null || page < 0 || page >= renderer.getPageCount()) {
			return;
		}
		currentPage = page;
		renderPage();
		if (onPageChangeListener != null) {
			onPageChangeListener.onPageChanged(page, renderer.getPageCount());
		}
	}

	private void renderPage() {
		int width = getWidth() - 2 * spacingPx;
		int height = getHeight() - 2 * spacingPx;
		if (renderer == null || width <= 0 || height <= 0) {
			return;
		}
		try (PdfRenderer.Page page = renderer.openPage(currentPage)) {
			float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
					Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pageBitmap = bitmap;
		} catch (RuntimeException e) {
			pageBitmap = null;
			if (onPageErrorListener != null) {
				onPageErrorListener.onPageError(currentPage, e);
			}
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		renderPage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap != null) {
			float left = (getWidth() - pageBitmap.getWidth()) / 2f;
			float top = (getHeight() - pageBitmap.getHeight()) / 2f;
			canvas.drawBitmap(pageBitmap, null, new RectF(left, top, left + pageBitmap.getWidth(), top + pageBitmap.getHeight()), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
	}

	public class Configurator {

		private final File file;
		private int defaultPage;
		private boolean swipeHorizontal;
		private boolean antialiasing = true;
		private boolean pageFling;
		private int spacing;
		private boolean autoSpacing;
		private OnLoadCompleteListener onLoadCompleteListener;
		private OnPageChangeListener onPageChangeListener;
		private OnPageErrorListener onPageErrorListener;

		private Configurator(File file) {
			this.file = file;
		}

		public Configurator swipeHorizontal(boolean swipeHorizontal) {
			this.swipeHorizontal = swipeHorizontal;
			return this;
		}

		public Configurator defaultPage(int defaultPage) {
			this.defaultPage = defaultPage;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener listener) {
			onPageChangeListener = listener;
			return this;
		}

		/** PdfRenderer's display mode always draws the annotations */
		public Configurator enableAnnotationRendering(boolean annotationRendering) {
			return this;
		}

		public Configurator enableAntialiasing(boolean antialiasing) {
			this.antialiasing = antialiasing;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener listener) {
			onLoadCompleteListener = listener;
			return this;
		}

		/** this stand-in draws no scroll handle */
		public Configurator scrollHandle(ScrollHandle scrollHandle) {
			return this;
		}

		/** space around the page, in dp */
		public Configurator spacing(int spacing) {
			this.spacing = spacing;
			return this;
		}

		/** with auto spacing the fitted page is centred and no fixed spacing is kept */
		public Configurator autoSpacing(boolean autoSpacing) {
			this.autoSpacing = autoSpacing;
			return this;
		}

		public Configurator onPageError(OnPageErrorListener listener) {
			onPageErrorListener = listener;
			return this;
		}

		/**
		 * Ignored, so tapping a link does nothing here, unlike the library, whose handler opens
		 * it.
		 */
		public Configurator linkHandler(DefaultLinkHandler linkHandler) {
			return this;
		}

		/**
		 * Ignored: every page is scaled to fit whole here, where the library fits it by the chosen
		 * policy.
		 */
		public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
			return this;
		}

		public Configurator pageFling(boolean pageFling) {
			this.pageFling = pageFling;
			return this;
		}

		/**
		 * Runs on the calling thread, and a load failure is only logged, while the library decodes
		 * in the background and passes failures to its error listener.
		 */
		public void load() {
			PDFView view = PDFView.this;
			view.swipeHorizontal = swipeHorizontal;
			view.pageFling = pageFling;
			view.spacingPx = autoSpacing ? 0 : (int) (spacing * getResources().getDisplayMetrics().density);
			view.paint.setAntiAlias(antialiasing);
			view.paint.setFilterBitmap(antialiasing);
			view.onPageChangeListener = onPageChangeListener;
			view.onPageErrorListener = onPageErrorListener;
			try {
				renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			} catch (IOException | RuntimeException e) {
				Log.e("PDFView", "load pdf error", e);
				return;
			}
			if (onLoadCompleteListener != null) {
				onLoadCompleteListener.loadComplete(renderer.getPageCount());
			}
			jumpTo(Math.min(defaultPage, renderer.getPageCount() - 1));
		}
	}
}
