/*
 * Pages through the event's coach-mark images in a ViewPager, loading each one from the server by
 * file name. The screen closes with RESULT_OK when the user skips or taps past the last page. The
 * image list is read once in onCreate, and both the adapter and the button logic use its size, so
 * the page count stays fixed while the screen is open.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

/**
 * Shows the event's coach-mark images once, page by page; the last page closes the guide.
 */
public class CoachMarkActivity extends Activity implements View.OnClickListener {

	private ViewPager pager;
	private Button btnNext;
	private ArrayList<String> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_mark);
		images = CoachMarkDAO.getCoachMarkImages();
		pager = (ViewPager) findViewById(R.id.coachMarkPager);
		btnNext = (Button) findViewById(R.id.coachMarkNext);
		findViewById(R.id.coachMarkSkip).setOnClickListener(this);
		btnNext.setOnClickListener(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page view itself is the adapter's key object, which is why identity is
				// compared here and destroyItem can remove it directly.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is a fresh ImageView filled by the shared image loader. Its URL is the
				// base URL, then the coach-mark path string, then the stored file name.
				ImageView image = new ImageView(CoachMarkActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.coach_mark_image_path)
						+ images.get(position), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton();
			}
		});
		// Needed here because onPageSelected does not fire for the initial page.
		updateButton();
	}

	private void updateButton() {
		// With 3 images, pages 0 and 1 show Next and page 2 shows Done. An empty list gives 0 >=
		// -1, so Done shows at once.
		btnNext.setText(pager.getCurrentItem() >= images.size() - 1 ? R.string.coach_mark_done : R.string.coach_mark_next);
	}

	@Override
	public void onClick(View v) {
		// Skip always finishes. Next advances until the last page, where it finishes too.
		if (v.getId() == R.id.coachMarkNext && pager.getCurrentItem() < images.size() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
