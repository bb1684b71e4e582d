package com.ralnevel.android.eventedge.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Shows the intro screen of one survey and starts its question flow. The title, description,
 * instructions and question count come from SurveyDAO.getSurveyDetail. onCreate reads the survey
 * id, module id and row id from the intent and inflates the layout; initUI binds the views before
 * setUI fills them, so that order must hold. Start opens SurveyQuestionActivity with request code
 * 11; a RESULT_OK return makes this screen hand RESULT_OK and the survey id to its caller and
 * finish, and any other result also finishes it. The share action posts a templated message
 * through SocialStreamPostActivity.
 */
public class SurveyStartActivity extends BaseActivity {

	private long surveyID = 0, rowID;
	private int connectedModuleId;
	private static final String EXTRA_ROW_ID = "extra_row_id";
	public static final String EXTRA_SURVEY_ID = "extra_survey_id";
	private SurveyVO surveyVO;
	private CustomTextView txtTitle, txtDesc, txtInst, txtNoOfQue;

	private View view;
	
	public static Intent getIntent(Context context, long survey_id) {
		// Opening from the main list passes module 0 and row 0, which are forwarded unchanged to
		// the DAO and the question screen.
		return getIntent(context, survey_id, 0, 0);
	}
	
	public static Intent getIntent(Context context, long survey_id, int moduleID, long row_id) {
		Intent intent = new Intent(context, SurveyStartActivity.class);
		intent.putExtra(EXTRA_SURVEY_ID, survey_id);
		intent.putExtra("module", moduleID);
		intent.putExtra(EXTRA_ROW_ID, row_id);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// getExtras is used without a null check, so the activity must be started with an intent
		// built by getIntent.
		surveyID = bundle.getLong(EXTRA_SURVEY_ID, 0);
		rowID = bundle.getLong(EXTRA_ROW_ID, 0);
		connectedModuleId = bundle.getInt("module", 0);
		view = LayoutInflater.from(this).inflate(R.layout.survey_start,
				getMiddleContent());
		setBackButton();
		startFlipping();
		initUI();
		setUI();
		setDetailModuleName();
	}

	public void initUI() {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("survey_id", String.valueOf(surveyID));
		FlurryAgent.logEvent("SurveyDetail", params);
		AnalyticsUtil.logEvent("SurveyDetail", params);
		
		txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
		txtDesc = (CustomTextView) view.findViewById(R.id.txt_desc);
		txtInst = (CustomTextView) view.findViewById(R.id.txt_instruction);
		txtNoOfQue = (CustomTextView) view.findViewById(R.id.txt_noofque);
	}

	public void setUI() {
		// surveyVO is loaded here and later read by the start button and the share action, so
		// setUI must run before either is used.
		surveyVO = SurveyDAO.getSurveyDetail(surveyID, connectedModuleId, rowID);
		
		// The share button is shown only for features that allow sharing.
		if(CommonsDAO.isHasSharing(surveyVO.getFeaturedId())) {
			setRightActionBtn1Resource(R.attr.share, false, true);
		}
		
		txtTitle.setText(surveyVO.getSurvey_title());
		if (TextUtils.isEmpty(surveyVO.getSurvey_description())) {
			txtDesc.setVisibility(View.GONE);
		} else {
			txtDesc.setText(surveyVO.getSurvey_description());
		}
		if (TextUtils.isEmpty(surveyVO.getSpecial_instructions())) {
			txtInst.setVisibility(View.GONE);
		} else {
			txtInst.setText(surveyVO.getSpecial_instructions());
		}
		try {
			// A numeric count is reformatted in the device locale, so "05" shows as 5; a
			// non-numeric value is shown as stored.
			txtNoOfQue.setText(String.format(Locale.getDefault(), "%d", Integer.parseInt(surveyVO.getNoofque())));
		} catch (Exception e) {
			txtNoOfQue.setText(surveyVO.getNoofque());
		}
		
		CustomButton btnStart = (CustomButton) view.findViewById(R.id.btnStart);
		GraphicsUtil.setDefaultSelector(btnStart);
		btnStart.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
		// A completed survey replaces the start button with a completed label in the theme's
		// controller colour.
		if(surveyVO.isAttended()) {
			btnStart.setVisibility(View.GONE);
			try {
				TextView completedTextView = (TextView) view.findViewById(R.id.txt_completed);
				completedTextView.setText(R.string.survey_completed);
				completedTextView.setBackgroundColor(ThemeUtil.getInstance().getControllerColor());
				GraphicsUtil.setSelector(completedTextView, ContextCompat.getColor(this, R.color.gray));
				completedTextView.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A survey with zero or fewer questions offers no start button.
			if(Integer.parseInt(surveyVO.getNoofque()) <= 0) {
				btnStart.setVisibility(View.GONE);
			} else {
				btnStart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Set before leaving, so if the question screen comes back without
						// RESULT_OK, the caller still sees a result other than RESULT_OK and does
						// not reload.
						setResult(Activity.RESULT_FIRST_USER);
						Intent i = new Intent(SurveyStartActivity.this,
								SurveyQuestionActivity.class);
						i.putExtra(EXTRA_SURVEY_ID, surveyID);
						i.putExtra("id", rowID);
						i.putExtra("module", connectedModuleId);
						i.putExtra("moduleName", surveyVO.getSurvey_title());
						i.putExtra("feature_ID", surveyVO.getFeaturedId());
						startActivityForResult(i, 11);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returns the survey id so the main list can reload and award points; any other outcome
		// also closes this screen, leaving the earlier result in place.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SURVEY_ID, surveyID);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			finish();
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		//do nothing
	}

	@Override
	public void onLeftActionButton2Click() {
		//do nothing
	}

	@Override
	public void onRightActionButton1Click() {
		shareSurvery();
	}

	@Override
	public void onRightActionButton2Click() {
		//do nothing
	}
	
	private void shareSurvery() {
		String sharingData = CommonsDAO.getSharingText(surveyVO.getFeaturedId(), surveyID + "");
		// For non-custom sharing, the DAO text is wrapped in a template, which includes the survey
		// title when the survey is completed.
		if(!CommonsDAO.isSharingTypeCustom()) {
			if(surveyVO.isAttended()) {	
				sharingData = getString(R.string.social_share_survey_completed, surveyVO.getSurvey_title(), sharingData);
			} else {
				sharingData = getString(R.string.social_share_survey_start, sharingData);
			}
		}

		Bundle b = new Bundle();
		b.putInt("extra_feature_id", surveyVO.getFeaturedId());
		// Action.New marks this as a new post carrying the prepared message.
		b.putSerializable("extra_action", SocialStreamAdapter.Action.New);	
		b.putString("arg_message", sharingData);	
		Intent i = SocialStreamPostActivity.getSocialShareIntent(this, b);
		startActivity(i);
	}
}
