/*
 * Builds a speaker's info tab as a vertical stack of optional sections inside infoLayout: a header
 * placeholder, then video, materials, survey and custom-field child fragments. Each section gets a
 * new LinearLayout whose id is used as the container of a child fragment transaction.
 * onActivityCreated reads the speaker and feature ids from the arguments before setValues runs,
 * since every section reads them. If no section is added, or a delayed check finds two children
 * and a custom-fields fragment without content, the content view is replaced by a blank
 * placeholder. When the host activity is a FragmentScrollListner, ScrollView scroll changes are
 * forwarded to it with this tab's position.
 */
package com.ralnevel.android.eventedge.speakers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

/**
 * Represents the speaker info tab.
 */
public class SpeakerDetailsInfoFragment extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener,
		ScrollableHeaderFragment {

	public static final String TAG = "SpeakerDetailsInfoFragment";

	private View view;

	private LinearLayout infoLayout;

	/**
	 * Root that createEmptyView clears and refills; infoLayout holds the section containers.
	 */
	private ViewGroup content;
	/**
	 * Read from the arguments with a default of 0 when the key is missing.
	 */
	private long speakerID;
	private ScrollView scrollView;
	private FragmentScrollListner mFragmentScrollListner;
	/**
	 * Only set when the activity is a FragmentScrollListner, and only passed back through
	 * onScroll.
	 */
	private int mTabPosition;
	private String featureID;
	/**
	 * Kept so the delayed check in setValues can ask whether the custom fields produced any
	 * content.
	 */
	private CustomFieldsFragment customFieldsFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the child views are looked up later, in onActivityCreated.
		return inflater.inflate(R.layout.info_tab_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		view = getView();
		content = (ViewGroup) view.findViewById(R.id.infoContent);
		infoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
		scrollView = (ScrollView) view.findViewById(R.id.inforScrollView);
		Bundle bundle = getArguments();
		speakerID = bundle.getLong("extra_speaker_id", 0);
		featureID = bundle.getString("extra_feature_id");
		// The placeholder becomes the first child of infoLayout, so every section below sits under
		// the header space the scrolling host draws over it.
		if (getActivity() instanceof FragmentScrollListner) {
			mFragmentScrollListner = (FragmentScrollListner) getActivity();
			scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
			mTabPosition = bundle.getInt("extra_tab_position");
			FrameLayout frameLayout;
			// Chat availability only chooses which of the two placeholder layouts is inflated.
			boolean hasChat = CommonsDAO.isChatAvailable(String.valueOf(speakerID), featureID);
			if (!hasChat) {
				frameLayout = (FrameLayout) View.inflate(getActivity(), R.layout.view_header_placeholder, null);
			} else {
				frameLayout = (FrameLayout) View.inflate(getActivity(), R.layout.view_header_chat_placeholder, null);
			}
			infoLayout.addView(frameLayout);
		}
		setValues();
	}

	private void setValues() {
		setVideo();
		setMaterials();
		setSurvey();
		setCustomField();
		// The count includes the header placeholder, so with a scroll listener this branch is
		// always taken.
		if (infoLayout.getChildCount() > 0) {
			// commit() schedules the child transactions instead of running them at once, so the
			// custom-fields fragment has no views yet; the 100 ms delay lets it run first.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// With the header present, two children means the header plus exactly one
					// section container.
					if (infoLayout.getChildCount() == 2) {
						if (customFieldsFragment != null && !customFieldsFragment.hasChild()) {

							createEmptyView(content);
						}
					}
				}

			}, 100);

		} else {
			// Reached only when there is no header and setCustomField added nothing, for example
			// when featureID is null and parseInt throws.
			createEmptyView(content);
		}
	}

	private void setMaterials() {
		if (!CommonsDAO.hasFeature(11)) {
			return;
		}
		if (MaterialsDAO.isMaterialAvailableForModule(speakerID, 4)) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The container id is set before the transaction, which runs after addView below
			// because commit is deferred, so the container is in the layout by then.
			linearLayout.setId(com.facebook.R.id.homeAsUp);
			Bundle bundle = new Bundle();
			bundle.putLong("id", speakerID);
			bundle.putInt("module", 4);
			MaterialConnectedFragment materialConnectedFragment = new MaterialConnectedFragment();
			materialConnectedFragment.setArguments(bundle);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(com.facebook.R.id.homeAsUp, materialConnectedFragment);
			transaction.commit();
			infoLayout.addView(linearLayout, v);
		}
	}

	private void setVideo() {
		if (!CommonsDAO.hasFeature(6)) {
			return;
		}
		if (VideosDAO.isVideoAvailableForModule(speakerID, 4)) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The literal id 1 is both the container id and the replace target, so the two must
			// stay equal.
			linearLayout.setId(1);
			linearLayout.setContentDescription("Video Layout");
			Bundle bundle = new Bundle();
			bundle.putLong("id", speakerID);
			bundle.putInt("module", 4);
			Fragment videoFragment = new VideoFragment();
			videoFragment.setArguments(bundle);
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(1, videoFragment);
			transaction.commit();
			infoLayout.addView(linearLayout, layoutParam);
		}
	}

	private void setSurvey() {
		if (!CommonsDAO.hasFeature(12)) {
			return;
		}
		if (SurveyDAO.isSurveyAvailableForModule(speakerID, 4)) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setId(R.id.abs__action_bar);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			// Added with a tag so that reloadFragment can find this fragment again.
			transaction.replace(R.id.abs__action_bar,
					ConnectedSurveyFragment.newIntance(4, speakerID), ConnectedSurveyFragment.TAG);
			transaction.commit();
			infoLayout.addView(linearLayout, v);
		}
	}

	private void createEmptyView(ViewGroup content) {
		content.removeAllViews();
		LayoutInflater factory = getActivity().getLayoutInflater();
		// inflate with a non-null root attaches the layout and returns that root, so retView is
		// content itself and the lookups search inside it.
		View retView = factory.inflate(R.layout.blank_view, content);
		ImageView view = (ImageView) retView.findViewById(R.id.img_blank);
		TextView textView = (TextView) retView.findViewById(R.id.txt_err);
		view.setImageResource(R.drawable.blank_about_indicator);
		textView.setText(getString(R.string.noinfo));
		// Top padding of the header height keeps the blank message below the overlaid header.
		retView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.header_height), 0, 0);
	}

	private void setCustomField() {
		try {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setId(R.id.abs__action_bar_container);
			// A null or non-numeric featureID throws NumberFormatException; the catch then skips
			// this section, so no container is added.
			customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(Integer.parseInt(featureID),
					speakerID + "");
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.abs__action_bar_container, customFieldsFragment);
			transaction.commit();
			infoLayout.addView(linearLayout, v);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reload the current fragment for new content
	 */
	public void reloadFragment(long id) {
		// Only the survey fragment is added with a tag, so this finds nothing when the survey
		// section was skipped.
		if (getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG) != null) {
			((ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG))
					.reloadFragment(id);
		}
	}

	@Override
	public void adjustScroll(int scrollHeight, int headerHeight) {
		if (scrollView == null) {
			return;
		}
		// scrollHeight is ignored; the view is scrolled to the negative header height.
		scrollView.setScrollY(-headerHeight);
	}

	@Override
	public void onScrollChanged() {

		try {
			if (mFragmentScrollListner != null) {
				// Reports the current vertical offset with this tab's position; exceptions from
				// the listener are printed and ignored.
				mFragmentScrollListner.onScroll(null, scrollView.getScrollY(), mTabPosition, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
