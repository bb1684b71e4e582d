package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.mic2015.R;

/**
 * Row of page-indicator dots. A tap reports that dot's index to the listener.
 */
public class PageControl extends LinearLayout {

	private ImageView[] tabimg;
	private int coutButton;
	private Context context;
	private OnPageChangeListener onPageChangeListener;

	/**
	 * Class constructor specifying the context.
	 * 
	 * @param cont
	 */
	public PageControl(Context cont) {
		super(cont);
		context = cont;
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		this.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Class constructor specifying the context and an AttributeSet.
	 * 
	 * @param cont
	 * @param attrs
	 */
	public PageControl(Context cont, AttributeSet attrs) {
		super(cont, attrs);
		context = cont;
	}

	/**
	 * Sets the {@link OnPageChangeListener}
	 * 
	 * @param pageChangeListener
	 */
	public void setOnPageChangeListener(
			OnPageChangeListener pageChangeListener) {
		this.onPageChangeListener = pageChangeListener;

	}

	/**
	 * This method will set the total number of pages you want to show
	 * 
	 * @param pages
	 *            the total number of pages i.e. the total number of tabs these
	 *            shown on the PageControl
	 */
	public void setTotalPages(int pages) {
		// A single page hides the control but keeps its space. coutButton and tabimg are left
		// unset, so setPageTo does nothing visible.
		if (pages == 1) {
			this.setVisibility(View.INVISIBLE);
		}else{
		coutButton = pages;
		// Each call adds another row of dots and never removes earlier ones.
		LinearLayout layout = new LinearLayout(context);
		tabimg = new ImageView[coutButton];

		for (int i = 0; i < coutButton; i++) {

			tabimg[i] = new ImageView(context);
			tabimg[i].setImageResource(R.drawable.pageup);
			tabimg[i].setTag(Integer.valueOf(i));
			tabimg[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the dot's index. A listener must be set before the first tap,
					// or this throws.
					int pos = Integer.parseInt(v.getTag().toString());
					onPageChangeListener.onPageChange(pos);
				}
			});
			tabimg[i].setPadding(7, 0, 7, 0);

			layout.addView(tabimg[i]);
		}
		this.addView(layout);
		}
	}

	/**
	 * This method will change the active page of the view
	 * 
	 * @param from
	 *            current page position
	 * 
	 * @param to
	 *            target page position
	 */
	public void changePage(int from, int to) {

		// Both indexes must be within the page count. Only these two dots change.
		tabimg[from].setImageResource(R.drawable.pageup);
		tabimg[to].setImageResource(R.drawable.pagedown);
	}

	/**
	 * This method will change the active page of the view
	 * 
	 * @param pagePosition
	 *            position of the page
	 */
	public void setPageTo(int pagePosition) {
		try {
			// Resets every other dot before marking the target. An out-of-range position throws
			// after the reset, and the catch swallows it.
			for (int i = 0; i < coutButton; i++) {
				if (i == pagePosition)
					continue;
				tabimg[i].setImageResource(R.drawable.pageup);
			}
			tabimg[pagePosition].setImageResource(R.drawable.pagedown);
		} catch (Exception exc) {

		}
	}


}
