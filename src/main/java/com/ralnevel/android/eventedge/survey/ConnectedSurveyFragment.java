/*
 * Lists the surveys linked to one item of a module and lets the user open each one. The item id
 * and feature id travel in the fragment arguments. onActivityCreated reads them, builds an inner
 * vertical layout inside infolayout, and then fills it; setSurverys depends on that order, since
 * it uses those ids, the inflater kept from onCreateView and the inner layout. Each survey row
 * shows a completed label or an edit icon and starts SurveyStartActivity for a result with request
 * code 11. reloadFragment rebuilds the rows, animates the completed label of the given survey and
 * claims bonus points for it.
 */
package com.ralnevel.android.eventedge.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.util.List;

public class ConnectedSurveyFragment extends BaseFragment {

	public static final String TAG = ConnectedSurveyFragment.class
			.getSimpleName();

	private LinearLayout infoLayout, innerLayout;
	private CustomTextView txtTitle;
	private LayoutInflater inflater;
	private View view;

	private long id;
	private int featureId;
	private List<SurveyVO> surveyList;

	/**
	 * Stores the item id under "id" and the feature id under "module", the keys that handleExtras
	 * reads back.
	 */
	public static ConnectedSurveyFragment newIntance(int featureId, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putInt("module", featureId);

		ConnectedSurveyFragment connectedSurvey = new ConnectedSurveyFragment();
		connectedSurvey.setArguments(args);
		return connectedSurvey;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleExtras();
		findAllViews();
		setValues();

	}

	private void handleExtras() {

		Bundle arguments = getArguments();
		// Without arguments, both ids stay 0.
		if (arguments != null) {
			this.id = arguments.getLong("id");
			this.featureId = arguments.getInt("module");
		}
	}

	private void findAllViews() {
		view = getView();
		if (view != null) {

			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
			// Rows go into this separate inner layout, so setSurverys can clear and rebuild them
			// without removing the other children of infolayout.
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);
		}
	}

	private void setValues() {
		view = getView();
		if (view != null) {
			// The first load passes an empty survey id; only reloadFragment supplies a real id to
			// animate.
			String string = "";
			setSurverys(string);
		}
	}

	private void setSurverys(final String survey_id) {
		// Clears the previous rows first, so each reload replaces the list instead of appending to
		// it.
		innerLayout.removeAllViews();
		surveyList = SurveyDAO.getSurveyListForModule(getActivity(), id,
				featureId);
		if (surveyList != null && surveyList.size() > 0) {
			txtTitle.setVisibility((surveyList != null && surveyList.size() > 0) ? View.VISIBLE
					: View.GONE);
			// The section title comes from CommonsDAO for feature 12, not from this fragment's
			// featureId.
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(12));
			int size = surveyList.size();
			for (int position = 0; position < size; position++) {
				final int pos = position;
				final SurveyVO survey = surveyList.get(pos);
				View baseline = inflater.inflate(
						R.layout.info_survey_item_new, null);
				TextView name = (TextView) baseline
						.findViewById(R.id.txt_title);
				ImageView imageView = (ImageView) baseline
						.findViewById(R.id.iv_survey);
				TextView txtCompleted = (TextView) baseline
						.findViewById(R.id.iv_survey_txt);
				name.setText(survey.getSurvey_title());
				// Attended surveys show the completed label; the others show the edit icon.
				if (survey.isAttended()) {
					txtCompleted.setVisibility(View.VISIBLE);
					if (imageView != null) {
						imageView.setVisibility(View.GONE);
					}

				} else {
					if (txtCompleted != null) {
						txtCompleted.setVisibility(View.GONE);
					}
					imageView.setImageResource(R.drawable.edit);
					imageView.setVisibility(View.VISIBLE);
				}

				baseline.setTag(survey);
				survey.setPosition(position);
				baseline.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The survey id string is parsed to a long and passed along with this
						// fragment's feature id and item id; the result comes back under request
						// code 11.
						startActivityForResult(SurveyStartActivity.getIntent(getActivity(), Long.parseLong(survey.getSurvey_id()), ConnectedSurveyFragment.this.featureId, ConnectedSurveyFragment.this.id), 11);
					}
				});

				// animate the completed marker of the survey just finished
				if (survey_id.equals(survey.getSurvey_id())) {
					imageView.setVisibility(View.GONE);
					txtCompleted.setVisibility(View.VISIBLE);
					Animation scaleUp = AnimationUtils.loadAnimation(
							getActivity(), R.anim.scale_up);
					// The 150 ms start offset delays the scale-up slightly after the rows are
					// rebuilt.
					scaleUp.setStartOffset(150);
					txtCompleted.setAnimation(scaleUp);
					txtCompleted.startAnimation(scaleUp);
				}
				innerLayout.addView(baseline);
			}
		}
	}
	
	/**
	 * A surveyId of -1 is ignored. Otherwise the rows are rebuilt with that survey's completed
	 * label animated, and CroutonUtil is asked to consume bonus points for it, with 8 and an exact
	 * rule match.
	 */
	public void reloadFragment(long surveyId) {
		if (surveyId != -1) {
			setSurverys(String.valueOf(surveyId));
			CroutonUtil.consumeBonusPoints(getActivity(), 8, String.valueOf(surveyId), CroutonUtil.RuleMatch.Exact);
		}
	}
}
