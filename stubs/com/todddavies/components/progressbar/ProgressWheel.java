// Stand-in for Todd Davies' ProgressWheel (not served by any registry): a ring with an arc of the progress
// (in degrees, 0-360) or a spinning arc, and a text in its middle.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	private int progress;
	private boolean spinning;
	private String text = "";
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes and colours are fixed here; the library reads them from the view's XML attributes,
		// which this stub ignores.
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(4 * density);
		rimPaint.setColor(0x33000000);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(4 * density);
		barPaint.setColor(0xFF339BB9);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int degrees) {
		spinning = false;
		progress = degrees;
		invalidate();
	}

	public void resetCount() {
		progress = 0;
		setText("0%");
	}

	public void startSpinning() {
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		progress = 0;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = rimPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight());
		RectF circle = new RectF(inset, inset, size - inset, size - inset);
		canvas.drawArc(circle, 0, 360, false, rimPaint);
		if (spinning) {
			canvas.drawArc(circle, progress - 90, 60, false, barPaint);
			progress = (progress + 6) % 360;
			postInvalidateOnAnimation();
		} else {
			canvas.drawArc(circle, -90, progress, false, barPaint);
		}
		canvas.drawText(text, size / 2, size / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
