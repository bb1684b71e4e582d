// Stand-in for DiscreteSeekBar (not served by any registry): a SeekBar over the range min..max, with the value
// shown above the thumb while it is dragged when the indicator is enabled.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class DiscreteSeekBar extends LinearLayout {

	public interface OnProgressChangeListener {
		void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

		void onStartTrackingTouch(DiscreteSeekBar seekBar);

		void onStopTrackingTouch(DiscreteSeekBar seekBar);
	}

	private final SeekBar seekBar;
	private final TextView indicator;
	private int min = 0;
	private int max = 100;
	private boolean indicatorPopupEnabled = true;
	private OnProgressChangeListener listener;

	/**
	 * Reads none of the library's XML attributes such as range or start value, so every bar starts
	 * at 0..100 with progress 0, while the library's view takes these from attrs.
	 */
	public DiscreteSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		indicator = new TextView(context);
		indicator.setGravity(Gravity.CENTER_HORIZONTAL);
		indicator.setVisibility(INVISIBLE);
		// The value shows in a text row laid out above the bar, which keeps its space while
		// hidden, unlike the library's floating popup.
		addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		seekBar = new SeekBar(context);
		seekBar.setMax(max - min);
		addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				indicator.setText(String.valueOf(getProgress()));
				if (listener != null) {
					listener.onProgressChanged(DiscreteSeekBar.this, getProgress(), fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				indicator.setVisibility(indicatorPopupEnabled ? VISIBLE : INVISIBLE);
				if (listener != null) {
					listener.onStartTrackingTouch(DiscreteSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				indicator.setVisibility(INVISIBLE);
				if (listener != null) {
					listener.onStopTrackingTouch(DiscreteSeekBar.this);
				}
			}
		});
	}

	public void setIndicatorPopupEnabled(boolean enabled) {
		indicatorPopupEnabled = enabled;
	}

	public void setMin(int min) {
		int progress = getProgress();
		this.min = min;
		if (max < min) {
			max = min;
		}
		seekBar.setMax(max - min);
		setProgress(progress);
	}

	public void setMax(int max) {
		int progress = getProgress();
		this.max = max;
		if (min > max) {
			min = max;
		}
		seekBar.setMax(max - min);
		setProgress(progress);
	}

	public int getProgress() {
		return min + seekBar.getProgress();
	}

	public void setProgress(int value) {
		seekBar.setProgress(Math.max(min, Math.min(max, value)) - min);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.listener = listener;
	}
}
